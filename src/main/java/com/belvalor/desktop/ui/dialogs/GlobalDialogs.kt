/*
 * Shows a popup of user search results for the header query, fetched from the network whenever the
 * normalised query changes.
 */
package com.belvalor.desktop.ui.dialogs

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.requireData
import com.belvalor.pickle.domain.model.UserProfile

/** The users matching the header's search, or a line saying none do. */
@Composable
fun GlobalDialogs(main: MainViewModel) {
    // The query is trimmed and a leading @ dropped, so " @abc " searches for abc; a null or empty
    // result renders nothing.
    val q = main.query?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() } ?: return
    // Not keyed on q, so earlier results stay visible until the new search finishes; any failure
    // becomes an empty list, which shows the not-found line.
    var found by remember { mutableStateOf<List<UserProfile>?>(null) }
    LaunchedEffect(q) {
        found = runCatching { requireData(main.container.network().api().searchUsers(q)) }.getOrDefault(emptyList())
    }
    // Before the first response found is null and no popup appears.
    val users = found ?: return
    Popup(Alignment.TopEnd, IntOffset(-16, 64)) {
        Column(Modifier.width(300.dp).background(AppColors.surfaceOverlay, MediumShape).padding(6.dp)) {
            if (users.isEmpty()) AppText(main.container.localize("Никого не найдено", "No users found", "Niemand gefunden"), color = AppColors.textSecondary)
            users.forEach { u ->
                AppTextButton("${u.displayName}  @${u.username.removePrefix("@")}", { main.closeSearch(); main.openProfile(u.userId) })
            }
        }
    }
}
