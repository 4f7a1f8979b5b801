package com.belvalor.desktop

import androidx.compose.ui.window.awaitApplication
import com.belvalor.desktop.app.AppComponent
import java.awt.EventQueue
import java.awt.Point
import java.awt.event.WindowEvent
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

class PickleAppTest {
    @Test
    fun `a saved session opens the Live window at the saved bounds, and closing it with no tray quits`(@TempDir home: Path) {
        AnnSession(home).use { session ->
            // A new component reads the saved session, as a restart does.
            val app = AppComponent(session.scope)
            app.settings().update { it.copy(windowX = 100, windowY = 80, windowWidth = 900, windowHeight = 600) }
            val quit = CompletableDeferred<Unit>()
            thread { runBlocking { awaitApplication { PickleApp(app, session.scope) } }; quit.complete(Unit) }
            runBlocking {
                val window = awaitShowingWindow(900)
                assertEquals(Point(100, 80), window.location)
                EventQueue.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
                withTimeout(10_000) { quit.await() }
            }
        }
    }
}
