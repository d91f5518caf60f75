/*
 * Turns decoded JSON frames from the server into a closed set of typed message objects. A caller
 * passes the frame's type string and the whole frame object to fromJson. fromJson picks a subclass
 * for that type, reads its snake_case fields, and fills missing or JSON-null fields with fixed
 * defaults. Several type strings share one subclass: "closed", "released", "deleted", "webrtc_bye"
 * and "call_end" all become CallEnd. Unrecognised types come back as Unknown, which holds the raw
 * object. Time fields go through clock, which renders epoch numbers or offset ISO-8601 strings as
 * a local "HH:mm" string; the only state involved is the shared formatter constant.
 */
package com.prirotra.sar.data.remote

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoded server-to-client messages. Frames carry a `"type"` discriminator
 * and are decoded by [fromJson] below.
 */
sealed class ServerMessage {

    /**
     * fromJson reads connected_users as text, so both 3 and "3" give 3. A missing or non-integer
     * value such as "2.5" falls back to 1.
     */
    data class Welcome(val deviceId: String, val connectedUsers: Int = 1) : ServerMessage()

    /**
     * fromJson puts -1 in batteryPct when battery_pct is absent or not integer text, so "87.5"
     * gives -1. In that case -1 marks an unknown level, while missing coordinates and altitude
     * become 0.0.
     */
    data class Telemetry(
        val lat: Double,
        val lon: Double,
        val altM: Double,
        val batteryPct: Int,
        val armed: Boolean,
        val mode: String,
    ) : ServerMessage()

    /**
     * fromJson fills only sosId and operatorName, with a missing name becoming "Operator", so sdp
     * and relayMode keep the defaults declared here.
     */
    data class CallOffer(
        val sosId: String,
        val operatorName: String,
        val sdp: String = "",
        val relayMode: Boolean = false,
    ) : ServerMessage()

    data class CallReject(val sosId: String) : ServerMessage()

    /**
     * Built from five frame types: call_end, closed, released, deleted and webrtc_bye. Each of
     * them carries only sos_id, and a missing one gives "".
     */
    data class CallEnd(val sosId: String) : ServerMessage()

    /**
     * Produced by "claimed" and "operator_connected" frames, where a missing name becomes
     * "Operator". A chat_state frame also yields one, nested in ChatHistory, only when its chat is
     * claimed and has a non-blank operator name.
     */
    data class OperatorConnected(
        val operatorName: String,
        val sosId: String,
        val operatorPhoto: String? = null,
    ) : ServerMessage()

    /**
     * Built from "message" frames, from "chat" frames, and from each entry of a chat_state list. A
     * missing sender becomes "operator", and time holds clock output, which may be "".
     */
    data class ChatMessage(
        val sosId: String,
        val from: String,
        val text: String,
        val time: String, // pre-formatted "HH:mm" clock
        val id: Long? = null,
        val dept: String? = null,
        /// Set only when a "message" frame carries a nested countdown object.
        val countdownSeconds: Double? = null,
        val countdownStartIn: Double = 0.0,
    ) : ServerMessage()

    /**
     * Each equipment entry is taken as its raw text content, and a missing equipment array gives
     * an empty list.
     */
    data class SOSAck(
        val sosId: String,
        val aiResponse: String,
        val equipment: List<String>,
        val timestamp: Double,
    ) : ServerMessage()

    data class Pong(val timestamp: Double) : ServerMessage()

    data class Error(val message: String) : ServerMessage()

    /**
     * Only built when message_id parses as a Long. Otherwise the whole frame is returned as
     * Unknown.
     */
    data class MessageDeleted(val messageId: Long) : ServerMessage()

    /// Pushed server notice; level defaults to "info".
    data class ServerNotification(
        val message: String,
        val level: String = "info",
    ) : ServerMessage()

    /// Chat transcript decoded from a chat_state frame.
    data class ChatHistory(
        val messages: List<ChatMessage>,
        val operator: OperatorConnected?,
    ) : ServerMessage()

    /**
     * Unlike OperatorConnected, a missing operator name here stays "" instead of becoming
     * "Operator".
     */
    data class WebRTCOffer(
        val sosId: String,
        val sdp: String,
        val operatorName: String = "",
        val operatorPhoto: String? = null,
    ) : ServerMessage()

    data class WebRTCAnswer(val sosId: String, val sdp: String) : ServerMessage()

    data class OperatorDisconnected(val sosId: String) : ServerMessage()

    /**
     * A missing operator_name gives "", and a missing photo stays null.
     */
    data class OperatorProfile(val operatorName: String, val operatorPhoto: String?) : ServerMessage()

    /**
     * fromJson passes only sos_id, so sdp and relayMode keep these defaults.
     */
    data class CallAnswer(val sosId: String, val sdp: String = "", val relayMode: Boolean = false) : ServerMessage()

    /**
     * side defaults to "operator", and time is the clock rendering of the frame's time field.
     */
    data class CallTranscript(
        val sosId: String,
        val side: String,
        val text: String,
        val time: String,
    ) : ServerMessage()

    /**
     * Built from both "webrtc_ice" and "ice_candidate" frames. Either camelCase or snake_case keys
     * are accepted, and the camelCase key wins when both are present. A missing or non-integer
     * line index becomes 0.
     */
    data class ICECandidate(
        val sosId: String,
        val candidate: String,
        val sdpMid: String,
        val sdpMLineIndex: Int,
    ) : ServerMessage()

    /// Chat session closed; reason as sent by the server.
    data class ChatClosed(val reason: String) : ServerMessage()

    /// End of a dispatch countdown; result defaults to "stopped".
    data class DispatchCountdownEnd(val result: String) : ServerMessage()

    data class Chat(val fromUser: Boolean, val text: String, val time: String?) : ServerMessage()
    data class OperatorJoined(val inCall: Boolean) : ServerMessage()
    data object OperatorLeft : ServerMessage()
    data class DispatchArrived(val department: String) : ServerMessage()
    /**
     * When banned is missing or cannot be read as a boolean, it is false; reason stays null when
     * absent.
     */
    data class BanStatus(val banned: Boolean, val reason: String?) : ServerMessage()
    /**
     * Built from message_edited frames. Unlike MessageDeleted, an unparseable message_id does not
     * produce Unknown; it just leaves id null.
     */
    data class ChatUpdate(val id: Long?, val text: String) : ServerMessage()
    data class CallIce(val relayMode: Boolean, val candidate: String, val sdpMid: String, val sdpMLine: Int) : ServerMessage()
    /**
     * reason is null when the banned frame carries none.
     */
    data class Banned(val reason: String?) : ServerMessage()
    data object Unbanned : ServerMessage()

    // Ground-station frames (TCP mode), decoded by PrirotraClient.parseAndEmit.
    data class AiText(val text: String) : ServerMessage()
    data class TtsGist(val text: String) : ServerMessage()
    data class Dispatch(val rescueType: String, val status: String) : ServerMessage()
    data class Sitrep(val text: String) : ServerMessage()
    data class SituationSummary(val text: String) : ServerMessage()
    data class GcsPosition(val lat: Double, val lon: Double) : ServerMessage()
    data class Raw(val json: String) : ServerMessage()
    data class JobUpdate(val jobType: String, val status: String, val detail: String) : ServerMessage()
    data class LlmToken(val text: String, val model: String) : ServerMessage()
    data class LlmComplete(val response: String, val model: String, val thinking: String) : ServerMessage()
    data class LlmError(val message: String) : ServerMessage()
    data class WarningAlert(val level: String, val message: String, val category: String) : ServerMessage()
    data class FlightUpdate(val lat: Double, val lon: Double, val alt: Double, val battery: Int, val mode: String) : ServerMessage()

    /// Unknown message types are surfaced rather than dropped.
    data class Unknown(val type: String, val raw: JsonObject) : ServerMessage()

    companion object {
        // Uses a 24-hour pattern, so a time of 21:05 renders as "21:05", never with AM/PM.
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

        /** Format a device-reported time (raw timestamp OR ISO string) into "HH:mm" local. */
        fun clock(raw: String?): String {
            // Trimming first lets " 1700000000 " still parse as a number. Null, empty or all-space
            // input returns "" at the next line.
            val t = raw?.trim().orEmpty()
            if (t.isEmpty()) return ""
            // Numeric text is treated as an epoch value. For example, 1700000000 is at most 1e11,
            // so it is read as seconds and multiplied by 1000. 1700000000000 is above that limit,
            // so it is used as milliseconds. A fraction such as 1700000000.5 keeps its half second
            // as 500 ms.
            t.toDoubleOrNull()?.let { n ->
                // Values above 1e11 are taken as milliseconds, smaller ones as seconds.
                val millis = if (n > 100_000_000_000) n.toLong() else (n * 1000).toLong()
                // The result depends on the device's default time zone, so the same frame can show
                // different clocks on different devices.
                return Instant.ofEpochMilli(millis)
                    .atZone(ZoneId.systemDefault())
                    .format(CLOCK)
            }
            // Non-numeric text must carry an explicit offset or Z to parse. If parsing fails, text
            // of five characters or fewer, such as "09:30", is returned unchanged. Longer
            // unparseable text gives "".
            return runCatching {
                // A local date-time without an offset throws here, and runCatching turns the
                // exception into the fallback branch.
                OffsetDateTime.parse(t)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(CLOCK)
            }.getOrNull() ?: if (t.length <= 5) t else ""
        }

        /**
         * Decode one server frame from its `type` discriminator.
         */
        fun fromJson(type: String, json: JsonObject): ServerMessage = when (type) {
            "welcome" -> Welcome(
                deviceId = json["device_id"]?.jsonPrimitive?.contentOrNull ?: "",
                connectedUsers = json["connected_users"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1,
            )

            "server_notification" -> ServerNotification(
                message = json["message"]?.jsonPrimitive?.contentOrNull ?: "",
                level = json["level"]?.jsonPrimitive?.contentOrNull ?: "info",
            )

            "telemetry" -> {
                // Telemetry fields may be nested under "data" or sit at the top level. If "data"
                // exists but is not an object, the top-level fields are used.
                val data = (json["data"] as? JsonObject) ?: json
                // armed reads the value as text, so JSON true and the string "true" both count.
                // "TRUE", 1 or a missing value give false, because the strict conversion accepts
                // only exact "true" or "false".
                Telemetry(
                    lat = data["lat"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    lon = data["lon"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    altM = data["alt_m"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    batteryPct = data["battery_pct"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: -1,
                    armed = data["armed"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                    mode = data["mode"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }

            "call_offer" -> CallOffer(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorName = json["operator_name"]?.jsonPrimitive?.contentOrNull ?: "Operator",
            )

            "call_reject", "call_end" -> if (type == "call_reject") {
                // Both types share one branch, and the type string alone chooses between
                // CallReject and CallEnd.
                CallReject(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")
            } else {
                CallEnd(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")
            }

            "claimed" -> OperatorConnected(
                operatorName = json["operator_name"]?.jsonPrimitive?.contentOrNull ?: "Operator",
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorPhoto = json["operator_photo"]?.jsonPrimitive?.contentOrNull,
            )

            "message" -> {
                // The message body may be nested under "message" or be the frame itself. sos_id is
                // always read from the outer frame, never from the nested body.
                val m = (json["message"] as? JsonObject) ?: json
                // Both countdown fields come from m["countdown"]. For example, {"seconds": 30,
                // "start_in": 5} gives 30.0 and 5.0. Without that object, countdownSeconds stays
                // null and countdownStartIn is 0.0.
                ChatMessage(
                    sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    from = m["sender_kind"]?.jsonPrimitive?.contentOrNull ?: "operator",
                    text = m["text"]?.jsonPrimitive?.contentOrNull ?: "",
                    time = clock(m["created_at"]?.jsonPrimitive?.contentOrNull),
                    id = m["id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                    dept = m["dept"]?.jsonPrimitive?.contentOrNull,
                    // Countdown values come from an optional nested countdown object.
                    countdownSeconds = (m["countdown"] as? JsonObject)?.get("seconds")?.jsonPrimitive?.doubleOrNull,
                    countdownStartIn = (m["countdown"] as? JsonObject)?.get("start_in")?.jsonPrimitive?.doubleOrNull
                        ?: 0.0,
                )
            }

            "closed", "released", "deleted" -> CallEnd(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")

            "chat_closed" -> ChatClosed(reason = json["reason"]?.jsonPrimitive?.contentOrNull ?: "")

            "dispatch_countdown_end" -> DispatchCountdownEnd(
                result = json["result"]?.jsonPrimitive?.contentOrNull ?: "stopped",
            )

            "sos_ack" -> SOSAck(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                aiResponse = json["ai_response"]?.jsonPrimitive?.contentOrNull ?: "",
                equipment = json["equipment"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                timestamp = json["timestamp"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            )

            "chat_state" -> {
                // A missing or non-object "chat" leaves sos as "" and opName null. The messages
                // are still decoded.
                val chat = json["chat"] as? JsonObject
                val sos = chat?.get("sos_id")?.jsonPrimitive?.contentOrNull ?: ""
                val opName = chat?.get("operator_name")?.jsonPrimitive?.contentOrNull
                // Array entries that are not objects are dropped. Every kept message takes the
                // chat's sos id rather than its own.
                val msgs = (json["messages"] as? JsonArray)?.mapNotNull { el ->
                    val m = el as? JsonObject ?: return@mapNotNull null
                    // Countdown fields are not read for history entries, so they keep their
                    // defaults (null and 0.0).
                    ChatMessage(
                        sosId = sos,
                        from = m["sender_kind"]?.jsonPrimitive?.contentOrNull ?: "operator",
                        text = m["text"]?.jsonPrimitive?.contentOrNull ?: "",
                        time = clock(m["created_at"]?.jsonPrimitive?.contentOrNull),
                        id = m["id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                        dept = m["dept"]?.jsonPrimitive?.contentOrNull,
                    )
                } ?: emptyList()
                // An operator is reported only when status is exactly "claimed" and the name is
                // non-blank. A named operator in any other status gives null.
                val connected = if (chat?.get("status")?.jsonPrimitive?.contentOrNull == "claimed" &&
                    !opName.isNullOrBlank()
                ) {
                    OperatorConnected(opName, sos, chat?.get("operator_photo")?.jsonPrimitive?.contentOrNull)
                } else {
                    null
                }
                // msgs is empty rather than null when the frame has no usable messages array.
                ChatHistory(msgs, connected)
            }

            "operator_profile" -> OperatorProfile(
                operatorName = json["operator_name"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorPhoto = json["operator_photo"]?.jsonPrimitive?.contentOrNull,
            )

            "operator_connected" -> OperatorConnected(
                operatorName = json["operator_name"]?.jsonPrimitive?.contentOrNull ?: "Operator",
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorPhoto = json["operator_photo"]?.jsonPrimitive?.contentOrNull,
            )

            "operator_disconnected" -> OperatorDisconnected(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")

            "chat" -> ChatMessage(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                from = json["from"]?.jsonPrimitive?.contentOrNull ?: "operator",
                text = json["text"]?.jsonPrimitive?.contentOrNull ?: "",
                time = clock(json["time"]?.jsonPrimitive?.contentOrNull),
            )

            "call_answer" -> CallAnswer(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")

            "webrtc_offer" -> WebRTCOffer(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sdp = json["sdp"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorName = json["operator_name"]?.jsonPrimitive?.contentOrNull ?: "",
                operatorPhoto = json["operator_photo"]?.jsonPrimitive?.contentOrNull,
            )

            "webrtc_answer" -> WebRTCAnswer(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sdp = json["sdp"]?.jsonPrimitive?.contentOrNull ?: "",
            )

            "webrtc_ice", "ice_candidate" -> ICECandidate(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                candidate = json["candidate"]?.jsonPrimitive?.contentOrNull ?: "",
                sdpMid = (json["sdpMid"] ?: json["sdp_mid"])?.jsonPrimitive?.contentOrNull ?: "",
                sdpMLineIndex = (json["sdpMLineIndex"] ?: json["sdp_mline_index"])?.jsonPrimitive?.intOrNull ?: 0,
            )

            "call_transcript" -> CallTranscript(
                sosId = json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
                side = json["side"]?.jsonPrimitive?.contentOrNull ?: "operator",
                text = json["text"]?.jsonPrimitive?.contentOrNull ?: "",
                time = clock(json["time"]?.jsonPrimitive?.contentOrNull),
            )

            "webrtc_bye" -> CallEnd(json["sos_id"]?.jsonPrimitive?.contentOrNull ?: "")

            "pong" -> Pong(json["timestamp"]?.jsonPrimitive?.doubleOrNull ?: 0.0)
            "message_deleted" -> json["message_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ?.let { MessageDeleted(it) }
                ?: Unknown(type, json)
            "banned" -> Banned(json["reason"]?.jsonPrimitive?.contentOrNull)
            "unbanned" -> Unbanned
            "ban_status" -> BanStatus(
                banned = json["banned"]?.jsonPrimitive?.booleanOrNull ?: false,
                reason = json["reason"]?.jsonPrimitive?.contentOrNull,
            )
            "message_edited" -> ChatUpdate(
                id = json["message_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                text = json["text"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "dispatch_arrived" -> DispatchArrived(json["department"]?.jsonPrimitive?.contentOrNull ?: "")
            "error" -> Error(json["message"]?.jsonPrimitive?.contentOrNull ?: "Unknown error")
            else -> Unknown(type, json)
        }
    }
}
