/*
 * Draws a circular avatar of the given size, showing the bitmap fetched for photoUrl when one is
 * available and a bundled default image otherwise; both images fill the clipped box and are
 * cropped.
 */
package com.prirotra.sar.ui.screens.operator

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.prirotra.sar.R
import com.prirotra.sar.ui.chat.rememberRemoteBitmap

@Composable
fun UserAvatar(photoUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    // Checked on every recomposition; while it is null the default drawable is shown.
    val avatarBitmap = rememberRemoteBitmap(photoUrl)
    // size comes before clip, so the circle has the requested diameter.
    Box(
        modifier        = modifier.size(size).clip(CircleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        if (avatarBitmap != null) {
            // Crop scales the image to cover the circle, trimming overflow instead of distorting
            // non-square photos.
            Image(
                bitmap             = avatarBitmap,
                contentDescription = null,
                modifier           = Modifier.fillMaxSize(),
                contentScale       = ContentScale.Crop,
            )
        } else {
            Image(
                painter            = painterResource(R.drawable.default_avatar),
                contentDescription = null,
                modifier           = Modifier.fillMaxSize(),
                contentScale       = ContentScale.Crop,
            )
        }
    }
}
