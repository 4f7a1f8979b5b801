package com.belvalor.pickle.domain.model

import kotlinx.serialization.Serializable

data class Hashtag(val tag: String, val uses: Int, val followed: Boolean)

@Serializable
data class TwoFactorChallenge(
    val challengeToken: String,
    /** True when the account's phone can approve this sign-in. */
    val canApprove: Boolean = false,
    /** ISO instant after which the password alone will do, once recovery was requested. */
    val recoveryAvailableAt: String? = null,
)
