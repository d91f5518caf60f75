/*
 * Draws one chat message bubble whose width, padding and colors follow the shared unit and
 * palette. The caller supplies the content and optional click and long-press handlers.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Chat bubble container: aligned to the end for own messages, to the start otherwise,
// capped at 84% of the 92.8-unit content width.
@Composable
fun AmiBubbleShell(
    mine: Boolean,
    modifier: Modifier = Modifier,
    tail: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val u = rememberCqw().dp
    val pal = amiPalette()
    val shape = bubbleShape(mine, tail)
    // The cap scales with u. For example, with u at 4.dp the cap is 4 × 92.8 × 0.84 ≈ 311.8.dp.
    val maxW = u * 92.8f * 0.84f
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The modifier order matters. The shadow comes before the clip so it is not cut off, and
        // the clip comes before the background and border so both follow the bubble shape. Padding
        // comes last, so the tap area covers the whole bubble.
        Column(
            modifier = Modifier
                .widthIn(max = maxW)
                .shadow(if (pal.dark) 0.dp else 1.dp, shape,
                    ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
                .clip(shape)
                .background(if (mine) pal.mine else pal.theirs)
                .border(0.5.dp, pal.line, shape)
                .then(if (onLongClick != null) Modifier.pointerInput(Unit) {
                    // Only long presses are handled here. Plain taps go to the clickable below,
                    // which is added only when onClick is given.
                    detectTapGestures(onLongPress = { onLongClick() })
                } else Modifier)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(start = u * 2.5f, top = u * 1.4f, end = u * 2.5f, bottom = u * 1.0f),
            content = content
        )
    }
}
