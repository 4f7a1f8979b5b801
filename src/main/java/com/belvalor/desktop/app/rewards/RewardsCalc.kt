package com.belvalor.desktop.app.rewards

import com.belvalor.pickle.data.network.WalletDto

object RewardsCalc {
    /** Rewards that can be claimed now and are not claimed yet; 0 while the wallet is not loaded. */
    fun claimableCount(state: WalletDto?): Int = state?.rewards?.count { it.claimable && !it.claimed } ?: 0
}
