package com.belvalor.desktop.core

/**
 * Settings kept locally on this device.
 */
data class LocalSettingsData(
    val language: String? = null,
    /** UI scale as an integer percent. */
    val uiScalePercent: Int = 100,
    /** Notification "kind" keys that are switched off. */
    val disabledNotificationKinds: Set<String>? = null,
    /** Recent search queries. */
    val searchHistory: List<String>? = null,
    /** Minimise to the system tray instead of quitting when the window is closed. */
    val closeToTray: Boolean? = null,
    /** Show notifications through the operating system. */
    val systemNotifications: Boolean? = null,
    /** Whether global hotkeys are enabled. */
    val globalHotkeys: Boolean? = null,
    /** "Software (CPU) rendering" toggle instead of hardware rendering. */
    val softwareRendering: Boolean? = null,
    /** Last window position and size. */
    val windowX: Int? = null,
    val windowY: Int? = null,
    val windowWidth: Int? = null,
    val windowHeight: Int? = null,
    /** Scale the window automatically instead of using uiScalePercent. */
    val autoScale: Boolean? = null,
    /** Overlay window position and size. */
    val overlayX: Int? = null,
    val overlayY: Int? = null,
    val overlayWidth: Int? = null,
    val overlayHeight: Int? = null,
    /** Overlay opacity as an integer percent. */
    val overlayOpacity: Int? = null,
    /** Folder new recordings are written to. */
    val recordingFolder: String? = null,
    /** Master switch for alerts. */
    val alertsOn: Boolean? = null,
    /** Which edge the alert stacks from. */
    val alertAnchor: String? = null,
    /** Alert size as a percent. */
    val alertScale: Int? = null,
    /** Play a sound on alerts. */
    val alertSound: Boolean? = null,
    /** Text-to-speech on or off. */
    val ttsOn: Boolean? = null,
    val ttsVoice: String? = null,
    /** Text-to-speech speaking rate. */
    val ttsRate: Int? = null,
    /** Text-to-speech volume. */
    val ttsVolume: Int? = null,
    val ttsPlatforms: Boolean? = null,
    /** Chat senders (ChatFilter.key) that are never spoken. */
    val ttsMuted: Set<String>? = null,
    val gamePresence: Boolean? = null,
    /** Folder screenshots are written to. */
    val screenshotFolder: String? = null,
)
