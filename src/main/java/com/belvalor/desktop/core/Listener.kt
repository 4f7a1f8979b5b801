package com.belvalor.desktop.core

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread

/** One running copy: the first launch listens on loopback, a later one asks it to show and ends. */
class Listener private constructor(private val server: ServerSocket) {
    fun listen(onShow: () -> Unit) {
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching {
                server.accept().use { if (it.getInputStream().bufferedReader().readLine() == "show") onShow() }
            }
        }
    }

    fun stop() = server.close()

    companion object {
        /** On `pickle.instancePort`, else a free port kept in instance.port; null when a first copy answered. */
        fun start(): Listener? {
            val fixed = System.getProperty("pickle.instancePort")?.toInt()
            val file = AppDirs.dataDir().resolve("instance.port")
            val known = fixed ?: runCatching { Files.readString(file).trim().toInt() }.getOrNull()
            if (known != null && askToShow(known)) return null
            val server = ServerSocket(fixed ?: 0, 50, InetAddress.getLoopbackAddress())
            if (fixed == null) Files.writeString(file, server.localPort.toString())
            return Listener(server)
        }

        // False when nothing listens there any more (a stale port file).
        private fun askToShow(port: Int) = runCatching {
            Socket(InetAddress.getLoopbackAddress(), port).use { it.getOutputStream().write("show\n".toByteArray()) }
        }.isSuccess
    }
}
