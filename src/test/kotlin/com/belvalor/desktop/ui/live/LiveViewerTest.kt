/*
 * Follows one listed stream from the streams page into the viewer and then out to the minimised
 * pop-out. The content mirrors screen switching: the viewer page shows while main.screen is
 * LiveViewer and the streams page shows otherwise. The stream dialog is drawn on top while
 * pendingStream is set, and dismissing it clears that field. Clicking Watch must make the chosen
 * stream active. Minimise must set isStreamMinimized and return the screen to Streams.
 */
package com.belvalor.desktop.ui.live

import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.belvalor.desktop.app.*
import com.belvalor.desktop.AnnSession
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class LiveViewerTest {
    @Test
    fun `a listed stream opens in the viewer and minimises to the pop-out`(@TempDir home: Path) {
        val session = AnnSession(home)
        val main = session.main
        main.navigateTo(Destination.Streams)
        runComposeUiTest {
            setContent {
                if (main.screen == Destination.LiveViewer) LiveViewerPage(main) else StreamsPage(main)
                main.pendingStream?.let { StreamDialog(it, main) { main.pendingStream = null } }
            }
            waitUntil(timeoutMillis = 5_000) { main.liveStreams.isNotEmpty() }
            val stream = main.liveStreams.first()
            onNodeWithText(stream.title).performClick()
            onNodeWithText("Watch").performClick()
            assertEquals(stream.id, main.activeStream?.streamId)
            onNodeWithText("Minimise").performClick()
            assertTrue(main.isStreamMinimized)
            assertEquals(Destination.Streams, main.screen)
        }
        // The stream is closed after the compose test ends and before the session is closed.
        main.closeActiveStream()
        session.close()
    }
}
