package com.belvalor.desktop.ui.profile

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
    if (own) LaunchedEffect(Unit) { main.timeline.load() }
    val user = if (own) main.userProfile else serverData(main, userId) { user(userId) }?.takeIf { it.userId == userId } ?: return
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            PkAvatar(avatarUrl(user.avatarUri, user.avatarId), user.displayName, 72.dp)
            Column(Modifier.weight(1f)) {
                AppText(user.displayName.ifBlank { user.username }, AppTheme.heading)
                AppText("@" + user.username.removePrefix("@"), color = AppIcons.accent)
                if (!own) AppText(app.localize("Уровень", "Level", "Level") + " ${user.level}", AppTheme.small, color = AppIcons.textSecondary)
            }
            if (!own) AppButton(app.localize("Написать", "Message", "Nachricht"), { main.openChat(userId) })
        }
        if (user.bio.isNotBlank()) AppText(user.bio)
        if (!user.titles.isNullOrEmpty()) AppText(user.titles.joinToString(" · ") { TitleCatalog.name(it, app.language()) }, AppTheme.small, color = AppIcons.warn)
        if (own) {
            LevelProgress(main)
            SectionTitle(app.localize("Мои посты", "My posts", "Meine Beiträge"))
            main.timeline.error?.let { AppText(it, color = AppIcons.danger) }
            main.timeline.posts.forEach { ItemRow { AppText(it.text) } }
        }
    }
}
