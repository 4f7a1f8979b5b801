package com.belvalor.desktop.core

import java.awt.Rectangle

object ScreenFit {
    /** Kept while the title bar shows on a screen, else moved and shrunk into the screen overlapped most. */
    fun fit(bounds: Rectangle, screens: List<Rectangle>): Rectangle? {
        if (screens.isEmpty()) return null
        val bar = Rectangle(bounds.x, bounds.y, bounds.width, minOf(bounds.height, 32))
        if (screens.any { s -> s.intersection(bar).let { it.height == bar.height && it.width >= minOf(bar.width, 100) } }) return bounds
        val s = screens.maxBy { s -> s.intersection(bounds).let { if (it.isEmpty) 0L else it.width.toLong() * it.height } }
        val width = minOf(bounds.width, s.width)
        val height = minOf(bounds.height, s.height)
        return Rectangle(bounds.x.coerceIn(s.x, s.x + s.width - width), bounds.y.coerceIn(s.y, s.y + s.height - height), width, height)
    }
}
