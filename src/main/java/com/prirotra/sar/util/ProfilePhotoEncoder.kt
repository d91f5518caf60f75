/*
 * Produces the bytes of a square profile photo from a content Uri. decode chooses either a
 * downsampled BitmapFactory decode with its EXIF rotation or an ImageDecoder fallback that rotates
 * by itself. encode then crops the center square, rotates and scales it to SIDE in one
 * createBitmap call, and compresses it to JPEG. The sizing math sits in two pure functions shared
 * by both decode paths and by encode.
 */
package com.prirotra.sar.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Turns a picked picture into the profile photo: a 512×512 JPEG. Square-center crop,
 *  phone orientation applied, re-encoded at [QUALITY]. */
object ProfilePhotoEncoder {

    /** Side of the square profile photo, in pixels. */
    const val SIDE = 512
    private const val QUALITY = 85

    /** The center-square crop as (x, y, side), pure so it unit-tests without a device. */
    fun centerSquare(width: Int, height: Int): Triple<Int, Int, Int> {
        val side = minOf(width, height)
        // For 4000×3000 this gives side 3000, x = 500 and y = 0, so only the longer axis is
        // trimmed, evenly on both sides.
        return Triple((width - side) / 2, (height - side) / 2, side)
    }

    /** The largest power-of-two subsample that still leaves ≥ [target] px on the
     *  SHORTER side — decoding at the smaller size keeps a picture from allocating
     *  the whole sensor in memory. */
    fun sampleSize(width: Int, height: Int, target: Int = SIDE): Int {
        var size = 1
        val shorter = minOf(width, height)
        // Doubling stops before the shorter side would fall under target. For 4000×3000 and 512,
        // 3000/2 and 3000/4 pass but 3000/8 = 375 fails, giving 4. Pictures already smaller than
        // target return 1.
        while (shorter / (size * 2) >= target) size *= 2
        return size
    }

    /** Decoded + oriented + cropped + re-encoded; throws [IOException] with a readable
     *  message on anything that makes the picture unusable. */
    fun encode(context: Context, uri: Uri): ByteArray {
        val decoded = decode(context, uri)
        val src = decoded.bitmap
        val (x, y, side) = centerSquare(src.width, src.height)
        val matrix = Matrix().apply {
            // BitmapFactory does NOT apply EXIF orientation: without this, phone pictures
            // land sideways.
            postRotate(decoded.rotation.toFloat())
            // The crop is square, so rotating it keeps its size and a single scale suffices; a 750
            // px crop gets 512/750.
            val scale = SIDE.toFloat() / side
            postScale(scale, scale)
        }
        val square = Bitmap.createBitmap(src, x, y, side, side, matrix, true)
        // createBitmap may return the very bitmap it was given: recycle the source only
        // when it is a distinct one.
        if (src !== square) src.recycle()
        return ByteArrayOutputStream().use { out ->
            if (!square.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw IOException("cannot encode the picture")
            }
            // The JPEG bytes are already in out, so the bitmap can be freed before the array is
            // copied.
            square.recycle()
            out.toByteArray()
        }
    }

    private class Decoded(val bitmap: Bitmap, val rotation: Int)

    /** The downsampled decode first (bounds pass, then a pass sized by [sampleSize]);
     *  `ImageDecoder` only as a fallback when BitmapFactory cannot read the picture. */
    private fun decode(context: Context, uri: Uri): Decoded {
        val resolver = context.contentResolver
        /**
         * inJustDecodeBounds reads only the header into outWidth and outHeight, allocating no
         * pixels; the stream is spent, so each later pass reopens the Uri.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri)
            ?: throw IOException("cannot open the picture (no access to the file)"))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        /**
         * Non-positive dimensions mean BitmapFactory could not parse the header, so control goes
         * straight to the fallback.
         */
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
            }
            val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            if (decoded != null) {
                // A fresh open gives ExifInterface its own position: the decoder's is spent.
                val rotation = resolver.openInputStream(uri)
                    ?.use { runCatching { exifRotation(ExifInterface(it)) }.getOrDefault(0) }
                    ?: 0
                return Decoded(decoded, rotation)
            }
        }
        /**
         * Also reached when the sized decode returns null or its stream cannot be reopened.
         */
        val fallback = decodeWithImageDecoder(context, uri)
            ?: throw IOException("not a picture this phone can read")
        return Decoded(fallback, 0) // ImageDecoder applies EXIF orientation itself.
    }

    /** Also downsampled ([sampleSize] keyed off the real dimensions) and software-allocated. */
    private fun decodeWithImageDecoder(context: Context, uri: Uri): Bitmap? {
        // ImageDecoder exists only from API 28; returning null below it makes decode throw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return runCatching {
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(context.contentResolver, uri),
            ) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // info.size is the full-resolution size, so the same power-of-two choice applies
                // as on the BitmapFactory path.
                decoder.setTargetSampleSize(sampleSize(info.size.width, info.size.height))
            }
        }.getOrNull()
    }

    /**
     * Only the three pure rotations map to degrees; a missing tag reads as normal, and mirrored or
     * transposed values also give 0.
     */
    private fun exifRotation(exif: ExifInterface): Int = when (
        exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
