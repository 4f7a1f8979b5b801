package com.belvalor.desktop.app

import com.belvalor.desktop.core.HotkeyBinding
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent

/** Ctrl+Alt+K opens the search and brings the window forward. */
object AppHotkeys {
    const val SEARCH = NativeKeyEvent.VC_K

    fun bindings() = listOf(HotkeyBinding(SEARCH, ctrl = true, alt = true))
}
