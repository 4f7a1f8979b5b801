/*
 * Sends each second-factor step as a JSON POST over the plain OkHttp client and turns the HTTP
 * answer into one SecondFactorResult. A 200 answer with a token means signed in, and a 200 answer
 * with recoveryAvailableAt means recovery was requested. Other statuses are read as ApiError, and
 * its error string picks the case, while an I/O failure becomes Failed("network"). TwoFactorRules
 * decides on the client when a typed code is ready to send through verify; poll fits challenges
 * the phone can approve and returns Pending until it does.
 */
package com.belvalor.pickle.data.network

import com.belvalor.pickle.domain.model.TwoFactorChallenge
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The server's answer to one second-factor step. */
sealed class SecondFactorResult {
    /**
     * Carries the whole AuthResponse decoded from the same 200 body that held the token.
     */
    data class SignedIn(val auth: AuthResponse) : SecondFactorResult()
    data class WrongCode(val attemptsLeft: Int?) : SecondFactorResult()
    /**
     * retryAfterSeconds is 0 when the server's error left it out.
     */
    data class Locked(val retryAfterSeconds: Int) : SecondFactorResult()
    data object Expired : SecondFactorResult()
    data object Denied : SecondFactorResult()
    data class RecoveryRequested(val availableAt: String?) : SecondFactorResult()
    /**
     * code is the server's error string, "http_" plus the status when there is none, "answer" for
     * a 200 without token or recovery field, or "network".
     */
    data class Failed(val code: String, val message: String) : SecondFactorResult()
    /** Not approved on the other device yet. */
    data object Pending : SecondFactorResult()
}

/** The second factor of sign-in: a typed code, approval on another device, or recovery. */
class TwoFactorApi(private val client: OkHttpClient, private val baseUrl: String = apiBaseUrl()) {
    suspend fun verify(challenge: TwoFactorChallenge, code: String, trustDevice: Boolean): SecondFactorResult =
        post("auth/2fa/verify", buildJsonObject {
            put("challengeToken", challenge.challengeToken); put("code", code); put("trustDevice", trustDevice)
        })

    /**
     * No code is sent; repeated polls answer Pending until the sign-in is approved on the other
     * device.
     */
    suspend fun poll(challenge: TwoFactorChallenge, trustDevice: Boolean): SecondFactorResult =
        post("auth/2fa/poll", buildJsonObject { put("challengeToken", challenge.challengeToken); put("trustDevice", trustDevice) })

    suspend fun requestRecovery(challenge: TwoFactorChallenge): SecondFactorResult =
        post("auth/2fa/recovery", buildJsonObject { put("challengeToken", challenge.challengeToken) })

    /**
     * The blocking execute() runs on Dispatchers.IO. The path is appended to baseUrl with no
     * separator, so baseUrl must end with a slash.
     */
    private suspend fun post(path: String, body: JsonObject): SecondFactorResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        try {
            // use closes the response whichever branch returns.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Only status 200 counts as an answer; any other status, including other 2xx
                // codes, is read as an error below.
                if (response.code == 200) {
                    // A body that is not a JSON object becomes null here and ends in
                    // Failed("answer", text).
                    val json = runCatching { ApiJson.parseToJsonElement(text).jsonObject }.getOrNull()
                    // return@use leaves the lambda with this result, so the error mapping below
                    // runs only for non-200 statuses.
                    return@use when {
                        json?.get("token") != null -> SecondFactorResult.SignedIn(ApiJson.decodeFromJsonElement(AuthResponse.serializer(), json))
                        json?.containsKey("recoveryAvailableAt") == true ->
                            SecondFactorResult.RecoveryRequested(json["recoveryAvailableAt"]?.jsonPrimitive?.contentOrNull)
                        else -> SecondFactorResult.Failed("answer", text)
                    }
                }
                // When parseError yields no ApiError, error is null and the else branch gives
                // Failed("http_<status>", "").
                val error = parseError(response.code, text).error
                when (error?.error) {
                    "pending" -> SecondFactorResult.Pending
                    "wrong_code" -> SecondFactorResult.WrongCode(error.attemptsLeft)
                    "locked" -> SecondFactorResult.Locked(error.retryAfterSeconds ?: 0)
                    "expired" -> SecondFactorResult.Expired
                    "denied" -> SecondFactorResult.Denied
                    else -> SecondFactorResult.Failed(error?.error ?: "http_${response.code}", error?.message.orEmpty())
                }
            }
        } catch (e: IOException) {
            // Only IOException becomes a result; any other exception thrown above leaves the
            // method.
            SecondFactorResult.Failed("network", e.message.orEmpty())
        }
    }
}

/** Six digits go by themselves; a backup code (letters, digits, dashes, 8 or more) waits for the button. */
object TwoFactorRules {
    /**
     * Regex.matches needs the whole string to match, so "1234567" is neither a TOTP nor a backup
     * code (seven characters), while "12345678" matches only the backup pattern.
     */
    private val totp = Regex("\\d{6}")
    private val backup = Regex("[A-Za-z0-9-]{8,}")

    fun submitsByItself(code: String): Boolean = totp.matches(code)
    /**
     * "123456" can submit and submits by itself; "ab12-cd34" can submit but waits for the button;
     * "12345" cannot submit at all.
     */
    fun canSubmit(code: String): Boolean = submitsByItself(code) || backup.matches(code)
}
