/*
 * Checks that the chat overlay window opens at the bounds saved in settings, and that its new
 * position is written back when it moves. The window runs in its own Compose application on a
 * separate thread. Once the overlay flag is cleared that application has no windows, so
 * awaitApplication returns and closed completes, and the test waits on that for a clean exit.
 */
package com.belvalor.desktop.ui.overlay

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.window.awaitApplication
import com.belvalor.desktop.AnnSession
import com.belvalor.desktop.awaitShowingWindow
import com.belvalor.desktop.core.SettingsHolder
import java.awt.EventQueue
import java.awt.Point
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

class ChatOverlayWindowTest {
    @Test
    fun `the overlay opens at its saved bounds and keeps them when moved`(@TempDir home: Path) = AnnSession(home).use { session ->
        val main = session.main
        main.container.settings().update { it.copy(overlayX = 50, overlayY = 60, overlayWidth = 300, overlayHeight = 400) }
        main.isOverlayOpen = true
        val closed = CompletableDeferred<Unit>()
        thread { runBlocking { awaitApplication { if (main.isOverlayOpen) ChatOverlayWindow(main, ColorPainter(Color.Green)) } }; closed.complete(Unit) }
        runBlocking {
            // Waits for a showing window of width 300, the width saved just above.
            val window = awaitShowingWindow(300)
            assertEquals(Point(50, 60), window.location)
            // Window geometry is changed on the AWT event thread, as AWT components expect.
            EventQueue.invokeAndWait { window.location = Point(200, 100) }
            // A new holder reads the file on each pass, polling every 50 ms for up to 5 seconds
            // until the saved position matches the move.
            withTimeout(5_000) { while (SettingsHolder().current.run { overlayX to overlayY } != 200 to 100) delay(50) }
            main.isOverlayOpen = false
            withTimeout(10_000) { closed.await() }
        }
    }
}
