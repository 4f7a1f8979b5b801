/*
 * Checks two shell rules. The first is the error line's 3 s expiry, measured in TestScope virtual
 * time. The second is the filter that picks which notifications go to the system.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.app.notifications.NotificationController.Companion.toForward
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.pickle.data.network.NotificationDto
import com.belvalor.pickle.domain.model.UserProfile
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.io.TempDir

class ShellRulesTest {
    @Test
    fun `the error line hides after 3 s unless a newer error replaced it`(@TempDir home: Path) {
        System.setProperty("pickle.home", home.toString())
        val scope = TestScope()
        val main = MainViewModel(AppComponent(scope), scope, UserProfile("u1", "ann"))
        main.showError("A")
        // At 1,000 ms "A" is replaced by "B", and at 3,500 ms "B" is still shown, so the 3 s
        // expiry of "A" (due at 3,000) did not clear it.
        scope.advanceTimeBy(1_000)
        main.showError("B")
        scope.advanceTimeBy(2_500)
        assertEquals("B", main.errorMessage)
        // At 4,500 ms, 3 s have passed since "B" was shown at 1,500 ms... at 1,000 ms, so it is
        // cleared.
        scope.advanceTimeBy(1_000)
        assertNull(main.errorMessage)
        scope.cancel()
    }

    @Test
    fun `only new unread notifications of enabled kinds go out, and only while the window is in the background`() {
        val old = listOf(NotificationDto(1, "message", "Old", ""))
        // Id 1 is already known, id 2 is new and unread, id 3 is of the disabled "share" kind, and
        // id 4 is already read.
        val fresh = old + listOf(NotificationDto(2, "message", "New", ""), NotificationDto(3, "share", "", ""), NotificationDto(4, "message", "", "", true))
        val on = LocalSettingsData(disabledNotificationKinds = setOf("share"))
        assertEquals(listOf(2L), toForward(old, fresh, false, on).map { it.id })
        // The third argument marks the window as in the foreground; then nothing is forwarded.
        assertEquals(emptyList(), toForward(old, fresh, true, on))
        assertEquals(emptyList(), toForward(old, fresh, false, on.copy(systemNotifications = false)))
    }
}
