/*
 * Drives the second sign-in step: it takes a typed code, can poll for an approval made on another
 * device, and can ask for two-step sign-in to be switched off. Every server answer, whether from
 * verify, poll or the recovery request, goes through dispatchResult. That function writes into the
 * pane's remembered state through setter lambdas and calls onSignedIn or onCancelled. The busy and
 * stopped flags are shared by submit and the poll loop: a poll result is dropped while a verify is
 * in flight, and both stop once a result has ended the step.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppCheckbox
import com.belvalor.desktop.ui.components.AppDialog
import com.belvalor.desktop.ui.components.AppSpacer
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.ButtonStyle
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.app.AppComponent
import com.belvalor.pickle.data.network.AuthResponse
import com.belvalor.pickle.data.network.SecondFactorResult
import com.belvalor.pickle.data.network.TwoFactorApi
import com.belvalor.pickle.data.network.TwoFactorRules
import com.belvalor.pickle.domain.model.TwoFactorChallenge

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Uses the default locale, read once when the file is first loaded. Only formatInstant uses it,
 * and formatInstant falls back to the raw string if formatting throws.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.getDefault())

/**
 * Second-factor step of sign-in. [onSignedIn] receives the completed [AuthResponse];
 * [onCancelled] receives a reason when the challenge expired or was denied, or null when
 * the user goes back. When the challenge can be approved on another device, the pane polls
 * for that answer on its own.
 */
@Composable
fun TwoFactorPane(
    app: AppComponent,
    challenge: TwoFactorChallenge,
    onSignedIn: (AuthResponse) -> Unit,
    onCancelled: (String?) -> Unit,
) {
    // Tied to this composition, so coroutines started by submit and by the recovery dialog are
    // cancelled when the pane leaves.
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one api instance, built on the app's network client.
    val api = remember { TwoFactorApi(app.network().client()) }
    var code by remember { mutableStateOf("") }
    // Read when each verify and poll call is made, so toggling the box affects the next request,
    // not one already sent.
    var trustDevice by remember { mutableStateOf(true) }
    // True while a verify is in flight. While it is set, the poll loop skips its calls and
    // discards any result that comes back, and the Sign in button is disabled.
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Seeded from the challenge and later set by a RecoveryRequested result. When it is non-null,
    // the pane shows the notice banner instead of the "Can't get a code?" link.
    var recoveryAvailableAt by remember { mutableStateOf(challenge.recoveryAvailableAt) }
    var confirmDisable by remember { mutableStateOf(false) }
    // Set to true by dispatchResult only on SignedIn, Expired or Denied. It ends the poll loop and
    // makes submit a no-op, so the step's outcome callbacks fire at most once per path.
    var stopped by remember { mutableStateOf(false) }

    // Polling runs while this step is in composition and is cancelled when it leaves.
    if (challenge.canApprove) {
        // Keyed on the challenge token, so the loop survives recomposition and restarts only for a
        // new challenge. The delay comes first, so the first poll goes out about 3 seconds after
        // the pane appears.
        LaunchedEffect(challenge.challengeToken) {
            while (!stopped) {
                delay(POLL_INTERVAL_MS)
                // Skipping goes back to the while check and sleeps another interval, so polling
                // pauses rather than racing a verify.
                if (busy) continue
                // Suspends across the network call, so busy and stopped are checked again after it
                // returns.
                val result = api.poll(challenge, trustDevice = trustDevice)
                // Failures and pending answers keep the poll going; so does a verify or end that
                // came while this poll was in flight.
                if (busy || stopped || result is SecondFactorResult.Failed || result is SecondFactorResult.Pending) {
                    continue
                }
                // Only final or actionable results get here, so a network error during background
                // polling never shows an error message.
                dispatchResult(
                    result,
                    app,
                    onSignedIn,
                    onCancelled,
                    { stopped = it },
                    { code = it },
                    { errorMessage = it },
                    { recoveryAvailableAt = it },
                )
            }
        }
    }

    // Called from three places: auto-submit on typing, the keyboard's done action and the button.
    // The guard makes repeated or early calls harmless.
    fun submit() {
        if (busy || stopped || !TwoFactorRules.canSubmit(code)) return
        busy = true
        // Clears the previous error so it does not stay on screen under the "Checking…" label.
        errorMessage = null
        scope.launch {
            val result = api.verify(challenge, code, trustDevice = trustDevice)
            dispatchResult(
                result,
                app,
                onSignedIn,
                onCancelled,
                { stopped = it },
                { code = it },
                { errorMessage = it },
                { recoveryAvailableAt = it },
            )
            // Reset only after dispatchResult has run, so the poll loop stays paused until this
            // verify's outcome is applied.
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        AppText(app.localize("Двухэтапный вход", "Two-step sign-in", "Zweistufige Anmeldung"), AppTypography.heading)
        AppText(
            app.localize(
                "Введи код из приложения-аутентификатора или один из резервных кодов.",
                "Enter the code from your authenticator app or one of your backup codes.",
                "Gib den Code aus deiner Authenticator-App oder einen deiner Backup-Codes ein.",
            ),
            AppTypography.body,
        )

        // Input is cut to 12 characters, and every edit clears the error. When
        // TwoFactorRules.submitsByItself accepts the new value, submit runs without a button
        // press, still subject to its own guards.
        AppTextField(
            value = code,
            onValueChange = {
                code = it.take(12)
                errorMessage = null
                if (TwoFactorRules.submitsByItself(code)) submit()
            },
            label = app.localize("Код", "Code", "Code"),
            placeholder = "000000",
            onDone = { submit() },
            modifier = Modifier.fillMaxWidth(),
        )

        AppCheckbox(
            checked = trustDevice,
            onCheckedChange = { trustDevice = it },
            label = {
                AppText(
                    app.localize(
                        "Доверять этому компьютеру 30 дней",
                        "Trust this computer for 30 days",
                        "Diesem Computer 30 Tage vertrauen",
                    ),
                    AppTypography.body,
                    color = AppColors.muted,
                )
            },
        )

        // Shows an error line only while errorMessage is non-null.
        errorMessage?.let { AppText(it, AppTypography.body, color = AppColors.error) }

        // The enabled state repeats submit's busy and canSubmit checks, but not stopped; submit
        // itself still rejects calls after the step has ended.
        AppButton(
            text = when {
                busy -> app.localize("Проверяем…", "Checking…", "Wird geprüft…")
                else -> app.localize("Войти", "Sign in", "Anmelden")
            },
            onClick = { submit() },
            enabled = !busy && TwoFactorRules.canSubmit(code),
            modifier = Modifier.fillMaxWidth(),
        )

        if (challenge.canApprove) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppSpacer(16.dp)
                AppText(
                    app.localize(
                        "Или подтверди вход в Pickle на телефоне: мы отправили туда запрос.",
                        "Or confirm in Pickle on your phone: we sent it a request.",
                        "Oder bestätige in Pickle auf deinem Handy: Wir haben eine Anfrage gesendet.",
                    ),
                    AppTypography.body,
                )
            }
        }

        // Copied to a local so the null check smart-casts; a delegated state property cannot be
        // smart-cast.
        val recoveryMoment = recoveryAvailableAt
        if (recoveryMoment != null) {
            NoticeBanner(
                text = app.localize(
                    "Запрошено отключение двухэтапного входа. После ${formatInstant(recoveryMoment)} просто войди с паролем.",
                    "Turning two-step sign-in off was requested. After ${formatInstant(recoveryMoment)}, just sign in with your password.",
                    "Das Abschalten der zweistufigen Anmeldung wurde angefordert. Melde dich nach ${formatInstant(recoveryMoment)} einfach mit deinem Passwort an.",
                ),
            )
        } else {
            // Offered only while no recovery is pending. It opens the confirmation dialog below.
            AppTextButton(
                text = app.localize("Нет доступа к кодам?", "Can't get a code?", "Kein Zugriff auf Codes?"),
                onClick = { confirmDisable = true },
            )
        }

        // A null reason tells the caller the user chose to go back, not that the challenge failed.
        AppTextButton(
            text = app.localize("Назад ко входу", "Back to sign-in", "Zurück zur Anmeldung"),
            onClick = { onCancelled(null) },
        )
    }

    // Drawn after the Column, outside it. It closes on onDismiss, on Cancel, or right before the
    // request is launched.
    if (confirmDisable) {
        AppDialog(onDismiss = { confirmDisable = false }) {
            AppText(
                app.localize(
                    "Отключить двухэтапный вход?",
                    "Turn two-step sign-in off?",
                    "Zweistufige Anmeldung abschalten?",
                ),
                AppTypography.title,
            )
            AppText(
                app.localize(
                    "Мы напишем на почту аккаунта. Через 24 часа двухэтапный вход отключится сам, и можно будет войти только с паролем. Пока время идёт, владелец может отменить это на своём устройстве.",
                    "We will email the account address. In 24 hours two-step sign-in switches itself off and the password alone will do. Until then the owner can cancel it on their device.",
                    "Wir schreiben an die E-Mail des Kontos. In 24 Stunden schaltet sich die zweistufige Anmeldung ab, dann reicht das Passwort. Bis dahin kann der Inhaber das auf seinem Gerät abbrechen.",
                ),
                AppTypography.body,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AppButton(
                    text = app.localize("Отмена", "Cancel", "Abbrechen"),
                    onClick = { confirmDisable = false },
                    style = ButtonStyle.Secondary,
                    modifier = Modifier.weight(1f),
                )
                // The dialog is closed before the request starts. A RecoveryRequested answer then
                // sets recoveryAvailableAt, which replaces the link with the banner.
                AppButton(
                    text = app.localize("Запросить", "Request", "Anfordern"),
                    onClick = {
                        confirmDisable = false
                        scope.launch {
                            requestRecovery(
                                api,
                                challenge,
                                onSignedIn,
                                onCancelled,
                                app,
                                { stopped = it },
                                { code = it },
                                { errorMessage = it },
                                { recoveryAvailableAt = it },
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Sends the recovery request and routes its answer through the same dispatch as verify and poll.
 * Other results, such as Failed, therefore surface in the same way.
 */
private suspend fun requestRecovery(
    api: TwoFactorApi,
    challenge: TwoFactorChallenge,
    onSignedIn: (AuthResponse) -> Unit,
    onCancelled: (String?) -> Unit,
    app: AppComponent,
    setStopped: (Boolean) -> Unit,
    setCode: (String) -> Unit,
    setError: (String?) -> Unit,
    setRecoveryAvailableAt: (String?) -> Unit,
) {
    val result = api.requestRecovery(challenge)
    dispatchResult(result, app, onSignedIn, onCancelled, setStopped, setCode, setError, setRecoveryAvailableAt)
}

/**
 * Maps one SecondFactorResult onto pane state and callbacks. The state is reached only through the
 * passed setters, so this function needs no composition of its own.
 */
private fun dispatchResult(
    result: SecondFactorResult,
    app: AppComponent,
    onSignedIn: (AuthResponse) -> Unit,
    onCancelled: (String?) -> Unit,
    setStopped: (Boolean) -> Unit,
    setCode: (String) -> Unit,
    setError: (String?) -> Unit,
    setRecoveryAvailableAt: (String?) -> Unit,
) {
    when (result) {
        is SecondFactorResult.SignedIn -> {
            // Stopped is set before onSignedIn, so the poll loop and submit stay inert even if the
            // callback triggers recomposition or navigation.
            setStopped(true)
            onSignedIn(result.auth)
        }
        is SecondFactorResult.WrongCode -> {
            // The field is emptied for a retry. If the server gives no attemptsLeft, the plain
            // "Wrong code" message is shown instead of a count.
            setCode("")
            result.attemptsLeft?.let { attempts ->
                setError(
                    app.localize(
                        "Неверный код. Осталось попыток: $attempts",
                        "Wrong code. Tries left: $attempts",
                        "Falscher Code. Verbleibende Versuche: $attempts",
                    ),
                )
            } ?: setError(app.localize("Неверный код", "Wrong code", "Falscher Code"))
        }
        is SecondFactorResult.Locked -> {
            setCode("")
            // Rounds seconds up to whole minutes. For example, 61 gives (61+59)/60 = 2, 60 gives
            // 1, and 0 gives 0.
            val minutes = (result.retryAfterSeconds + 59) / 60
            setError(
                app.localize(
                    "Слишком много неверных кодов. Попробуй через $minutes мин.",
                    "Too many wrong codes. Try again in $minutes min.",
                    "Zu viele falsche Codes. Versuche es in $minutes Min. erneut.",
                ),
            )
        }
        // Expired and Denied both end the step and hand a reason to the caller, which sends the
        // user back to the password stage.
        SecondFactorResult.Expired -> {
            setStopped(true)
            onCancelled(
                app.localize(
                    "Время на вход вышло. Введи пароль ещё раз.",
                    "The sign-in timed out. Enter your password again.",
                    "Die Anmeldung ist abgelaufen. Gib dein Passwort erneut ein.",
                ),
            )
        }
        SecondFactorResult.Denied -> {
            setStopped(true)
            onCancelled(
                app.localize(
                    "Вход отклонён на другом устройстве.",
                    "The sign-in was denied on another device.",
                    "Die Anmeldung wurde auf einem anderen Gerät abgelehnt.",
                ),
            )
        }
        is SecondFactorResult.RecoveryRequested -> setRecoveryAvailableAt(result.availableAt)
        is SecondFactorResult.Failed -> setError(
            if (result.code == "network") {
                // A Failed result with code "network" always shows this fixed text. Any other
                // failure shows the server's message, or the generic text if that message is
                // blank.
                app.localize("Нет связи с сервером", "No connection to the server", "Keine Verbindung zum Server")
            } else {
                result.message.ifBlank {
                    app.localize("Что-то пошло не так", "Something went wrong", "Etwas ist schiefgelaufen")
                }
            },
        )
        // Pending changes nothing. Poll results of this kind are already filtered out before
        // dispatch.
        SecondFactorResult.Pending -> Unit
    }
}

/** How long the desktop waits between poll attempts while a device challenge is pending. */
private const val POLL_INTERVAL_MS = 3_000L

/**
 * Parses an ISO-8601 instant and shows it in the system time zone with timeFormatter. If parsing
 * or formatting throws, it returns the input string unchanged.
 */
fun formatInstant(iso: String): String =
    runCatching { timeFormatter.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault(iso)
