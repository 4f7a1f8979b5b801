package com.belvalor.stubs.media

import com.belvalor.desktop.media.SoundEffects.RATE
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Stand-in for the sound device (the streamer's speakers) behind MonitorOutput: plays nothing; appends the
 * samples to a 48 kHz 16-bit mono WAV [file] that starts over past a minute of sound.
 */
class SoundDevice(private val file: Path) {
    fun play(samples: ShortArray): Unit = synchronized(SoundDevice) {
        RandomAccessFile(file.toFile(), "rw").use { f ->
            if (f.length() !in 44..44L + RATE * 120) f.setLength(44)
            val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }
            f.seek(f.length())
            f.write(pcm.array())
            val size = f.length().toInt() - 44
            f.seek(0)
            f.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array())
        }
    }

    fun stop(): Unit = synchronized(SoundDevice) { Files.deleteIfExists(file) }

    private companion object
}
