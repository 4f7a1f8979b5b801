/*
 * Pins StatFormatter's text. Bitrates are shown in whole kbit/s below a megabit and in Mbit/s with
 * one decimal above. Dropped frames show their count plus their share of all frames. Elapsed time
 * is m:ss or h:mm:ss, and a start time in the future gives 0:00.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.media.PlayerStats
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class StatFormatterTest {
    @Test
    fun `counters read as units, shares and time on air`() {
        assertEquals(listOf("850 kbit/s", "2.5 Mbit/s"), listOf(850_400L, 2_460_000L).map(StatFormatter::formatBitrate))
        // 21 dropped out of 1000 frames is 2.1%. Default stats give a bare 0.
        assertEquals(listOf("0", "21 (2.1%)"), listOf(PlayerStats(), PlayerStats(30, 0, 21, 1000)).map(StatFormatter::formatDropped))
        val now = Instant.parse("2025-01-01T12:00:00Z")
        assertEquals(listOf("4:05", "2:00:00", "0:00"), listOf("11:55:55", "10:00:00", "12:00:09").map { StatFormatter.formatElapsed("2025-01-01T${it}Z", now) })
    }
}
