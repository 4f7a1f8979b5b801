/*
 * Holds the store page and the helpers the list pages share. serverData runs one API call into
 * Compose state and runs it again when its key changes. ListPage lays out a heading over a lazy
 * column, and ItemRow draws one card with optional trailing content. A failed call goes through
 * userFacingMessage to main.showError, and the last good data stays shown.
 */
package com.belvalor.desktop.ui.store

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*
import retrofit2.Response

@Composable
fun StorePage(main: MainViewModel) {
    val app = main.container
    // Reloaded when a purchase changes the wallet: bought items show as owned.
    val items = serverData(main, main.wallet.state) { store() }.orEmpty()
    ListPage(app.localize("Магазин", "Store", "Shop")) {
        items(items) { item ->
            ItemRow(item.name, "${item.price}") {
                // Buying goes through the wallet; the button is disabled for items already owned.
                AppButton(app.localize("Купить", "Buy", "Kaufen"), { main.wallet.buy(item.id) }, enabled = !item.owned, compact = true, height = 32.dp)
            }
        }
    }
}

/** The answer of [call], loaded again when [key] changes; a failure shows the error line. */
@Composable
internal fun <T> serverData(main: MainViewModel, key: Any? = Unit, call: suspend PickleApi.() -> Response<T>): T? {
    // Not keyed, so the previous answer survives a key change and stays visible while the next
    // call runs. ProfilePage compares user ids for this reason.
    var data by remember { mutableStateOf<T?>(null) }
    // A new key cancels a running call and starts another; the default Unit loads once per entry
    // into composition.
    LaunchedEffect(key) {
        // requireData turns a non-2xx answer or an empty body into ApiException. userFacingMessage
        // then shows the server's message, or a localized text with the status code.
        runCatching { requireData(main.container.network().api().call()) }
            .onSuccess { data = it }
            .onFailure { main.showError(userFacingMessage(it, main.container.language())) }
    }
    return data
}

@Composable
internal fun ListPage(title: String, content: LazyListScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AppText(title, AppTheme.heading)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }

/** A card: [title] and [subtitle], then [content]. */
@Composable
internal fun ItemRow(title: String, subtitle: String = "", onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit = {}) = Row(
    Modifier.fillMaxWidth().clip(shape).background(AppColors.surfaceRaised).clickable(onClick != null) { onClick?.invoke() }.padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The text column takes the remaining width, which pushes content to the right edge.
    Column(Modifier.weight(1f)) {
        AppText(title, AppTheme.title)
        // An empty subtitle draws no second line.
        if (subtitle.isNotEmpty()) AppText(subtitle, AppTheme.small, color = AppColors.textSecondary)
    }
    content()
}
