/*
 * The chat kit's types: the light/dark palette read by every Ami piece, the brand colours, the
 * stroke icons and the state of an ongoing call shown by AmiCallPill / AmiHeader.
 */
package com.prirotra.sar.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Chat colours; amiPalette() picks the light or the dark one. */
data class AmiPalette(
    val dark: Boolean,
    val ink: Color, val muted: Color, val mine: Color,
    val theirs: Color, val header: Color, val input: Color,
    val noticeBg: Color, val noticeText: Color, val typingDot: Color,
    val line: Color, val fallback: Color,
)

/** Brand colours of the chat kit. */
object Ami {
    val green = Color(0xFF00A884)
    val red = Color(0xFFE53935)
    val avatarInk = Color.White
}

/** 24 dp stroke icons (tinted by the caller). */
object AmiIcons {
    val back: ImageVector by lazy { strokeIcon("back", "M19 12H5", "M12 19l-7-7 7-7") }
    val call: ImageVector by lazy {
        strokeIcon(
            "call",
            "M22 16.9v3a2 2 0 0 1-2.2 2 19.8 19.8 0 0 1-8.6-3.1 19.5 19.5 0 0 1-6-6 19.8 19.8 0 0 1-3.1-8.7A2 2 0 0 1 4.1 2h3a2 2 0 0 1 2 1.7c.1 1 .4 1.9.7 2.8a2 2 0 0 1-.5 2.1L8.1 9.9a16 16 0 0 0 6 6l1.3-1.3a2 2 0 0 1 2.1-.4c.9.3 1.8.6 2.8.7a2 2 0 0 1 1.7 2z",
        )
    }
    val image: ImageVector by lazy {
        strokeIcon("image", "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z", "M8.5 7a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3z", "M21 15l-5-5L5 21")
    }
    val send: ImageVector by lazy { strokeIcon("send", "M22 2L11 13", "M22 2l-7 20-4-9-9-4 20-7z") }
    val mic: ImageVector by lazy {
        strokeIcon("mic", "M12 1a3 3 0 0 0-3 3v8a3 3 0 0 0 6 0V4a3 3 0 0 0-3-3z", "M19 10v2a7 7 0 0 1-14 0v-2", "M12 19v4", "M8 23h8")
    }
}

/** An ongoing call: connected yet, seconds since it connected, voice level 0..1, hang-up action. */
data class AmiCallState(
    val connected: Boolean,
    val seconds: Int,
    val level: Float,
    val onHangup: () -> Unit,
)
