/*
 * Shows MainViewModel's current error as a strip across the top of the enclosing Box, and clears
 * the view model's toast three seconds after it is set. Each function stops early and draws
 * nothing while its value is null.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import kotlinx.coroutines.delay

/** The last failure; MainViewModel.showError hides it after 3 s. */
@Composable
fun BoxScope.ShellNotices(main: MainViewModel) {
    val message = main.errorMessage ?: return
    AppText(message, modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().background(AppColors.danger).padding(16.dp, 8.dp))
}

/** MainShell's toast goes away after 3 s. */
@Composable
fun ShellPopups(main: MainViewModel) {
    val toast = main.toast ?: return
    // Keyed on the toast value, so a new toast cancels the pending delay and restarts the
    // three-second count.
    LaunchedEffect(toast) {
        delay(3_000)
        main.toast = null
    }
}
