package com.belvalor.desktop.ui.moderation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*

@Composable
fun ModerationPage(main: MainViewModel) {
    val app = main.container
    var loads by remember { mutableStateOf(0) }
    val reports = serverData(main, loads) { reports() }.orEmpty()
    ListPage(app.localize("Жалобы", "Reports", "Meldungen")) {
        items(reports, key = { it.id }) { report ->
            ItemRow {
                Column(Modifier.weight(1f)) {
                    AppText(report.reason, AppTheme.title)
                    AppText("${report.targetType} ${report.targetId}", AppTheme.small, color = AppIcons.textSecondary)
                }
                AppButton(app.localize("Решить", "Resolve", "Erledigen"), {
                    main.launchTask {
                        runCatching { requireData(app.network().api().resolveReport(report.id)) }
                            .onSuccess { loads++ }
                            .onFailure { main.showError(userFacingMessage(it, app.language())) }
                    }
                }, enabled = !report.resolved, compact = true, height = 32.dp)
            }
        }
    }
}
