/*
 * Registers system-wide key bindings through jnativehook. The listener compares each key press
 * with the bindings and hands a match to the Swing thread. When the hook cannot be registered,
 * keys() is empty and unregister does nothing.
 */
package com.belvalor.desktop.core

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.NativeInputEvent.ALT_MASK
import com.github.kwhat.jnativehook.NativeInputEvent.CTRL_MASK
import com.github.kwhat.jnativehook.NativeInputEvent.SHIFT_MASK
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import java.util.logging.Level
import java.util.logging.Logger
import javax.swing.SwingUtilities

/**
 * Matched by data-class equality, so key and all three modifiers must agree: Ctrl+Alt+Shift+K does
 * not fire a Ctrl+Alt+K binding.
 */
data class HotkeyBinding(val keyCode: Int, val ctrl: Boolean, val alt: Boolean, val shift: Boolean = false)

/** System-wide hotkeys; [onPress] runs on the Swing thread. None bind when the hook fails. */
class GlobalHotkeys(private val bindings: List<HotkeyBinding>, onPress: (keyCode: Int) -> Unit) {
    private val listener = object : NativeKeyListener {
        override fun nativeKeyPressed(e: NativeKeyEvent) {
            val m = e.modifiers
            // Each flag is (modifiers and mask) != 0, since infix and binds tighter than !=.
            val pressed = HotkeyBinding(e.keyCode, m and CTRL_MASK != 0, m and ALT_MASK != 0, m and SHIFT_MASK != 0)
            // The hook calls this on its own thread; invokeLater moves onPress to the Swing
            // thread.
            if (pressed in bindings) SwingUtilities.invokeLater { onPress(e.keyCode) }
        }
    }
    /**
     * Any step that throws, the registration included, makes this false.
     */
    private val registered = runCatching {
        hookLogger.level = Level.OFF
        hookLogger.useParentHandlers = false
        GlobalScreen.registerNativeHook()
        GlobalScreen.addNativeKeyListener(listener)
    }.isSuccess

    fun keys(): List<HotkeyBinding> = if (registered) bindings else emptyList()

    fun unregister() {
        if (!registered) return
        GlobalScreen.removeNativeKeyListener(listener)
        GlobalScreen.unregisterNativeHook()
    }
}

// Held so the silenced logger is not collected and reset.
private val hookLogger = Logger.getLogger(GlobalScreen::class.java.packageName)
