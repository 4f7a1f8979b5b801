/*
 * Shows one user's profile: avatar, handle, bio, titles and level progress, plus the timeline
 * posts and their error line for the signed-in user only. The signed-in user's profile comes from
 * MainViewModel without a request. Any other profile is fetched through serverData keyed on the
 * id, and nothing is drawn until a matching answer arrives.
 */
package com.belvalor.desktop.ui.profile

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.net.media.avatarUrl
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.rewards.LevelProgress
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.achievements.TitleCatalog

@Composable
fun ProfilePage(userId: String, main: MainViewModel) {
    val app = main.container
    val own = userId == main.userProfile.userId
    // LaunchedEffect(Unit) loads the timeline once when the own profile enters composition, not on
    // each recomposition.
    if (own) LaunchedEffect(Unit) { main.timeline.load() }
    // serverData's state is not reset when userId changes, so it can briefly hold the previous
    // user. takeIf drops that user, and the page returns empty until the new one arrives.
    val user = if (own) main.userProfile else serverData(main, userId) { user(userId) }?.takeIf { it.userId == userId } ?: return
    ListPage(user.displayName.ifBlank { user.username }) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                PkAvatar(avatarUrl(user.avatarUri, user.avatarId), user.displayName, 72.dp)
                Column(Modifier.weight(1f)) {
                    // removePrefix keeps exactly one leading @ whether or not the stored username
                    // already starts with one.
                    AppText("@" + user.username.removePrefix("@"), color = AppColors.accent)
                    AppText(user.bio)
                    // Title ids without a loaded name appear as the raw id, as TitleCatalog.name
                    // returns it.
                    AppText(user.titles.orEmpty().joinToString(" · ") { TitleCatalog.name(it, app.language()) }, AppTheme.small, color = AppColors.warn)
                }
                if (!own) AppButton(app.localize("Написать", "Message", "Nachricht"), { main.openChat(userId) })
            }
        }
        item { Column { LevelProgress(user, app) } }
        if (own) item { main.timeline.error?.let { AppText(it, color = AppColors.danger) } }
        if (own) items(main.timeline.posts) { ItemRow(it.text) }
    }
}
