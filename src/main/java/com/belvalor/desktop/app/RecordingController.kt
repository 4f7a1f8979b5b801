/*
 * Records the screen to an MP4 in the recordings folder: begin starts an ffmpeg process and a
 * daemon thread that grabs the screen and writes raw frames to ffmpeg's input. The buttons and
 * that thread share only current, and setting it to Idle ends the loop, which closes ffmpeg's
 * input and waits for the file. start and reset refresh the list of recordings, so a finished file
 * shows.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.*
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.app.recording.RecordingState.*
import java.awt.*
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.time.LocalDateTime
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope

/** Screen recording: java.awt.Robot at 10 fps, encoded to MP4 by Debian's ffmpeg. */
class RecordingController(private val main: MainViewModel, scope: CoroutineScope) {
    private var current by mutableStateOf(Idle)
    private var capture: Thread? = null

    fun state() = current
    fun isRecording() = current != Idle

    fun start() = main.mediaStateController.refresh()

    /** Starts a recording when idle, carries on a paused one. */
    fun resume() {
        // Only an idle recorder opens a new file; a paused or running one just goes back to
        // Recording.
        if (current == Idle) runCatching { begin() }.onFailure {
            main.showError(main.container.localize("Запись не началась: ", "Recording did not start: ", "Aufnahme nicht gestartet: ") + it.message)
        } else current = Recording
    }

    /** Pauses (no frames reach the file), or carries on when paused. */
    fun pause() {
        if (current != Idle) current = if (current == Recording) Paused else Recording
    }

    fun reset() {
        stop()
        main.mediaStateController.refresh()
    }

    /** Ends the recording once ffmpeg has finished the file. */
    fun stop() {
        current = Idle
        // Blocks the caller until the thread has closed ffmpeg's input and ffmpeg has exited;
        // before any recording, capture is null and nothing waits.
        capture?.join()
    }

    private fun begin() {
        // libx264 with yuv420p needs even sides, so a 1365x767 screen is recorded as 1364x766.
        val screen = Rectangle(Toolkit.getDefaultToolkit().screenSize).apply { width -= width % 2; height -= height % 2 }
        val robot = Robot()
        val file = File(main.mediaStateController.folder().apply { mkdirs() }, "recording-%tY%<tm%<td-%<tH%<tM%<tS.mp4".format(LocalDateTime.now()))
        val process = ProcessBuilder(
            "ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "bgr24", "-s", "${screen.width}x${screen.height}",
            "-r", "10", "-i", "-", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.path,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        current = Recording
        capture = thread(name = "pickle-recording", isDaemon = true) {
            // TYPE_3BYTE_BGR has the byte layout of bgr24, so a 1920x1080 frame is 6,220,800
            // bytes.
            val frame = BufferedImage(screen.width, screen.height, BufferedImage.TYPE_3BYTE_BGR)
            while (current != Idle) {
                // Aiming at 100 ms per turn gives 10 fps; a capture that takes longer leaves a
                // sleep of 0.
                val next = System.currentTimeMillis() + 100
                // While Paused no frame is written, and since ffmpeg times frames by their count
                // at 10 fps, the paused span does not appear in the video.
                if (current == Recording) {
                    frame.createGraphics().apply { drawImage(robot.createScreenCapture(screen), 0, 0, null); dispose() }
                    process.outputStream.write((frame.raster.dataBuffer as DataBufferByte).data)
                }
                Thread.sleep((next - System.currentTimeMillis()).coerceAtLeast(0))
            }
            process.outputStream.close()
            process.waitFor()
        }
    }
}
