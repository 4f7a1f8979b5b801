package com.belvalor.pickle.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveStream(
    val id: Long,
    val title: String,
    val ownerUserId: String,
    val ownerName: String = "",
    /** "portrait" or "landscape". */
    val orientation: String = "landscape",
    val viewerCount: Int = 0,
    /** ISO instant the broadcast began. */
    val startedAt: String,
    val fps: Int = 30,
)

@Serializable
data class LiveStreamChatMessage(
    val id: Long,
    val authorUserId: String,
    val authorUsername: String,
    val authorDisplayName: String = "",
    val text: String,
    /** "text" or "gift". */
    val kind: String = "text",
    /** "pickle" or the platform the message was relayed from; blank counts as "pickle". */
    val source: String = "pickle",
)

/** What the server pushes for a stream, in order; `type` tells the kinds apart in JSON. */
@Serializable
sealed class LiveStreamRealtimeEvent {
    @Serializable
    @SerialName("gift")
    data class CoinGift(
        val giftCode: String,
        val amount: Int,
        val senderUsername: String,
        val senderDisplayName: String = "",
    ) : LiveStreamRealtimeEvent()

    @Serializable
    @SerialName("platform")
    data class PlatformAlert(
        val platform: String,
        /** "raid" or "follow". */
        val kind: String,
        val name: String,
        val viewers: Int = 0,
    ) : LiveStreamRealtimeEvent()

    @Serializable
    @SerialName("message")
    data class Message(val message: LiveStreamChatMessage) : LiveStreamRealtimeEvent()

    @Serializable
    @SerialName("viewers")
    data class Viewers(val count: Int) : LiveStreamRealtimeEvent()
}
