/*
 * Polls notifications every 15 s into items and passes the new unread ones to the listen callback.
 * The first successful poll after listen or clear only fills the list, so items that were already
 * there are never forwarded. ack marks everything read locally at once, then on the server.
 */
package com.belvalor.desktop.app.notifications

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.pickle.data.network.*
import kotlinx.coroutines.*

class NotificationController(private val main: MainViewModel, private val scope: CoroutineScope) {
    var items by mutableStateOf<List<NotificationDto>>(emptyList())
        private set
    // False until the first successful poll, and reset by clear.
    private var loaded = false
    private var job: Job? = null

    fun unreadCount(): Int = items.count { !it.read }

    fun listen(onNew: (title: String, body: String) -> Unit) {
        // Cancelling the old loop first keeps a second listen from polling twice.
        job?.cancel()
        job = scope.launch {
            while (true) {
                // A failed poll keeps the last list; the first one only sets it.
                runCatching { requireData(main.container.network().api().notifications()) }.onSuccess { fresh ->
                    val old = items.takeIf { loaded }
                    items = fresh
                    loaded = true
                    if (old != null) toForward(old, fresh, main.isWindowFocused, main.container.settings().current).forEach { onNew(it.title, it.body) }
                }
                delay(15_000)
            }
        }
    }

    fun clear() {
        job?.cancel()
        items = emptyList()
        // The next listen's first poll then only fills the list again.
        loaded = false
    }

    fun ack() {
        if (unreadCount() == 0) return
        // The list shows as read before the server answers, even if that call fails.
        items = items.map { it.copy(read = true) }
        scope.launch {
            runCatching { requireData(main.container.network().api().markNotificationsRead()) }
                .onFailure { main.showError(userFacingMessage(it, main.container.language())) }
        }
    }

    // Example: with old ids 1 and 2, and fresh items 1, 2, 3 unread and 4 read, only 3 is
    // forwarded; a focused window forwards none. Only a systemNotifications value of false turns
    // forwarding off; null counts as on.
    companion object {
        /** Unread items not in [old], unless the window has focus, or system notifications or their kind are off. */
        fun toForward(old: List<NotificationDto>, fresh: List<NotificationDto>, focused: Boolean, settings: LocalSettingsData) =
            if (focused || settings.systemNotifications == false) emptyList()
            else fresh.filter { n -> !n.read && old.none { it.id == n.id } && n.kind !in settings.disabledNotificationKinds.orEmpty() }
    }
}
