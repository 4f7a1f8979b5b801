/*
 * Shows the stream held in the view model's activeStream, with its video, details, the viewer's
 * controls and a chat column whose text field posts messages through the network API. With no
 * active stream, it shows only a message and a way back to the streams list. Minimise sets
 * isStreamMinimized and pops the screen, and the effect that runs on entry clears the flag again.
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
import com.belvalor.desktop.ui.video.VideoView
import com.belvalor.pickle.data.network.*

@Composable
fun LiveViewerPage(main: MainViewModel) {
    val app = main.container
    val state = main.activeStream
    // The stream shows here, so its pop-out closes.
    LaunchedEffect(Unit) { main.isStreamMinimized = false }
    // The effect above is declared before this return, so it runs even when no stream is open.
    if (state == null) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText(app.localize("Эфир не открыт", "No stream is open", "Kein Stream offen"))
            AppButton(app.localize("К эфирам", "To streams", "Zu den Streams"), { main.navigateTo(Destination.Streams) })
        }
        return
    }
    var text by remember { mutableStateOf("") }
    // The field is cleared before the request starts, so it empties at once. Input that is only
    // whitespace is cleared but never sent. Any exception thrown inside runCatching becomes an
    // error message in the user's language.
    val send = {
        val message = text.trim()
        text = ""
        if (message.isNotEmpty()) main.launchTask {
            runCatching { requireData(app.network().api().sendStreamChat(state.streamId, TextRequest(message))) }
                .onFailure { main.showError(userFacingMessage(it, app.language())) }
        }
    }
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the video all the height left after the details and buttons.
            VideoView(state.mediaPlayer, Modifier.fillMaxWidth().weight(1f))
            state.liveStream?.let {
                AppText(it.title, AppTheme.title)
                AppText(streamInfo(it, app), AppTheme.small, color = AppColors.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppButton(app.localize("Подарки", "Gifts", "Geschenke"), { main.isPanelOpen = true }, style = ButtonStyle.Secondary)
                AppButton(app.localize("Свернуть", "Minimise", "Minimieren"), {
                    main.isStreamMinimized = true
                    main.popScreen()
                }, style = ButtonStyle.Secondary)
                AppButton(app.localize("Закрыть", "Close", "Schließen"), { main.closeActiveStream() }, color = AppColors.danger)
            }
        }
        Column(Modifier.width(300.dp).fillMaxHeight().clip(shape).background(AppColors.surfaceRaised).padding(12.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                // A blank display name falls back to the username.
                items(state.chat) { AppText("${it.authorDisplayName.ifBlank { it.authorUsername }}: ${it.text}", AppTheme.small) }
            }
            AppTextField(text, { text = it }, app.localize("Сообщение", "Message", "Nachricht"), onDone = send)
        }
    }
}
