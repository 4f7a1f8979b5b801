package com.belvalor.desktop.ui.rewards

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.widgets.SelectableItem

/** [tab] "daily" lists the daily rewards; "level" shows the level with the other rewards. */
@Composable
fun RewardsPage(main: MainViewModel, tab: String) {
    val app = main.container
    var current by remember(tab) { mutableStateOf(tab) }
    LaunchedEffect(Unit) { main.wallet.refresh() }
    ListPage(app.localize("Награды", "Rewards", "Belohnungen")) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SelectableItem(app.localize("Ежедневные", "Daily", "Täglich"), current == "daily") { current = "daily" }
                SelectableItem("Level", current == "level") { current = "level" }
            }
        }
        if (current == "level") item { Column { LevelProgress(main) } }
        items(main.wallet.state?.rewards.orEmpty().filter { (it.kind == "daily") == (current == "daily") }) { reward ->
            ItemRow {
                AppText(reward.title, AppTheme.title, Modifier.weight(1f))
                AppText("+${reward.coins}", color = AppIcons.accent)
                AppButton(if (reward.claimed) app.localize("Получено", "Claimed", "Erhalten") else app.localize("Забрать", "Claim", "Abholen"),
                    { main.wallet.claim(reward.id) }, enabled = reward.claimable && !reward.claimed, compact = true, height = 32.dp)
            }
        }
    }
}

@Composable
fun LevelProgress(main: MainViewModel) {
    val me = main.userProfile
    AppText(main.container.localize("Уровень", "Level", "Level") + " ${me.level} · ${me.levelXp}/${me.levelXpForNext} XP")
    PkProgressBar(if (me.levelXpForNext > 0) me.levelXp.toFloat() / me.levelXpForNext else 0f)
}
