/*
 * Lays out a two-pane messaging screen. The left column shows tabs and the list chosen by
 * main.navigator.tab. The right pane shows main.chat.activeChat with a composer under it. Row
 * clicks go to main.openChat or main.openCommunity, and a row is highlighted when its userId or
 * community id matches the active chat. The right pane is skipped while no chat is open, and the
 * composer is skipped for conversations without a userId.
 */
package com.belvalor.desktop.ui.chat

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.navigation.NavTab
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.explore.PageTabs
import com.belvalor.desktop.ui.theme.*

@Composable
fun ChatsPage(main: MainViewModel) {
    val l = main.container
    val chat = main.chat
    val active = chat.activeChat
    Row(Modifier.padding(start = 56.dp, top = 12.dp)) {
        Column(Modifier.width(340.dp), Arrangement.spacedBy(8.dp)) {
            // Each localize call gets the Russian, English and German wording in that order; tab
            // clicks go straight to the navigator.
            PageTabs(NavTab.entries, main.navigator.tab, {
                when (it) {
                    NavTab.Chats -> l.localize("Чаты", "Chats", "Chats")
                    NavTab.Communities -> l.localize("Сообщества", "Communities", "Gruppen")
                    NavTab.Notifications -> l.localize("Уведомления", "Notifications", "Hinweise")
                }
            }, main.navigator::selectTab)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (main.navigator.tab) {
                    // An unread count of 3 yields the prefix "(3) " before the title; zero or less
                    // yields no prefix.
                    NavTab.Chats -> items(chat.chats) { c ->
                        ListRow(c.title, c.lastText, if (c.unread > 0) "(${c.unread}) " else "", active?.userId == c.userId) { main.openChat(c.userId) }
                    }
                    NavTab.Communities -> items(chat.communities) { c ->
                        ListRow(c.name, "", "", active?.communityId == c.id) { main.openCommunity(c.id) }
                    }
                    // Notification rows pass no click handler, so ListRow disables clicking;
                    // unread ones start with a dot.
                    NavTab.Notifications -> items(main.notificationController.items) { ListRow(it.title, it.body, if (it.read) "" else "● ", false) }
                }
            }
        }
        if (active == null) return@Row
        Column(Modifier.padding(horizontal = 12.dp), Arrangement.spacedBy(8.dp)) {
            // Reversed: the newest message stays in view.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.Bottom)) {
                // asReversed is a view rather than a copy, and reverseLayout flips it back, so
                // messages read in list order top to bottom while item 0 of the reversed view is
                // anchored at the bottom.
                items(active.messages.asReversed()) { m ->
                    val mine = m.authorUserId == main.userProfile.userId
                    // Messages whose author matches main.userProfile.userId are indented 80dp from
                    // the start and tinted with the selection colour.
                    AppText(m.text, modifier = Modifier.padding(start = if (mine) 80.dp else 0.dp)
                        .background(if (mine) ColorTokens.selected else AppColors.surfaceRaised, MediumShape).padding(10.dp))
                }
            }
            if (active.userId == null) return@Column
            // Keyed on active, so the draft starts empty again whenever a different chat object
            // becomes active.
            var text by remember(active) { mutableStateOf("") }
            // Shared by Enter in the field and the Send button; it sends the current text, then
            // clears the draft.
            val send = { active.send(text); text = "" }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppTextField(text, { text = it }, l.localize("Сообщение", "Message", "Nachricht"), Modifier.weight(1f), onDone = send)
                AppButton(l.localize("Отправить", "Send", "Senden"), send, enabled = text.isNotBlank())
            }
        }
    }
}

/** A chat, community or notification; [mark] tells it is unread. */
@Composable
private fun ListRow(title: String, text: String, mark: String, selected: Boolean, onClick: (() -> Unit)? = null) = AppText(
    "$mark$title\n$text".trim(), maxLines = 3,
    modifier = Modifier.fillMaxWidth().background(if (selected) ColorTokens.selected else AppColors.surfaceRaised, MediumShape)
        .clickable(onClick != null) { onClick?.invoke() }.padding(10.dp),
)
