/*
 * Builds the top bar: the current page's localized title on the left and, on the right, either a
 * search icon or an open user search field. main.query is the switch: null means closed, and any
 * string, even an empty one, means open. HeaderEffects opens search whenever keyPressCount changes
 * to a positive value.
 */
package com.belvalor.desktop.ui.header

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.*
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.AppTheme

/** The page's title and the user search: Enter opens the user, Esc closes. */
@Composable
fun TopBar(main: MainViewModel) = Row(Modifier.height(64.dp).padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
    val l = main.container
    AppText(pageTitle(main), AppTheme.heading, Modifier.weight(1f), maxLines = 1)
    val query = main.query
    // Setting query to an empty string opens the field on the next composition.
    if (query == null) {
        AppIconButton(AppIcons.search, l.localize("Поиск", "Search", "Suche"), { main.query = "" })
        return@Row
    }
    val focus = remember { FocusRequester() }
    AppTextField(
        query, { main.query = it }, l.localize("Найти пользователя", "Find a user", "Nutzer finden"),
        Modifier.width(300.dp).focusRequester(focus).onPreviewKeyEvent {
            (it.type == KeyEventType.KeyDown && it.key == Key.Escape).also { esc -> if (esc) main.closeSearch() }
        },
        "@username",
        onDone = {
            query.trim().removePrefix("@").takeIf { it.isNotEmpty() }?.let(main::openUserByUsername)
            main.closeSearch()
        },
    )
    // Keyed on Unit, so focus is requested once each time the field enters composition.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/** Ctrl+K and the app hotkey bump keyPressCount. */
@Composable
fun HeaderEffects(main: MainViewModel) = LaunchedEffect(main.keyPressCount) {
    // The > 0 guard keeps the initial count of 0 from opening search on first composition.
    if (main.keyPressCount > 0) main.query = ""
}

private fun pageTitle(main: MainViewModel): String {
    val t = main.container::localize
    return when (val s = main.screen) {
        Destination.Start -> t("Создать", "Create", "Erstellen")
        Destination.Home -> t("Главная", "Home", "Start")
        Destination.Hashtags -> t("Хештеги", "Hashtags", "Hashtags")
        is Destination.Hashtag -> "#" + s.tag
        Destination.Explore -> t("Обзор", "Explore", "Entdecken")
        Destination.Store -> t("Магазин", "Store", "Shop")
        Destination.Leaderboard -> t("Рейтинг", "Rating", "Rangliste")
        is Destination.Rewards -> t("Награды", "Rewards", "Belohnungen")
        Destination.Moderation -> t("Модерация", "Moderation", "Moderation")
        Destination.Messenger -> t("Общение", "Connect", "Verbinden")
        Destination.Streams, Destination.LiveViewer, Destination.Catalog -> t("Эфиры", "Streams", "Streams")
        Destination.Servers -> t("Сервера", "Servers", "Server")
        Destination.Studio -> t("Студия", "Studio", "Studio")
        is Destination.Profile -> t("Профиль", "Profile", "Profil")
        is Destination.Settings -> t("Настройки", "Settings", "Einstellungen")
    }
}
