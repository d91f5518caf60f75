/*
 * Draws the chat header row and builds message bubble shapes, sizing everything as multiples of
 * the rememberCqw unit so the layout scales together.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirotra.sar.ui.i18n.Text

// Chat top bar: back button, avatar, name and call control.
@Composable
fun AmiHeader(
    name: String, photoUrl: String?, onBack: () -> Unit, onCall: (() -> Unit)?,
    modifier: Modifier = Modifier, avatarRes: Int? = null,
    call: AmiCallState? = null,
) {
    val u = rememberCqw(); val pal = amiPalette()
    Row(modifier.fillMaxWidth().background(pal.header)
        .padding(start = (4f*u).dp, top = (2.6f*u).dp, end = (3.2f*u).dp, bottom = (2.6f*u).dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((3f*u).dp)) {
        Icon(AmiIcons.back, "Înapoi", Modifier.size((6f*u).dp).clickable(onClick = onBack), tint = pal.ink)
        AmiAvatar(name, photoUrl, (10.8f*u).dp, drawableRes = avatarRes)
        // Weight 1f gives the name all width left after the fixed-size icons and avatar, pushing
        // the call control to the end; long names stay on one line.
        Text(name, modifier = Modifier.weight(1f), maxLines = 1, style = waText(18f, 500, pal.ink))
        // An active call state wins and shows the pill; otherwise the call icon appears only when
        // onCall is given, and with neither the row ends at the name.
        if (call != null) AmiCallPill(call)
        else if (onCall != null) Icon(AmiIcons.call, "Apelează", Modifier.padding(end = (1.3f*u).dp).size((6f*u).dp).clickable(onClick = onCall), tint = Ami.green)
    }
}

@Composable
internal fun bubbleShape(mine: Boolean, tail: Boolean): RoundedCornerShape {
    // cu „tail”, colțul de jos dinspre expeditor devine aproape ascuțit
    val u = rememberCqw(); val r = (2.5f*u).dp; val t = (0.5f*u).dp
    // With u = 4, r is 10dp and t is 2dp; the sharp corner sits at bottomEnd for mine and at
    // bottomStart otherwise.
    return RoundedCornerShape(
        topStart = r, topEnd = r,
        bottomEnd = if (mine && tail) t else r,
        bottomStart = if (!mine && tail) t else r)
}
