package com.belvalor.desktop

import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.stubs.server.StubServer
import coil3.SingletonImageLoader
import java.awt.Window
import java.nio.file.Path
import kotlinx.coroutines.*

/** A fresh stand-in server with ann signed in (English), her data folder in [home]; close ends both. */
class AnnSession(home: Path) : AutoCloseable {
    val server = StubServer.start(0)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val main: MainViewModel

    init {
        // Pictures load through the app's own loader, which PickleApp sets before any window shows.
        SingletonImageLoader.setSafe(::createImageLoader)
        System.setProperty("pickle.api", server.baseUrl)
        System.setProperty("pickle.home", home.toString())
        val app = AppComponent(scope).apply { setLanguage("en") }
        main = MainViewModel(app, scope, runBlocking { app.signIn("ann", "pickle") }.also { app.completeSignIn(it) }.user!!)
    }

    override fun close() {
        scope.cancel()
        server.stop()
    }
}

/** The first showing window [width] px wide, once the application has opened it. */
suspend fun awaitShowingWindow(width: Int): Window = withTimeout(10_000) {
    var found: Window? = null
    while (found == null) { delay(50); found = Window.getWindows().firstOrNull { it.isShowing && it.width == width } }
    found
}
