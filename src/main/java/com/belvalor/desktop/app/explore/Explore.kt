/*
 * Keeps the Explore tab chosen, Maps by default, and the id of an item that a link opened, null
 * until focusItem is called.
 */
package com.belvalor.desktop.app.explore

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * kind is the string form of each tab.
 */
enum class ExploreTab(val kind: String) { Maps("map"), Videos("video"), Posts("post") }

/** The Explore tab, and the item a link opened. */
class SessionSettings(main: MainViewModel, scope: CoroutineScope) {
    var exploreTab by mutableStateOf(ExploreTab.Maps)
        private set
    var focusedItemId by mutableStateOf<Long?>(null)
        private set

    fun selectExploreTab(tab: ExploreTab) { exploreTab = tab }

    fun focusItem(id: Long) { focusedItemId = id }
}
