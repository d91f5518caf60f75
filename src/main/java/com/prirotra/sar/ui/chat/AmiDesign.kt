/*
 * Shared chat styling helpers: a light or dark palette picked from the Material theme background,
 * text styles sized in screen-width percentage units, stroke icons, a cover-scaled wallpaper
 * modifier and remote image loading. amiPalette feeds amiWallpaper, which picks the matching
 * drawable, and amiText turns units into sp through rememberCqw's value before calling waText.
 * Remote images go from rememberRemoteBitmap through a shared 32-entry LRU cache keyed by URL, and
 * fetchRemoteBitmap runs on the IO dispatcher only on a cache miss.
 */
package com.prirotra.sar.ui.chat

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.R
import com.prirotra.sar.ui.i18n.Text
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LightPalette = AmiPalette(
    false,
    Color(0xFF111B21), Color(0xFF667781), Color(0xFFD9FDD3),
    Color.White, Color.White, Color.White,
    Color(0xE6FFFFFF), Color(0xFF54656F), Color(0xFF9AA39E),
    Color(0x1A000000), Color(0xFFF5EDE1),
)

private val DarkPalette = AmiPalette(
    true,
    Color(0xFFE9EDEF), Color(0xFF8696A0), Color(0xFF005C4B),
    Color(0xFF202C33), Color(0xFF1F2C34), Color(0xFF202C33),
    Color(0xCC182229), Color(0xFF8696A0), Color(0xFF8696A0),
    Color(0x26FFFFFF), Color(0xFF1D2122),
)

/**
 * Holds up to 32 decoded bitmaps, counted per entry because sizeOf is not overridden, and is
 * shared by every rememberRemoteBitmap call.
 */
private val bitmapCache = object : LruCache<String, ImageBitmap>(32) {}

/**
 * Picks the palette from the theme background's luminance rather than from a separate dark-mode
 * setting.
 */
@Composable fun amiPalette(): AmiPalette =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) DarkPalette else LightPalette

/**
 * One percent of the screen width in dp, so a 360dp-wide screen gives 3.6.
 */
@Composable fun rememberCqw(): Float = LocalConfiguration.current.screenWidthDp / 100f

/**
 * Line height is a multiple of the font size, so 16sp with the default 1.3 gives 20.8sp.
 */
fun waText(
    sizeSp: Float,
    weight: Int = 400, color: Color = Color.Unspecified, lineHeight: Float = 1.3f,
) = TextStyle(
    color = color,
    fontSize = sizeSp.sp,
    fontWeight = FontWeight(weight),
    fontFamily = FontFamily.Default,
    lineHeight = (sizeSp * lineHeight).sp,
)

/**
 * Size is u times the cqw value in sp, so u = 4 on a 360dp screen gives 14.4sp with a line height
 * of 14.4 × 1.33 ≈ 19.15sp.
 */
fun amiText(
    u: Float, cqw: Dp,
    weight: Int = 400, color: Color = Color.Unspecified, lineHeight: Float = 1.33f,
) = waText(u * cqw.value, weight, color, lineHeight)

// 24x24 icon drawn as round-capped 2px black strokes, one path per entry.
internal fun strokeIcon(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Each string is SVG path data in the 24-unit viewport, and fill is null so only the
        // outline is drawn.
        paths.forEach { d ->
            addPath(
                pathData = addPathNodes(d),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

@Composable
fun Modifier.amiWallpaper(): Modifier {
    val ctx = LocalContext.current
    val pal = amiPalette()
    val dark = pal.dark
    // Decodes on the composition thread once per light or dark switch, and a failed decode gives
    // null, which leaves only the fallback color.
    val bmp = remember(dark) {
        val res = if (pal.dark) R.drawable.chat_wall_dark else R.drawable.chat_wall_light
        BitmapFactory.decodeResource(ctx.resources, res)?.asImageBitmap()
    }
    return this
        .background(pal.fallback)
        .drawBehind {
            if (bmp != null) {
                // Cover scaling takes the larger ratio so both axes are filled and centers the
                // overflow: a 540x720 image on 1080x1920 gives s ≈ 2.67 and is drawn at 1440x1920
                // with x = -180, cropping 180px on each side.
                val s = maxOf(size.width / bmp.width, size.height / bmp.height)
                val w = (bmp.width * s).toInt()
                val h = (bmp.height * s).toInt()
                val x = ((size.width - w) / 2f).toInt()
                val y = ((size.height - h) / 2f).toInt()
                drawImage(bmp, srcOffset = IntOffset.Zero, srcSize = IntSize(bmp.width, bmp.height), dstOffset = IntOffset(x, y), dstSize = IntSize(w, h))
            }
        }
}

private fun fetchRemoteBitmap(url: String): ImageBitmap? {
    var conn: HttpURLConnection? = null
    return try {
        conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Read into memory first, then bound-decode.
        val bytes = conn.inputStream.use { input ->
            val out = java.io.ByteArrayOutputStream()
            input.copyTo(out)
            out.toByteArray()
        }
        // The first pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        val maxDim = 512
        // Doubles the sample until both sides are at most 1024px after division, so 4000x3000 goes
        // through 1, 2 and 4 and decodes near 1000x750.
        while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
    } catch (t: Throwable) {
        // Any network, decode or memory failure ends here as null instead of throwing.
        null
    } finally {
        // Disconnect runs on every path, and its own errors are swallowed so they cannot replace
        // the result.
        try { conn?.disconnect() } catch (_: Throwable) {}
    }
}

@Composable
fun rememberRemoteBitmap(url: String?): ImageBitmap? {
    // Seeding from the cache shows a cached image on the first frame, and the url key restarts the
    // producer when it changes.
    val bmp by produceState<ImageBitmap?>(initialValue = url?.let { bitmapCache.get(it) }, url) {
        if (url.isNullOrBlank()) { value = null; return@produceState }
        val cached = bitmapCache.get(url)
        if (cached != null) { value = cached; return@produceState }
        val result = withContext(Dispatchers.IO) { fetchRemoteBitmap(url) }
        // Only successes are cached, so a failed URL is fetched again the next time the producer
        // runs.
        if (result != null) bitmapCache.put(url, result)
        value = result
    }
    return bmp
}

/*
 * Draws two chat UI elements with Compose: a circular avatar that shows one of three kinds of
 * content, and a five-bar voice level meter. Both take colors from the shared Ami palette. The
 * meter derives all its sizes from the unit returned by rememberCqw and animates toward the level
 * it is given, so callers only pass the raw level.
 */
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

/*
 * Draws the in-call pill from an AmiCallState: elapsed time, voice level lines driven by the
 * call's level, and a red circle whose tap calls onHangup. Every size is a multiple of the
 * rememberCqw unit, and the background strength follows the palette's dark flag.
 */
/** Green pill shown during a call: elapsed time, voice level lines and a red hang-up button. */
@Composable
fun AmiCallPill(call: AmiCallState, modifier: Modifier = Modifier) {
    val u = rememberCqw()
    val pal = amiPalette()
    // Minutes are not wrapped into hours: seconds = 125 gives "2:05" and 3725 gives "62:05". Until
    // the call connects, an ellipsis shows instead.
    val time = if (call.connected) "%d:%02d".format(call.seconds / 60, call.seconds % 60) else "…"
    // The 99.dp corner radius rounds both ends into a pill. The dark palette uses a stronger green
    // tint (0.22 alpha against 0.14).
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(99.dp))
            .background(Ami.green.copy(alpha = if (pal.dark) 0.22f else 0.14f))
            .padding(start = (u * 3f).dp, end = (u * 1f).dp, top = (u * 1f).dp, bottom = (u * 1f).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((u * 2.6f).dp),
    ) {
        Text(
            time,
            maxLines = 1,
            style = waText(14f, 500, Ami.green),
        )
        // The lines are marked active only once the call is connected.
        AmiVoiceLines(level = call.level, active = call.connected)
        // The whole 8-unit circle is the tap target for hanging up.
        Box(
            modifier = Modifier
                .size((u * 8f).dp)
                .clip(CircleShape)
                .background(Ami.red)
                .clickable { call.onHangup() },
            contentAlignment = Alignment.Center,
        ) {
            // Turning the call icon 135 degrees gives the hang-up look.
            Icon(
                AmiIcons.call,
                contentDescription = "Închide apelul",
                modifier = Modifier.size((u * 4.4f).dp).rotate(135f),
                tint = Color.White,
            )
        }
    }
}

/*
 * Draws the chat header row and builds message bubble shapes, sizing everything as multiples of
 * the rememberCqw unit so the layout scales together.
 */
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
private fun bubbleShape(mine: Boolean, tail: Boolean): RoundedCornerShape {
    // cu „tail”, colțul de jos dinspre expeditor devine aproape ascuțit
    val u = rememberCqw(); val r = (2.5f*u).dp; val t = (0.5f*u).dp
    // With u = 4, r is 10dp and t is 2dp; the sharp corner sits at bottomEnd for mine and at
    // bottomStart otherwise.
    return RoundedCornerShape(
        topStart = r, topEnd = r,
        bottomEnd = if (mine && tail) t else r,
        bottomStart = if (!mine && tail) t else r)
}

/*
 * Draws one chat message bubble whose width, padding and colors follow the shared unit and
 * palette. The caller supplies the content and optional click and long-press handlers.
 */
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

/*
 * Draws a chat bubble that holds a remote image. The image box is sized from the cqw unit and the
 * bitmap's aspect ratio, and it sits with an optional timestamp inside the shared bubble shell,
 * which handles the side, the tail and the long-press.
 */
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

/*
 * Draws a chat typing indicator: a bubble-shaped row holding three dots whose opacity pulses in a
 * repeating wave. One shared infinite transition drives all three dot animations, and each dot's
 * start is offset so the pulses follow one another. All padding, spacing and dot sizes are
 * multiples of u.
 */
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

/*
 * Draws one notice message as a tinted rounded pill, centred in a full-width row, with colours
 * from amiPalette() and text style from waText.
 */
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

/*
 * A composable message-entry bar: a pill-shaped row holds an optional attach icon, a text field of
 * up to four lines with a placeholder over it, and a trailing button. That button sends when there
 * is non-blank text and works the microphone otherwise. When `listening` is true, a panel with
 * `AmiVoiceLines` slides up above the row, and the row's top-start corner animates square so the
 * two shapes join. The caller owns all state (`value`, `listening`, `level`) and receives changes
 * only through the callbacks. Every size is a multiple of `u`.
 */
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

/*
 * Draws a chat text bubble. The message text ends with an empty inline placeholder as wide as the
 * time label plus a margin, so the time, drawn over the bubble's bottom-end corner, sits beside
 * the last line instead of covering it.
 */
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
