/*
 * Tests the settings file round trip. check is false for a missing file and for unparsable JSON,
 * and true for valid JSON even when it has a key nobody knows. A holder over broken JSON gives the
 * default settings. Every field written through update reads back unchanged from a fresh holder.
 */
package com.belvalor.desktop.core

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class SettingsFileTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `check accepts a file that parses, and update saves every field`() {
        val file = dir.resolve("settings.json")
        assertFalse(SettingsFile.check(file))
        file.writeText("""{"language":"de","addedLater":1}""")
        assertTrue(SettingsFile.check(file))
        file.writeText("{broken")
        assertFalse(SettingsFile.check(file))
        assertEquals(LocalSettingsData(), SettingsHolder(file).current)
        val all = LocalSettingsData(
            "de", 125, setOf("a"), listOf("q"), false, true, false, true, 1, 2, 3, 4, true, 5, 6, 7, 8, 9, "rec",
            false, "TopRight", 10, true, false, "v", 11, 12, true, setOf("b"), false, "shots",
        )
        SettingsHolder(file).update { all }
        assertEquals(all, SettingsHolder(file).current)
    }
}
