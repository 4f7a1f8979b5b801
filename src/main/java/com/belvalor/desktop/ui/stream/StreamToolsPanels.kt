/*
 * Builds the live-stream studio's tool panels in Compose: a row of live counters, an on-screen
 * alerts panel and a chat text-to-speech panel. Each panel reads its values from StreamScreenState
 * or its alert controller and writes changes back only through that controller's setters, so what
 * the panel shows is whatever the controller holds after the next recomposition. Every label goes
 * through main.container.localize, which takes the Russian, English and German text in that order.
 * Sliders work on a 0..1 position, and each panel maps that position to and from the setting's own
 * range.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.k.StreamScreenState
import com.belvalor.desktop.media.AlertAnchor
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppSwitch
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.ButtonStyle
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.theme.ColorTokens
import com.belvalor.desktop.ui.theme.TypographyTokens
import com.belvalor.desktop.ui.theme.shape
import com.belvalor.desktop.ui.widgets.SelectableItem
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
fun LiveCounters(studio: StreamScreenState, main: MainViewModel) {
    // The localizer is pulled from the view model's container, the same way every panel in this
    // file does it.
    val strings = main.container
    // If there is no media player or no live stream yet, the composable emits nothing, and the
    // clock effect below is never started.
    val player = studio.mediaPlayer ?: return
    val stream = studio.liveStream ?: return
    // The current time, refreshed every second. The elapsed "on air" text is startedAt measured
    // against it, so each tick recomposes the counter.
    var now by remember { mutableStateOf(Instant.now()) }
    // Раз в секунду обновляем время, чтобы счётчик «в эфире» шёл.
    LaunchedEffect(Unit) {
        // The loop stops only when the effect is cancelled, which happens at the delay once the
        // counters leave composition.
        while (true) {
            now = Instant.now()
            delay(1000)
        }
    }
    // The stats are read once per recomposition, so the numbers refresh whenever player or clock
    // state changes.
    val stats = player.stats
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The warning covers a nonzero FPS below 85% of the target. With a 60 FPS target the limit
        // is 51, so 1..50 warns while 0 and 51+ do not.
        Counter("FPS", stats.fps.toString(), warn = stats.fps in 1 until (studio.streamSettings.fps * 0.85f).toInt(), modifier = Modifier.weight(1f))
        Counter(strings.localize("Битрейт", "Bitrate", "Bitrate"), StatFormatter.formatBitrate(stats.bitrate), warn = false, modifier = Modifier.weight(1f))
        // This warns when dropped frames exceed 2% of the total, checked as dropped*50 > total.
        // With 1000 frames, 21 dropped warns (1050 > 1000) and 20 does not. This column gets a
        // wider weight of 1.3.
        Counter(strings.localize("Пропущено", "Dropped", "Verworfen"), StatFormatter.formatDropped(stats), warn = stats.dropped > 0 && stats.total > 0 && stats.dropped * 50 > stats.total, modifier = Modifier.weight(1.3f))
        Counter(strings.localize("Зрители", "Viewers", "Zuschauer"), stream.viewerCount.toString(), warn = false, modifier = Modifier.weight(1f))
        Counter(strings.localize("В эфире", "On air", "Live seit"), StatFormatter.formatElapsed(stream.startedAt, now), warn = false, modifier = Modifier.weight(1f))
    }
}

/**
 * One boxed counter cell. The warn flag recolours both the border and the value text with the
 * warning colour.
 */
@Composable
private fun Counter(label: String, value: String, warn: Boolean, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(shape)
            .background(ColorTokens.background)
            .border(1.dp, if (warn) ColorTokens.warn else ColorTokens.border, shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        AppText(label, style = TypographyTokens.label, maxLines = 1)
        AppText(
            value,
            style = TypographyTokens.value.copy(fontWeight = FontWeight.Bold),
            color = if (warn) ColorTokens.warn else ColorTokens.muted,
            maxLines = 1,
        )
    }
}

@Composable
fun AlertsPanel(studio: StreamScreenState, main: MainViewModel) {
    val strings = main.container
    val alerts = studio.alertController
    // The panel holds three parts in order: a title row with the on/off switch, an explanation
    // line, and then the position grid beside the size, sound and test controls.
    SettingsPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(strings.localize("Оповещения в кадре", "Alerts on screen", "Alarme im Bild"), Modifier.weight(1f))
            // The switch only calls setAlertsOn. Its checked state comes back from
            // alerts.alertsOn, so it flips only if the controller accepts the change.
            AppSwitch(alerts.alertsOn, { alerts.setAlertsOn(it) }, label = {
                AppText(strings.localize("Показывать", "Show", "Anzeigen"),
                    style = TypographyTokens.body, color = ColorTokens.muted)
            })
        }
        AppText(
            strings.localize("Подарки и новые подписчики с площадок появляются прямо в эфире: их видят зрители везде.", "Gifts and new followers from the platforms show up in the stream itself: viewers everywhere see them.", "Geschenke und neue Follower der Plattformen erscheinen direkt im Stream: Zuschauer überall sehen sie."),
            style = TypographyTokens.label,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            AnchorGrid(alerts.alertAnchor) { alerts.setAlertAnchor(it) }
            // With the existing 0.5..2.0 mapping, a scale of 1.25 shows at position 0.5 ((1.25 -
            // 0.5) / 1.5), and moving the slider to 1.0 sets 2.0.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                // Ползунок 0..1 соответствует масштабу 0.5..2.0.
                AppSlider(AppIcons.none, AppIcons.none, strings.localize("Размер", "Size", "Größe"),
                    0f, (alerts.alertScale - 0.5f) / 1.5f, false, false, "",
                    {}, { alerts.setAlertScale(0.5f + it * 1.5f) }, main)
                AppSwitch(alerts.alertSound, { alerts.setAlertSound(it) }, label = {
                    AppText(strings.localize("Звук оповещения", "Alert sound", "Alarmton"),
                        style = TypographyTokens.body, color = ColorTokens.muted)
                })
                // Fires a sample alert through the controller so the current position, size and
                // sound settings can be checked.
                AppButton(strings.localize("Показать пример", "Show an example", "Beispiel zeigen"),
                    { alerts.sendTestAlert() }, style = ButtonStyle.Secondary, height = 30.dp, compact = true)
            }
        }
    }
}

@Composable
private fun AnchorGrid(selected: AlertAnchor, onPick: (AlertAnchor) -> Unit) {
    // The grid is 96 dp wide with a 16:9 aspect ratio, and each cell stands for an alert position
    // on the frame.
    Column(
        modifier = Modifier
            .width(96.dp)
            .aspectRatio(16f / 9f)
            .clip(shape)
            .background(ColorTokens.accent)
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Entries are split into rows of three in declaration order. The last row is shorter if
        // the entry count is not a multiple of three.
        AlertAnchor.entries.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                row.forEach { anchor ->
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(
                                if (anchor == selected) ColorTokens.selected
                                else ColorTokens.background,
                            )
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable(interactionSource, indication = null) { onPick(anchor) },
                    )
                }
            }
        }
    }
}

@Composable
fun ChatVoicePanel(studio: StreamScreenState, main: MainViewModel) {
    val strings = main.container
    val tts = studio.alertController
    // Список голосов подгружается, когда озвучка включена.
    LaunchedEffect(tts.ttsOn) {
        // The effect is keyed on ttsOn, so it reruns on every toggle, but loading starts only on
        // the switch to on. Turning it off does not stop the load.
        if (tts.ttsOn) tts.startVoiceLoading()
    }
    // Below the header come the voice list, the volume and speed sliders, the platforms switch and
    // the muted count. In the speed slider's rate mapping, rate 0 shows at 0.5, and position 0.74
    // becomes 14.8, which truncates to 14 and gives rate 4.
    SettingsPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(strings.localize("Озвучка чата", "Chat voice", "Chat vorlesen"), Modifier.weight(1f))
            // The button's label and style both follow ttsOn. It shows "Turn off" in the secondary
            // style while voice is on, and "Turn on" in the primary style while it is off.
            AppButton(
                if (tts.ttsOn) strings.localize("Выключить", "Turn off", "Ausschalten")
                else strings.localize("Включить", "Turn on", "Einschalten"),
                { tts.setTtsEnabled(!tts.ttsOn) },
                style = if (tts.ttsOn) ButtonStyle.Secondary else ButtonStyle.Primary,
                height = 30.dp,
                compact = true,
            )
        }
        AppText(strings.localize("Голос Windows читает сообщения в эфир: ссылки пропускаются, длинное обрезается. Ctrl+Alt+T включает и выключает прямо в игре. Чтобы не читать кого-то, нажми на его сообщение → «Не озвучивать».", "A Windows voice reads messages into the stream: links are skipped, long ones cut. Ctrl+Alt+T turns it on and off right in a game. To stop reading someone, click their message → \"Do not read aloud\".", "Eine Windows-Stimme liest Nachrichten in den Stream: Links werden übersprungen, Langes gekürzt. Strg+Alt+T schaltet es mitten im Spiel um. Um jemanden nicht vorzulesen, klicke seine Nachricht → „Nicht vorlesen“."), style = TypographyTokens.label)

        // The warning appears only when voicesLoaded is exactly false, so any other state of the
        // load shows nothing here.
        if (tts.voicesLoaded == false) {
            AppText(strings.localize("Голоса Windows недоступны на этом компьютере.", "Windows voices are not available on this computer.", "Windows-Stimmen sind auf diesem Computer nicht verfügbar."), style = TypographyTokens.body, color = ColorTokens.warn)
        }

        // The voice choices appear only once at least one voice is known. A blank ttsVoice means
        // "by language", and picking that option stores an empty string.
        if (tts.voices.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            SelectableItem(
                strings.localize("По языку", "By language", "Nach Sprache"),
                selected = tts.ttsVoice.isBlank(),
            ) { tts.setTtsVoice("") }
            // The display name has "Microsoft " and " Desktop" trimmed off, but the full voice
            // name is what gets stored and compared for the selection.
            tts.voices.forEach { voice ->
                SelectableItem(
                    label = voice.name.removePrefix("Microsoft ").removeSuffix(" Desktop"),
                    selected = tts.ttsVoice == voice.name,
                ) { tts.setTtsVoice(voice.name) }
            }
        }

        // Нажатие на значок громкости глушит голос или возвращает 0.8.
        AppSlider(AppIcons.volume, AppIcons.muted, strings.localize("Громкость", "Volume", "Lautstärke"),
            0f, tts.ttsVolume, tts.ttsVolume <= 0f, false, "",
            { tts.setTtsVolume(if (tts.ttsVolume > 0f) 0f else 0.8f) }, { tts.setTtsVolume(it) }, main)
        // Ползунок 0..1 соответствует скорости -10..10.
        AppSlider(AppIcons.none, AppIcons.none, strings.localize("Скорость", "Speed", "Tempo"),
            0f, (tts.ttsRate + 10) / 20f, false, false, "",
            {}, { tts.setTtsRate((it * 20).toInt() - 10) }, main)

        // This switch decides whether messages from the other platforms are also read. Its state
        // is read back from ttsPlatforms.
        AppSwitch(tts.ttsPlatforms, { tts.setTtsPlatforms(it) }, label = {
            AppText(
                strings.localize("Читать и сообщения с YouTube, Twitch и других", "Also read messages from YouTube, Twitch and the rest", "Auch Nachrichten von YouTube, Twitch und anderen vorlesen"),
                style = TypographyTokens.body, color = ColorTokens.muted,
            )
        })
        // Only the number of muted users is shown, and the line is hidden while the set is empty.
        if (tts.ttsMuted.isNotEmpty()) AppText(
            strings.localize("Не озвучиваются: ", "Not read aloud: ", "Nicht vorgelesen: ") + tts.ttsMuted.size,
            style = TypographyTokens.label,
        )
    }
}
