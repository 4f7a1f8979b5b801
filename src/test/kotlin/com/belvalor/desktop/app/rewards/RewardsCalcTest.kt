/*
 * RewardsCalc.claimableCount gives 0 for a null wallet and otherwise counts rewards that are
 * claimable and not yet claimed. Here only reward "a" qualifies, so the count is 1.
 */
package com.belvalor.desktop.app.rewards

import com.belvalor.pickle.data.network.RewardDto
import com.belvalor.pickle.data.network.WalletDto
import kotlin.test.Test
import kotlin.test.assertEquals

class RewardsCalcTest {
    @Test
    fun `counts rewards that are claimable and not yet claimed`() {
        assertEquals(0, RewardsCalc.claimableCount(null))
        val wallet = WalletDto(10, listOf(
            RewardDto("a", "daily", "A", 5, claimable = true),
            RewardDto("b", "level", "B", 5, claimable = true, claimed = true),
            RewardDto("c", "level", "C", 5, claimable = false),
        ))
        assertEquals(1, RewardsCalc.claimableCount(wallet))
    }
}
