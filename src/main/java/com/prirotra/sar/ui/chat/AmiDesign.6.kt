/*
 * Draws a chat bubble that holds a remote image. The image box is sized from the cqw unit and the
 * bitmap's aspect ratio, and it sits with an optional timestamp inside the shared bubble shell,
 * which handles the side, the tail and the long-press.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirotra.sar.ui.i18n.Text

/**
 * Bulă cu imagine: lățime 60 cqw, înălțimea după raportul bitmap-ului
 * (0.6 din lățime cât timp imaginea nu e încărcată). Ora apare sub imagine, aliniată la dreapta.
 */
@Composable
fun AmiImageBubble(
    url: String?,
    mine: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    tail: Boolean = true,
    onLongClick: (() -> Unit)? = null
) {
    val u = rememberCqw().dp
    val pal = amiPalette()
    // Null until a bitmap is available; the height and the Image call below both depend on it.
    val bmp = rememberRemoteBitmap(url)
    val w = u * 60f
    AmiBubbleShell(mine, modifier, tail, onLongClick) {
        // Example: with w = 300 and an 800×600 bitmap, h = 300 * 600 / 800 = 225.
        val h = if (bmp != null) w * bmp.height / bmp.width else w * 0.6f
        Box(
            Modifier.size(w, h).clip(RoundedCornerShape(u * 1.6f)).background(Color(0x14808080))
        ) {
            if (bmp != null) {
                // Crop fills the whole box, and because the box already matches the bitmap's
                // ratio, little or nothing is cut off.
                Image(bmp, "Poză", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        // A blank time leaves out the whole row, so no extra padding is added under the image.
        if (time.isNotBlank()) {
            Text(
                time,
                Modifier.fillMaxWidth().padding(top = u * 0.4f),
                textAlign = TextAlign.End,
                style = waText(11f, 400, pal.muted)
            )
        }
    }
}
