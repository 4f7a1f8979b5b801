package com.belvalor.desktop.app

import com.belvalor.pickle.domain.model.UserProfile

/** The phase of the app's session, which decides the window that is shown. */
sealed class SessionState {
    data object Loading : SessionState()
    data object SignedOut : SessionState()
    data object Offline : SessionState()
    data object Blocked : SessionState()
    /** The account must confirm [target] (an email address) with the code the server sent there. */
    class Verifying(private val code: String, private val target: String) : SessionState() {
        fun code() = code
        fun target() = target
    }
    class Error(private val message: String) : SessionState() {
        fun message() = message
    }
    class Ended(private val reason: String) : SessionState() {
        fun reason() = reason
    }
    class Live(private val session: UserProfile) : SessionState() {
        fun session() = session
    }
}
