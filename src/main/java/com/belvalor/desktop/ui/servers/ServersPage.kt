package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*

@Composable
fun ServersPage(main: MainViewModel) {
    val app = main.container
    val worlds = serverData(main) { worlds() }.orEmpty()
    ListPage(app.localize("Сервера", "Servers", "Server")) {
        items(worlds, key = { it.id }) { world ->
            ItemRow {
                Column(Modifier.weight(1f)) {
                    AppText(world.name, AppTheme.title)
                    AppText("${world.hostName}:${world.port} · ${world.status}", AppTheme.small, color = AppIcons.textSecondary)
                }
                if (world.passwordProtected) AppText(app.localize("Пароль", "Password", "Passwort"), AppTheme.small,
                    Modifier.clip(PillShape).background(AppIcons.warn).padding(8.dp, 2.dp), AppIcons.onAccent)
                AppText("${world.guestCount}/${world.maxPlayers}", AppTheme.title, color = AppIcons.accent)
            }
        }
    }
}
