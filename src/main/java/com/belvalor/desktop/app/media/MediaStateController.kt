package com.belvalor.desktop.app.media

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.AppDirs
import java.io.File

class MediaStateController(private val main: MainViewModel) {
    /** Lists the recordings in main.mediaFiles, newest first. */
    fun refresh() {
        val folder = main.container.settings().current.recordingFolder?.let(::File)
            ?: AppDirs.dataDir().resolve("recordings").toFile()
        main.mediaFiles = folder.listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }
    }
}
