/*
 * Shows a gift catalog three ways over one GiftTile: a grid page, the same grid full-screen with a
 * Close button, and a mini panel of the first three gifts. The mini panel's All button sets
 * main.giftCatalogFullscreen, which the full-screen Close clears. Its close icon sets
 * main.isPanelOpen to false. Names come from gift.name with the container's language, and prices
 * are labelled in coins.
 */
package com.belvalor.desktop.ui.live

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.*
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*

@Composable
fun GiftCatalogPage(catalog: GiftCatalog, main: MainViewModel) = GiftGrid(catalog, main.container, Modifier, null)

@Composable
fun GiftCatalogFullscreen(catalog: GiftCatalog, main: MainViewModel) =
    GiftGrid(catalog, main.container, Modifier.appBackground()) { main.giftCatalogFullscreen = false }

@Composable
fun GiftCatalogMini(catalog: GiftCatalog, main: MainViewModel, modifier: Modifier = Modifier) {
    val app = main.container
    Column(
        modifier.width(280.dp).clip(shape).background(AppColors.surfaceOverlay).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(app.localize("Подарки", "Gifts", "Geschenke"), AppTheme.title, Modifier.weight(1f))
            AppTextButton(app.localize("Все", "All", "Alle"), { main.giftCatalogFullscreen = true })
            AppIconButton(AppIcons.close, app.localize("Закрыть", "Close", "Schließen"), { main.isPanelOpen = false })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // take(3) yields fewer tiles for a smaller catalog; weight(1f) splits the row equally
            // among those shown.
            catalog.gifts.take(3).forEach { GiftTile(it, app, Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun GiftGrid(catalog: GiftCatalog, app: AppComponent, modifier: Modifier, onClose: (() -> Unit)?) {
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(app.localize("Каталог подарков", "Gift catalog", "Geschenkkatalog"), AppTheme.heading, Modifier.weight(1f))
            // The page variant passes null here, so it has no Close button.
            onClose?.let { AppButton(app.localize("Закрыть", "Close", "Schließen"), it, style = ButtonStyle.Secondary) }
        }
        val gap = Arrangement.spacedBy(10.dp)
        // Adaptive(120.dp) fits as many columns of at least 120dp as the width allows, counting
        // the 10dp gaps. For example, 520dp of width gives (520 + 10) / (120 + 10), so 4 columns.
        LazyVerticalGrid(GridCells.Adaptive(120.dp), verticalArrangement = gap, horizontalArrangement = gap) {
            items(catalog.gifts) { GiftTile(it, app) }
        }
    }
}

@Composable
private fun GiftTile(gift: Gift, app: AppComponent, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(shape).background(AppColors.surfaceRaised).padding(8.dp),
        Arrangement.spacedBy(4.dp),
        Alignment.CenterHorizontally,
    ) {
        // Placeholder art: a solid circle, its hue from the code's hash.
        Box(Modifier.size(44.dp).clip(CircleShape).background(Color.hsv(gift.code.hashCode().mod(12) * 30f, 0.6f, 0.85f)))
        // maxLines = 1 keeps each name to one ellipsized line.
        AppText(gift.name(app.language()), AppTheme.small, maxLines = 1)
        // The price is followed by the localized word for coins, in the warn colour.
        AppText("${gift.price} " + app.localize("монет", "coins", "Münzen"), AppTheme.micro, color = AppColors.warn)
    }
}
