/*
 * Holds the Compose state for the desktop client's root screen and builds the feature controllers,
 * each of which receives this view model and the shared coroutine scope. Screen changes go through
 * navigateTo, replaceScreen and popScreen, which keep screen and the back stack in step and clear
 * the selected item. Network loads are launched in the scope inside runCatching: a failure either
 * leaves the previous state or shows a three-second error. Callers run loadInitialData once after
 * construction and shutdown at exit. Properties are initialized in declaration order, so each
 * controller gets this before the fields declared below it exist.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.chat.ChatController
import com.belvalor.desktop.app.explore.ExploreTab
import com.belvalor.desktop.app.explore.SessionSettings
import com.belvalor.desktop.app.feed.FeedController
import com.belvalor.desktop.app.live.LiveHotkeys
import com.belvalor.desktop.app.live.LiveStreamController
import com.belvalor.desktop.app.popout.PopoutHotkeys
import com.belvalor.desktop.app.recording.RecordingHotkeys
import com.belvalor.desktop.app.k.StreamScreenState
import com.belvalor.desktop.app.media.MediaStateController
import com.belvalor.desktop.app.navigation.NavEvent
import com.belvalor.desktop.app.navigation.NavTab
import com.belvalor.desktop.app.navigation.Navigator
import com.belvalor.desktop.app.notifications.NotificationController
import com.belvalor.desktop.app.presence.PresenceController
import com.belvalor.desktop.app.sharing.SharingController
import com.belvalor.desktop.app.stream.StreamController
import com.belvalor.desktop.app.wallet.WalletController
import com.belvalor.desktop.media.MediaPlayers
import com.belvalor.desktop.net.AvatarUrls
import com.belvalor.desktop.net.NetCache
import com.belvalor.desktop.ui.settings.AccountSection
import com.belvalor.desktop.ui.stream.StreamMode
import com.belvalor.pickle.data.achievements.TitleCatalog
import com.belvalor.pickle.data.network.ShareEventRequest
import com.belvalor.pickle.data.network.requireData
import com.belvalor.pickle.data.network.userFacingMessage
import com.belvalor.pickle.domain.model.Hashtag
import com.belvalor.pickle.domain.model.LiveStream
import com.belvalor.pickle.domain.model.UserProfile
import com.belvalor.pickle.domain.model.withSafeCollections
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Главный ViewModel корневого экрана desktop-клиента.
 */
class MainViewModel(
    val container: AppComponent,
    private val scope: CoroutineScope,
    initialProfile: UserProfile,
) {
    /**
     * Replaced by updateProfile and by the setter lambda handed to timeline, so it is the single
     * source for the current user's id, role and name.
     */
    var userProfile by mutableStateOf(initialProfile)
        private set

    /**
     * Exact string match, so any other role value, including a differently cased one, is not a
     * moderator.
     */
    val isModerator: Boolean
        get() = userProfile.role == "admin" || userProfile.role == "moderator"

    /**
     * Lambdas rather than values let timeline read the current user id and language on each call
     * and replace the privately set profile.
     */
    val timeline: TimelineController = TimelineController(container.network(), scope, { userProfile.userId }, { userProfile = it }, { container.language() })
    val navigator: Navigator = Navigator(this, scope)
    val sessionSettings: SessionSettings = SessionSettings(this, scope)
    val liveStreamController: LiveStreamController = LiveStreamController(this, scope)
    val notificationController: NotificationController = NotificationController(this, scope)
    val mediaStateController: MediaStateController = MediaStateController(this)

    /**
     * Mutable from outside; startRecording is the one place here that switches it to Record.
     */
    var mode by mutableStateOf(StreamMode.Live)

    /**
     * Sets the mode first, so the Studio screen sees Record when it opens; replaceScreen also
     * drops the whole back history.
     */
    fun startRecording() {
        mode = StreamMode.Record
        replaceScreen(Destination.Studio)
    }

    val chat: ChatController = ChatController(this, scope)
    val feed: FeedController = FeedController(this, scope)
    val sharing: SharingController = SharingController(this, scope)
    val streamCtl: StreamController = StreamController(this, scope)
    val presence: PresenceController = PresenceController(this, scope)
    val wallet: WalletController = WalletController(this, scope)
    val monitorController: MonitorController = MonitorController(this, scope)

    var isPanelOpen by mutableStateOf(true)
    /**
     * Recomputed from screen on every read, so it follows any navigation call.
     */
    val isChatScreen: Boolean get() = screen is Destination.Messenger
    var activeStream by mutableStateOf<StreamScreenState?>(null)
        private set
    var toast by mutableStateOf<Toast?>(null)
    var isBusy by mutableStateOf(false)
    var screen by mutableStateOf<Destination>(Destination.Start)
        private set
    /**
     * Plain deque used as a stack of earlier destinations, not snapshot state; only the navigation
     * methods below change it.
     */
    private val backStack = ArrayDeque<Destination>()

    var selectedItemId by mutableStateOf<Long?>(null)
        private set
    var query by mutableStateOf<String?>(null)
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var coins by mutableStateOf<Int?>(null)
        private set
    var hashtags by mutableStateOf<List<Hashtag>>(emptyList())
        private set
    var onlineFriends by mutableStateOf<List<UserProfile>>(emptyList())
        private set
    var friendStatuses by mutableStateOf<List<FriendStatus>>(emptyList())
        private set
    var liveStreams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    /**
     * Bumped by openStartScreen so UI keyed on it can rebuild even when the screen is already
     * Start.
     */
    var startScreenKey by mutableStateOf(0)
        private set
    var mediaFiles by mutableStateOf<List<File>>(emptyList())
    /**
     * Generation number for showError: a hide job clears the message only if no newer error has
     * bumped this since.
     */
    private var requestCounter = 0

    val recordingController: RecordingController = RecordingController(this, scope)
    val uploadController: UploadController = UploadController(this, scope)
    var onBackAction: () -> Unit = {}
    var isStreamMinimized by mutableStateOf(false)
    /**
     * A counter rather than a flag, so each Ctrl+K or search hotkey press yields a new value to
     * observe.
     */
    var keyPressCount by mutableStateOf(0)
        private set
    var isOverlayOpen by mutableStateOf(false)
    /**
     * Written as != false, so a missing (null) setting counts as enabled.
     */
    var globalHotkeysEnabled by mutableStateOf(container.settings().current.globalHotkeys != false)
    var isDialogOpen by mutableStateOf(false)
    var giftCatalogFullscreen by mutableStateOf(false)
    var fullImageUrl by mutableStateOf<String?>(null)
    /** A stream picked from a list, shown in StreamDialog until watched or dismissed. */
    var pendingStream by mutableStateOf<LiveStream?>(null)
    var isWindowFocused by mutableStateOf(true)
        private set
    /** Brings the main window forward; Main.kt hands it in through openSearch. */
    private var showWindow: () -> Unit = {}

    /**
     * The synchronous starts and the AvatarUrls and NetCache init calls run in order before their
     * matching loads are launched. The launched requests then run concurrently with the rest. A
     * failed me() request leaves the initial profile in place.
     */
    fun loadInitialData() {
        recordingController.start()
        AvatarUrls.init()
        NetCache.init()
        navigator.start()
        monitorController.start()
        scope.launch {
            NetCache.load(container.network().api())
        }
        timeline.start()
        timeline.load()
        scope.launch {
            AvatarUrls.load(container.network().api())
        }
        TitleCatalog.initialize(container.network().api())
        scope.launch {
            // withSafeCollections is applied before updateProfile, so the stored profile goes
            // through it like any other response.
            runCatching { requireData(container.network().api().me()).withSafeCollections() }
                .onSuccess { me -> updateProfile(me) }
        }
        chat.start()
        streamCtl.start()
        wallet.refresh()
        refreshHomeData()
    }

    /**
     * Starts four independent loads; each failure is swallowed and keeps that field's previous
     * value.
     */
    fun refreshHomeData() {
        scope.launch {
            runCatching { requireData(container.network().api().wallet()).coins }
                .onSuccess { coins = it }
        }
        scope.launch {
            // Tags with zero uses are dropped and the rest are ordered by uses, highest first:
            // uses 0, 5, 12 become 12, 5.
            runCatching { requireData(container.network().api().hashtags("all", "popular", 6, 0)).items }
                .onSuccess { items ->
                    hashtags = items
                        .map { dto -> dto.toDomain(userProfile.userId) }
                        .filter { tag -> tag.uses > 0 }
                        .sortedByDescending { tag -> tag.uses }
                }
        }
        loadFriends()
        loadStreams()
    }

    /**
     * The status request starts only after the friend list succeeds, because statuses are matched
     * against that list.
     */
    fun loadFriends() {
        scope.launch {
            runCatching {
                requireData(container.network().api().friends())
            }.onSuccess { profiles ->
                onlineFriends = profiles.filter { it.isOnline }
                // If this second call fails, onlineFriends is already updated while friendStatuses
                // keeps its old value.
                runCatching {
                    requireData(container.network().api().friendStatuses())
                }.onSuccess { statuses ->
                    // Статус показывается только для тех, кто есть в списке друзей.
                    friendStatuses = statuses.mapNotNull { dto ->
                        profiles.find { it.userId == dto.userId }?.let { FriendStatus(it, dto.text) }
                    }
                }
            }
        }
    }

    /**
     * A failed request keeps the previous list rather than clearing it.
     */
    fun loadStreams() {
        scope.launch {
            runCatching { requireData(container.network().api().streams(5)) }
                .onSuccess { liveStreams = it }
        }
    }

    /**
     * Also pushes the count into the open stream screen; replaceCoins sets only the field.
     */
    fun updateCoins(count: Int) {
        coins = count
        activeStream?.updateCoins(count)
    }

    /**
     * Asking for a destination equal to the current one is a no-op, so repeated clicks do not
     * stack duplicates.
     */
    fun navigateTo(destination: Destination) {
        if (destination == screen) return
        backStack.addLast(screen)
        screen = destination
        selectedItemId = null
    }

    /**
     * Clears history with no equality check, so the selection is cleared even when the destination
     * is unchanged.
     */
    fun replaceScreen(destination: Destination) {
        backStack.clear()
        screen = destination
        selectedItemId = null
    }

    val hasBackStack: Boolean get() = backStack.isNotEmpty()

    /**
     * On an empty stack nothing changes, including selectedItemId.
     */
    fun popScreen() {
        backStack.removeLastOrNull()?.let {
            screen = it
            selectedItemId = null
        }
    }

    fun openProfile(userId: String) = navigateTo(Destination.Profile(userId))

    /**
     * Only "builder" opens the Builder section; every other string, including an empty one, opens
     * Account.
     */
    fun openSettingsPage(page: String) =
        replaceScreen(Destination.Settings(if (page == "builder") AccountSection.Builder else AccountSection.Account))

    fun launchTask(task: suspend () -> Unit) {
        scope.launch { task() }
    }

    fun goHome() = replaceScreen(Destination.Home)

    /** Окно стрима закрывается, только если стрим не свёрнут. */
    fun leaveStreamScreen() { if (!isStreamMinimized) closeActiveStream() }

    /** Ctrl+K и Ctrl+N без Shift. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only key-down with Ctrl and without Shift is handled, so Ctrl+Shift+K falls through.
        // True tells the caller the event was consumed.
        if (event.type == KeyEventType.KeyDown && event.isCtrlPressed && !event.isShiftPressed) {
            return when (event.key) {
                Key.K -> { keyPressCount++; true }
                Key.N -> { openStartScreen(); true }
                else -> false
            }
        }
        return false
    }

    fun loadMoreItems(count: Int) {
        scope.launch { feed.loadMore(count) }
    }

    /**
     * Same request as the wallet part of refreshHomeData, without the other home loads.
     */
    fun refreshWallet() {
        scope.launch {
            runCatching { requireData(container.network().api().wallet()).coins }
                .onSuccess { coins = it }
        }
    }

    /**
     * Открывает сущность по id: тип и id берутся из ответа сервера,
     * при ошибке открывается раздел обзора.
     */
    fun openContent(postId: Long) {
        scope.launch {
            // The server response decides the route and id. Any failure lands on Explore with
            // history cleared.
            runCatching { requireData(container.network().api().contentItem(postId)) }
                .onSuccess { item -> openRoute(item.kind, item.id) }
                .onFailure {
                    replaceScreen(Destination.Explore)
                }
        }
    }

    fun openRoute(route: String, id: Long) {
        // An unknown route falls back to the Maps tab. The tab and focus are set before
        // navigating, so Explore opens already pointed at the item.
        sessionSettings.selectExploreTab(ExploreTab.entries.find { it.kind == route } ?: ExploreTab.Maps)
        sessionSettings.focusItem(id)
        navigateTo(Destination.Explore)
    }

    fun openLiveStream(s: LiveStream) {
        // Reopening the stream already shown keeps its state. Switching stops the old one before
        // the new one is created and started.
        if (activeStream?.streamId != s.id) {
            activeStream?.stop()
            activeStream = StreamScreenState(this, scope, s).apply { start() }
        }
        navigateTo(Destination.LiveViewer)
    }

    fun openStream(id: Long) {
        scope.launch {
            runCatching { requireData(container.network().api().stream(id)) }
                .onSuccess { openLiveStream(it) }
                .onFailure { showError(userFacingMessage(it, container.language())) }
        }
    }

    /**
     * Resets minimized and busy flags in every case, but leaves the screen only when it is
     * LiveViewer: back if history exists, otherwise Home.
     */
    fun closeActiveStream() {
        isStreamMinimized = false
        activeStream?.stop()
        activeStream = null
        isBusy = false
        if (screen is Destination.LiveViewer) {
            if (hasBackStack) popScreen() else replaceScreen(Destination.Home)
        }
    }

    fun replaceCoins(count: Int) {
        coins = count
    }

    fun showToast(text: String, stickerEmoji: String? = null) {
        toast = Toast(text, stickerEmoji)
    }

    /**
     * Stops the recorder, chat, live controller, open stream and navigator, then every media
     * player.
     */
    fun shutdown() {
        recordingController.stop()
        chat.stop()
        liveStreamController.stop()
        activeStream?.stop()
        navigator.stop()
        MediaPlayers.stopAll()
    }

    fun openMessenger() = replaceScreen(Destination.Messenger)

    /**
     * The tab and chat event are set before replaceScreen, which also clears history; chat.open
     * runs last.
     */
    fun openChat(userId: String) {
        navigator.selectTab(NavTab.Chats)
        navigator.open(NavEvent.Chat(userId))
        replaceScreen(Destination.Messenger)
        chat.open(userId)
    }

    fun openCommunity(communityId: Long) {
        navigator.selectTab(NavTab.Communities)
        navigator.open(NavEvent.Community(communityId))
        replaceScreen(Destination.Messenger)
        chat.open(communityId = communityId)
    }

    /**
     * Opens the chat addressed to the user's own id.
     */
    fun openOwnChat() {
        openChat(userProfile.userId)
    }

    fun openUserByUsername(query: String) {
        scope.launch {
            runCatching { requireData(container.network().api().searchUsers(query)) }
                .onSuccess { suggestions ->
                    val found = suggestions.firstOrNull { it.username.removePrefix("@").equals(query, ignoreCase = true) }
                    if (found != null) openProfile(found.userId)
                    else showError(container.localize(
                        "Пользователь не найден",
                        "User not found",
                        "Nutzer nicht gefunden",
                    ))
                }
                .onFailure { showError(userFacingMessage(it, container.language())) }
        }
    }

    /**
     * Updates the in-memory profile, then the stored account with the avatar resolved from its uri
     * and id.
     */
    fun updateProfile(profile: UserProfile) {
        userProfile = profile
        container.account().update(
            profile.displayName,
            profile.username,
            profile.email,
            AvatarUrls.resolve(profile.avatarUri, profile.avatarId),
        )
    }

    fun setSelectedItem(id: Long) { selectedItemId = id }
    fun clearSelectedItem() { selectedItemId = null }

    fun openStartScreen() {
        replaceScreen(Destination.Start)
        startScreenKey++
    }

    /**
     * Example: error A at 0 s sets the counter to 1, error B at 2 s sets it to 2. A's job at 3 s
     * sees 2 and leaves B; B's job clears it at 5 s.
     */
    fun showError(message: String) {
        errorMessage = message
        requestCounter++
        val currentRequest = requestCounter
        // Сообщение скрывается само, если за это время не показали новое.
        scope.launch {
            delay(3_000)
            if (requestCounter == currentRequest) errorMessage = null
        }
    }

    /**
     * Each call sends a fresh random client event id. Failures are swallowed without a message.
     */
    fun reportShare(postId: Long) {
        scope.launch {
            runCatching {
                container.network().api().reportShare(
                    ShareEventRequest(
                        "post",
                        postId.toString(),
                        clientEventId = UUID.randomUUID().toString(),
                    ),
                )
            }
        }
    }

    /**
     * Stored only; nothing in this class reacts to it.
     */
    fun onWindowFocusChanged(focused: Boolean) {
        isWindowFocused = focused
    }

    /**
     * Unlike openChat, only selects the tab and opens no conversation.
     */
    fun openTab(tab: NavTab) {
        navigator.selectTab(tab)
        replaceScreen(Destination.Messenger)
    }

    /** Keeps the hook that brings the window forward when the app hotkey opens the search. */
    fun openSearch(showWindow: () -> Unit) {
        // Only stores the hook; the SEARCH hotkey in runGlobalHotkey calls it later.
        this.showWindow = showWindow
    }

    /**
     * Clears only query; the stored window hook stays.
     */
    fun closeSearch() {
        query = null
    }

    /** Runs the action bound to a global hotkey. */
    fun runGlobalHotkey(keyCode: Int) {
        // Unmatched codes do nothing. The popout toggle acts only while a stream is open, and the
        // safe calls make the voice toggle a no-op when no live stream or alert controller exists.
        when (keyCode) {
            AppHotkeys.SEARCH -> { showWindow(); keyPressCount++ }
            PopoutHotkeys.TOGGLE -> if (activeStream != null) isStreamMinimized = !isStreamMinimized
            RecordingHotkeys.START_PAUSE ->
                if (recordingController.isRecording()) recordingController.pause() else recordingController.resume()
            RecordingHotkeys.STOP -> recordingController.reset()
            LiveHotkeys.CHAT_VOICE -> liveStreamController.activeStream?.alertController?.toggleTtsOn()
        }
    }

    /** Saves the window's position and size once a move or resize settles. */
    suspend fun watchWindow(state: WindowState, app: AppComponent) {
        // collectLatest cancels the pending save on each new position or size, so only a value
        // stable for 500 ms is written. Maximized, minimized or non-absolute placements are
        // skipped. Dp values are truncated, so 812.7 is stored as 812. The flow never completes by
        // itself, so this runs until the caller's coroutine is cancelled.
        snapshotFlow { state.position to state.size }.collectLatest { (position, size) ->
            delay(500)
            if (position is WindowPosition.Absolute && state.placement == WindowPlacement.Floating && !state.isMinimized) {
                app.settings().update {
                    it.copy(
                        windowX = position.x.value.toInt(),
                        windowY = position.y.value.toInt(),
                        windowWidth = size.width.value.toInt(),
                        windowHeight = size.height.value.toInt(),
                    )
                }
            }
        }
    }
}
