/*
 * Lists live streams, reloaded through loadStreams each time the page enters composition. Clicking
 * a row only sets pendingStream. MainShell then shows StreamDialog for that stream, and the
 * dialog's Watch button opens the stream and dismisses the dialog. streamInfo builds the one-line
 * summary used in the list, the dialog and the live viewer.
 */
package com.belvalor.desktop.ui.live

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.*
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.domain.model.LiveStream

@Composable
fun StreamsPage(main: MainViewModel) {
    val app = main.container
    // Keyed on Unit, so the list reloads on every visit but not on every recomposition.
    LaunchedEffect(Unit) { main.loadStreams() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(app.localize("Эфиры", "Streams", "Streams"), AppTheme.heading, Modifier.weight(1f))
            AppButton(app.localize("Каталог подарков", "Gift catalog", "Geschenkkatalog"),
                { main.navigateTo(Destination.Catalog) }, style = ButtonStyle.Secondary)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(main.liveStreams) { stream ->
                Column(
                    Modifier.fillMaxWidth().clip(shape).background(AppColors.surfaceRaised)
                        .clickable { main.pendingStream = stream }.padding(14.dp),
                ) {
                    AppText(stream.title, AppTheme.title)
                    AppText(streamInfo(stream, app), AppTheme.small, color = AppColors.textSecondary)
                }
            }
        }
    }
}

@Composable
fun StreamDialog(stream: LiveStream, main: MainViewModel, onDismiss: () -> Unit) {
    val app = main.container
    AppDialog(onDismiss) {
        AppText(stream.title, AppTheme.title)
        AppText(streamInfo(stream, app), color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // openLiveStream runs before onDismiss, so the stream is opened before the dialog is
            // dismissed.
            AppButton(app.localize("Смотреть", "Watch", "Ansehen"), { main.openLiveStream(stream); onDismiss() })
            AppButton(app.localize("Закрыть", "Close", "Schließen"), onDismiss, style = ButtonStyle.Secondary)
        }
    }
}

/**
 * Joins owner, viewer count and orientation with " · ". For example, owner ann with 12 viewers in
 * portrait gives "ann · 12 viewers · portrait" in English. Any orientation other than exactly
 * "portrait" is shown as landscape.
 */
internal fun streamInfo(stream: LiveStream, app: AppComponent): String = listOf(
    stream.ownerName,
    "${stream.viewerCount} " + app.localize("зрителей", "viewers", "Zuschauer"),
    if (stream.orientation == "portrait") app.localize("вертикальный", "portrait", "Hochformat")
    else app.localize("горизонтальный", "landscape", "Querformat"),
).joinToString(" · ")
