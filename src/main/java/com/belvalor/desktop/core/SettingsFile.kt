/*
 * Loads and saves the app's settings as one JSON file in the data folder. SettingsHolder reads the
 * file once when it is built, falls back to defaults on any failure, and exposes the result as
 * Compose state. Each update replaces that state and rewrites the whole file. SettingsFile does
 * the JSON work through Stored, which mirrors LocalSettingsData field by field.
 */
package com.belvalor.desktop.core

import androidx.compose.runtime.*
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object AppDirs {
    /** The `pickle.home` system property, else `~/.pickle`; created when missing. */
    fun dataDir(): Path =
        Files.createDirectories(Path.of(System.getProperty("pickle.home") ?: "${System.getProperty("user.home")}/.pickle"))
}

/** Settings as Compose state; a missing or broken file gives the defaults. */
class SettingsHolder(private val file: Path = AppDirs.dataDir().resolve("settings.json")) {
    /**
     * Any read failure, such as a missing file or bad JSON, ends up here as the defaults, and the
     * error itself is not kept.
     */
    var current by mutableStateOf(runCatching { SettingsFile.read(file) }.getOrDefault(LocalSettingsData()))
        private set

    fun update(transform: (LocalSettingsData) -> LocalSettingsData) {
        // The state is set before the write, so the new value is already shown even if the write
        // then throws to the caller.
        current = transform(current)
        SettingsFile.write(file, current)
    }
}

/** The settings file: LocalSettingsData as JSON; unknown keys are ignored. */
object SettingsFile {
    /**
     * With explicitNulls off, null fields are left out when writing and absent nullable keys read
     * back as null; {"language":"en"} reads with uiScalePercent 100 and every other field null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun read(path: Path): LocalSettingsData = json.decodeFromString(Stored.serializer(), Files.readString(path)).data()
    fun write(path: Path, data: LocalSettingsData) = Files.writeString(path, json.encodeToString(Stored.serializer(), Stored(data)))
    /**
     * True only when the file exists and parses; the exception from read is dropped.
     */
    fun check(path: Path): Boolean = runCatching { read(path) }.isSuccess
}

/** LocalSettingsData's fields in order, for kotlinx.serialization; a missing key reads as null. */
@Serializable
private data class Stored(
    val language: String?, val uiScalePercent: Int = 100, val disabledNotificationKinds: Set<String>?,
    val searchHistory: List<String>?, val closeToTray: Boolean?, val systemNotifications: Boolean?,
    val globalHotkeys: Boolean?, val softwareRendering: Boolean?, val windowX: Int?, val windowY: Int?,
    val windowWidth: Int?, val windowHeight: Int?, val autoScale: Boolean?, val overlayX: Int?, val overlayY: Int?,
    val overlayWidth: Int?, val overlayHeight: Int?, val overlayOpacity: Int?, val recordingFolder: String?,
    val alertsOn: Boolean?, val alertAnchor: String?, val alertScale: Int?, val alertSound: Boolean?,
    val ttsOn: Boolean?, val ttsVoice: String?, val ttsRate: Int?, val ttsVolume: Int?, val ttsPlatforms: Boolean?,
    val ttsMuted: Set<String>?, val gamePresence: Boolean?, val screenshotFolder: String?,
) {
    /**
     * This constructor and data() both pass every value by position, so Stored's field order must
     * match LocalSettingsData's parameters; a new setting needs a field here and an entry in both
     * lists.
     */
    constructor(d: LocalSettingsData) : this(
        d.language, d.uiScalePercent, d.disabledNotificationKinds, d.searchHistory, d.closeToTray,
        d.systemNotifications, d.globalHotkeys, d.softwareRendering, d.windowX, d.windowY, d.windowWidth,
        d.windowHeight, d.autoScale, d.overlayX, d.overlayY, d.overlayWidth, d.overlayHeight, d.overlayOpacity,
        d.recordingFolder, d.alertsOn, d.alertAnchor, d.alertScale, d.alertSound, d.ttsOn, d.ttsVoice, d.ttsRate,
        d.ttsVolume, d.ttsPlatforms, d.ttsMuted, d.gamePresence, d.screenshotFolder,
    )

    fun data() = LocalSettingsData(
        language, uiScalePercent, disabledNotificationKinds, searchHistory, closeToTray, systemNotifications,
        globalHotkeys, softwareRendering, windowX, windowY, windowWidth, windowHeight, autoScale, overlayX,
        overlayY, overlayWidth, overlayHeight, overlayOpacity, recordingFolder, alertsOn, alertAnchor, alertScale,
        alertSound, ttsOn, ttsVoice, ttsRate, ttsVolume, ttsPlatforms, ttsMuted, gamePresence, screenshotFolder,
    )
}
