/*
 * Checks FrameRenderer's alert placement, its fade curve and its blending into a raw BGR frame.
 * With a 100×40 box in a 640×360 frame, place puts each anchor 12 pixels from the edges it touches
 * and centres Center at ((640−100)/2, (360−40)/2). fade is expected to give 0.5 at 200 ms from
 * either end of a 6000 ms alert, 1 in the middle, and 0 at and past the end.
 */
package com.belvalor.desktop.media

import java.nio.ByteBuffer
import kotlin.test.*
import org.bytedeco.javacv.Frame

class FrameRendererTest {
    @Test
    fun `alerts sit at their anchor and fade in and out`() {
        assertEquals(listOf(12 to 12, 270 to 160, 528 to 308),
            listOf(AlertAnchor.TopLeft, AlertAnchor.Center, AlertAnchor.BottomRight).map { FrameRenderer.place(it, 640, 360, 100, 40) })
        assertEquals(listOf(0f, 0.5f, 1f, 0.5f, 0f, 0f), listOf(0L, 200, 3000, 5800, 6000, 7000).map { FrameRenderer.fade(it, 6000) })
    }

    @Test
    fun `draw blends the alert into the frame at its place only`() {
        val frame = Frame(640, 360, Frame.DEPTH_UBYTE, 3).apply { image[0] = ByteBuffer.allocate(640 * 360 * 3) }
        val layout = FrameRenderer.layoutFor(AlertItem("Gift", "Mila · Rose", 0xFFFFC83D.toInt()), 15)
        FrameRenderer.draw(frame, layout, 500, 20, 0.5f)
        // Each row is 640 pixels × 3 bytes = 1920 bytes. The three bytes of a pixel come back in
        // the order the buffer stores them, each masked to 0..255.
        fun bgr(x: Int, y: Int) = (0..2).map { (frame.image[0] as ByteBuffer).get(y * 1920 + x * 3 + it).toInt() and 0xFF }
        // Half the gift's FFC83D over black at the box's right edge; black elsewhere.
        assertEquals(listOf(0x1E, 0x64, 0x7F), bgr(500 + layout.width - 3, 20 + layout.height / 2))
        assertEquals(listOf(0, 0, 0), bgr(5, 350))
    }
}
