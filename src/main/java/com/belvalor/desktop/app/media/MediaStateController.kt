package com.belvalor.desktop.app.media

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.AppDirs
import java.io.File

class MediaStateController(private val main: MainViewModel) {
    /** The recordingFolder setting, else the recordings folder of the app data. */
    fun folder(): File = main.container.settings().current.recordingFolder?.takeIf { it.isNotBlank() }?.let(::File)
        ?: AppDirs.dataDir().resolve("recordings").toFile()

    /** Lists the recordings in main.mediaFiles, newest first. */
    fun refresh() {
        main.mediaFiles = folder().listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }
    }
}
