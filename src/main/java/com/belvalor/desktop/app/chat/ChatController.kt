/*
 * Keeps the chat and community lists and one open conversation. start runs a single polling loop
 * that, every 10 s, reloads both lists and the open conversation's messages. open replaces the
 * conversation and loads it at once, and markRead and send act on it through the outer api and
 * chats.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.pickle.data.network.*
import kotlinx.coroutines.*

/** Chats and communities, refreshed every 10 s while started, and the open conversation. */
class ChatController(private val main: MainViewModel, private val scope: CoroutineScope) {
    var chats by mutableStateOf<List<ChatDto>>(emptyList())
        private set
    var communities by mutableStateOf<List<CommunityDto>>(emptyList())
        private set
    var activeChat by mutableStateOf<ActiveChat?>(null)
        private set
    // Drops as soon as markRead zeroes a chat locally, before the server answers.
    val unreadTotal: Int get() = chats.sumOf { it.unread }
    private var job: Job? = null
    private val api get() = main.container.network().api()
    private fun report(e: Throwable) = main.showError(userFacingMessage(e, main.container.language()))

    // False with no open chat or with a community open, since userId is then null.
    fun isActiveChatWith(userId: String) = activeChat?.userId == userId

    fun start() {
        // Cancelling the old loop first keeps a second start from running two loops.
        job?.cancel()
        job = scope.launch {
            while (true) {
                // Refreshes fail quietly and keep the last lists.
                runCatching { chats = requireData(api.chats()) }
                runCatching { communities = requireData(api.communities()) }
                // Its failure is ignored too, because the Result it returns is not read.
                activeChat?.load()
                delay(10_000)
            }
        }
    }

    fun stop() { job?.cancel() }

    fun open(userId: String? = null, communityId: Long? = null) {
        // One of userId or communityId must be given; with both null, load fails on communityId!!
        // and open reports that error.
        val chat = ActiveChat(userId, communityId)
        activeChat = chat
        scope.launch {
            chat.load().onFailure(::report)
            // Only a focused window marks the chat read; otherwise its unread count stays.
            if (main.isWindowFocused) chat.markRead()
        }
    }

    inner class ActiveChat(val userId: String?, val communityId: Long?) {
        var messages by mutableStateOf<List<MessageDto>>(emptyList())
            private set

        suspend fun load() = runCatching {
            messages = requireData(if (userId != null) api.chatMessages(userId) else api.communityMessages(communityId!!))
        }

        fun markRead() {
            // Community conversations have no read mark, so this returns at once for them.
            val id = userId ?: return
            chats = chats.map { if (it.userId == id) it.copy(unread = 0) else it }
            scope.launch { runCatching { requireData(api.markChatRead(id)) }.onFailure(::report) }
        }

        /** Communities take none. */
        fun send(text: String) {
            val id = userId?.takeIf { text.isNotBlank() } ?: return
            // The message is appended only after the server returns it, so a failed send adds
            // nothing.
            scope.launch { runCatching { messages = messages + requireData(api.sendMessage(id, TextRequest(text.trim()))) }.onFailure(::report) }
        }
    }
}
