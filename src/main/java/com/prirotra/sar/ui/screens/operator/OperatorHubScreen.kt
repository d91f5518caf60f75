/*
 * Shows an operator's list of SOS chats from the OperatorViewModel's uiState. A top bar holds a
 * back button, a connection status line and a count of chats. Below it the body shows one of three
 * things: an offline placeholder, an empty-list message or the chat list. ChatRow turns each
 * chat's fields into a status dot colour, an optional badge and a one-line preview. Tapping a row
 * passes that chat's sosId to onOpenChat, and going back always calls disconnect() before
 * onBack().
 */
package com.prirotra.sar.ui.screens.operator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.SOSRed
import com.prirotra.sar.ui.theme.SafeTeal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Private palette shared by both composables; BgMain is also painted as the ring around the avatar
 * status dot, so the dot looks cut out of the row background.
 */
private val BgMain     = Color(0xFF0F1419)
private val BgHeader   = Color(0xFF1A2027)
private val BgLine     = Color(0x12FFFFFF)
private val TextPrim   = Color(0xFFE9EDEF)
private val TextSec    = Color(0xFFA0AAB2)
private val TextTert   = Color(0xFF6B7884)

/**
 * The screen keeps no state of its own; it recomposes from the collected uiState and hands all
 * navigation to the two callbacks.
 */
@Composable
fun OperatorHubScreen(
    viewModel: OperatorViewModel,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Formats each row's time as a 24-hour hour:minute stamp using the device locale; one instance
    // is passed to every ChatRow.
    val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    Column(modifier = Modifier.fillMaxSize().background(BgMain)) {

        // ── Top bar ──────────────────────────────────────────────────────
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().background(BgHeader)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // disconnect() runs before onBack(), so leaving through this button always ends
                // the operator connection first.
                IconButton(onClick = { viewModel.disconnect(); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = TextSec)
                }

                // weight(1f) gives the title column all the width left after the back button and
                // the optional count pill, which pushes the pill to the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("PRIROTRA Operator",
                        style = TextStyle(color = TextPrim, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                    // Status line under title
                    Row(
                        modifier = Modifier.padding(top = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // connected is checked first, so if both flags are true the dot shows the
                        // connected colour; if both are false it falls back to the tertiary grey.
                        val dotColor = when {
                            state.connected  -> SafeTeal
                            state.connecting -> Color(0xFFFFB347)
                            else             -> TextTert
                        }
                        Box(modifier = Modifier.size(7.dp).background(dotColor, CircleShape))
                        Text(
                            when {
                                // When connected, the status line shows operatorName instead of a
                                // fixed label.
                                state.connected  -> state.operatorName
                                state.connecting -> "Se conectează…"
                                else             -> "Deconectat"
                            },
                            style = TextStyle(color = TextSec, fontSize = 12.5.sp),
                        )
                    }
                }

                // The pill appears only for a non-empty list and counts every chat, whatever its
                // status.
                if (state.chats.isNotEmpty()) {
                    Box(
                        modifier = Modifier.padding(end = 12.dp).clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFF222B34)).padding(horizontal = 10.dp, vertical = 3.dp),
                    ) {
                        Text("${state.chats.size}",
                            style = TextStyle(color = TextSec, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                    }
                }
            }

            HorizontalDivider(thickness = 1.dp, color = BgLine)
        }

        when {
            // Branch order matters: the offline placeholder appears only when the screen is
            // neither connected nor connecting and has no chats, so chats already loaded stay
            // listed while offline. For example, false/false with 0 chats shows the WifiOff icon,
            // while false/false with 2 chats shows the list.
            !state.connected && !state.connecting && state.chats.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.WifiOff, null, modifier = Modifier.size(44.dp), tint = TextTert)
                        Spacer(Modifier.height(12.dp))
                        Text("Se reconectează…", style = TextStyle(color = TextTert, fontSize = 14.sp))
                    }
                }
            }
            // Reached only while connected or connecting, when the list is empty.
            state.chats.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Niciun SOS activ",
                        style = TextStyle(color = TextTert, fontSize = 15.sp))
                }
            }
            else -> {
                LazyColumn(contentPadding = PaddingValues(vertical = 6.dp)) {
                    // Keying by sosId keeps each row's identity stable when the list reorders, and
                    // LazyColumn requires these keys to be unique. The photo is looked up by
                    // userId, and a missing entry gives ChatRow a null photoUrl.
                    items(state.chats, key = { it.sosId }) { chat ->
                        ChatRow(chat, state.userPhotos[chat.userId], timeFmt) { onOpenChat(chat.sosId) }
                    }
                }
            }
        }
    }
    IncomingCallDialog(state, viewModel)
}

@Composable
private fun ChatRow(chat: OpChat, photoUrl: String?, timeFmt: SimpleDateFormat, onClick: () -> Unit) {
    // Status dot priority: inactive user > closed > claimed > other
    val dotColor = when {
        // The first match wins. For example, a claimed chat whose user is inactive gets SOSRed,
        // not SafeTeal.
        !chat.userActive          -> SOSRed
        chat.status == "closed"   -> TextTert
        chat.status == "claimed"  -> SafeTeal
        else                      -> Color(0xFFFFB347)
    }
    // Badge logic
    val badge = when {
        // The first match wins, so the amiApel values override priority: a "gluma" chat with
        // priority "critica" still reads "glumă". The priority badges also need amiNotify, and
        // without it a "critica" chat falls through to the dronaTrimisa check.
        chat.amiApel == "gluma"          -> "glumă"
        chat.amiApel == "test_operator"  -> "test"
        chat.amiNotify && chat.amiPriority == "critica" -> "URGENT"
        chat.amiNotify && chat.amiPriority == "inalta"  -> "!"
        chat.dronaTrimisa               -> "dronă"
        else -> null
    }
    // The colour is chosen separately from the badge text. So a "gluma" chat with priority
    // "critica" gets a red "glumă" badge, and a chat with priority "inalta" where amiNotify is
    // false and dronaTrimisa is true shows "dronă" in the "inalta" colour.
    val badgeColor = when {
        chat.amiPriority == "critica"  -> SOSRed
        chat.amiPriority == "inalta"   -> Color(0xFFE65100)
        chat.dronaTrimisa              -> Color(0xFF1565C0)
        else -> TextTert
    }

    // clickable comes before padding, so the whole padded row responds to touches.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar with status dot
        Box(modifier = Modifier.size(50.dp)) {
            UserAvatar(photoUrl, 50.dp)
            // Order in the chain: the first clip and BgMain fill cover the full 14.dp. The 2.dp
            // padding then shrinks the inner area to 10.dp, which is clipped and filled with
            // dotColor, leaving a 2.dp ring.
            Box(
                modifier = Modifier.size(14.dp).align(Alignment.BottomEnd).clip(CircleShape).background(BgMain)
                    .padding(2.dp).clip(CircleShape).background(dotColor),
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This row takes the remaining width, so the timestamp keeps its natural size and
                // a long username is cut with an ellipsis instead.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(chat.username,
                        style = TextStyle(color = TextPrim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)

                    if (badge != null) {
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                .background(badgeColor.copy(alpha = 0.18f))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        ) {
                            Text(badge, style = TextStyle(color = badgeColor, fontSize = 9.sp, fontWeight = FontWeight.Bold))
                        }
                    }
                }
                // lastMessageAt is passed to Date(Long) as epoch milliseconds, and when it is null
                // an empty string keeps the header row's layout.
                Text(
                    chat.lastMessageAt?.let { timeFmt.format(Date(it)) } ?: "",
                    style = TextStyle(color = TextTert, fontSize = 11.sp),
                )
            }

            Spacer(Modifier.height(3.dp))

            // A null amiSummary falls back to lastMessage, then to sosId, so the preview line
            // always has a non-null value.
            val preview = chat.amiSummary ?: chat.lastMessage ?: chat.sosId
            Text(preview,
                style = TextStyle(color = TextSec, fontSize = 13.sp),
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }

    // The 76.dp start inset equals 14.dp row padding + 50.dp avatar + 12.dp spacer, so the divider
    // starts under the text column.
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp, color = BgLine)
}
