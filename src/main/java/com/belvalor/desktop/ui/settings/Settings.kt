/*
 * Draws the settings page, whose two sections are picked by a chip row at the top. Builder holds
 * overlay opacity and the search history with a button to clear it. Account holds language, scale,
 * behaviour toggles, folders, notification kinds and sign-out. Every control writes a copy of the
 * settings through app.settings().update, and the page reads the result back from
 * settings().current on the next composition. Switching section calls main.openSettingsPage
 * instead of changing local state, so the section parameter alone decides what shows.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.core.*
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.widgets.SelectableItem

/**
 * Lowercased, these names ("account", "builder") are what openSettingsPage receives.
 */
enum class AccountSection { Account, Builder }

@Composable
fun SettingsPage(main: MainViewModel, section: AccountSection) {
    val app = main.container
    val text = app::localize
    val s = app.settings().current
    val set = app.settings()::update
    // toggle takes an edit written as a LocalSettingsData extension, so callers write copy(field =
    // it) and the helper wraps it in an update.
    @Composable
    fun toggle(label: String, on: Boolean, change: LocalSettingsData.(Boolean) -> LocalSettingsData) =
        AppSwitch(on, { v -> set { it.change(v) } }) { AppText(label) }
    @Composable
    fun <T> choice(label: String, options: List<T>, selected: T, name: (T) -> String = { "$it%" }, pick: (T) -> Unit) =
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText(label, modifier = Modifier.width(160.dp))
            // Selection is by equality, so a stored value that is not among the options highlights
            // no chip.
            options.forEach { SelectableItem(name(it), it == selected) { pick(it) } }
        }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        choice(text("Настройки", "Settings", "Einstellungen"), AccountSection.entries, section,
            { if (it == AccountSection.Account) text("Аккаунт", "Account", "Konto") else "Builder" }) {
            main.openSettingsPage(it.name.lowercase())
        }
        if (section == AccountSection.Builder) {
            // A missing opacity counts as 85, the same default the overlay window uses.
            choice(text("Прозрачность оверлея", "Overlay opacity", "Overlay-Deckkraft"), listOf(40, 60, 85, 100), s.overlayOpacity ?: 85) { v ->
                set { it.copy(overlayOpacity = v) }
            }
            s.searchHistory.orEmpty().forEach { AppText(it, color = AppColors.textSecondary) }
            // Clearing stores null rather than an empty list; the list above treats both the same
            // way through orEmpty.
            AppButton(text("Очистить историю поиска", "Clear search history", "Suchverlauf leeren"), { set { it.copy(searchHistory = null) } }, compact = true)
            // Ends the Builder section here so none of the Account controls below are drawn.
            return@Column
        }
        choice(text("Язык", "Language", "Sprache"), listOf("ru", "en", "de"), app.language(), { it.uppercase() }, app::setLanguage)
        choice(text("Масштаб", "Scale", "Skalierung"), listOf(80, 90, 100, 110, 125, 150), s.uiScalePercent) { v -> set { it.copy(uiScalePercent = v) } }
        // Null is read differently per toggle: autoScale and softwareRendering are off unless set
        // to true. Close-to-tray, system notifications, hotkeys and presence are on unless set to
        // false.
        toggle(text("Масштаб по окну", "Scale with the window", "Mit dem Fenster skalieren"), s.autoScale == true) { copy(autoScale = it) }
        toggle(text("Сворачивать в трей", "Close to tray", "In den Tray schließen"), s.closeToTray != false) { copy(closeToTray = it) }
        toggle(text("Уведомления системы", "System notifications", "Systemmeldungen"), s.systemNotifications != false) { copy(systemNotifications = it) }
        toggle(text("Глобальные горячие клавиши", "Global hotkeys", "Globale Tastenkürzel"), s.globalHotkeys != false) {
            // The edit lambda runs inside the update, so the view model's hotkey flag changes
            // along with the stored value.
            main.globalHotkeysEnabled = it
            copy(globalHotkeys = it)
        }
        toggle(text("Программная отрисовка (после перезапуска)", "Software rendering (after a restart)", "Software-Rendering (nach Neustart)"),
            s.softwareRendering == true) { copy(softwareRendering = it) }
        toggle(text("Друзья видят, что я в сети", "Friends see I'm online", "Freunde sehen mich online"), s.gamePresence != false) { copy(gamePresence = it) }
        // A blank folder is saved as null rather than as an empty string.
        AppTextField(s.recordingFolder.orEmpty(), { v -> set { it.copy(recordingFolder = v.ifBlank { null }) } },
            text("Папка записей", "Recordings folder", "Aufnahmeordner"))
        AppTextField(s.screenshotFolder.orEmpty(), { v -> set { it.copy(screenshotFolder = v.ifBlank { null }) } },
            text("Папка скриншотов", "Screenshots folder", "Screenshot-Ordner"))
        SectionTitle(text("Уведомления", "Notifications", "Benachrichtigungen"))
        listOf("message" to text("Сообщения", "Messages", "Nachrichten"), "share" to text("Репосты", "Shares", "Geteilt"),
            "system" to text("Системные", "System", "System")).forEach { (kind, label) ->
            toggle(label, kind !in s.disabledNotificationKinds.orEmpty()) { on ->
                copy(disabledNotificationKinds = disabledNotificationKinds.orEmpty().let { if (on) it - kind else it + kind })
            }
        }
        AppButton(text("Выйти", "Sign out", "Abmelden"), { main.shutdown(); app.signOut() }, color = AppColors.danger, compact = true)
    }
}
