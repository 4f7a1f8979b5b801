package com.belvalor.desktop.ui.main

import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.belvalor.desktop.app.*
import com.belvalor.stubs.server.StubServer
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class MainShellTest {
    @Test
    fun `sidebar opens pages, back returns, Connect shows the unread count`(@TempDir home: Path) {
        val server = StubServer.start(0)
        System.setProperty("pickle.api", server.baseUrl)
        System.setProperty("pickle.home", home.toString())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppComponent(scope).apply { setLanguage("en") }
        val auth = runBlocking { app.signIn("ann", "pickle") }.also { app.completeSignIn(it) }
        val main = MainViewModel(app, scope, auth.user!!)
        try {
            runComposeUiTest {
                setContent { MainShell(main) }
                waitUntil(timeoutMillis = 5_000) { main.chat.unreadTotal > 0 && main.hashtags.isNotEmpty() }
                assertTrue(main.hashtags.zipWithNext().all { (a, b) -> a.uses >= b.uses && b.uses > 0 })
                onNodeWithText("Home").performClick()
                seen("First snow")
                onNodeWithText("Hashtags").performClick()
                onAllNodesWithText("Hashtags").assertCountEquals(2)
                onNodeWithText("#minecraft", substring = true).performClick()
                seen("First snow")
                onNodeWithContentDescription("Back").performClick()
                onNodeWithContentDescription("Back").performClick()
                assertEquals(Destination.Home, main.screen)
                onNodeWithText("Saved").performClick()
                assertTrue(main.chat.isActiveChatWith(main.userProfile.userId))
                assertFalse(main.hasBackStack)
                val unread = main.chat.chats.first { it.unread > 0 }
                val left = main.chat.unreadTotal - unread.unread
                onNodeWithText(unread.title, substring = true).performClick()
                waitUntil(timeoutMillis = 5_000) { main.chat.unreadTotal == left }
                onNode(hasText("Connect") and hasText("$left")).assertExists()
            }
        } finally {
            scope.cancel()
            server.stop()
        }
    }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.seen(text: String) =
    waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
