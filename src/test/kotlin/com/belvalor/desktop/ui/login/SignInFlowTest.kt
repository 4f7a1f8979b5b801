/*
 * Runs the sign-in screens end to end against StubServer. The app is pointed at a free port and
 * loaded before anything listens there, so the first screen is the offline one. The server then
 * starts on that port, and Try again must reach SignedOut. Signing in with the stub's password
 * brings up its second-factor screen, and the code 123456 must end in a Live session for that
 * login.
 */
package com.belvalor.desktop.ui.login

import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.app.SessionState
import com.belvalor.stubs.server.StubServer
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SignInFlowTest {
    @Test
    fun `try again, then sign-in with a second factor`(@TempDir home: Path) {
        // Binding port 0 and closing the socket leaves a free port number. The app is told about
        // it now, but the server only takes it after the app has loaded.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("pickle.api", "http://localhost:$port/")
        System.setProperty("pickle.home", home.toString())
        home.resolve("session").writeText("old")
        val app = AppComponent(CoroutineScope(Dispatchers.Default)).apply { setLanguage("en") }
        // Nothing listens on the port yet, so this load is what leaves the app on the offline
        // screen for the first click.
        runBlocking { app.load() }
        val server = StubServer.start(port)
        runComposeUiTest {
            // The phase picks the screen, as in Main.
            setContent {
                when (app.state()) {
                    SessionState.Offline -> OfflineScreen(app)
                    SessionState.SignedOut -> SignedOutScreen(app)
                    else -> LoadingScreen(app)
                }
            }
            onNodeWithText("Try again").performClick()
            waitUntil(timeoutMillis = 5_000) { app.state() == SessionState.SignedOut }
            // The fields are looked up again on each use, because the second-factor screen
            // replaces the login fields and its first field takes the code.
            val fields = { onAllNodes(hasSetTextAction()) }
            fields()[0].performTextInput("bob")
            fields()[1].performTextInput("pickle")
            onNodeWithText("Sign in").performClick()
            waitUntilAtLeastOneExists(hasText("Two-step sign-in"), 5_000)
            fields()[0].performTextInput("123456")
            waitUntil(timeoutMillis = 5_000) { (app.state() as? SessionState.Live)?.session()?.username == "bob" }
        }
        server.stop()
    }
}
