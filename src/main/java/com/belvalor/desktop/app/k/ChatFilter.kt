package com.belvalor.desktop.app.k

import com.belvalor.pickle.domain.model.LiveStreamChatMessage

object ChatFilter {
    private val link = Regex("""(https?://|www\.)\S+""", RegexOption.IGNORE_CASE)

    /** The author in the muted set: "twitch:ann". */
    fun key(message: LiveStreamChatMessage) = message.source.ifBlank { "pickle" } + ":" + message.authorUserId.ifBlank { message.authorUsername }

    /** Without links, cut to 200 characters; null when nothing is left. */
    fun filter(text: String) = text.replace(link, " ").trim().replace(Regex("\\s+"), " ").take(200).ifBlank { null }
}
