/*
 * Exercises MainShell over one AnnSession. It covers sidebar navigation, opening a hashtag and
 * going back, the Saved chat, the unread count on the Connect entry, and cleanup when the shell
 * leaves composition. The shell is shown behind a mutable flag, so setting the flag to false
 * removes MainShell from the composition. After that the screen must be back at Home and the live
 * stream just started must be gone. seen waits up to 5 seconds for any node whose text contains
 * the given text.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.runtime.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.belvalor.desktop.app.*
import com.belvalor.desktop.AnnSession
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class MainShellTest {
    @Test
    fun `sidebar opens pages, back returns, Connect shows the unread count, leaving stops the shell's work`(@TempDir home: Path) {
        AnnSession(home).use { session ->
            val main = session.main
            runComposeUiTest {
                var shown by mutableStateOf(true)
                setContent { if (shown) MainShell(main) }
                // Waits for both the chat and the hashtag loads first. The hashtags must arrive
                // ordered by uses, most used first, with none at zero.
                waitUntil(timeoutMillis = 5_000) { main.chat.unreadTotal > 0 && main.hashtags.isNotEmpty() }
                assertTrue(main.hashtags.zipWithNext().all { (a, b) -> a.uses >= b.uses && b.uses > 0 })
                onNodeWithText("Home").performClick()
                seen("First snow")
                onNodeWithText("Hashtags").performClick()
                onAllNodesWithText("Hashtags").assertCountEquals(2)
                onNodeWithText("#minecraft", substring = true).performClick()
                seen("First snow")
                // Two Back presses: the first goes from the tag's posts to Hashtags, the second
                // from Hashtags to Home.
                onNodeWithContentDescription("Back").performClick()
                onNodeWithContentDescription("Back").performClick()
                assertEquals(Destination.Home, main.screen)
                onNodeWithText("Saved").performClick()
                // Saved opens the chat with the user's own id, and it must leave no back stack.
                assertTrue(main.chat.isActiveChatWith(main.userProfile.userId))
                assertFalse(main.hasBackStack)
                val unread = main.chat.chats.first { it.unread > 0 }
                // left is the unread total expected once this one chat is read, and the Connect
                // entry must then show that number.
                val left = main.chat.unreadTotal - unread.unread
                onNodeWithText(unread.title, substring = true).performClick()
                waitUntil(timeoutMillis = 5_000) { main.chat.unreadTotal == left }
                onNode(hasText("Connect") and hasText("$left")).assertExists()
                onNodeWithText("Home").performClick()
                main.liveStreamController.goLive("Bye")
                waitUntil(timeoutMillis = 5_000) { main.liveStreamController.activeStream != null }
                // Dropping the shell from composition must end the stream started just before it
                // and put the screen back at Home.
                shown = false
                waitForIdle()
                assertEquals(Destination.Home, main.screen)
                assertNull(main.liveStreamController.activeStream)
            }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.seen(text: String) =
    waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
