/*
 * Draws a chat typing indicator: a bubble-shaped row holding three dots whose opacity pulses in a
 * repeating wave. One shared infinite transition drives all three dot animations, and each dot's
 * start is offset so the pulses follow one another. All padding, spacing and dot sizes are
 * multiples of u.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Typing indicator: an incoming-style bubble with three staggered pulsing dots. */
@Composable
fun AmiTyping(modifier: Modifier = Modifier) {
    val u = rememberCqw()
    val pal = amiPalette()
    val shape = bubbleShape(false, true)
    // One transition is shared by every dot, so the three animations run on a common clock and
    // stay in step with their fixed offsets.
    val t = rememberInfiniteTransition(label = "typing")
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // The shadow is applied before clip so it is not cut off, and dark palettes get no shadow
        // at all.
        Row(
            Modifier
                .shadow(if (pal.dark) 0.dp else 1.dp, shape, ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
                .clip(shape)
                .background(pal.theirs)
                .border(0.5.dp, pal.line, shape)
                .padding(horizontal = (u * 3.4f).dp, vertical = (u * 2.8f).dp),
            horizontalArrangement = Arrangement.spacedBy((u * 1.3f).dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each dot starts its pulse with a different delay.
            listOf(0, 150, 300).forEach { delayMs ->
                val spec = keyframes<Float> {
                    // Alpha goes from 0.5 to 1 by 360 ms, back to 0.5 by 720 ms, then holds until
                    // 1200 ms. Each dot therefore rests for 480 ms of every cycle, and with
                    // offsets of 0, 150 and 300 ms the peaks land at 360, 510 and 660 ms.
                    durationMillis = 1200
                    0.5f at 0 using LinearEasing
                    1f at 360 using LinearEasing
                    0.5f at 720 using LinearEasing
                    0.5f at 1200
                }
                // The initial and target values match the keyframe ends (0.5), so each Restart
                // loop begins without a jump.
                val anim = t.animateFloat(
                    initialValue = 0.5f,
                    targetValue = 0.5f,
                    animationSpec = infiniteRepeatable(
                        animation = spec,
                        repeatMode = RepeatMode.Restart,
                        initialStartOffset = StartOffset(delayMs)
                    ),
                    label = "dot$delayMs"
                )
                Box(Modifier.size((u * 1.8f).dp).alpha(anim.value).clip(CircleShape).background(pal.typingDot))
            }
        }
    }
}
