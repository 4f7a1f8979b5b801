/*
 * Represents icons as short words rather than images. AppIcons holds the fixed set that buttons
 * print and PkIcon labels, and AppLogo decodes the logo picture from the classpath.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

/** A plain icon: the word its button shows (PkIcon draws it as one solid shape). */
class AppIcon(val word: String)

/** The app's icon set. */
object AppIcons {
    val none = AppIcon("")
    val back = AppIcon("Back")
    val close = AppIcon("Close")
    val volume = AppIcon("Vol")
    val muted = AppIcon("Muted")
    val home = AppIcon("Home")
    val streams = AppIcon("Live")
    val servers = AppIcon("Servers")
    val connect = AppIcon("Chat")
    val store = AppIcon("Store")
    val rating = AppIcon("Top")
    val rewards = AppIcon("Rewards")
    val hashtags = AppIcon("#")
    val saved = AppIcon("Saved")
    val studio = AppIcon("Studio")
    val settings = AppIcon("Settings")
    val moderation = AppIcon("Mod")
    val search = AppIcon("Search")
    val play = AppIcon("Play")
    val stop = AppIcon("Stop")
}

object AppLogo {
    /**
     * Each call reads and decodes /logo.png afresh, so callers keep the result, as WindowContainer
     * does with remember.
     */
    fun bitmap(): ImageBitmap = ImageIO.read(AppLogo::class.java.getResource("/logo.png")).toComposeImageBitmap()
}
