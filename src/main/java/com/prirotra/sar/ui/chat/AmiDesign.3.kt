/*
 * Draws the in-call pill from an AmiCallState: elapsed time, voice level lines driven by the
 * call's level, and a red circle whose tap calls onHangup. Every size is a multiple of the
 * rememberCqw unit, and the background strength follows the palette's dark flag.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prirotra.sar.ui.i18n.Text

/** Green pill shown during a call: elapsed time, voice level lines and a red hang-up button. */
@Composable
fun AmiCallPill(call: AmiCallState, modifier: Modifier = Modifier) {
    val u = rememberCqw()
    val pal = amiPalette()
    // Minutes are not wrapped into hours: seconds = 125 gives "2:05" and 3725 gives "62:05". Until
    // the call connects, an ellipsis shows instead.
    val time = if (call.connected) "%d:%02d".format(call.seconds / 60, call.seconds % 60) else "…"
    // The 99.dp corner radius rounds both ends into a pill. The dark palette uses a stronger green
    // tint (0.22 alpha against 0.14).
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(99.dp))
            .background(Ami.green.copy(alpha = if (pal.dark) 0.22f else 0.14f))
            .padding(start = (u * 3f).dp, end = (u * 1f).dp, top = (u * 1f).dp, bottom = (u * 1f).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((u * 2.6f).dp),
    ) {
        Text(
            time,
            maxLines = 1,
            style = waText(14f, 500, Ami.green),
        )
        // The lines are marked active only once the call is connected.
        AmiVoiceLines(level = call.level, active = call.connected)
        // The whole 8-unit circle is the tap target for hanging up.
        Box(
            modifier = Modifier
                .size((u * 8f).dp)
                .clip(CircleShape)
                .background(Ami.red)
                .clickable { call.onHangup() },
            contentAlignment = Alignment.Center,
        ) {
            // Turning the call icon 135 degrees gives the hang-up look.
            Icon(
                AmiIcons.call,
                contentDescription = "Închide apelul",
                modifier = Modifier.size((u * 4.4f).dp).rotate(135f),
                tint = Color.White,
            )
        }
    }
}
