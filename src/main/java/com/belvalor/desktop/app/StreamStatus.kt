package com.belvalor.desktop.app

import com.belvalor.pickle.domain.model.UserProfile

/** The phase of the app's session, which decides the window that is shown. */
sealed class StreamStatus {
    data object Loading : StreamStatus()
    data object SignedOut : StreamStatus()
    data object Offline : StreamStatus()
    data object Blocked : StreamStatus()
    /** The account must confirm [target] (an email address) with the code the server sent there. */
    class Verifying(private val code: String, private val target: String) : StreamStatus() {
        fun code() = code
        fun target() = target
    }
    class Error(private val message: String) : StreamStatus() {
        fun message() = message
    }
    class Ended(private val reason: String) : StreamStatus() {
        fun reason() = reason
    }
    class Live(private val session: UserProfile) : StreamStatus() {
        fun session() = session
    }
}
