/*
 * Draws a media player's latest frame scaled to fill a black box; with no player or no frame yet,
 * only the black box shows.
 */
package com.belvalor.desktop.ui.video

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.belvalor.desktop.media.MediaPlayer

/** The player's latest frame on black. */
@Composable
fun VideoView(player: MediaPlayer?, modifier: Modifier) {
    Box(modifier.background(Color.Black)) {
        // The image has a null content description, so accessibility services skip it.
        player?.latestFrame?.let { Image(it, null, Modifier.fillMaxSize()) }
    }
}
