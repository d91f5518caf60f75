package com.prirotra.sar.data.update

import java.io.File

sealed interface DownloadState {
    data class Progress(val percent: Int) : DownloadState
    data class Done(val file: File) : DownloadState
    data class Failed(val reason: String) : DownloadState
}
