package com.belvalor.desktop.app.recording

import com.belvalor.desktop.core.HotkeyBinding
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent

/** Ctrl+Alt+R starts or pauses the screen recording, Ctrl+Alt+S stops it. */
object RecordingHotkeys {
    const val START_PAUSE = NativeKeyEvent.VC_R
    const val STOP = NativeKeyEvent.VC_S

    fun bindings() = listOf(
        HotkeyBinding(START_PAUSE, ctrl = true, alt = true),
        HotkeyBinding(STOP, ctrl = true, alt = true),
    )
}
