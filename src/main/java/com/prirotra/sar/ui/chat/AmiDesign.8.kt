/*
 * Draws one notice message as a tinted rounded pill, centred in a full-width row, with colours
 * from amiPalette() and text style from waText.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.prirotra.sar.ui.i18n.Text

// Notice composable: a centred, padded and tinted text line whose corner radius
// and padding are scaled by the rememberCqw() unit.
// ── Notice line ─────────────────────────────────────────────────────────────
@Composable
fun AmiNotice(text: String, modifier: Modifier = Modifier) {
    // Sizes scale linearly with u; for example, u = 4 gives a 9.6dp corner radius, 12dp horizontal
    // padding and 4.4dp vertical padding.
    val u = rememberCqw(); val p = amiPalette()
    // The caller's modifier goes on this outer row, not on the pill, so the pill stays only as
    // wide as its text.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Clip comes before background so the tint follows the rounded shape, and padding comes
        // after it so the tint also fills the padded area.
        Text(text, style = waText(12.5f, 400, p.noticeText),
            modifier = Modifier
                .clip(RoundedCornerShape(Dp(u * 2.4f)))
                .background(p.noticeBg)
                .padding(horizontal = Dp(u * 3f), vertical = Dp(u * 1.1f)),
            textAlign = TextAlign.Center)
    }
}
