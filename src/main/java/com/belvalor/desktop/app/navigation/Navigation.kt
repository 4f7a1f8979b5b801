/*
 * Holds the messenger's selected tab and the last navigation event opened. While started, it
 * watches whether the Notifications tab is showing in the focused window with unread items, and
 * acknowledges them.
 */
package com.belvalor.desktop.app.navigation

import androidx.compose.runtime.*
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The tabs of the Messenger page.
 */
enum class NavTab { Chats, Communities, Notifications }

sealed class NavEvent {
    /**
     * Opens the chat with this user.
     */
    data class Chat(val userId: String) : NavEvent()
    /**
     * Opens this community's chat.
     */
    data class Community(val communityId: Long) : NavEvent()
}

class Navigator(private val main: MainViewModel, private val scope: CoroutineScope) {
    var tab by mutableStateOf(NavTab.Chats)
        private set
    var lastEvent by mutableStateOf<NavEvent?>(null)
        private set
    private var job: Job? = null

    /** Notifications count as read while their tab shows in the focused window. */
    fun start() {
        // Cancelling the old watcher first keeps a second start from adding another.
        job?.cancel()
        job = scope.launch {
            // Re-evaluated whenever snapshot state it reads changes, and it emits only when the
            // result changes: it turns true, ack zeroes the unread count so it turns false, and a
            // new unread item makes it true again.
            snapshotFlow {
                main.screen == Destination.Messenger && tab == NavTab.Notifications && main.isWindowFocused &&
                    main.notificationController.unreadCount() > 0
            }.collect { if (it) main.notificationController.ack() }
        }
    }

    fun stop() { job?.cancel() }

    fun selectTab(tab: NavTab) { this.tab = tab }

    /**
     * Only records the event in lastEvent.
     */
    fun open(event: NavEvent) { lastEvent = event }
}
