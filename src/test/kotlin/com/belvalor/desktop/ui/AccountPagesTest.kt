/*
 * Drives account features of one signed-in session: claiming a wallet reward, the servers page and
 * the settings page. Before each test a new AnnSession is built in a temporary home, and it is
 * closed after the test, so no wallet or settings state carries over between tests. waitFor polls
 * the condition every 20 ms and throws once 5 seconds pass, which is how the tests wait for
 * asynchronous wallet calls and UI updates.
 */
package com.belvalor.desktop.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.belvalor.desktop.core.SettingsHolder
import com.belvalor.desktop.ui.servers.ServersPage
import com.belvalor.desktop.ui.settings.*
import com.belvalor.desktop.AnnSession
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AccountPagesTest {
    private lateinit var session: AnnSession
    /**
     * A getter, so it always reads the session made by the latest signIn rather than one captured
     * earlier.
     */
    private val main get() = session.main

    @BeforeTest
    fun signIn(@TempDir home: Path) {
        session = AnnSession(home)
    }

    @AfterTest
    fun stop() = session.close()

    private fun waitFor(done: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!done()) delay(20) } }

    @Test
    fun `claiming a reward sets the coins, claiming it again shows the server's error`() {
        main.wallet.refresh()
        waitFor { main.wallet.state != null }
        // The starting balance is read rather than assumed, so the test only asserts the 25 coins
        // the claim adds.
        val coins = main.wallet.state!!.coins
        main.wallet.claim("welcome")
        waitFor { main.coins == coins + 25 }
        assertTrue(main.wallet.state!!.rewards.first { it.id == "welcome" }.claimed)
        // A second claim of the same reward must fail, and the server's message must appear as the
        // main error message.
        main.wallet.claim("welcome")
        waitFor { main.errorMessage == "This reward can't be claimed" }
    }

    @Test
    fun `the servers page shows host, guests and the lock of a protected world`() = runComposeUiTest {
        setContent { ServersPage(main) }
        // The page loads asynchronously, so the test waits for the guest count text before it
        // checks the host line and the Password label of the locked world.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("3/20")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Ann Lee:19132 · online").assertExists()
        onNodeWithText("Password").assertExists()
    }

    @Test
    fun `a switched setting is in the settings file at once`() = runComposeUiTest {
        setContent { SettingsPage(main, AccountSection.Account) }
        onNodeWithText("Close to tray").performClick()
        onNodeWithText("Messages").performScrollTo().performClick()
        waitForIdle()
        // The values are read through a new holder rather than main's state, so the assertions see
        // what actually reached the file.
        val saved = SettingsHolder().current
        assertEquals(false, saved.closeToTray)
        assertEquals(setOf("message"), saved.disabledNotificationKinds)
    }
}
