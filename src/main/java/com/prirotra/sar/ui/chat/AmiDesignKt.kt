/*
 * Draws a chat text bubble. The message text ends with an empty inline placeholder as wide as the
 * time label plus a margin, so the time, drawn over the bubble's bottom-end corner, sits beside
 * the last line instead of covering it.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.i18n.Text

@Composable
fun AmiTextBubble(
    text: String,
    mine: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    tail: Boolean = true,
    label: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {
    val cw = rememberCqw(); val chatPalette = amiPalette()
    val timeStyle = waText(11f, 400, chatPalette.muted)
    // A null or blank label gives just the time; otherwise the result reads "label · time" with
    // the label in medium green.
    val timeText = remember(time, label) {
        buildAnnotatedString {
            if (!label.isNullOrBlank()) {
                withStyle(SpanStyle(color = Ami.green, fontWeight = FontWeight.Medium)) { append(label) }
                append(" · ")
            }
            append(time)
        }
    }
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // The width is measured with the same style used to draw the time, so the reserved space
    // matches the shown text.
    val timeW = remember(timeText) { measurer.measure(timeText, timeStyle).size.width }
    // Space reserved at the end of the text so the time overlay does not cover it
    val reservePx = with(density) { timeW + (cw * 1.6f).dp.toPx() }
    // Placeholder sizes take sp, so the pixel width is converted back. For example, 80px of time
    // plus 20px of margin at density 2 and font scale 1 gives 50sp.
    val reserveSp = with(density) { reservePx.toSp() }

    val annotated = remember(text, time) {
        buildAnnotatedString {
            append(text)
            append(" ")
            // The placeholder is added only when the time is not blank, matching the overlay check
            // below.
            if (time.isNotBlank()) appendInlineContent("time", "[time]")
        }
    }
    val inline = remember(reserveSp) {
        mapOf(
            "time" to InlineTextContent(
                Placeholder(reserveSp, 1.sp, PlaceholderVerticalAlign.TextBottom)
            ) { }
        )
    }
    AmiBubbleShell(mine, modifier, tail, onLongClick, onClick) {
        Box(contentAlignment = Alignment.TopStart) {
            Text(annotated, inlineContent = inline, style = waText(16f, 400, chatPalette.ink, 1.25f))
            if (time.isNotBlank()) {
                Text(timeText, style = timeStyle,
                    modifier = Modifier.align(Alignment.BottomEnd))
            }
        }
    }
}
