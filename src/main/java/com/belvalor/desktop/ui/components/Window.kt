/*
 * Supplies chrome for an undecorated window: AppChrome.Setup paints the AWT window in the app
 * background, and WindowContainer stacks a 40dp title bar above the content. The bar's left part
 * is a drag handle holding the logo, the title, the caller's leading content and an optional busy
 * dot. Minimise, optional maximise and close buttons sit to its right and call WindowControls or
 * the AWT Frame directly.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import com.belvalor.desktop.ui.theme.*
import java.awt.Frame

object AppChrome {
    /** Paints the AWT window itself in the app background, so resizing shows no white edge. */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun Setup() {
        val window = LocalAwtWindow.current
        // SideEffect runs after each successful composition; a null window is skipped, and the
        // true flag keeps the alpha of the ARGB value.
        SideEffect { window?.background = java.awt.Color(AppColors.background.toArgb(), true) }
    }
}

fun Modifier.appBackground(): Modifier = background(AppColors.background)

fun Modifier.shellSurface(): Modifier = background(AppColors.surface)

/**
 * Maximise is offered only when maximizable is true and WindowContainer is also told the window is
 * resizable.
 */
class WindowControls(val onMinimize: () -> Unit, val onClose: () -> Unit, val maximizable: Boolean = false)

/** An undecorated window's frame: a draggable title bar with its controls, then [content]. */
@Composable
fun WindowContainer(
    scope: FrameWindowScope,
    controls: WindowControls,
    resizable: Boolean,
    busy: Boolean = false,
    leading: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().appBackground()) {
        Row(Modifier.fillMaxWidth().height(40.dp).background(AppColors.sidebar), verticalAlignment = Alignment.CenterVertically) {
            // Only this weighted area drags the window; the buttons after it stay clickable.
            scope.WindowDraggableArea(Modifier.weight(1f).fillMaxHeight()) {
                Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(remember { AppLogo.bitmap() }, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    AppText("Pickle", AppTheme.title)
                    leading()
                    if (busy) Box(Modifier.padding(start = 12.dp).size(8.dp).clip(CircleShape).background(AppColors.warn))
                }
            }
            AppIconButton(AppIcon("–"), "Minimise", controls.onMinimize, 40.dp)
            if (resizable && controls.maximizable) {
                val window = scope.window
                // Read once from extendedState with a bit test for MAXIMIZED_BOTH; afterwards the
                // flag changes only through this button's click.
                var maximized by remember { mutableStateOf(window.extendedState and Frame.MAXIMIZED_BOTH != 0) }
                AppIconButton(AppIcon(if (maximized) "▣" else "□"), if (maximized) "Restore" else "Maximise", {
                    window.extendedState = if (maximized) Frame.NORMAL else Frame.MAXIMIZED_BOTH
                    maximized = !maximized
                }, 40.dp)
            }
            AppIconButton(AppIcon("×"), "Close", controls.onClose, 40.dp)
        }
        // weight(1f) gives the content all the height left under the bar.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}
