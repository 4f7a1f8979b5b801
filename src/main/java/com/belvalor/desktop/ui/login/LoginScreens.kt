/*
 * Renders the sign-in and session-state screens, each a centred 360dp column built by LoginColumn.
 * The status screens offer a retry through AppComponent.reload and a way out through signOut.
 * SignedOutScreen keeps the form state locally and calls signIn. It then either finishes with
 * completeSignIn or, when the result carries a two-factor challenge, swaps the form for
 * TwoFactorPane until that pane signs in or is cancelled.
 */
package com.belvalor.desktop.ui.login

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppComponent
import com.belvalor.desktop.ui.auth.TwoFactorPane
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.desktop.ui.widgets.SelectableItem
import com.belvalor.pickle.data.network.userFacingMessage
import com.belvalor.pickle.domain.model.TwoFactorChallenge
import java.io.IOException
import kotlinx.coroutines.launch

@Composable
private fun LoginColumn(title: String, text: String = "", content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty title hides the heading, as the two-factor pane uses it, and a blank text
            // hides the subtitle.
            if (title.isNotEmpty()) AppText(title, AppTheme.heading)
            if (text.isNotBlank()) AppText(text, color = AppColors.muted)
            content()
        }
    }
}

@Composable
private fun AppComponent.tryAgain() = AppButton(localize("Повторить", "Try again", "Erneut versuchen"), ::reload, Modifier.fillMaxWidth())

@Composable
private fun AppComponent.backToSignIn() = AppTextButton(localize("Назад ко входу", "Back to sign-in", "Zurück zur Anmeldung"), ::signOut)

@Composable
fun LoadingScreen(app: AppComponent) = LoginColumn(app.localize("Загрузка…", "Loading…", "Wird geladen…")) {}

@Composable
fun OfflineScreen(app: AppComponent) = LoginColumn(app.localize("Нет связи с сервером", "No connection to the server", "Keine Verbindung zum Server")) { app.tryAgain() }

@Composable
fun ErrorScreen(app: AppComponent, message: String) =
    LoginColumn(app.localize("Что-то пошло не так", "Something went wrong", "Etwas ist schiefgelaufen"), message) {
        app.tryAgain()
        app.backToSignIn()
    }

@Composable
fun EndedScreen(app: AppComponent, reason: String) =
    LoginColumn(app.localize("Сеанс завершён", "Session ended", "Sitzung beendet"), reason) { app.backToSignIn() }

@Composable
fun BlockedScreen(app: AppComponent) = LoginColumn(app.localize("Аккаунт заблокирован", "This account is blocked", "Dieses Konto ist gesperrt")) { app.backToSignIn() }

@Composable
fun VerifyingScreen(app: AppComponent, code: String, target: String) = LoginColumn(
    app.localize("Подтверди почту", "Confirm your email", "Bestätige deine E-Mail"),
    app.localize("Письмо с этим кодом ушло на $target", "The email with this code went to $target", "Die E-Mail mit diesem Code ging an $target"),
) {
    AppText(code, AppTheme.heading, color = AppColors.accent)
    // Uses reload, the same call as Try again.
    AppButton(app.localize("Я подтвердил", "I've confirmed", "Ich habe bestätigt"), app::reload, Modifier.fillMaxWidth())
    app.backToSignIn()
}

@Composable
fun LanguagePicker(app: AppComponent, modifier: Modifier = Modifier) = Row(modifier, Arrangement.spacedBy(6.dp)) {
    // The item whose code equals app.language() is shown selected, and clicking an item sets its
    // code.
    for (language in listOf("ru", "en", "de")) SelectableItem(language.uppercase(), app.language() == language) { app.setLanguage(language) }
}

/** The sign-in form, or [TwoFactorPane] while a challenge is open. */
@Composable
fun SignedOutScreen(app: AppComponent) {
    val scope = rememberCoroutineScope()
    val account = app.account()
    // Prefilled with the stored account's username, while the password always starts empty.
    var login by remember { mutableStateOf(account.username) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var challenge by remember { mutableStateOf<TwoFactorChallenge?>(null) }
    // The password is checked with isNotEmpty rather than isNotBlank, so spaces count. The login
    // must contain at least one non-space character.
    val ready = !busy && login.isNotBlank() && password.isNotEmpty()
    fun submit() {
        // Pressing Enter in either field also calls this, so the ready check stops a second
        // request while one is busy.
        if (!ready) return
        busy = true
        message = null
        scope.launch {
            try {
                val auth = app.signIn(login.trim(), password)
                // A result with a challenge defers completeSignIn to TwoFactorPane.
                if (auth.challenge != null) challenge = auth.challenge else app.completeSignIn(auth)
            } catch (e: IOException) {
                message = userFacingMessage(e, app.language())
            }
            // Cleared after both outcomes that reach here, which re-enables the button.
            busy = false
        }
    }
    val pending = challenge
    // For example, a blank display name with username ann gives "Continue as ann". When both are
    // empty, the subtitle is omitted.
    val name = account.displayName.ifBlank { account.username }
    if (pending != null) LoginColumn("") {
        // Cancelling drops the challenge, which returns to the form, and shows the message the
        // pane passes back.
        TwoFactorPane(app, pending, onSignedIn = { app.completeSignIn(it) }, onCancelled = { challenge = null; message = it })
    } else LoginColumn(app.localize("Вход в Pickle", "Sign in to Pickle", "Bei Pickle anmelden"), if (name.isEmpty()) "" else app.localize("Продолжить как $name", "Continue as $name", "Weiter als $name")) {
        AppTextField(login, { login = it }, app.localize("Логин", "Login", "Anmeldename"), Modifier.fillMaxWidth(), onDone = ::submit)
        AppTextField(password, { password = it }, app.localize("Пароль", "Password", "Passwort"), Modifier.fillMaxWidth(), onDone = ::submit, password = true)
        message?.let { AppText(it, color = AppColors.error) }
        AppButton(app.localize("Войти", "Sign in", "Anmelden"), ::submit, Modifier.fillMaxWidth(), enabled = ready)
    }
}
