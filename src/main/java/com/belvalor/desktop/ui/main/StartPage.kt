/*
 * Builds the start screen: one button starts a live broadcast and another a screen recording, with
 * a list of recorded files and their sizes below. Wrapping the body in key(main.startScreenKey)
 * drops all remembered state whenever that key changes. It also reruns the media refresh effect.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.stream.StreamMode

/** A broadcast or a screen recording, and the recordings; Ctrl+N starts it afresh. */
@Composable
fun StartPage(main: MainViewModel) = key(main.startScreenKey) {
    val l = main.container
    // Runs once each time the screen enters composition or is keyed afresh, not on every
    // recomposition.
    LaunchedEffect(Unit) { main.mediaStateController.refresh() }
    Column(Modifier.padding(56.dp, 12.dp), Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            AppButton(l.localize("Выйти в эфир", "Go live", "Live gehen"), {
                main.mode = StreamMode.Live
                main.replaceScreen(Destination.Studio)
            }, height = 56.dp)
            AppButton(l.localize("Записать экран", "Record the screen", "Bildschirm aufnehmen"), { main.startRecording() }, height = 56.dp, style = ButtonStyle.Secondary)
        }
        SectionTitle(l.localize("Записи", "Recordings", "Aufnahmen"))
        // Sizes are bytes divided by 1,048,576 with one decimal, so a 5,242,880-byte file reads
        // "5.0 MB".
        main.mediaFiles.forEach { AppText("${it.name}   %.1f MB".format(it.length() / 1_048_576.0)) }
    }
}
