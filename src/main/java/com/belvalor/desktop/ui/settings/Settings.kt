package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.AppDirs
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.widgets.SelectableItem

enum class AccountSection { Account, Builder }

@Composable
fun SettingsPage(main: MainViewModel, section: AccountSection) {
    val app = main.container
    val s = app.settings().current
    val set = { change: (LocalSettingsData) -> LocalSettingsData -> app.settings().update(change) }
    @Composable
    fun toggle(label: String, on: Boolean, change: LocalSettingsData.(Boolean) -> LocalSettingsData) =
        AppSwitch(on, { v -> set { it.change(v) } }) { AppText(label) }
    @Composable
    fun <T> choice(label: String, options: List<Pair<T, String>>, selected: T, pick: (T) -> Unit) =
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (label.isNotEmpty()) AppText(label, modifier = Modifier.widthIn(min = 160.dp))
            options.forEach { (value, text) -> SelectableItem(text, value == selected) { pick(value) } }
        }
    fun percents(vararg values: Int) = values.map { it to "$it%" }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppText(app.localize("Настройки", "Settings", "Einstellungen"), AppTheme.heading)
        choice("", listOf(AccountSection.Account to app.localize("Аккаунт", "Account", "Konto"), AccountSection.Builder to "Builder"), section) {
            main.openSettingsPage(it.name.lowercase())
        }
        if (section == AccountSection.Builder) {
            choice(app.localize("Прозрачность оверлея", "Overlay opacity", "Overlay-Deckkraft"), percents(40, 60, 85, 100), s.overlayOpacity ?: 85) { v ->
                set { it.copy(overlayOpacity = v) }
            }
            SectionTitle(app.localize("История поиска", "Search history", "Suchverlauf"))
            s.searchHistory.orEmpty().forEach { AppText(it, color = AppIcons.textSecondary) }
            AppButton(app.localize("Очистить", "Clear", "Leeren"), { set { it.copy(searchHistory = null) } },
                style = ButtonStyle.Secondary, enabled = !s.searchHistory.isNullOrEmpty(), compact = true)
            return@Column
        }
        choice(app.localize("Язык", "Language", "Sprache"), listOf("ru" to "Русский", "en" to "English", "de" to "Deutsch"), app.language(), app::setLanguage)
        choice(app.localize("Масштаб", "Scale", "Skalierung"), percents(80, 90, 100, 110, 125, 150), s.uiScalePercent) { v -> set { it.copy(uiScalePercent = v) } }
        toggle(app.localize("Масштаб по окну", "Scale with the window", "Mit dem Fenster skalieren"), s.autoScale == true) { copy(autoScale = it) }
        toggle(app.localize("Сворачивать в трей", "Close to tray", "In den Tray schließen"), s.closeToTray != false) { copy(closeToTray = it) }
        toggle(app.localize("Системные уведомления", "System notifications", "Systembenachrichtigungen"), s.systemNotifications != false) {
            copy(systemNotifications = it)
        }
        toggle(app.localize("Глобальные горячие клавиши", "Global hotkeys", "Globale Tastenkürzel"), s.globalHotkeys != false) {
            main.globalHotkeysEnabled = it
            copy(globalHotkeys = it)
        }
        toggle(app.localize("Программная отрисовка (после перезапуска)", "Software rendering (after a restart)", "Software-Rendering (nach Neustart)"),
            s.softwareRendering == true) { copy(softwareRendering = it) }
        toggle(app.localize("Друзья видят, что я в сети", "Friends see I'm online", "Freunde sehen, dass ich online bin"), s.gamePresence != false) {
            copy(gamePresence = it)
        }
        AppTextField(s.recordingFolder.orEmpty(), { v -> set { it.copy(recordingFolder = v.ifBlank { null }) } },
            app.localize("Папка записей", "Recordings folder", "Aufnahmeordner"), placeholder = AppDirs.dataDir().resolve("recordings").toString())
        AppTextField(s.screenshotFolder.orEmpty(), { v -> set { it.copy(screenshotFolder = v.ifBlank { null }) } },
            app.localize("Папка скриншотов", "Screenshots folder", "Screenshot-Ordner"))
        SectionTitle(app.localize("Уведомления", "Notifications", "Benachrichtigungen"))
        listOf("message" to app.localize("Сообщения", "Messages", "Nachrichten"), "share" to app.localize("Репосты", "Shares", "Geteilt"),
            "system" to app.localize("Системные", "System", "System")).forEach { (kind, label) ->
            toggle(label, kind !in s.disabledNotificationKinds.orEmpty()) { on ->
                copy(disabledNotificationKinds = disabledNotificationKinds.orEmpty().let { if (on) it - kind else it + kind })
            }
        }
        AppButton(app.localize("Выйти", "Sign out", "Abmelden"), { main.shutdown(); app.signOut() }, color = AppIcons.danger, compact = true)
    }
}
