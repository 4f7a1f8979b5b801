/*
 * Runs one stream's VideoEngine and exposes its latest picture and stats as Compose state. start
 * builds the engine once and registers the player in MediaPlayers.open, and stop tears the engine
 * down and unregisters it, so stopAll can reach each running player. AudioOutput queues samples
 * for the engine to pull, and MonitorOutput passes them to a SoundDevice until it is closed.
 */
package com.belvalor.desktop.media

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.*
import com.belvalor.desktop.core.AppDirs
import com.belvalor.stubs.media.SoundDevice
import com.belvalor.stubs.media.VideoEngine
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.*

/** [fps] and [bitrate] (bit/s) over the last second; frames [dropped] of [total] so far. */
data class PlayerStats(val fps: Int = 0, val bitrate: Long = 0, val dropped: Long = 0, val total: Long = 0)

/** One stream's picture and sound, made by the stand-in engine in stubs/. */
class MediaPlayer(private val fps: Int) {
    var stats by mutableStateOf(PlayerStats())
        private set
    var latestFrame by mutableStateOf<ImageBitmap?>(null)
        private set
    @Volatile private var audio: AudioOutput? = null
    @Volatile private var frameCallback: ((Frame) -> Unit)? = null
    private var engine: VideoEngine? = null

    fun setAudioOutput(output: AudioOutput?) { audio = output }
    fun setFrameCallback(callback: ((Frame) -> Unit)?) { frameCallback = callback }
    fun isAudioEnabled() = audio != null

    fun start() {
        // The audio output and frame callback are read inside the engine's lambdas on each use, so
        // setters called after start still reach a running engine; a second start reuses the
        // existing engine.
        engine = engine ?: VideoEngine(fps, { audio }, { frame ->
            frameCallback?.invoke(frame)
            latestFrame = toBitmap(frame)
        }, { stats = it }).also { it.start() }
        MediaPlayers.open += this
    }

    fun stop() {
        engine?.stop()
        engine = null
        MediaPlayers.open -= this
    }

    private fun toBitmap(frame: Frame): ImageBitmap {
        val (w, h, src) = Triple(frame.imageWidth, frame.imageHeight, frame.image[0] as ByteBuffer)
        val px = ByteArray(w * h * 4) { -1 }
        // The source holds 3 bytes a pixel with rows imageStride apart, and each output pixel
        // takes 4 bytes whose fourth stays -1 (0xFF). With w=2, pixel 3 is row 1, column 1, read
        // from imageStride + 3.
        for (i in 0 until w * h) for (c in 0..2) px[i * 4 + c] = src.get(i / w * frame.imageStride + i % w * 3 + c)
        return Bitmap().apply { installPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), px, w * 4) }.asComposeImageBitmap()
    }
}

object MediaPlayers {
    internal val open: MutableSet<MediaPlayer> = ConcurrentHashMap.newKeySet()
    /**
     * Copies the set first, since each stop removes its player from it.
     */
    fun stopAll() = open.toList().forEach(MediaPlayer::stop)
}

/** Sound (48 kHz mono) that the player [read]s and mixes into the stream. */
class AudioOutput {
    private var pending = ShortArray(0)
    @Synchronized fun write(samples: ShortArray) { pending += samples }
    @Synchronized fun clear() { pending = ShortArray(0) }
    /**
     * Takes up to count samples from the front and keeps the rest: with 5 pending, read(3) returns
     * 3 and leaves 2, and with none pending it returns an empty array.
     */
    @Synchronized fun read(count: Int) = pending.copyOf(minOf(count, pending.size)).also { pending = pending.copyOfRange(it.size, pending.size) }
}

class MonitorOutput {
    private val device = SoundDevice(AppDirs.dataDir().resolve("monitor.wav"))
    @Volatile private var open = true
    fun write(samples: ShortArray) { if (open) device.play(samples) }
    fun clear() = device.stop()
    fun close() { open = false }
}
