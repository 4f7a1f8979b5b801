package com.belvalor.desktop.media

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/** Speaks with Debian's espeak-ng in place of the system's voices; the last speech stays in [dir]. */
class SpeechSynthesizer(private val dir: File) {
    @Volatile var isReady = dir.mkdirs() || dir.isDirectory
        private set

    /** The voices of the app's languages; throws when espeak-ng can't run. */
    fun loadVoices() = run("--voices").lines().drop(1).map { it.trim().split(Regex("\\s+")) }
        .filter { it.size > 3 && it[1].substringBefore('-') in setOf("ru", "en", "de") }
        .map { SpeechVoice(it[3].replace('_', ' '), it[1]) }

    /** 48 kHz mono samples; [rate] -10..10 is half to twice espeak-ng's 175 words a minute. */
    fun synthesize(text: String, options: SpeechOptions, rate: Int): ShortArray {
        val wav = File(dir, "speech.wav").apply { delete() }
        run("-v", options.voice, "-s", "${(175 * 2.0.pow(rate / 10.0)).toInt()}", "-w", wav.path, "--", text)
        // espeak-ng writes a plain 44-byte header, then 16-bit mono samples at the rate in bytes 24..27.
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val source = b.getInt(24).toLong()
        // Resampled to the stream's rate by taking the nearest sample.
        return ShortArray(((b.limit() - 44) / 2L * SoundEffects.RATE / source).toInt()) { b.getShort(44 + (it * source / SoundEffects.RATE).toInt() * 2) }
    }

    fun close() { isReady = false }

    private fun run(vararg args: String): String {
        val process = ProcessBuilder("espeak-ng", *args).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
    }

    /** [voice]: espeak-ng's -v, a language code. */
    class SpeechOptions(val voice: String) {
        companion object {
            /** The voice named [voiceName], else by the text: Cyrillic is Russian, umlauts German, the rest English. */
            fun create(text: String, voices: List<SpeechVoice>, voiceName: String) = SpeechOptions(
                voices.firstOrNull { it.name == voiceName }?.language
                    ?: if (text.any { it in '\u0400'..'\u04FF' }) "ru" else if (text.any { it in "äöüÄÖÜß" }) "de" else "en",
            )
        }
    }

    data class SpeechVoice(val name: String, val language: String)
}
