package com.belvalor.desktop.app

import androidx.compose.runtime.*
import com.belvalor.desktop.app.SessionState.*
import com.belvalor.desktop.core.AppDirs
import com.belvalor.desktop.core.SettingsHolder
import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.withSafeCollections
import java.io.IOException
import java.nio.file.*
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** Settings, language, the network with the session token, and the session's phase. */
class AppComponent(private val scope: CoroutineScope, private val settings: SettingsHolder = SettingsHolder()) {
    private val sessionFile = AppDirs.dataDir().resolve("session")
    private var token: String? = null
    private val network = Network { token }
    private val account = Account(AppDirs.dataDir().resolve("account.json"))
    private var state by mutableStateOf<SessionState>(Loading)

    fun localize(ru: String, en: String, de: String): String = when (language()) { "ru" -> ru; "de" -> de; else -> en }

    fun language(): String = settings.current.language
        ?: Locale.getDefault().language.takeIf { it == "ru" || it == "de" } ?: "en"

    fun setLanguage(language: String) = settings.update { it.copy(language = language) }
    fun settings(): SettingsHolder = settings
    fun network(): Network = network
    fun state(): SessionState = state
    fun account(): Account = account

    /** Reads the saved session and asks the server whose it is. */
    suspend fun load() {
        state = Loading
        token = runCatching { Files.readString(sessionFile).trim() }.getOrNull()?.ifEmpty { null }
        state = if (token == null) SignedOut else try {
            Live(requireData(network.api().me()).withSafeCollections())
        } catch (e: ApiException) {
            val body = e.error
            if (e.status == 401) {
                token = null
                Files.deleteIfExists(sessionFile)
            }
            when {
                e.status == 401 && body?.error == "session_ended" -> Ended(body.message)
                e.status == 401 -> SignedOut
                e.status == 403 && body?.error == "blocked" -> Blocked
                e.status == 409 && body?.error == "verify" -> Verifying(body.code.orEmpty(), body.target.orEmpty())
                else -> Error(userFacingMessage(e, language()))
            }
        } catch (e: IOException) {
            Offline
        }
    }

    /** [load] in the app's scope, as the asking screen leaves once the phase is Loading. */
    fun reload() {
        scope.launch { load() }
    }

    suspend fun signIn(login: String, password: String): AuthResponse = try {
        requireData(network.api().login(LoginRequest(login, password)))
    } catch (e: ApiException) {
        if (e.status == 403 && e.error?.error == "blocked") state = Blocked
        throw e
    }

    fun completeSignIn(auth: AuthResponse) {
        token = auth.token!!
        Files.writeString(sessionFile, auth.token)
        // The server says whose the session is, as at start (an unconfirmed email shows Verifying).
        state = Loading
        reload()
    }

    fun signOut() {
        val ended = token
        Files.deleteIfExists(sessionFile)
        state = SignedOut
        scope.launch {
            // The old token is sent once more, so the server forgets the session too.
            runCatching { network.api().logout() }
            if (token == ended) token = null
        }
    }
}

/** The last signed-in account's card, kept in account.json for the sign-in screen. */
class Account(private val file: Path) {
    private var card by mutableStateOf(runCatching { ApiJson.decodeFromString<Card>(Files.readString(file)) }.getOrNull())
    val displayName get() = card?.displayName.orEmpty()
    val username get() = card?.username.orEmpty()
    val email get() = card?.email
    val avatarUrl get() = card?.avatarUrl

    fun update(displayName: String, username: String, email: String?, avatarUrl: String?) {
        card = Card(displayName, username, email, avatarUrl).also { Files.writeString(file, ApiJson.encodeToString(it)) }
    }

    @Serializable
    private data class Card(val displayName: String, val username: String, val email: String?, val avatarUrl: String?)
}
