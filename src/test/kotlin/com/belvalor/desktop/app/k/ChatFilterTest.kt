/*
 * ChatFilter drops link words, cuts text to 200 characters, and returns null when no text remains.
 */
package com.belvalor.desktop.app.k

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChatFilterTest {
    @Test
    fun `links are skipped, long text cut, and nothing left reads nothing`() {
        assertEquals("look at this", ChatFilter.filter("look at https://x.test/a?b=1 this"))
        assertEquals("a".repeat(200), ChatFilter.filter("a".repeat(300)))
        assertNull(ChatFilter.filter("  www.x.test  "))
    }
}
