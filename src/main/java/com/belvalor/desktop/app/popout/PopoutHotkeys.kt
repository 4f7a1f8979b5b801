package com.belvalor.desktop.app.popout

import com.belvalor.desktop.core.HotkeyBinding
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent

/** Ctrl+Alt+P turns the pop-out player on and off. */
object PopoutHotkeys {
    const val TOGGLE = NativeKeyEvent.VC_P

    fun bindings() = listOf(HotkeyBinding(TOGGLE, ctrl = true, alt = true))
}
