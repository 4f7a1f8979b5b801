/*
 * Checks the density MainFrame gives its content. With uiScalePercent at 150 on a test window of
 * density 1, the content is expected to see 1.5. When autoScale is then switched on, the content
 * inside a 640×400 dp box is expected to see 0.5. The second value shows that a settings update
 * reaches the running composition.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.core.SettingsHolder
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.MainScope
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class MainFrameTest {
    @Test
    fun scalesBySettingElseFitsTheWindow(@TempDir home: Path) = runComposeUiTest {
        System.setProperty("pickle.home", home.toString())
        val settings = SettingsHolder(home.resolve("settings.json"))
        settings.update { it.copy(uiScalePercent = 150) }
        val app = AppComponent(MainScope(), settings)
        // Written from inside MainFrame's content lambda, so it holds the density that content
        // actually sees.
        var inner = 0f
        setContent {
            Box(Modifier.size(640.dp, 400.dp)) { MainFrame(app) { inner = LocalDensity.current.density } }
        }
        waitForIdle()
        assertEquals(1.5f, inner) // the test window's density is 1
        // The update goes through the same holder that was passed to AppComponent, which is how
        // the running frame sees it.
        settings.update { it.copy(autoScale = true) }
        waitForIdle()
        assertEquals(0.5f, inner)
    }
}
