/*
 * Drives one AppComponent through every SessionState against the stub server. Each step either
 * signs in with a login whose server answer selects a phase, or calls load() to reread the saved
 * session. Covered phases are SignedOut with no session file, Live, Verifying with a six-character
 * code, Error with the server's message, and Blocked after a failing sign-in. The last two steps
 * are Ended after the server ends the session and SignedOut for an unknown saved token, and both
 * delete the session file.
 */
package com.belvalor.desktop.app

import com.belvalor.pickle.data.network.ApiException
import com.belvalor.stubs.server.StubServer
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.jupiter.api.io.TempDir

class AppComponentTest {
    @Test
    fun `load and sign-in reach each phase from the server's answers`(@TempDir home: Path) = runBlocking {
        val server = StubServer.start(0)
        System.setProperty("pickle.home", home.toString())
        System.setProperty("pickle.api", server.baseUrl)
        val app = AppComponent(CoroutineScope(Dispatchers.Default))
        // A sign-in, or else load() rereading the saved session as on a restart, asks the server whose it is.
        suspend fun phaseAfter(login: String?): SessionState {
            if (login != null) app.completeSignIn(app.signIn(login, "pickle")) else app.load()
            // Loading is the only transient phase; whatever follows within 5 s is returned.
            withTimeout(5_000) { while (app.state() == SessionState.Loading) delay(10) }
            return app.state()
        }
        assertEquals(SessionState.SignedOut, phaseAfter(null))
        assertEquals("ann", (phaseAfter("ann") as SessionState.Live).session().username)
        assertEquals(6, (phaseAfter("dora") as SessionState.Verifying).code().length)
        assertEquals("The profile service is down", (phaseAfter("erin") as SessionState.Error).message())
        // signIn throws ApiException, yet the component has already switched to Blocked.
        assertFailsWith<ApiException> { app.signIn("carl", "pickle") }
        assertEquals(SessionState.Blocked, app.state())
        // Ended or unknown: dropped.
        phaseAfter("ann")
        // The admin endpoint ends the live session on the server with reason "Bye", and the next
        // load() reports that reason.
        val end = Request.Builder().url(server.baseUrl + "admin/end-session?login=ann&reason=Bye").post(ByteArray(0).toRequestBody())
        OkHttpClient().newCall(end.build()).execute().close()
        val session = home.resolve("session")
        assertEquals("Bye", (phaseAfter(null) as SessionState.Ended).reason())
        assertFalse(session.exists())
        // A session file holding a token the server does not know leads to SignedOut and is also
        // removed.
        session.writeText("unknown")
        assertEquals(SessionState.SignedOut, phaseAfter(null))
        assertFalse(session.exists())
        server.stop()
    }
}
