/*
 * Checks ScreenFit.fit on two screens side by side. A window that spans both screens stays where
 * it is. A window whose top is above the screens moves down inside them. A window on no screen
 * becomes exactly the first screen, shrunk to its size. An empty screen list gives null.
 */
package com.belvalor.desktop.core

import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ScreenFitTest {
    private val screens = listOf(Rectangle(0, 0, 1920, 1080), Rectangle(1920, 0, 1280, 1024))

    @Test
    fun keepsMovesOrShrinks() {
        val kept = Rectangle(1700, 500, 800, 600)
        assertEquals(kept, ScreenFit.fit(kept, screens))
        // Title bar hidden: into the screen overlapped most, else the first.
        assertEquals(Rectangle(2300, 0, 800, 600), ScreenFit.fit(Rectangle(2300, -100, 800, 600), screens))
        assertEquals(screens[0], ScreenFit.fit(Rectangle(-5000, -5000, 2500, 1400), screens))
        assertNull(ScreenFit.fit(kept, emptyList()))
    }
}
