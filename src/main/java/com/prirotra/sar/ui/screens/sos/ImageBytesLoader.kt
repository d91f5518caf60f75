/*
 * Returns the view model's compressed bytes for one image Uri, or null.
 */
package com.prirotra.sar.ui.screens.sos

import android.net.Uri

class ImageBytesLoader(
    private val viewModel: SOSViewModel,
    private val uri: Uri,
) {
    fun load(): ByteArray? = viewModel.compressImage(uri)
}
