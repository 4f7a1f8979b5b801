package com.belvalor.desktop.app.rewards

import com.belvalor.pickle.data.network.WalletDto

object RewardsCalc {
    /** Claimable and not yet claimed; 0 before the wallet loads. */
    fun claimableCount(state: WalletDto?): Int = state?.rewards?.count { it.claimable && !it.claimed } ?: 0
}
