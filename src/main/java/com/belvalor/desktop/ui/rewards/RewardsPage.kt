/*
 * Lists wallet rewards on two tabs, daily and level, each with a claim button; the level tab also
 * shows the user's level bar. LevelProgress is shared with the profile page and guards the
 * progress fraction against a zero target.
 */
package com.belvalor.desktop.ui.rewards

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.*
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.widgets.SelectableItem
import com.belvalor.pickle.domain.model.UserProfile

/** [tab] "daily": the daily rewards; "level": level progress and the other rewards. */
@Composable
fun RewardsPage(main: MainViewModel, tab: String) {
    val app = main.container
    // remember(tab) resets the selected tab whenever the caller passes a different tab. Clicks in
    // between change only this local state.
    var current by remember(tab) { mutableStateOf(tab) }
    // Refreshes the wallet once on entry; the rewards and their claim flags are read from
    // main.wallet.state.
    LaunchedEffect(Unit) { main.wallet.refresh() }
    ListPage(app.localize("Награды", "Rewards", "Belohnungen")) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SelectableItem(app.localize("Ежедневные", "Daily", "Täglich"), current == "daily") { current = "daily" }
                SelectableItem("Level", current == "level") { current = "level" }
            }
        }
        if (current == "level") item { Column { LevelProgress(main.userProfile, app) } }
        // Rewards of kind "daily" show on the daily tab and every other kind on the level tab. A
        // tab value other than "daily" or "level" still lists the non-daily rewards, but without
        // the level bar.
        items(main.wallet.state?.rewards.orEmpty().filter { (it.kind == "daily") == (current == "daily") }) { reward ->
            ItemRow(reward.title, "+${reward.coins}") {
                AppButton(app.localize("Забрать", "Claim", "Abholen"), { main.wallet.claim(reward.id) },
                    enabled = reward.claimable && !reward.claimed, compact = true, height = 32.dp)
            }
        }
    }
}

@Composable
fun LevelProgress(user: UserProfile, app: AppComponent) {
    AppText(app.localize("Уровень", "Level", "Level") + " ${user.level} · ${user.levelXp}/${user.levelXpForNext} XP")
    // Divides only when levelXpForNext is positive. For example, 30 of 120 XP fills 0.25 of the
    // bar, and a target of 0 shows an empty bar instead of dividing by zero.
    PkProgressBar(if (user.levelXpForNext > 0) user.levelXp.toFloat() / user.levelXpForNext else 0f)
}
