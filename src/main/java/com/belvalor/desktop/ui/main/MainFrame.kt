/*
 * Rescales all content by replacing LocalDensity with the system density times a scale factor.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppComponent

/** Scales the content by `uiScalePercent`, or with `autoScale` so the default 1280×800 layout fills the window. */
@Composable
fun MainFrame(app: AppComponent, content: @Composable () -> Unit) {
    val settings = app.settings().current
    val system = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Auto scale takes the smaller ratio and never drops below 0.5. For example, a 1920×1000
        // window gives min(1.5, 1.25) = 1.25. autoScale null counts as off, and then
        // uiScalePercent 125 gives 1.25.
        val scale = if (settings.autoScale == true) minOf(maxWidth / 1280.dp, maxHeight / 800.dp).coerceAtLeast(0.5f) else settings.uiScalePercent / 100f
        CompositionLocalProvider(LocalDensity provides Density(system.density * scale, system.fontScale), content)
    }
}
