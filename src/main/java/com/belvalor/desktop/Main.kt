/*
 * Entry point and top-level UI of a Compose Desktop app. main runs a settings self-check mode or
 * starts the app, optionally forcing software rendering and starting a Listener, then composes
 * PickleApp. PickleApp shows a fixed-size sign-in window for every session phase except Live; a
 * Live session gets the main window, tray menu, global hotkeys, chat overlay and a floating mini
 * player, all rebuilt per user id. The visible and showRequests states are shared by every path
 * that raises the window, and all of them go through showWindow. Both quit paths stop the
 * recording controller before calling exitApplication.
 */
package com.belvalor.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.app.AppHotkeys
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.SessionState
import com.belvalor.desktop.app.live.LiveHotkeys
import com.belvalor.desktop.app.navigation.NavTab
import com.belvalor.desktop.app.popout.PopoutHotkeys
import com.belvalor.desktop.app.recording.RecordingHotkeys
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.core.AppDirs
import com.belvalor.desktop.core.GlobalHotkeys
import com.belvalor.desktop.core.Listener
import com.belvalor.desktop.core.ScreenFit
import com.belvalor.desktop.core.SettingsFile
import com.belvalor.desktop.core.SettingsHolder
import com.belvalor.desktop.core.Startup
import com.belvalor.desktop.core.StreamService
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppLogo
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.ButtonStyle
import com.belvalor.desktop.ui.components.ConfirmDialog
import com.belvalor.desktop.ui.components.WindowContainer
import com.belvalor.desktop.ui.components.WindowControls
import com.belvalor.desktop.ui.components.appBackground
import com.belvalor.desktop.ui.login.BlockedScreen
import com.belvalor.desktop.ui.login.EndedScreen
import com.belvalor.desktop.ui.login.ErrorScreen
import com.belvalor.desktop.ui.login.LanguagePicker
import com.belvalor.desktop.ui.login.LoadingScreen
import com.belvalor.desktop.ui.login.OfflineScreen
import com.belvalor.desktop.ui.login.SignedOutScreen
import com.belvalor.desktop.ui.login.VerifyingScreen
import com.belvalor.desktop.ui.main.MainFrame
import com.belvalor.desktop.ui.main.MainShell
import com.belvalor.desktop.ui.overlay.ChatOverlayWindow
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.theme.ChipShape
import com.belvalor.desktop.ui.video.VideoView
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath

/**
 * Shared image loader with an OkHttp fetcher and a disk cache in the app data directory.
 */
fun createImageLoader(context: PlatformContext): ImageLoader =
    ImageLoader.Builder(context)
        .components { add(OkHttpNetworkFetcherFactory(), Uri::class) }
        .diskCache {
            // The cache lives in the image_cache folder under the app data directory and is capped
            // at 200 × 1024 × 1024 = 209,715,200 bytes.
            DiskCache.Builder()
                .directory(AppDirs.dataDir().resolve("image_cache").toOkioPath())
                .maxSizeBytes(200L * 1024 * 1024)
                .build()
        }
        .build()

/**
 * Runs before any Compose code. Every step up to the application block decides whether a window
 * opens at all and how it renders.
 */
fun main(args: Array<String>) {
    // Self-check mode: for example, "--self-check=/tmp/s.json" checks that file and exits with
    // code 0 only if SettingsFile.check returns true. It exits with 1 if the check returns false
    // or throws, and never reaches startup.
    args.firstOrNull { it.startsWith("--self-check=") }?.let { check ->
        exitProcess(
            if (runCatching { SettingsFile.check(Path.of(check.removePrefix("--self-check="))) }.getOrDefault(false)) 0 else 1,
        )
    }
    // Runs before settings are read, so it comes before the rendering choice below.
    Startup.start()
    // Only an explicit true selects software rendering; null or false leaves the default. The
    // property is set before the application block creates any window.
    if (SettingsHolder().current.softwareRendering == true) {
        System.setProperty("skiko.renderApi", "SOFTWARE")
    }
    // There are three outcomes: a failure still opens the app, just with no listener; a success
    // with null returns below; a success with a listener opens the app and wires the listener.
    val instance = runCatching { Listener.start() }
    // A successful start that yields no listener means this launch opens no window.
    if (instance.isSuccess && instance.getOrNull() == null) return
    // Composition scope: the scope and the AppComponent live as long as the application
    // composition.
    application {
        val scope = rememberCoroutineScope()
        val app = remember { AppComponent(scope) }
        // "--background" may appear at any position in args.
        PickleApp(
            app = app,
            scope = scope,
            instance = instance.getOrNull(),
            startHidden = "--background" in args,
        )
    }
}

/**
 * Returns null unless all four saved values exist. For example, a missing windowHeight alone
 * discards the others and the default size and centre are used.
 */
private fun savedWindowBounds(app: AppComponent): Rectangle? {
    val saved = app.settings().current
    val x = saved.windowX
    val y = saved.windowY
    val width = saved.windowWidth
    val height = saved.windowHeight
    if (x == null || y == null || width == null || height == null) return null
    // Fit the saved bounds to the current screens so the window does not open off-screen.
    val bounds = Rectangle(x, y, width, height)
    // If querying the screens throws, an empty list is passed on to ScreenFit.fit.
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrDefault(emptyList())
    return ScreenFit.fit(bounds, screens)
}

/**
 * The branch is chosen by app.state() on each recomposition, so a phase change swaps the whole
 * window set.
 */
@Composable
fun ApplicationScope.PickleApp(
    app: AppComponent,
    scope: CoroutineScope,
    instance: Listener? = null,
    startHidden: Boolean = false,
) {
    // Every Coil image request in the app then uses the loader from createImageLoader.
    setSingletonImageLoaderFactory(::createImageLoader)
    // Runs once for the composition: app.load finishes before the stream service is started.
    LaunchedEffect(Unit) {
        app.load()
        // A failure while starting the service is ignored.
        runCatching {
            StreamService().start()
        }
    }
    val icon = remember { BitmapPainter(AppLogo.bitmap()) }
    // Whether the main window is shown; a launch with --background starts hidden.
    var visible by remember { mutableStateOf(!startHidden) }
    // The counter exists so a show request re-runs the window's front effect even when visible is
    // already true; a second request moves it from 1 to 2, which fires the effect again.
    var showRequests by remember { mutableStateOf(0) }
    // Remembered so every callback and effect that receives showWindow gets the same lambda.
    val showWindow: () -> Unit = remember { { visible = true; showRequests++ } }
    // The listener callback hops onto the composition scope before changing state. The listener is
    // stopped when instance changes or the application composition leaves.
    DisposableEffect(instance) {
        instance?.listen { scope.launch { showWindow() } }
        onDispose { instance?.stop() }
    }
    val phase = app.state()
    if (phase is SessionState.Live) {
        // Computed once; the saved pixel values are reused unchanged as dp, so a saved 1000 × 700
        // opens at 1000.dp × 700.dp.
        val restored = remember {
            savedWindowBounds(app)
                ?.let { DpSize(it.width.dp, it.height.dp) to WindowPosition(it.x.dp, it.y.dp) }
        }
        // Without saved bounds the window opens at 1280 × 800 dp, centred.
        val state = rememberWindowState(
            size = restored?.first ?: DpSize(1280.dp, 800.dp),
            position = restored?.second ?: WindowPosition(Alignment.Center),
        )
        // A different user id throws away the view model, tray state and every effect below, and
        // builds them fresh.
        key(phase.session().userId) {
            val vm = remember { MainViewModel(app, scope, phase.session()) }
            val trayState = rememberTrayState()
            // While a stream is live, quitting asks for confirmation first.
            val requestQuit = {
                if (vm.liveStreamController.activeStream != null) {
                    showWindow()
                    vm.isDialogOpen = true
                } else {
                    // The recording controller is stopped before the application exits, so it is
                    // never left running past the process.
                    vm.recordingController.stop()
                    exitApplication()
                }
            }
            val onCloseRequest = {
                if (!vm.isBusy && app.settings().current.closeToTray != false && isTraySupported) {
                    visible = false
                    // A hidden window does not recompose, so the shell's focus effect can't see it lose focus.
                    vm.onWindowFocusChanged(false)
                    vm.closeSearch()
                } else {
                    requestQuit()
                }
            }
            // Lives as long as this vm. Search gets showWindow so it can raise the window, and
            // each notification is forwarded to the tray. The controller is cleared when the vm is
            // replaced.
            DisposableEffect(vm) {
                vm.openSearch(showWindow)
                vm.notificationController.listen { title, body ->
                    trayState.sendNotification(
                        Notification(title, body, Notification.Type.None),
                    )
                }
                onDispose { vm.notificationController.clear() }
            }
            // The effect writes its own key. If hotkeys are enabled but construction throws or no
            // keys are registered, the flag becomes false, and the effect re-runs, disposes and
            // registers nothing. If keys register, the flag stays true and nothing re-runs.
            DisposableEffect(vm.globalHotkeysEnabled) {
                val hotkeys = if (vm.globalHotkeysEnabled) {
                    runCatching {
                        GlobalHotkeys(
                            PopoutHotkeys.bindings()
                                + RecordingHotkeys.bindings()
                                + LiveHotkeys.bindings()
                                + AppHotkeys.bindings()
                        ) { keyCode -> vm.runGlobalHotkey(keyCode) }
                    }.getOrNull()
                } else null
                // Report whether any hotkey was actually registered.
                vm.globalHotkeysEnabled = hotkeys?.keys()?.isNotEmpty() == true
                // Disposal runs on a key change or when the user's block leaves, so registered
                // hotkeys are released in both cases.
                onDispose { hotkeys?.unregister() }
            }
            // Without tray support there is no menu, and onCloseRequest always goes to
            // requestQuit.
            if (isTraySupported) {
                Tray(
                    icon = icon,
                    state = trayState,
                    tooltip = "Pickle",
                    onAction = {
                        showWindow()
                        vm.notificationController.ack()
                    },
                    menu = {
                        Item(app.localize("Открыть Pickle", "Open Pickle", "Pickle öffnen"), onClick = showWindow)
                        val unread = vm.notificationController.unreadCount()
                        Item(
                            app.localize("Уведомления", "Notifications", "Benachrichtigungen") +
                                if (unread > 0) {
                                    " ($unread)"
                                } else {
                                    ""
                                },
                        ) {
                            // The window is raised before switching tab so the Notifications tab
                            // is visible at once.
                            showWindow()
                            vm.openTab(NavTab.Notifications)
                        }
                        Separator()
                        if (vm.recordingController.isRecording()) {
                            // Only the Paused state switches the first label to the resume
                            // wording.
                            val recPause = vm.recordingController.state() == RecordingState.Paused
                            Item(
                                if (recPause) {
                                    app.localize("Продолжить запись", "Resume recording", "Aufnahme fortsetzen")
                                } else {
                                    app.localize("Пауза записи", "Pause recording", "Aufnahme pausieren")
                                },
                            ) { vm.recordingController.pause() }
                            Item(
                                app.localize("Остановить запись", "Stop recording", "Aufnahme beenden"),
                            ) { vm.recordingController.reset() }
                        } else {
                            Item(
                                app.localize("Начать запись экрана", "Start screen recording", "Bildschirmaufnahme starten"),
                            ) { vm.recordingController.resume() }
                        }
                        // Chat overlay over fullscreen games.
                        Item(
                            if (vm.isOverlayOpen) {
                                app.localize(
                                    "Убрать чат поверх игр",
                                    "Hide the chat over games",
                                    "Chat über Spielen ausblenden",
                                )
                            } else {
                                app.localize("Чат поверх игр", "Chat over games", "Chat über Spielen")
                            },
                        ) { vm.isOverlayOpen = !vm.isOverlayOpen }
                        Separator()
                        Item(app.localize("Выйти", "Quit", "Beenden"), onClick = requestQuit)
                    },
                )
            }
            // The window has no system title bar. Key events are offered to the vm first, and its
            // return value decides whether they are consumed.
            Window(
                onCloseRequest = onCloseRequest,
                state = state,
                visible = visible,
                title = "Pickle",
                icon = icon,
                undecorated = true,
                onPreviewKeyEvent = { vm.handleKeyEvent(it) },
            ) {
                // The initial value 0 is skipped so the first composition doesn't force the window
                // forward. Each later request un-minimises the window and brings it to the front.
                LaunchedEffect(showRequests) {
                    if (showRequests > 0) {
                        state.isMinimized = false
                        window.toFront()
                    }
                }
                // Started once for the lifetime of this window.
                LaunchedEffect(Unit) { vm.watchWindow(state, app) }
                // The custom close button is given onCloseRequest, so it hides or quits by the
                // same rules as a system close.
                WindowContainer(
                    this,
                    WindowControls({ state.isMinimized = true }, onCloseRequest, true),
                    true,
                    busy = vm.isBusy,
                    leading = { CoinsChip(vm) },
                ) {
                    MainFrame(app) {
                        MainShell(vm)
                        // Opened by requestQuit while a live stream is active; choosing Stay
                        // simply clears the flag.
                        if (vm.isDialogOpen) {
                            ConfirmDialog({ vm.isDialogOpen = false }, 420.dp) {
                                AppText(
                                    app.localize("Идёт эфир. Выйти?", "You are live. Quit?", "Du bist live. Beenden?"),
                                    AppTypography.title,
                                )
                                AppText(
                                    app.localize(
                                        "Картинка перестанет идти, и через полторы минуты эфир закончится.",
                                        "The picture stops, and the stream ends in a minute and a half.",
                                        "Das Bild stoppt, und der Stream endet in anderthalb Minuten.",
                                    ),
                                    AppTypography.body,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Quits in the same order as requestQuit's direct branch: the
                                    // recording controller is stopped, then the application exits.
                                    AppButton(
                                        app.localize("Выйти", "Quit", "Beenden"),
                                        {
                                            vm.recordingController.stop()
                                            exitApplication()
                                        },
                                        height = 36.dp,
                                        compact = true,
                                        color = AppColors.danger,
                                    )
                                    AppButton(
                                        app.localize("Остаться", "Stay", "Bleiben"),
                                        { vm.isDialogOpen = false },
                                        style = ButtonStyle.Secondary,
                                        height = 36.dp,
                                        compact = true,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The overlay is a separate window that exists only while the flag is set.
            if (vm.isOverlayOpen) {
                ChatOverlayWindow(vm, icon)
            }
            // Copied to a local so the null check below can smart-cast it.
            val popout = vm.activeStream
            if (vm.isStreamMinimized && popout != null) {
                // Only the exact string "portrait" picks 225 × 400 dp; anything else, including
                // null, picks 426 × 240 dp. The window is placed bottom-right and stays always on
                // top.
                val portrait = popout.liveStream?.orientation == "portrait"
                Window(
                    onCloseRequest = { vm.isStreamMinimized = false },
                    state = rememberWindowState(
                        position = WindowPosition(Alignment.BottomEnd),
                        size = if (portrait) DpSize(225.dp, 400.dp) else DpSize(426.dp, 240.dp),
                    ),
                    title = popout.liveStream?.title ?: "Pickle",
                    icon = icon,
                    undecorated = true,
                    alwaysOnTop = true,
                ) {
                    // Because the window is undecorated, the whole video area drags the window.
                    // The button row is composed after it so it draws on top.
                    Box(Modifier.fillMaxSize().background(Color.Black)) {
                        WindowDraggableArea(Modifier.fillMaxSize()) {
                            VideoView(popout.mediaPlayer, Modifier.fillMaxSize())
                        }
                        Row(
                            Modifier.align(Alignment.TopEnd).padding(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            AppIconButton(
                                AppIcons.back,
                                app.localize("Вернуться в Pickle", "Back to Pickle", "Zurück zu Pickle"),
                                {
                                    // Order matters: the mini player is dismissed, the main window
                                    // is raised, then the live viewer is opened there.
                                    vm.isStreamMinimized = false
                                    showWindow()
                                    vm.navigateTo(Destination.LiveViewer)
                                },
                                26.dp,
                                Color.White,
                            )
                            AppIconButton(
                                AppIcons.close,
                                app.localize("Закрыть", "Close", "Schließen"),
                                { vm.closeActiveStream() },
                                26.dp,
                                Color.White,
                            )
                        }
                    }
                }
            }
        }
    } else {
        // The pre-session window is fixed at 860 × 560 dp and centred. Closing it exits directly,
        // with no confirmation and no recording stop.
        val state = rememberWindowState(
            size = DpSize(860.dp, 560.dp),
            position = WindowPosition(Alignment.Center),
        )
        Window(
            onCloseRequest = this::exitApplication,
            state = state,
            title = "Pickle",
            icon = icon,
            undecorated = true,
            resizable = false,
        ) {
            WindowContainer(
                this,
                WindowControls({ state.isMinimized = true }, this@PickleApp::exitApplication),
                false,
            ) {
                Box(Modifier.fillMaxSize().appBackground()) {
                    // The language picker is hidden only while loading.
                    if (phase != SessionState.Loading) {
                        LanguagePicker(app, Modifier.align(Alignment.TopEnd).padding(14.dp))
                    }
                    // Live is listed so the when covers every phase, but it is never shown here
                    // because the outer branch handles it.
                    when (phase) {
                        SessionState.Loading -> LoadingScreen(app)
                        SessionState.SignedOut -> SignedOutScreen(app)
                        is SessionState.Verifying -> VerifyingScreen(app, phase.code(), phase.target())
                        SessionState.Offline -> OfflineScreen(app)
                        is SessionState.Error -> ErrorScreen(app, phase.message())
                        is SessionState.Ended -> EndedScreen(app, phase.reason())
                        SessionState.Blocked -> BlockedScreen(app)
                        is SessionState.Live -> {}
                    }
                }
            }
        }
    }
}

/**
 * The coin balance next to the window title; nothing is shown while it is unknown.
 */
@Composable
private fun CoinsChip(main: MainViewModel) {
    // A null balance returns before the spacer, so the chip adds no gap either.
    val coins = main.coins ?: return
    Spacer(Modifier.width(14.dp))
    Row(
        Modifier
            .clip(ChipShape)
            .background(AppColors.accent.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppText(
            coins.toString(),
            AppTypography.body.copy(fontWeight = FontWeight.Bold),
            color = AppColors.accent,
        )
        AppText(
            main.container.localize("коинов", "coins", "Coins"),
            AppTypography.body,
            color = AppColors.accent,
        )
    }
}
