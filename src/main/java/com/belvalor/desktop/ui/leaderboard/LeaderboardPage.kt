/*
 * Lists the server leaderboard as rows of rank, name, avatar and score, each opening that user's
 * profile.
 */
package com.belvalor.desktop.ui.leaderboard

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.net.media.avatarUrl
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*

@Composable
fun LeaderboardPage(main: MainViewModel) {
    // orEmpty shows an empty list while serverData yields null.
    val entries = serverData(main) { leaderboard() }.orEmpty()
    ListPage(main.container.localize("Рейтинг", "Rating", "Rangliste")) {
        items(entries) { entry ->
            val user = entry.user
            // A blank displayName falls back to username, so rank 1 gives "#1  " followed by that
            // name.
            ItemRow("#${entry.rank}  " + user.displayName.ifBlank { user.username }, onClick = { main.openProfile(user.userId) }) {
                PkAvatar(avatarUrl(user.avatarUri, user.avatarId), user.displayName, 36.dp)
                AppText("${entry.score}", AppTheme.title, color = AppColors.accent)
            }
        }
    }
}
