/*
 * Checks the main view model's global hotkeys and window-bound saving with a signed-in user. The
 * search hotkey runs the registered opener once and counts one key press. The pop-out toggle does
 * nothing until a stream is being watched, and the chat-voice hotkey turns on speech for the
 * user's own live stream. watchWindow then stores a moved window's position, keeping the unchanged
 * size, in the settings.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.live.LiveHotkeys
import com.belvalor.desktop.app.popout.PopoutHotkeys
import com.belvalor.desktop.core.SettingsHolder
import com.belvalor.desktop.AnnSession
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

class DesktopJobsTest {
    @Test
    fun `global hotkeys run their actions and window moves are saved`(@TempDir home: Path) {
        AnnSession(home).use { session -> runBlocking {
            val main = session.main
            val app = main.container
            var shown = 0
            main.openSearch { shown++ }
            main.runGlobalHotkey(AppHotkeys.SEARCH)
            assertEquals(1 to 1, shown to main.keyPressCount)
            // The pop-out toggles only while a stream is watched.
            main.runGlobalHotkey(PopoutHotkeys.TOGGLE)
            assertFalse(main.isStreamMinimized)
            main.openStream(1)
            // openStream loads asynchronously, so the test polls activeStream before toggling
            // again.
            withTimeout(5_000) { while (main.activeStream == null) delay(20) }
            main.runGlobalHotkey(PopoutHotkeys.TOGGLE)
            assertTrue(main.isStreamMinimized)
            main.liveStreamController.goLive("Hotkeys")
            // goLive also completes asynchronously; own is the broadcast the chat-voice hotkey
            // acts on.
            val own = withTimeout(5_000) { while (main.liveStreamController.activeStream == null) delay(20); main.liveStreamController.activeStream!! }
            main.runGlobalHotkey(LiveHotkeys.CHAT_VOICE)
            assertTrue(own.alertController.ttsOn)

            val state = WindowState(position = WindowPosition(10.dp, 20.dp), size = DpSize(900.dp, 700.dp))
            val watch = launch(Dispatchers.Default) { main.watchWindow(state, app) }
            delay(100)
            state.position = WindowPosition(30.dp, 40.dp)
            // Snapshot.sendApplyNotifications makes the position write, made outside composition,
            // visible to snapshot observers such as watchWindow.
            Snapshot.sendApplyNotifications()
            withTimeout(5_000) { while (SettingsHolder().current.windowX != 30) delay(50) }
            // Only the position changed, yet the saved height, width and size come from the
            // current state: 40, 900 and 700.
            assertEquals(listOf(40, 900, 700), SettingsHolder().current.run { listOf(windowY, windowWidth, windowHeight) })
            watch.cancel()
            main.shutdown()
        } }
    }
}
