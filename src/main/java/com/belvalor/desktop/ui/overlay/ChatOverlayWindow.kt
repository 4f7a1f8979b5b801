/*
 * Opens a borderless, transparent, always-on-top window that lists live chat messages over a
 * translucent panel, with the newest message at the bottom. Position and size are read from saved
 * settings; without them the window sits in the bottom-start corner at 360 by 420 dp. Each move or
 * resize is written back once it has been still for 300 ms. The header text is the only drag
 * handle, since the window has no title bar. Closing the window only sets vm.isOverlayOpen to
 * false.
 */
package com.belvalor.desktop.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTheme
import com.belvalor.desktop.ui.theme.shape
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** The live chat (own stream's, else the watched one's) over games; keeps its bounds when moved or resized. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChatOverlayWindow(vm: MainViewModel, icon: Painter) {
    val app = vm.container
    val settings = app.settings()
    val saved = settings.current
    val state = rememberWindowState(
        position = saved.overlayX?.let { x -> saved.overlayY?.let { WindowPosition(x.dp, it.dp) } } ?: WindowPosition(Alignment.BottomStart),
        size = DpSize((saved.overlayWidth ?: 360).dp, (saved.overlayHeight ?: 420).dp),
    )
    Window(
        onCloseRequest = { vm.isOverlayOpen = false },
        state = state,
        title = "Pickle",
        icon = icon,
        decoration = WindowDecoration.Undecorated(),
        transparent = true,
        focusable = false,
        alwaysOnTop = true,
    ) {
        LaunchedEffect(state) {
            // collectLatest cancels the pending save whenever position or size changes again. Only
            // the value that has rested for 300 ms is written, so a drag causes one settings
            // write, not one per frame.
            snapshotFlow { state.position to state.size }.collectLatest { (at, size) ->
                if (!at.isSpecified) return@collectLatest
                delay(300) // once a drag or resize rests
                settings.update {
                    // Dp values are truncated to whole numbers, so a window at 120.7 dp is saved,
                    // and later restored, at 120.
                    it.copy(overlayX = at.x.value.toInt(), overlayY = at.y.value.toInt(), overlayWidth = size.width.value.toInt(), overlayHeight = size.height.value.toInt())
                }
            }
        }
        // The live stream controller's stream takes precedence over vm.activeStream; with neither,
        // the list is empty.
        val chat = (vm.liveStreamController.activeStream ?: vm.activeStream)?.chat.orEmpty()
        // Opacity is stored as a percent, and the default 85 gives alpha 0.85. It is applied only
        // to the background colour, so the text stays fully opaque.
        val opacity = (settings.current.overlayOpacity ?: 85) / 100f
        Column(Modifier.fillMaxSize().clip(shape).background(AppColors.surfaceOverlay.copy(alpha = opacity)).padding(8.dp)) {
            WindowDraggableArea(Modifier.fillMaxWidth()) {
                AppText(app.localize("Чат эфира", "Live chat", "Live-Chat"), AppTheme.small, color = AppColors.textSecondary)
            }
            // reverseLayout puts the first item at the bottom, and reversing the data makes that
            // item the newest message. The order still reads oldest to newest from top to bottom.
            LazyColumn(Modifier.weight(1f), reverseLayout = true) {
                // Falls back to the username when the display name is blank.
                items(chat.asReversed()) { AppText("${it.authorDisplayName.ifBlank { it.authorUsername }}: ${it.text}", AppTheme.small) }
            }
        }
    }
}
