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
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.R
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
