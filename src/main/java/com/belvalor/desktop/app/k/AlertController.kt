/*
 * Shows alerts on the video stream and reads chat aloud, keeping each user choice in Compose state
 * and in stored settings. Gift, raid and follower events become AlertItems in a bounded channel. A
 * coroutine takes them one at a time: it plays a tone and sets pendingAlert, which the player's
 * frame callback draws onto every frame until the slot clears. Chat lines that pass the filters go
 * into a second channel, which a daemon thread turns into speech for the audio and monitor
 * outputs. Both consumers start on the first attachPlayer, and nothing is shown or spoken while no
 * player is attached.
 */
package com.belvalor.desktop.app.k

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.SettingsHolder
import com.belvalor.desktop.core.AppDirs
import com.belvalor.desktop.media.AlertAnchor
import com.belvalor.desktop.media.AlertItem
import com.belvalor.desktop.media.AlertLayout
import com.belvalor.desktop.media.AudioOutput
import com.belvalor.desktop.media.FrameRenderer
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.desktop.media.MonitorOutput
import com.belvalor.desktop.media.SoundEffects
import com.belvalor.desktop.media.SpeechSynthesizer
import com.belvalor.desktop.media.SpeechSynthesizer.SpeechOptions
import com.belvalor.desktop.media.SpeechSynthesizer.SpeechVoice
import com.belvalor.pickle.domain.model.LiveStreamChatMessage
import com.belvalor.pickle.domain.model.LiveStreamRealtimeEvent
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.Frame

class AlertController(
    private val main: MainViewModel,
    private val scope: CoroutineScope,
) {
    /**
     * Both are getters, so the container and settings are looked up again on every access instead
     * of being kept.
     */
    private val app: AppComponent get() = main.container
    private val settings: SettingsHolder get() = app.settings()

    /**
     * Each starting value comes from stored settings, with a fallback when it is null; the setters
     * are private so changes go through the methods below, which also persist them.
     */
    var alertsOn by mutableStateOf(settings.current.alertsOn ?: true)
        private set
    /**
     * A null stored name becomes valueOf(""), which throws, so runCatching falls back to TopRight,
     * as it does for any unknown name.
     */
    var alertAnchor by mutableStateOf(
        runCatching { AlertAnchor.valueOf(settings.current.alertAnchor ?: "") }
            .getOrDefault(AlertAnchor.TopRight),
    )
        private set
    /**
     * Stored as an integer percent, so a stored 150 gives a scale of 1.5f.
     */
    var alertScale by mutableStateOf((settings.current.alertScale ?: 100) / 100f)
        private set
    var alertSound by mutableStateOf(settings.current.alertSound ?: true)
        private set

    var ttsOn by mutableStateOf(settings.current.ttsOn ?: false)
        private set
    var ttsVoice by mutableStateOf(settings.current.ttsVoice ?: "")
        private set
    var ttsRate by mutableStateOf(settings.current.ttsRate ?: 0)
        private set
    /**
     * Also a percent in settings: the default 80 becomes 0.8f.
     */
    var ttsVolume by mutableStateOf((settings.current.ttsVolume ?: 80) / 100f)
        private set
    var ttsPlatforms by mutableStateOf(settings.current.ttsPlatforms ?: true)
        private set
    var ttsMuted by mutableStateOf(settings.current.ttsMuted ?: emptySet<String>())
        private set

    var voices by mutableStateOf(emptyList<SpeechVoice>())
        private set
    /**
     * null means no load has been tried, false means opening failed or no voices came back, and
     * true means at least one voice; startVoiceLoading reads this to avoid reloading after a
     * failure.
     */
    var voicesLoaded by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Written by the alert coroutine and read from the player's frame callback, hence volatile;
     * the Long is the start time in milliseconds.
     */
    @Volatile private var pendingAlert: Pair<AlertItem, Long>? = null
    /**
     * Caches the last layout together with the item and scale it was built for.
     */
    @Volatile private var lastAlertRender: Triple<AlertItem, Int, AlertLayout>? = null
    /**
     * With DROP_OLDEST, trySend never fails on a full queue: the 21st pending alert evicts the
     * oldest, and the speech queue keeps at most 5 lines.
     */
    private val alertQueue = Channel<AlertItem>(20, BufferOverflow.DROP_OLDEST)
    private val ttsQueue = Channel<String>(5, BufferOverflow.DROP_OLDEST)
    private val audioOutput = AudioOutput()
    private val monitorOutput = MonitorOutput()
    @Volatile private var player: MediaPlayer? = null
    @Volatile private var synthesizer: SpeechSynthesizer? = null
    private var started = false

    /**
     * The property's private setter already has the JVM name setAlertsOn, so this method needs
     * another name to avoid a clash; the same applies to the other renamed setters.
     */
    @JvmName("changeAlertsOn")
    fun setAlertsOn(value: Boolean) {
        alertsOn = value
        settings.update { it.copy(alertsOn = value) }
    }

    @JvmName("changeAlertAnchor")
    fun setAlertAnchor(anchor: AlertAnchor) {
        alertAnchor = anchor
        settings.update { it.copy(alertAnchor = anchor.name) }
    }

    @JvmName("changeAlertScale")
    fun setAlertScale(value: Float) {
        // Clamped to 0.5–2 and stored as a percent, so 2.4f is kept as 2.0f and saved as 200.
        alertScale = value.coerceIn(0.5f, 2f)
        settings.update { it.copy(alertScale = (alertScale * 100).toInt()) }
    }

    @JvmName("changeAlertSound")
    fun setAlertSound(value: Boolean) {
        alertSound = value
        settings.update { it.copy(alertSound = value) }
    }

    /**
     * Turning speech off empties queued lines and any buffered audio; turning it on starts loading
     * voices in the background.
     */
    fun setTtsEnabled(value: Boolean) {
        ttsOn = value
        settings.update { it.copy(ttsOn = value) }
        if (!value) {
            // tryReceive never suspends, so this loop ends as soon as the channel is empty.
            while (ttsQueue.tryReceive().isSuccess) Unit
            audioOutput.clear()
            monitorOutput.clear()
        } else startVoiceLoading()
    }

    fun toggleTtsOn(): Boolean {
        setTtsEnabled(!ttsOn)
        return ttsOn
    }

    @JvmName("changeTtsVoice")
    fun setTtsVoice(value: String) {
        ttsVoice = value
        settings.update { it.copy(ttsVoice = value) }
    }

    @JvmName("changeTtsRate")
    fun setTtsRate(value: Int) {
        // Clamped to -10..10 before both the state and the settings are updated.
        ttsRate = value.coerceIn(-10, 10)
        settings.update { it.copy(ttsRate = ttsRate) }
    }

    @JvmName("changeTtsVolume")
    fun setTtsVolume(value: Float) {
        ttsVolume = value.coerceIn(0f, 1f)
        settings.update { it.copy(ttsVolume = (ttsVolume * 100).toInt()) }
    }

    @JvmName("changeTtsPlatforms")
    fun setTtsPlatforms(value: Boolean) {
        ttsPlatforms = value
        settings.update { it.copy(ttsPlatforms = value) }
    }

    /**
     * Each call rewires the given player, but the alert coroutine and the speech thread are
     * started only by the first one.
     */
    fun attachPlayer(target: MediaPlayer) {
        player = target
        target.setAudioOutput(audioOutput)
        target.setFrameCallback { frame ->
            drawAlert(frame)
        }
        if (!started) {
            started = true
            scope.launch { processAlerts() }
            thread(name = "pickle-chat-voice", isDaemon = true) { runSpeechLoop() }
        }
    }

    /**
     * With player null, both consumers discard what they take; clearing the outputs drops audio
     * that is already buffered.
     */
    fun detachPlayer() {
        player?.apply {
            setFrameCallback(null)
            setAudioOutput(null)
        }
        player = null
        audioOutput.clear()
        monitorOutput.clear()
    }

    fun onRealtimeEvent(event: LiveStreamRealtimeEvent) {
        when (event) {
            is LiveStreamRealtimeEvent.CoinGift -> {
                // The gift name comes from the catalog in the app language; if the gift is missing
                // or its name is blank, the amount is shown instead, for example "50 coins" in
                // English.
                val gift = main.liveStreamController.giftCatalog?.gifts
                    ?.firstOrNull { it.code == event.giftCode }
                val giftName = gift?.name(app.language())?.takeIf(String::isNotBlank)
                    ?: "${event.amount} ${app.localize("коинов", "coins", "Coins")}"
                enqueueAlert(
                    AlertItem(
                        title = app.localize("Подарок", "Gift", "Geschenk"),
                        subtitle = "${event.senderDisplayName.ifBlank { event.senderUsername }} · $giftName",
                        color = 0xFFFFC83D.toInt(),
                    ),
                )
            }
            is LiveStreamRealtimeEvent.PlatformAlert -> {
                // Capitalises only the first letter, so "twitch" becomes "Twitch".
                val name = event.platform.replaceFirstChar { it.uppercase() }
                // Every kind other than "raid" is shown as a new follower.
                val item = if (event.kind == "raid") {
                    AlertItem(
                        app.localize("Рейд · ", "Raid · ", "Raid · ") + name,
                        event.name + " · " + event.viewers + app.localize(" зрит.", " viewers", " Zuschauer"),
                        platformColor(event.platform),
                    )
                } else {
                    AlertItem(
                        app.localize("Новый подписчик · ", "New follower · ", "Neuer Follower · ") + name,
                        event.name,
                        platformColor(event.platform),
                    )
                }
                enqueueAlert(item)
            }
            is LiveStreamRealtimeEvent.Message -> relayChatMessage(event.message)
            else -> Unit
        }
    }

    /**
     * ignoreMaster lets the test alert through even when alerts are turned off.
     */
    fun sendTestAlert() {
        enqueueAlert(
            AlertItem(
                app.localize("Проверка", "Test", "Test"),
                app.localize("Так выглядит оповещение", "This is how an alert looks", "So sieht ein Alarm aus"),
                0xFF7CFC00.toInt(),
            ),
            ignoreMaster = true,
        )
    }

    /**
     * The lowercase match also accepts "YouTube"; unknown platforms get the same green as the test
     * alert.
     */
    private fun platformColor(platform: String) = when (platform.lowercase()) {
        "twitch" -> 0xFF9146FF.toInt()
        "youtube" -> 0xFFFF3B3B.toInt()
        "kick" -> 0xFF53FC18.toInt()
        "tiktok" -> 0xFF25F4EE.toInt()
        else -> 0xFF7CFC00.toInt()
    }

    private fun enqueueAlert(item: AlertItem, ignoreMaster: Boolean = false) {
        if (alertsOn || ignoreMaster) alertQueue.trySend(item)
    }

    /**
     * One alert owns the screen at a time: the 6300 ms wait is 300 ms longer than the 6000 ms fade
     * window used in drawAlert. Items taken while no player is attached are dropped, not kept.
     */
    private suspend fun processAlerts() {
        for (item in alertQueue) {
            if (player == null) continue
            pendingAlert = item to System.currentTimeMillis()
            if (alertSound) {
                audioOutput.write(SoundEffects.alertTone())
                monitorOutput.write(SoundEffects.alertTone())
            }
            // Keep the alert on screen before taking the next one from the queue.
            delay(6300)
            pendingAlert = null
        }
    }

    private fun drawAlert(frame: Frame) {
        // Runs on every frame; it returns at once when no alert is pending.
        val (item, startedAt) = pendingAlert ?: return
        val scale = FrameRenderer.scaleFor(frame.imageWidth, frame.imageHeight, alertScale)
        val cached = lastAlertRender
        // The layout is rebuilt only when the item or the resolution-dependent scale changes, so
        // most frames reuse the cached one.
        val layout = if (cached != null && cached.first == item && cached.second == scale) cached.third
        else FrameRenderer.layoutFor(item, scale).also { lastAlertRender = Triple(item, scale, it) }
        val (x, y) = FrameRenderer.place(
            alertAnchor,
            frame.imageWidth,
            frame.imageHeight,
            layout.width,
            layout.height,
        )
        FrameRenderer.draw(
            frame,
            layout,
            x,
            y,
            FrameRenderer.fade(System.currentTimeMillis() - startedAt, 6000),
        )
    }

    /**
     * Drops gift messages and the user's own messages. A blank source counts as "pickle", and
     * other sources pass only when ttsPlatforms is on. Muted keys are dropped, as is any text that
     * ChatFilter.filter turns into null; what remains is queued as "Name: words".
     */
    private fun relayChatMessage(message: LiveStreamChatMessage) {
        if (!ttsOn || player == null) return
        if (message.kind == "gift" || message.authorUserId == main.userProfile.userId) return
        if (message.source.ifBlank { "pickle" } != "pickle" && !ttsPlatforms) return
        if (ChatFilter.key(message) in ttsMuted) return
        val words = ChatFilter.filter(message.text) ?: return
        ttsQueue.trySend(message.authorDisplayName.ifBlank { message.authorUsername } + ": " + words)
    }

    fun isMessageMuted(message: LiveStreamChatMessage) = ChatFilter.key(message) in ttsMuted

    /**
     * Adds the message's key if it is absent and removes it if present, then saves the whole set.
     */
    fun toggleMessageMute(message: LiveStreamChatMessage) {
        val key = ChatFilter.key(message)
        ttsMuted = if (key in ttsMuted) ttsMuted - key else ttsMuted + key
        settings.update { it.copy(ttsMuted = ttsMuted) }
    }

    /**
     * Runs forever on its own daemon thread; runBlocking parks the thread until a line arrives.
     */
    private fun runSpeechLoop() {
        while (true) {
            val text = runBlocking { ttsQueue.receive() }
            // Lines that arrive while speech is off or no player is attached are discarded, not
            // kept.
            if (!ttsOn || player == null) continue
            // A synthesizer that is no longer ready is replaced. If opening one fails, this message
            // is skipped.
            val engine = synthesizer?.takeIf(SpeechSynthesizer::isReady)
                ?: openSynthesizer() ?: continue
            val samples = runCatching {
                engine.synthesize(text, SpeechOptions.create(text, voices, ttsVoice), ttsRate)
            }.getOrNull() ?: continue
            // Checked again because synthesis takes time, and speech may have been turned off
            // meanwhile.
            if (!ttsOn) continue
            val volume = ttsVolume.coerceIn(0f, 1f)
            // Each sample is scaled and then truncated toward zero, so 10000 at volume 0.8 becomes
            // 8000.
            val shaped = ShortArray(samples.size) { i -> (samples[i] * volume).toInt().toShort() }
            // The comparison is also true when player is null, so only a player that reports audio
            // disabled blocks the stream output; the monitor gets the speech either way.
            if (player?.isAudioEnabled() != false) audioOutput.write(shaped)
            monitorOutput.write(shaped)
        }
    }

    /**
     * The new engine replaces the current one only if it opens and its voices load; the old one is
     * then closed. If either step fails, voicesLoaded becomes false and any engine that did open
     * is closed.
     */
    private fun openSynthesizer(): SpeechSynthesizer? {
        val engine = runCatching {
            SpeechSynthesizer(AppDirs.dataDir().resolve("speech").toFile())
        }.getOrNull()
        val list = engine?.let { runCatching { it.loadVoices() }.getOrNull() }
        return if (engine != null && list != null) {
            voices = list
            voicesLoaded = list.isNotEmpty()
            synthesizer?.close()
            synthesizer = engine
            engine
        } else {
            voicesLoaded = false
            engine?.close()
            null
        }
    }

    /**
     * Opens a synthesizer only when no ready one exists.
     */
    private fun loadVoicesIfMissing() {
        synthesizer?.takeIf(SpeechSynthesizer::isReady) ?: openSynthesizer()
    }

    /**
     * Loads on a daemon thread only while no voices are known and no failure is recorded; the
     * speech loop still calls openSynthesizer for each line that has no ready engine.
     */
    fun startVoiceLoading() {
        if (voices.isEmpty() && voicesLoaded != false) {
            Thread({ loadVoicesIfMissing() }, "pickle-voices").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Detaches the player first, then closes the synthesizer and the monitor output.
     */
    fun release() {
        detachPlayer()
        synthesizer?.close()
        monitorOutput.close()
    }
}
