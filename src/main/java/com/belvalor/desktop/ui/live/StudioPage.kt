/*
 * Builds the studio page in one scrolling column whose body depends on two states. In Record mode
 * it shows only the recording controls from recordingController, whatever the live state.
 * Otherwise, when liveStreamController has no active stream, it shows a title form for going live.
 * When there is an active stream, it shows the own stream's video, counters, alert, chat-voice and
 * settings panels with an End button.
 */
package com.belvalor.desktop.ui.live

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.stream.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.video.VideoView

/** Going live and the own stream's tools; in Record mode (set by the Start page), screen recording. */
@Composable
fun StudioPage(main: MainViewModel) {
    val (l, live, rec) = Triple(main.container, main.liveStreamController, main.recordingController)
    val stream = live.activeStream
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppText(l.localize("Студия", "Studio", "Studio"), AppTheme.heading)
        // The mode check comes first, so an active stream is not shown while in Record mode.
        if (main.mode == StreamMode.Record) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!rec.isRecording()) AppButton(l.localize("Начать запись", "Start recording", "Aufnahme starten"), { rec.resume() })
            else {
                // The label reads Resume while state() is Paused and Pause otherwise.
                AppButton(if (rec.state() == RecordingState.Paused) l.localize("Продолжить", "Resume", "Fortsetzen") else l.localize("Пауза", "Pause", "Pause"),
                    { rec.pause() }, style = ButtonStyle.Secondary)
                AppButton(l.localize("Остановить", "Stop", "Beenden"), { rec.reset() }, color = AppColors.danger)
            }
        } else if (stream == null) {
            // Remembered inside this branch, so the typed title is dropped once the stream starts
            // and the branch leaves composition.
            var title by remember { mutableStateOf("") }
            AppTextField(title, { title = it }, l.localize("Название эфира", "Stream title", "Stream-Titel"), Modifier.fillMaxWidth())
            // The button stays disabled while the title is blank, and the title is sent trimmed.
            AppButton(l.localize("Начать эфир", "Go live", "Live gehen"), { live.goLive(title.trim()) }, enabled = title.isNotBlank())
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing liveStream shows an empty title.
                AppText(stream.liveStream?.title.orEmpty(), AppTheme.title, Modifier.weight(1f))
                AppButton(l.localize("Завершить эфир", "End stream", "Stream beenden"), { live.endLive() }, color = AppColors.danger)
            }
            VideoView(stream.mediaPlayer, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            LiveCounters(stream, main)
            AlertsPanel(stream, main)
            ChatVoicePanel(stream, main)
            SettingsPanel {
                // Only the last 20 chat messages are listed; takeLast returns the whole list when
                // it is shorter.
                SectionTitle(l.localize("Чат", "Chat", "Chat"))
                // Clicking a message mutes (greys) or unmutes its author's voice.
                stream.chat.takeLast(20).forEach { m ->
                    AppText("${m.authorDisplayName.ifBlank { m.authorUsername }}: ${m.text}", modifier = Modifier.clickable { stream.alertController.toggleMessageMute(m) },
                        color = if (stream.alertController.isMessageMuted(m)) AppColors.textSecondary else AppColors.textPrimary)
                }
            }
        }
    }
}
