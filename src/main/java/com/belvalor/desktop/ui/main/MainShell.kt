/*
 * Builds the main window of the desktop client: a fixed sidebar of navigation entries, a content
 * column that swaps pages by the view model's current screen, and an optional right-hand detail
 * panel or feed side column. Every composable here reads its state from the shared MainViewModel
 * and reports clicks back to it through navigation calls such as navigateTo, popScreen and
 * openMessenger. MainShell starts the initial data load when it enters composition and calls
 * shutdown when it leaves. It also passes window focus changes to the view model. The fullscreen
 * gift catalog, the toast, the full image viewer, dialogs and a pending stream dialog are layered
 * over or in place of this layout.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.rewards.RewardsCalc
import com.belvalor.desktop.net.media.avatarUrl
import com.belvalor.desktop.ui.chat.ChatsPage
import com.belvalor.desktop.ui.components.AppChrome
import com.belvalor.desktop.ui.components.AppIcon
import com.belvalor.desktop.ui.components.PkAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.PkOverlay
import com.belvalor.desktop.ui.components.PkProgressBar
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.shellSurface
import com.belvalor.desktop.ui.dialogs.GlobalDialogs
import com.belvalor.desktop.ui.explore.ExplorePage
import com.belvalor.desktop.ui.feed.FeedDetailPanel
import com.belvalor.desktop.ui.feed.FeedPage
import com.belvalor.desktop.ui.feed.FeedSideColumn
import com.belvalor.desktop.ui.feed.HashtagPage
import com.belvalor.desktop.ui.feed.HashtagsPage
import com.belvalor.desktop.ui.header.HeaderEffects
import com.belvalor.desktop.ui.header.TopBar
import com.belvalor.desktop.ui.leaderboard.LeaderboardPage
import com.belvalor.desktop.ui.live.GiftCatalogFullscreen
import com.belvalor.desktop.ui.live.GiftCatalogMini
import com.belvalor.desktop.ui.live.GiftCatalogPage
import com.belvalor.desktop.ui.live.LiveViewerPage
import com.belvalor.desktop.ui.live.StreamDialog
import com.belvalor.desktop.ui.live.StreamsPage
import com.belvalor.desktop.ui.live.StudioPage
import com.belvalor.desktop.ui.moderation.ModerationPage
import com.belvalor.desktop.ui.profile.ProfilePage
import com.belvalor.desktop.ui.rewards.RewardsPage
import com.belvalor.desktop.ui.servers.ServersPage
import com.belvalor.desktop.ui.settings.SettingsPage
import com.belvalor.desktop.ui.store.StorePage
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTheme
import com.belvalor.desktop.ui.theme.LargeShape
import com.belvalor.desktop.ui.theme.MediumShape
import com.belvalor.desktop.ui.theme.PillShape

/**
 * Root of the signed-in UI; it must receive the same MainViewModel for its whole life, because the
 * effects below tie loading and shutdown to that instance.
 */
@Composable
fun MainShell(main: MainViewModel) {
    AppChrome.Setup()
    // Keyed on Unit, so loading runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { main.loadInitialData() }
    DisposableEffect(Unit) {
        // Leaving composition (sign-out, quitting) stops the shell's work through shutdown.
        onDispose { main.shutdown() }
    }
    // Reading this value subscribes MainShell to focus changes, so the effect below sees each new
    // value.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on the focus flag, so this reruns on every focus change and also once at start with
    // the initial value; and on the view model's flag, which hiding to the tray clears.
    LaunchedEffect(windowFocused, main.isWindowFocused) {
        // The focus change is reported before the chat is marked read, so the view model already
        // holds the new focus state when markRead runs.
        main.onWindowFocusChanged(windowFocused)
        // Returning to the window marks the open chat as read.
        if (windowFocused && main.isChatScreen) main.chat.activeChat?.markRead()
    }
    // While the fullscreen catalog is active, the early return below skips the entire shell,
    // including dialogs, popups and the toast. The load, shutdown and focus effects are already
    // registered above it, so they stay active.
    if (main.giftCatalogFullscreen) {
        val catalog = main.liveStreamController.giftCatalog
        if (catalog != null) {
            GiftCatalogFullscreen(catalog, main)
            return
        }
        // A fullscreen flag with no catalog to show is reset, and the normal shell is drawn in
        // this same pass.
        main.giftCatalogFullscreen = false
    }
    HeaderEffects(main)
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Sidebar(main)
        // A 1 dp vertical divider between the sidebar and the content area.
        Box(Modifier.fillMaxHeight().width(1.dp).background(AppColors.divider))
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().shellSurface()) {
            // The feed side column is only shown when there is room for it.
            val twoPanel = maxWidth >= 980.dp
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    TopBar(main)
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // The 56 dp offset equals the back button's 10 dp padding on each side
                        // around its 36 dp size. This keeps the page from sliding under the
                        // button.
                        Box(Modifier.padding(top = if (main.hasBackStack) 56.dp else 0.dp)) { PageContent(main) }
                        // Declared after the page, so within this Box the button is drawn on top
                        // of the page content.
                        if (main.hasBackStack) {
                            Box(
                                Modifier.padding(10.dp).clip(MediumShape)
                                    .background(AppColors.surfaceRaised),
                            ) {
                                AppIconButton(
                                    AppIcons.back,
                                    main.container.localize("Назад", "Back", "Zurück"),
                                    { main.popScreen() },
                                    size = 36.dp,
                                    tint = AppColors.textPrimary,
                                )
                            }
                        }
                    }
                }
                // A selected item always wins. Its detail panel shows at any width and on any
                // screen, while the side column needs no selection, enough width and the Home
                // screen.
                val detailId = main.selectedItemId
                if (detailId != null) {
                    Box(Modifier.fillMaxHeight().width(1.dp).background(AppColors.divider))
                    FeedDetailPanel(detailId, main)
                } else if (twoPanel && main.screen is Destination.Home) {
                    FeedSideColumn(main)
                }
            }
            // The floating mini catalog needs a live catalog and an open panel. It is hidden on
            // the Catalog page, which already shows the full catalog.
            val miniCatalog = main.liveStreamController.giftCatalog
            if (miniCatalog != null && main.screen !is Destination.Catalog && main.isPanelOpen) {
                GiftCatalogMini(miniCatalog, main, Modifier.align(Alignment.BottomEnd).padding(14.dp))
            }
            // Children declared later in this box are drawn over earlier ones, so notices and the
            // toast appear above the mini catalog and the page.
            ShellNotices(main)
            // Nothing is drawn when either toast or its text is null. A long message wraps within
            // the 520 dp limit, centred near the bottom edge.
            main.toast?.text?.let { msg ->
                AppText(
                    msg,
                    AppTheme.body,
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                        .widthIn(max = 520.dp)
                        .clip(MediumShape).background(AppColors.surfaceOverlay)
                        .border(1.dp, AppColors.outline, MediumShape)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Setting fullImageUrl to null from the overlay's close callback removes the viewer on the
    // next recomposition.
    main.fullImageUrl?.let { PkFullImage(it) { main.fullImageUrl = null } }
    GlobalDialogs(main)
    ShellPopups(main)
    main.pendingStream?.let { stream ->
        key(stream) {
            // Dismissing clears pendingStream, which removes the dialog.
            StreamDialog(stream, main) { main.pendingStream = null }
        }
    }
}

/**
 * Shows the image full-screen inside the overlay with a 32 dp margin. ContentScale.Fit keeps the
 * whole picture visible at its aspect ratio, and closing is left to PkOverlay through onClose.
 */
@Composable
private fun PkFullImage(url: String, onClose: () -> Unit) {
    PkOverlay(onClose) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(32.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Chooses one page per destination. Destinations that carry data (tag, tab, userId, section) pass
 * it straight to their page.
 */
@Composable
private fun PageContent(main: MainViewModel) {
    when (val current = main.screen) {
        Destination.Home -> FeedPage(main)
        Destination.Hashtags -> HashtagsPage(main)
        is Destination.Hashtag -> HashtagPage(current.tag, main)
        Destination.Explore -> ExplorePage(main)
        Destination.Store -> StorePage(main)
        Destination.Leaderboard -> LeaderboardPage(main)
        is Destination.Rewards -> RewardsPage(main, current.tab)
        Destination.Moderation -> ModerationPage(main)
        Destination.Messenger -> ChatsPage(main)
        Destination.Streams -> StreamsPage(main)
        Destination.Servers -> ServersPage(main)
        Destination.Studio -> StudioPage(main)
        // With no gift catalog loaded, the Catalog destination falls back to the streams list
        // rather than showing an empty page.
        Destination.Catalog -> main.liveStreamController.giftCatalog?.let { GiftCatalogPage(it, main) } ?: StreamsPage(main)
        is Destination.Profile -> ProfilePage(current.userId, main)
        is Destination.Settings -> SettingsPage(main, current.section)
        Destination.Start -> StartPage(main)
        Destination.LiveViewer -> LiveViewerPage(main)
    }
}

/**
 * The 232 dp sidebar has the Create button at the top, the scrolling entry list in the middle and
 * the user card pinned at the bottom. Each entry's highlight is derived from the current screen on
 * every composition, and some entries cover several destinations.
 */
@Composable
private fun Sidebar(main: MainViewModel) {
    val lang = main.container
    val current = main.screen
    Column(
        modifier = Modifier.width(232.dp).fillMaxHeight()
            .background(AppColors.sidebar).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppButton(
            lang.localize("Создать", "Create", "Erstellen"),
            { main.openStartScreen() },
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            height = 46.dp,
        )
        // Giving the list weight 1f before verticalScroll limits it to the space left between the
        // button and the card. The card therefore stays visible and extra entries scroll.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NavItem(AppIcons.home, lang.localize("Главная", "Home", "Start"),
                current is Destination.Home) { main.navigateTo(Destination.Home) }
            NavItem(AppIcons.streams, lang.localize("Эфиры", "Streams", "Streams"),
                current is Destination.Streams || current is Destination.Catalog) { main.navigateTo(Destination.Streams) }
            NavItem(AppIcons.servers, lang.localize("Сервера", "Servers", "Server"),
                current is Destination.Servers) { main.navigateTo(Destination.Servers) }
            // Connect and Saved both match the Messenger screen and are told apart by whether the
            // active chat is with the user's own id. On Messenger, exactly one of the two is
            // highlighted.
            NavItem(AppIcons.connect, lang.localize("Общение", "Connect", "Verbinden"),
                current is Destination.Messenger && !main.chat.isActiveChatWith(main.userProfile.userId),
                badge = main.chat.unreadTotal) { main.openMessenger() }
            Box(Modifier.padding(horizontal = 4.dp, vertical = 10.dp).fillMaxWidth()
                .height(1.dp).background(AppColors.divider))
            NavItem(AppIcons.store, lang.localize("Магазин", "Store", "Shop"),
                current is Destination.Store) { main.navigateTo(Destination.Store) }
            NavItem(AppIcons.rating, lang.localize("Рейтинг", "Rating", "Rangliste"),
                current is Destination.Leaderboard) { main.navigateTo(Destination.Leaderboard) }
            // The badge and the click both compute the claimable count. The click recomputes it,
            // so the chosen tab reflects the wallet state at click time.
            NavItem(AppIcons.rewards, lang.localize("Награды", "Rewards", "Belohnungen"),
                current is Destination.Rewards,
                badge = RewardsCalc.claimableCount(main.wallet.state)) {
                // Opens the "daily" tab when anything is claimable, otherwise the "level" tab. For
                // example, a count of 2 opens "daily" and a count of 0 opens "level".
                main.navigateTo(Destination.Rewards(if (RewardsCalc.claimableCount(main.wallet.state) > 0) "daily" else "level"))
            }
            NavItem(AppIcons.hashtags, lang.localize("Хештеги", "Hashtags", "Hashtags"),
                current is Destination.Hashtags || current is Destination.Hashtag) { main.navigateTo(Destination.Hashtags) }
            NavItem(AppIcons.saved, lang.localize("Избранное", "Saved", "Gespeichert"),
                current is Destination.Messenger && main.chat.isActiveChatWith(main.userProfile.userId)) { main.openOwnChat() }
            NavItem(AppIcons.studio, lang.localize("Студия", "Studio", "Studio"),
                current is Destination.Studio) { main.navigateTo(Destination.Studio) }
            NavItem(AppIcons.settings, lang.localize("Настройки", "Settings", "Einstellungen"),
                current is Destination.Settings) { main.navigateTo(Destination.Settings()) }
            // This entry is only composed for moderators, so other users never see it.
            if (main.isModerator) {
                NavItem(AppIcons.moderation, lang.localize("Модерация", "Moderation", "Moderation"),
                    current is Destination.Moderation) { main.navigateTo(Destination.Moderation) }
            }
        }
        MeCard(main)
    }
}

/**
 * A compact card for the signed-in user showing avatar, name, handle, level and a progress bar
 * toward the next level. A click anywhere on it opens the user's own profile.
 */
@Composable
private fun MeCard(main: MainViewModel) {
    val me = main.userProfile
    // Remembered so the same interaction source survives recompositions. Passing null as the
    // indication to clickable means presses draw no visual feedback.
    val src = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.fillMaxWidth().clip(LargeShape)
            .background(AppColors.surfaceRaised)
            .border(1.dp, AppColors.divider, LargeShape)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(src, null) { main.navigateTo(Destination.Profile(me.userId)) }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PkAvatar(avatarUrl(me.avatarUri, me.avatarId), me.displayName, 36.dp)
            Column(Modifier.weight(1f)) {
                AppText(me.displayName, AppTheme.title, maxLines = 1)
                // Shows exactly one leading "@" whether or not the stored username has one: "ann"
                // and "@ann" both appear as "@ann".
                AppText("@" + me.username.removePrefix("@"),
                    AppTheme.small, color = AppColors.accent, maxLines = 1)
            }
            Box(
                Modifier.clip(PillShape)
                    .background(AppColors.accent.copy(alpha = 0.16f))
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            ) { AppText(me.level.toString(), AppTheme.micro.copy(fontWeight = FontWeight.Bold), color = AppColors.accent) }
        }
        // Gives the fraction of the current level completed; for example, 30 of 120 gives 0.25. A
        // zero or negative requirement yields 0 instead of dividing by it.
        val pct = if (me.levelXpForNext > 0) me.levelXp.toFloat() / me.levelXpForNext else 0f
        PkProgressBar(pct)
    }
}

/**
 * A 40 dp sidebar row. One interaction source feeds both hoverable and clickable, so the hover
 * state read below matches the pointer over the clickable area.
 */
@Composable
private fun NavItem(icon: AppIcon, label: String, selected: Boolean, badge: Int = 0, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).clip(MediumShape)
            .background(when {
                // The checks run in order, so a selected row keeps its accent tint even while
                // hovered.
                selected -> AppColors.accent.copy(alpha = 0.12f)
                hovered -> AppColors.surfaceRaised
                else -> Color.Transparent
            })
            .hoverable(src).pointerHoverIcon(PointerIcon.Hand)
            .clickable(src, null, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PkIcon(icon, 20.dp, tint = when {
            selected -> AppColors.accent; hovered -> AppColors.textPrimary; else -> AppColors.textSecondary
        })
        AppText(label, AppTheme.body.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, fontSize = 15.sp),
            Modifier.weight(1f),
            color = if (selected || hovered) AppColors.textPrimary else AppColors.textSecondary,
            maxLines = 1)
        // Zero or negative counts show no badge. Counts above 99 are capped in the text: 99 shows
        // "99" and 150 shows "99+".
        if (badge > 0) {
            Box(
                Modifier.clip(PillShape).background(AppColors.accent)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                AppText(if (badge > 99) "99+" else badge.toString(),
                    AppTheme.small.copy(fontWeight = FontWeight.Bold), color = AppColors.onAccent, maxLines = 1)
            }
        }
    }
}
