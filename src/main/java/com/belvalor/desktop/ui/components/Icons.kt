package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

/** A plain icon: the word its button shows (PkIcon draws it as one solid shape). */
class ButtonText(val word: String)

/** The app's icon set. */
object SliderRanges {
    val none = ButtonText("")
    val back = ButtonText("Back")
    val close = ButtonText("Close")
    val volume = ButtonText("Vol")
    val muted = ButtonText("Muted")
    val home = ButtonText("Home")
    val streams = ButtonText("Live")
    val servers = ButtonText("Servers")
    val connect = ButtonText("Chat")
    val store = ButtonText("Store")
    val rating = ButtonText("Top")
    val rewards = ButtonText("Rewards")
    val hashtags = ButtonText("#")
    val saved = ButtonText("Saved")
    val studio = ButtonText("Studio")
    val settings = ButtonText("Settings")
    val moderation = ButtonText("Mod")
    val search = ButtonText("Search")
    val play = ButtonText("Play")
    val stop = ButtonText("Stop")
}

object AppLogo {
    fun bitmap(): ImageBitmap = ImageIO.read(AppLogo::class.java.getResource("/logo.png")).toComposeImageBitmap()
}
