/*
 * Lists game servers fetched from the server, each with its address, status, a password marker and
 * the guest count against the player limit.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*

@Composable
fun ServersPage(main: MainViewModel) {
    val app = main.container
    // Without a key, the list is fetched once while the page stays composed. A failure leaves the
    // list empty and shows the error line.
    val worlds = serverData(main) { worlds() }.orEmpty()
    ListPage(app.localize("Сервера", "Servers", "Server")) {
        items(worlds) { world ->
            ItemRow(world.name, "${world.hostName}:${world.port} · ${world.status}") {
                if (world.passwordProtected) AppText(app.localize("Пароль", "Password", "Passwort"), color = AppColors.warn)
                AppText("${world.guestCount}/${world.maxPlayers}", AppTheme.title, color = AppColors.accent)
            }
        }
    }
}
