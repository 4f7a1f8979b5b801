/*
 * Lists the server's reports, each with a Resolve button that is enabled only while the report is
 * unresolved. A successful resolve bumps a local counter that serverData takes as its key, which
 * fetches the whole list again.
 */
package com.belvalor.desktop.ui.moderation

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.*
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.store.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*

@Composable
fun ModerationPage(main: MainViewModel) {
    val app = main.container
    // A counter used only as a reload key: each increment makes serverData request the reports
    // again.
    var loads by remember { mutableStateOf(0) }
    val reports = serverData(main, loads) { reports() }.orEmpty()
    ListPage(app.localize("Жалобы", "Reports", "Meldungen")) {
        items(reports) { report ->
            ItemRow(report.reason, "${report.targetType} ${report.targetId}") {
                AppButton(app.localize("Решить", "Resolve", "Erledigen"), {
                    main.launchTask {
                        // runCatching turns a non-2xx answer or a connection failure into a
                        // localized message on the shared error line, and the list is then not
                        // reloaded.
                        runCatching { requireData(app.network().api().resolveReport(report.id)) }
                            .onSuccess { loads++ }
                            .onFailure { main.showError(userFacingMessage(it, app.language())) }
                    }
                }, enabled = !report.resolved, compact = true, height = 32.dp)
            }
        }
    }
}
