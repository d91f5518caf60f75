/*
 * Draws a pill-shaped two-state switch whose look depends only on the caller's checked flag.
 * Tapping just reports the inverted value through onCheckedChange, so nothing moves until the
 * caller passes the new state back in. Each visual property is an animated state that retargets
 * when checked changes, and the layers inside the track stack in declaration order: clouds, stars,
 * then the orb on top.
 */
package com.prirotra.sar.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Uiverse-inspired animated toggle switch.
 *
 * @param checked       true = dark / moon mode, false = light / sun mode
 * @param onCheckedChange callback with the new state
 * @param scale         proportional size multiplier (1f = default 90×40dp)
 */
@Composable
fun UiverseThemeSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // All geometry scales from one multiplier. At scale 1 the track is 90 by 40 dp, the orb 34 dp
    // and the inset 3 dp, so the orb sits 3 dp from the top and leaves 3 dp below (3 + 34 + 3 =
    // 40).
    val w    = (90 * scale).dp
    val h    = (40 * scale).dp
    val orb  = (34 * scale).dp
    val pad  = (3  * scale).dp

    // Track and orb colors cross-fade over 500 ms between two fixed pairs chosen by checked.
    val trackColor by animateColorAsState(
        targetValue   = if (checked) Color(0xFF1D1F2C) else Color(0xFF3D7EAE),
        animationSpec = tween(500),
        label         = "trackColor",
    )
    val orbColor by animateColorAsState(
        targetValue   = if (checked) Color(0xFFC4C9D1) else Color(0xFFECCA2F),
        animationSpec = tween(500),
        label         = "orbColor",
    )
    // The target keeps the orb one inset from either end: 3 dp when unchecked, 90 - 34 - 3 = 53 dp
    // when checked at scale 1. A damping ratio under 1 lets the orb overshoot and settle back.
    val orbOffset by animateDpAsState(
        targetValue   = if (checked) w - orb - pad else pad,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
        label         = "orbOffset",
    )
    // Cloud and star alphas mirror each other, so one layer fades out while the other fades in
    // over the same 500 ms.
    val cloudAlpha by animateFloatAsState(
        targetValue   = if (checked) 0f else 1f,
        animationSpec = tween(500),
        label         = "clouds",
    )
    val starAlpha by animateFloatAsState(
        targetValue   = if (checked) 1f else 0f,
        animationSpec = tween(500),
        label         = "stars",
    )

    // The shadow comes before the clip so it is drawn around the rounded shape rather than cut
    // off. The background comes after the clip so it fills only the pill.
    Box(
        modifier = modifier
            .size(w, h)
            .shadow(2.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .background(trackColor)
            .clickable { onCheckedChange(!checked) },
    ) {
        // ── Clouds (light mode background) ────────────────────────────────────
        Box(
            modifier = Modifier.fillMaxSize().alpha(cloudAlpha),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Clouds are anchored bottom-left, so negative y offsets lift each circle above the
            // bottom edge. Alternating sizes and two tones overlap into a bank.
            Cloud(Modifier.offset(8.dp,  (-8).dp),  10.dp, Color(0xFFF3FDFF))
            Cloud(Modifier.offset(22.dp, (-4).dp),   7.dp, Color(0xFFAACADF))
            Cloud(Modifier.offset(36.dp, (-10).dp),  9.dp, Color(0xFFF3FDFF))
            Cloud(Modifier.offset(54.dp, (-5).dp),   7.dp, Color(0xFFAACADF))
            Cloud(Modifier.offset(70.dp, (-9).dp),   9.dp, Color(0xFFF3FDFF))
        }

        // ── Stars (dark mode background) ──────────────────────────────────────
        Box(
            modifier = Modifier.fillMaxSize().alpha(starAlpha),
            contentAlignment = Alignment.TopStart,
        ) {
            // Stars are anchored top-left, so their offsets are measured from the track's top-left
            // corner.
            Star(Modifier.offset(8.dp,  8.dp),  3.dp)
            Star(Modifier.offset(18.dp, 18.dp), 2.dp)
            Star(Modifier.offset(32.dp, 6.dp),  2.5f.dp)
            Star(Modifier.offset(42.dp, 22.dp), 2.dp)
            Star(Modifier.offset(58.dp, 10.dp), 3.dp)
            Star(Modifier.offset(70.dp, 24.dp), 2.dp)
        }

        // ── Sliding orb ───────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .offset(x = orbOffset, y = pad)
                .size(orb)
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(orbColor),
        ) {
            // Moon craters — only visible in dark mode
            if (starAlpha > 0.1f) {
                // Craters are placed from the orb's top-left corner and reuse starAlpha, so they
                // fade in with the stars. Below 0.1 they are not composed at all.
                Box(
                    Modifier.offset(6.dp, 10.dp).size(8.dp).clip(CircleShape)
                        .background(Color(0xFF959DB1).copy(alpha = starAlpha))
                )
                Box(
                    Modifier.offset(19.dp, 13.dp).size(5.dp).clip(CircleShape)
                        .background(Color(0xFF959DB1).copy(alpha = starAlpha))
                )
                Box(
                    Modifier.offset(12.dp, 4.dp).size(3.5f.dp).clip(CircleShape)
                        .background(Color(0xFF959DB1).copy(alpha = starAlpha))
                )
            }
        }
    }
}

// ── Private helpers ────────────────────────────────────────────────────────

@Composable
private fun Cloud(modifier: Modifier, size: Dp, color: Color) =
    Box(modifier.then(Modifier.size(size)).clip(CircleShape).background(color))

/**
 * The caller's modifier is applied before the size, so its offset moves the dot without changing
 * its diameter.
 */
@Composable
private fun Star(modifier: Modifier, size: Dp) =
    Box(modifier.then(Modifier.size(size)).clip(CircleShape).background(Color.White))
