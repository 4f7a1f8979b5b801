/*
 * Shows the explore listing for the session's current tab. Switching tabs resets the list and
 * refetches that tab's kind, and failures go to main.showError. Each item opens through
 * main.openContent, and the item matching session.focusedItemId is highlighted. PageTabs here is
 * shared with the chats page.
 */
package com.belvalor.desktop.ui.explore

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.explore.ExploreTab
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*

/** The item a link opened is highlighted. */
@Composable
fun ExplorePage(main: MainViewModel) {
    val l = main.container
    val session = main.sessionSettings
    val tab = session.exploreTab
    // Keyed on tab so the previous tab's items vanish while the new ones load; on failure the list
    // stays empty.
    var content by remember(tab) { mutableStateOf(emptyList<ContentItemDto>()) }
    // LaunchedEffect cancels the running fetch when tab changes before it ends.
    LaunchedEffect(tab) {
        runCatching { content = requireData(l.network().api().explore(tab.kind)) }
            .onFailure { main.showError(userFacingMessage(it, l.language())) }
    }
    Column(Modifier.padding(56.dp, 12.dp), Arrangement.spacedBy(10.dp)) {
        PageTabs(ExploreTab.entries, tab, {
            when (it) {
                ExploreTab.Maps -> l.localize("Карты", "Maps", "Karten")
                ExploreTab.Videos -> l.localize("Видео", "Videos", "Videos")
                ExploreTab.Posts -> l.localize("Публикации", "Posts", "Beiträge")
            }
        }, session::selectExploreTab)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(content) { item ->
                AppText("${item.title}\n${item.description}", modifier = Modifier.fillMaxWidth()
                    .background(if (item.id == session.focusedItemId) ColorTokens.selected else AppColors.surfaceRaised, MediumShape)
                    .clickable { main.openContent(item.id) }.padding(12.dp))
            }
        }
    }
}

@Composable
fun <T> PageTabs(tabs: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) = Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    // Tabs are compared with ==; the selected one is a Primary button and the rest are Secondary,
    // all 32dp high and compact.
    tabs.forEach { AppButton(label(it), { onSelect(it) }, height = 32.dp, compact = true, style = if (it == selected) ButtonStyle.Primary else ButtonStyle.Secondary) }
}
