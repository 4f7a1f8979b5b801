/*
 * Tests TwoFactorApi against its own StubServer on a free port. A Network client is used only to
 * log in and get a fresh challenge. The stub asks for a second factor for one login only. It
 * accepts 123456 or an unused backup code. Its admin 2fa routes let the test act as the phone.
 * JUnit builds a new instance for each test, so each test gets a fresh server and stops it
 * afterwards.
 */
package com.belvalor.pickle.data.network

import com.belvalor.pickle.data.network.SecondFactorResult.*
import com.belvalor.pickle.domain.model.TwoFactorChallenge
import com.belvalor.stubs.server.StubServer
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TwoFactorApiTest {
    private val server = StubServer.start(0)
    private val client = OkHttpClient()
    private val api = TwoFactorApi(client, server.baseUrl)
    private val network = Network(server.baseUrl) { null }

    @AfterTest fun stop() = server.stop()

    private suspend fun login(): AuthResponse = requireData(network.api().login(LoginRequest("bob", "pickle")))
    private suspend fun challenge(): TwoFactorChallenge = assertNotNull(login().challenge)
    /**
     * Posts an empty body to the stub's admin route, which sets approve or deny on the login's
     * newest challenge that has not expired.
     */
    private fun operator(action: String) =
        client.newCall(Request.Builder().url("${server.baseUrl}admin/2fa/$action?login=bob").post(ByteArray(0).toRequestBody()).build()).execute().close()

    @Test
    fun typedCodeSignsInAndTrustSkipsTheNextChallenge() = runBlocking<Unit> {
        val wrong = challenge()
        // The stub gives a challenge 5 attempts. The first wrong code leaves 4 and the next three
        // leave 1. The fifth brings the count to 0, resets it to 5 and locks for 120000 ms,
        // reported as (120000 + 999) / 1000 = 120 seconds.
        assertEquals(WrongCode(4), api.verify(wrong, "000000", trustDevice = false))
        repeat(3) { api.verify(wrong, "000000", trustDevice = false) }
        assertEquals(Locked(120), api.verify(wrong, "000000", trustDevice = false))
        // While the lock lasts, even the right code is answered with Locked.
        assertIs<Locked>(api.verify(wrong, "123456", trustDevice = false))

        // A backup code works once. trustDevice adds the caller's host to the stub's trusted set,
        // so the next login returns a token with no challenge.
        val signedIn = assertIs<SignedIn>(api.verify(challenge(), "backup-0001", trustDevice = true))
        assertEquals("bob", signedIn.auth.user?.username)
        assertNotNull(login().token)
    }

    @Test
    fun thePhoneApprovesOrDenies() = runBlocking<Unit> {
        val approved = challenge()
        // Before the phone decides, the stub answers poll with 202 pending, which is expected as
        // Pending.
        assertEquals(Pending, api.poll(approved, trustDevice = false))
        operator("approve")
        assertNotNull(assertIs<SignedIn>(api.poll(approved, trustDevice = false)).auth.token)

        val denied = challenge()
        operator("deny")
        assertEquals(Denied, api.poll(denied, trustDevice = false))
        // The stub refuses a denied challenge before it looks at the code, so verify also gives
        // Denied.
        assertEquals(Denied, api.verify(denied, "123456", trustDevice = false))
    }

    @Test
    fun recoveryExpiryAndNoNetwork() = runBlocking<Unit> {
        val challenge = challenge()
        // The first recovery request sets the time to now plus 86400 seconds. toHours truncates,
        // so the gap reads as 23 or 24 depending on elapsed milliseconds.
        val at = Instant.parse(assertNotNull(assertIs<RecoveryRequested>(api.requestRecovery(challenge)).availableAt))
        assertTrue(Duration.between(Instant.now(), at).toHours() in 23..24)
        // A new login's challenge carries the same recovery time, because the stub keeps it once
        // it is set.
        assertEquals(at.toString(), challenge().recoveryAvailableAt)

        // An unknown challenge token gets the stub's 410 expired, which is expected as Expired.
        assertEquals(Expired, api.verify(TwoFactorChallenge("gone"), "123456", trustDevice = false))

        // A port freed after binding has no listener, so the request cannot connect and must come
        // back as Failed with the code network.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = TwoFactorApi(client, "http://127.0.0.1:$closedPort/").poll(challenge, trustDevice = false)
        assertEquals("network", assertIs<Failed>(offline).code)
    }
}
