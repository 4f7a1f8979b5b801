package com.belvalor.desktop.media

import java.awt.*
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import kotlin.math.*
import org.bytedeco.javacv.Frame

enum class AlertAnchor { TopLeft, TopCenter, TopRight, CenterLeft, Center, CenterRight, BottomLeft, BottomCenter, BottomRight }

data class AlertItem(val title: String, val subtitle: String, val color: Int)

/** An alert drawn once at one size, blended into each frame. */
class AlertLayout(val image: BufferedImage, val width: Int = image.width, val height: Int = image.height)

object FrameRenderer {
    private const val FADE_MS = 400L

    /** Text height in pixels: a 24th of the frame's shorter side, times [scale]. */
    fun scaleFor(frameW: Int, frameH: Int, scale: Float) = (minOf(frameW, frameH) / 24f * scale).toInt().coerceAtLeast(8)

    fun layoutFor(item: AlertItem, scale: Int): AlertLayout {
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        val fm = probe.getFontMetrics(Font(Font.SANS_SERIF, Font.BOLD, scale)).also { probe.dispose() }
        val pad = scale / 2
        val (w, h) = maxOf(fm.stringWidth(item.title), fm.stringWidth(item.subtitle)) + 2 * pad to fm.height * 2 + 2 * pad
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color(item.color, true)
            fillRoundRect(0, 0, w, h, pad * 2, pad * 2)
            // Black text on light colours, white on dark.
            color = if (color.red * 299 + color.green * 587 + color.blue * 114 > 128_000) Color.BLACK else Color.WHITE
            font = fm.font
            drawString(item.title, pad, pad + fm.ascent)
            drawString(item.subtitle, pad, pad + fm.height + fm.ascent)
            dispose()
        }
        return AlertLayout(image)
    }

    /** Top-left corner of a [w]×[h] box at [anchor], a margin from the frame's edges. */
    fun place(anchor: AlertAnchor, fw: Int, fh: Int, w: Int, h: Int): Pair<Int, Int> {
        val m = fh / 30
        return listOf(m, (fw - w) / 2, fw - w - m)[anchor.ordinal % 3] to listOf(m, (fh - h) / 2, fh - h - m)[anchor.ordinal / 3]
    }

    /** Rises over the first 0.4 s, falls over the last 0.4 s of [totalMs], 0 outside. */
    fun fade(elapsedMs: Long, totalMs: Long) = minOf(elapsedMs, totalMs - elapsedMs).coerceIn(0L, FADE_MS) / FADE_MS.toFloat()

    fun draw(frame: Frame, layout: AlertLayout, x: Int, y: Int, alpha: Float) {
        val pixels = frame.image[0] as ByteBuffer
        for (row in maxOf(0, -y) until minOf(layout.height, frame.imageHeight - y)) {
            for (col in maxOf(0, -x) until minOf(layout.width, frame.imageWidth - x)) {
                val argb = layout.image.getRGB(col, row)
                val a = (argb ushr 24) / 255f * alpha
                val at = (y + row) * frame.imageStride + (x + col) * frame.imageChannels
                // Bytes B, G, R: the order of ARGB's low bytes.
                for (c in 0..2) {
                    val dst = pixels.get(at + c).toInt() and 0xFF
                    pixels.put(at + c, (dst + ((argb shr 8 * c and 0xFF) - dst) * a).toInt().toByte())
                }
            }
        }
    }
}

object SoundEffects {
    const val RATE = 48_000

    /** A 880 Hz ping dying away over 0.4 s, 48 kHz mono. */
    fun alertTone() = ShortArray(RATE * 2 / 5) { i -> (sin(2 * PI * 880 * i / RATE) * exp(-10.0 * i / RATE) * 12_000).toInt().toShort() }
}
