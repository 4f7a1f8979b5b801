/*
 * Runs the real desktop application against the stub server twice. First it restores a saved
 * session with stored window bounds, checks the window's position, and checks that closing it with
 * no system tray ends the application. It then starts the external trayer process so a tray
 * exists, reopens the app, closes the window so it hides, and has a second account send a message,
 * expecting a notification balloon. It needs a display, java.awt.Robot and a trayer binary on the
 * path.
 */
package com.belvalor.desktop

import androidx.compose.ui.window.awaitApplication
import com.belvalor.desktop.app.AppComponent
import com.belvalor.pickle.data.network.TextRequest
import java.awt.*
import java.awt.event.InputEvent
import java.awt.event.WindowEvent
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

class PickleAppTest {
    @Test
    fun `a saved session opens the Live window at the saved bounds, and closing it with no tray quits, with a tray hides it and new notifications go out`(@TempDir home: Path) {
        AnnSession(home).use { session ->
            // A new component reads the saved session, as a restart does.
            val app = AppComponent(session.scope)
            // The bounds are stored before the app starts; awaitShowingWindow(900) finds the
            // window by its saved width.
            app.settings().update { it.copy(windowX = 100, windowY = 80, windowWidth = 900, windowHeight = 600) }
            val quit = CompletableDeferred<Unit>()
            // awaitApplication returns only when the application exits, so quit completes exactly
            // when it has quit.
            thread { runBlocking { awaitApplication { PickleApp(app, session.scope) } }; quit.complete(Unit) }
            runBlocking {
                val window = awaitShowingWindow(900)
                assertEquals(Point(100, 80), window.location)
                // The close event is dispatched on the AWT event thread, as a click on the
                // window's close button would be.
                EventQueue.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
                withTimeout(10_000) { quit.await() }
            }
            val trayer = ProcessBuilder("trayer").start()
            runBlocking(Dispatchers.Default) { withTimeout(60_000) {
                // The tray appears only once trayer has started, so the test waits for it within
                // the 60 s limit.
                while (!SystemTray.isSupported()) delay(100)
                val tray = launch { awaitApplication { PickleApp(AppComponent(session.scope), session.scope) } }
                val window = awaitShowingWindow(900)
                // A click focuses the window, as the user's does; closing it then hides it to the tray.
                Robot().run { mouseMove(window.x + 450, window.y + 400); mousePress(InputEvent.BUTTON1_DOWN_MASK); mouseRelease(InputEvent.BUTTON1_DOWN_MASK) }
                while (!window.isFocused) delay(50)
                delay(500)
                EventQueue.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
                while (window.isShowing) delay(50)
                // A fresh component signs in a second account and messages u1, giving the hidden
                // app a new notification to forward.
                AppComponent(session.scope).run { completeSignIn(signIn("mila", "pickle")); network().api().sendMessage("u1", TextRequest("Ping from Mila")) }
                // The notification is seen as a showing window whose class name contains
                // "Balloon".
                while (Window.getWindows().none { it.isShowing && "Balloon" in it.javaClass.name }) delay(100)
                tray.cancelAndJoin()
                trayer.destroy()
                // The test waits until the tray is gone again, so that later code does not see
                // trayer's tray.
                while (SystemTray.isSupported()) delay(100)
            } }
        }
    }
}
