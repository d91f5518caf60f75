/*
 * A composable message-entry bar: a pill-shaped row holds an optional attach icon, a text field of
 * up to four lines with a placeholder over it, and a trailing button. That button sends when there
 * is non-blank text and works the microphone otherwise. When `listening` is true, a panel with
 * `AmiVoiceLines` slides up above the row, and the row's top-start corner animates square so the
 * two shapes join. The caller owns all state (`value`, `listening`, `level`) and receives changes
 * only through the callbacks. Every size is a multiple of `u`.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.prirotra.sar.ui.i18n.Text

/** Message entry bar with attach, mic and send controls. */
@Composable
fun AmiInput(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onMic: () -> Unit,
    onAttach: (() -> Unit)?,
    placeholder: String = "Scrie un mesaj",
    listening: Boolean = false,
    level: Float = 0f,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit = {},
) {
    // Every padding and icon size below is `u` scaled, so the send button is always 9.4u dp wide
    // and the voice panel's top corners are 4u dp.
    val u = rememberCqw()
    val pal = amiPalette()

    // The 99.dp radius draws a full pill, because Compose clamps corner radii to half the shape's
    // smaller side. Animating to 0 squares the corner in 200 ms.
    val corner by animateDpAsState(if (listening) 0.dp else 99.dp, tween(200), label = "corner")
    // Only the top-start corner animates. The other three stay rounded while the voice panel sits
    // above the row.
    val lineShape = RoundedCornerShape(corner, 99.dp, 99.dp, 99.dp)

    Column(
        modifier
            .fillMaxWidth()
            .padding(start = (3.4f * u).dp, top = (1.0f * u).dp, end = (3.4f * u).dp, bottom = (2.0f * u).dp)
    ) {
        // The `{ it }` offset is the panel's full height, so it rises from just below its final
        // place. Exit runs faster than enter.
        AnimatedVisibility(
            visible = listening,
            enter = slideInVertically(tween(220)) { it } + fadeIn(tween(200)),
            exit = slideOutVertically(tween(160)) { it } + fadeOut(tween(140)),
        ) {
            // Only the top corners are rounded. The square bottom edge meets the row's squared
            // top-start corner.
            Box(
                Modifier
                    .clip(RoundedCornerShape(topStart = (4 * u).dp, topEnd = (4 * u).dp))
                    .background(pal.input)
                    .padding(start = (5.4f * u).dp, end = (5.4f * u).dp, top = (2.2f * u).dp, bottom = (1.2f * u).dp),
                contentAlignment = Alignment.TopStart,
            ) { AmiVoiceLines(level = level) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(lineShape)
                .background(pal.input)
                .padding(start = (4.2f * u).dp, end = (1.6f * u).dp, top = (1.6f * u).dp, bottom = (1.6f * u).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy((3.0f * u).dp),
        ) {
            // A null `onAttach` hides the attach icon entirely rather than disabling it.
            if (onAttach != null) {
                Icon(AmiIcons.image, contentDescription = "Trimite o poz\u0103",
                    modifier = Modifier.size((6 * u).dp).clickable(onClick = onAttach), tint = pal.muted)
            }

            // `weight(1f)` gives the field all width left after the icons. The `Box` stacks the
            // placeholder on top of the field.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // With `ImeAction.Send`, the keyboard's action key calls the same `onSend` as the
                // button. The field wraps to four lines before scrolling internally.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { onFocusChange(it.isFocused) },
                    textStyle = waText(16f, 400, pal.ink),
                    cursorBrush = SolidColor(Ami.green),
                    singleLine = false,
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() }),
                )
                // The placeholder is drawn after the field, so it overlays the field. It shows
                // only for a truly empty value.
                if (value.isEmpty()) {
                    // While listening, the default placeholder becomes a listening hint.
                    Text(if (listening && placeholder == "Scrie un mesaj") "Ascult\u0103\u2026" else placeholder,
                        maxLines = 1,
                        style = waText(16f, 400, pal.muted))
                }
            }

            // This test uses `isNotBlank` while the placeholder uses `isEmpty`. For a value of `"
            // "`, neither the placeholder nor the send button appears, and the mic button shows
            // instead.
            if (value.isNotBlank()) {
                Box(
                    Modifier.size((9.4f * u).dp).clip(CircleShape).background(Ami.green).clickable(onClick = onSend),
                    contentAlignment = Alignment.Center,
                ) { Icon(AmiIcons.send, contentDescription = "Trimite", modifier = Modifier.size((5f * u).dp), tint = Color.White) }
            } else {
                // While listening, the button is filled red with a white icon; otherwise it is
                // transparent with a red icon. `onMic` fires in both states, so the caller decides
                // whether a tap starts or stops listening.
                Box(
                    Modifier.size((9.4f * u).dp).clip(CircleShape)
                        .background(if (listening) Ami.red else Color.Transparent)
                        .clickable(onClick = onMic),
                    contentAlignment = Alignment.Center,
                ) { Icon(AmiIcons.mic, contentDescription = "Vorbe\u0219te",
                    modifier = Modifier.size((5.4f * u).dp), tint = if (listening) Color.White else Ami.red) }
            }
        }
    }
}
