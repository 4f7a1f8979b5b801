package com.belvalor.desktop.core

import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant

/** First step of main: makes the data folder and appends every uncaught exception to its pickle.log. */
object Startup {
    fun start() {
        val log = AppDirs.dataDir().resolve("pickle.log")
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            error.printStackTrace()
            runCatching { Files.writeString(log, "${Instant.now()} [${thread.name}] ${error.stackTraceToString()}\n", CREATE, APPEND) }
        }
    }
}
