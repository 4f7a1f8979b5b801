package com.belvalor.stubs.media

import com.belvalor.desktop.media.AudioOutput
import com.belvalor.desktop.media.PlayerStats
import com.belvalor.desktop.media.SoundEffects
import java.awt.*
import java.awt.image.*
import java.nio.*
import java.time.LocalTime
import java.util.zip.Deflater
import kotlin.concurrent.thread
import org.bytedeco.javacv.Frame

/**
 * Stand-in for video capture, encoding and ingest behind MediaPlayer: draws 640×360 BGR frames at [fps], hands
 * each to [onFrame], "sends" it with [audio]'s sound (deflate for an encoder) and reports counts each second.
 */
class VideoEngine(
    private val fps: Int,
    private val audio: () -> AudioOutput?,
    private val onFrame: (Frame) -> Unit,
    private val onStats: (PlayerStats) -> Unit,
) {
    @Volatile private var running = true
    private val deflater = Deflater(Deflater.BEST_SPEED)
    private val packed = ByteArray(65_536)
    private val worker = thread(name = "pickle-video-engine", isDaemon = true, start = false) { run() }

    fun start() = worker.start()

    fun stop() {
        running = false
        worker.join(2000)
    }

    private fun run() {
        val image = BufferedImage(640, 360, BufferedImage.TYPE_3BYTE_BGR)
        val raw = (image.raster.dataBuffer as DataBufferByte).data
        val frame = Frame(640, 360, Frame.DEPTH_UBYTE, 3).apply { this.image[0] = ByteBuffer.wrap(raw) }
        val period = 1_000_000_000L / fps
        var (due, second) = System.nanoTime() to System.nanoTime()
        var (sent, bytes, dropped, total) = listOf(0L, 0L, 0L, 0L)
        while (running) {
            val now = System.nanoTime()
            if (now < due) {
                Thread.sleep((due - now) / 1_000_000)
                continue
            }
            // Up to half a second behind is caught up (an encoder's queue); frames later than that are dropped.
            val late = ((now - due) / period - fps / 2).coerceAtLeast(0)
            dropped += late
            total += late + 1
            due += (late + 1) * period
            image.createGraphics().apply {
                color = Color(0x1E2A38)
                fillRect(0, 0, 640, 360)
                color = Color(0x4FC3F7)
                fillRect((System.currentTimeMillis() / 8 % 640).toInt(), 0, 24, 360)
                color = Color.WHITE
                font = Font(Font.SANS_SERIF, Font.BOLD, 28)
                drawString("%tT".format(LocalTime.now()), 20, 340)
                dispose()
            }
            onFrame(frame)
            // The clock starts once the first frame is out, so warming up drops nothing.
            if (total == 1L) due = System.nanoTime() + period
            val pcm = ByteBuffer.allocate(SoundEffects.RATE / fps * 2).order(ByteOrder.LITTLE_ENDIAN)
            pcm.asShortBuffer().put(audio()?.read(SoundEffects.RATE / fps) ?: ShortArray(0))
            bytes += send(raw) + send(pcm.array())
            sent++
            if (now - second >= 1_000_000_000L) {
                onStats(PlayerStats(sent.toInt(), bytes * 8_000_000_000L / (now - second), dropped, total))
                sent = 0
                bytes = 0
                second = now
            }
        }
    }

    private fun send(data: ByteArray): Long {
        deflater.reset()
        deflater.setInput(data)
        deflater.finish()
        var size = 0L
        while (!deflater.finished()) size += deflater.deflate(packed)
        return size
    }
}
