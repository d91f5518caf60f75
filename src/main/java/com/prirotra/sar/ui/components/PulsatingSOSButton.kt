/*
 * Draws a circular SOS button made of three concentric layers inside a box one and a half times
 * the requested size. One infinite transition drives both the glow alpha and the aura scale with
 * the same 2000 ms reversing tween, so the aura brightens and grows in step. A single interaction
 * source is shared between the core's clickable and the pressed-state collector, which lets the
 * press shrink animation react to real touches. Only the core layer handles clicks and forwards
 * them to onClick.
 */
package com.prirotra.sar.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.SOSRed

/**
 * The PulsatingSOSButton: a pulsing SOS call-to-action.
 * - Continuous breathing glow (2 s each way) so the screen feels alive
 * - Layered circular halos (outer aura + middle ring + solid red core)
 * - Spring press animation (compressed → back) for tactile feedback
 */
@Composable
fun PulsatingSOSButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 160.dp,
) {
    // Continuous glow loop — never stops
    val infinite = rememberInfiniteTransition(label = "sos_breathe")
    // This value is never used as an alpha by itself; each layer multiplies it. The aura uses 0.45
    // times it, giving 0.045 to 0.126. The middle halo uses 0.70 times it, giving 0.07 to 0.196.
    val glowAlpha by infinite.animateFloat(
        initialValue = 0.10f,
        targetValue = 0.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow_alpha",
    )
    // This uses the same spec as glowAlpha, so both peak together. At 1.22 the aura draws at 1.22
    // × size, which stays inside the 1.5 × size container.
    val outerScale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.22f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "outer_scale",
    )

    // Press animation
    val interactionSource = remember { MutableInteractionSource() }
    // This is true only while the core's clickable reports a press, because the same remembered
    // interactionSource is passed to it below. Remembering the source keeps it stable across
    // recompositions.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The target flips between 1.0 and 0.93, so a 160 dp core shrinks to about 148.8 dp while
    // held. The spring retargets from its current value if the press ends mid-animation.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.93f else 1.0f,
        animationSpec = spring(
            stiffness = Spring.StiffnessMediumLow,
        ),
        label = "press_scale",
    )

    // With the default size of 160 dp, this box is 240 dp. Its children are centred and drawn in
    // order, so the core appears on top of the aura and the halo.
    Box(
        modifier = modifier.size(size * 1.5f),
        contentAlignment = Alignment.Center,
    ) {
        // Outer aura glow
        Box(
            modifier = Modifier
                .size(size)
                .scale(outerScale)
                .background(
                    color = SOSRed.copy(alpha = 0.45f * glowAlpha),
                    shape = CircleShape,
                ),
        )
        // Middle halo
        Box(
            modifier = Modifier
                .size(size * 1.1f)
                .background(
                    color = SOSRed.copy(alpha = glowAlpha * 0.70f),
                    shape = CircleShape,
                ),
        )
        // Solid red core — the actual tap target
        Box(
            modifier = Modifier
                .size(size)
                .scale(pressScale)
                .clip(CircleShape)
                .background(SOSRed)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // We animate the press with pressScale instead
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label starts from the theme's headlineLarge style and overrides its size, weight
            // and letter spacing. It is drawn in white on the SOSRed core.
            Text(
                text = "SOS",
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontSize = 42.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 8.sp,
                ),
            )
        }
    }
}
