package com.belvalor.desktop.ui.leaderboard

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.net.media.avatarUrl
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*

@Composable
fun LeaderboardPage(main: MainViewModel) {
    val entries = serverData(main) { leaderboard() }.orEmpty()
    ListPage(main.container.localize("Рейтинг", "Rating", "Rangliste")) {
        items(entries, key = { it.user.userId }) { entry ->
            val user = entry.user
            ItemRow({ main.openProfile(user.userId) }) {
                AppText("#${entry.rank}", AppTheme.title, Modifier.width(40.dp), color = AppIcons.textSecondary)
                PkAvatar(avatarUrl(user.avatarUri, user.avatarId), user.displayName, 36.dp)
                AppText(user.displayName.ifBlank { user.username }, AppTheme.title, Modifier.weight(1f), maxLines = 1)
                AppText("${entry.score}", AppTheme.title, color = AppIcons.accent)
            }
        }
    }
}
