/*
 * Launches a first instance, which listens on the port recorded in instance.port. A second start
 * then reaches the first, makes it run its show callback, and returns null.
 */
package com.belvalor.desktop.core

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ListenerTest {
    @Test
    fun secondLaunchAsksTheFirstToShowAndEnds(@TempDir home: Path) {
        System.setProperty("pickle.home", home.toString())
        // ServerSocket(0) takes a free port and releases it on close, so the Listener can bind
        // that port.
        Files.writeString(home.resolve("instance.port"), ServerSocket(0).use { it.localPort }.toString())
        val first = assertNotNull(Listener.start())
        val shown = CountDownLatch(1)
        first.listen { shown.countDown() }
        assertNull(Listener.start())
        assertTrue(shown.await(5, TimeUnit.SECONDS))
        first.stop()
    }
}
