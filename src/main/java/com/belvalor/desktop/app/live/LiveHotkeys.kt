package com.belvalor.desktop.app.live

import com.belvalor.desktop.core.HotkeyBinding
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent

/** Ctrl+Alt+T turns chat voice on and off. */
object LiveHotkeys {
    const val CHAT_VOICE = NativeKeyEvent.VC_T

    fun bindings() = listOf(HotkeyBinding(CHAT_VOICE, ctrl = true, alt = true))
}
