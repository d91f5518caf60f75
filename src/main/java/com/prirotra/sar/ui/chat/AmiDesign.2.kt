/*
 * Draws two chat UI elements with Compose: a circular avatar that shows one of three kinds of
 * content, and a five-bar voice level meter. Both take colors from the shared Ami palette. The
 * meter derives all its sizes from the unit returned by rememberCqw and animates toward the level
 * it is given, so callers only pass the raw level.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.prirotra.sar.ui.i18n.Text

/**
 * Benutzer-Avatar im Kreis auf grünem Grund. Zeigt bevorzugt die Grafik
 * [drawableRes], sonst das Profilfoto; ohne beides die Initiale des Namens
 * (Fallback "O").
 */
@Composable
fun AmiAvatar(
    name: String,
    photoUrl: String?,
    size: Dp,
    letterSp: Float = 17f,
    drawableRes: Int? = null,
) {
    // The bitmap is requested on every composition, even when drawableRes is set, but it is only
    // shown when no drawable is given.
    val bmp = rememberRemoteBitmap(photoUrl)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Ami.green),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets the priority: a drawable wins over a loaded photo, and the initial
        // appears only when both are absent. An empty name yields "O".
        when {
            drawableRes != null -> Image(
                painter = painterResource(drawableRes), contentDescription = name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            bmp != null -> Image(
                bitmap = bmp, contentDescription = name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            else -> Text(
                name.firstOrNull()?.toString()?.uppercase() ?: "O",
                style = waText(letterSp, 600, Ami.avatarInk),
            )
        }
    }
}

/**
 * Voice-Level-Indikator. Fünf Balken, deren Höhe dem geglätteten Pegel [level]
 * folgt. Ist [active] false, sinken die Balken auf Minimalhöhe und werden blasser.
 */
@Composable
fun AmiVoiceLines(level: Float, modifier: Modifier = Modifier, active: Boolean = true, color: Color = Ami.green) {
    // When inactive the target is 0, so the bars shrink to their minimum over the 90 ms tween
    // instead of jumping. Levels outside 0..1 are clamped first.
    val u = rememberCqw()
    // Mikro-Glättung, damit die Balken weich folgen, statt spitz rauszuspringen.
    val smooth by animateFloatAsState(
        targetValue = if (active) level.coerceIn(0f, 1f) else 0f,
        animationSpec = tween(90), label = "voice",
    )
    val weights = listOf(0.45f, 0.75f, 1f, 0.75f, 0.45f) // mittlerer Balken am höchsten
    // The bar width doubles as the minimum height, so at level 0 every bar is a w by w dot.
    val w = (u * 1.1f).dp
    val maxH = (u * 4.6f).dp
    Row(
        modifier = modifier.height(maxH),
        horizontalArrangement = Arrangement.spacedBy((u * 1.6f).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (k in weights) {
            // Example with u = 10: w = 11 dp and maxH = 46 dp. At smooth 0.5 the middle bar (k 1)
            // is 11 + 35 × 0.5 = 28.5 dp tall and the outer bars (k 0.45) are about 18.9 dp. The
            // 99 dp corner radius is larger than half the width, which rounds the ends fully.
            Box(
                modifier = Modifier
                    .width(w)
                    // Höhe folgt nur dem geglätteten Pegel, gewichtet je Balken.
                    .height(w + (maxH - w) * smooth * k)
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (active) color else color.copy(alpha = 0.4f)),
            )
        }
    }
}
