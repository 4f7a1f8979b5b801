/*
 * Pins TwoFactorRules. Only a code of exactly six digits submits by itself; five or seven digits
 * and backup codes do not. canSubmit also accepts codes shaped like backup-0001 or ABCD1234. It
 * rejects empty input, five digits, a letter among digits, a bare backup, and codes containing a
 * space or an underscore.
 */
package com.belvalor.pickle.data.network

import kotlin.test.Test
import kotlin.test.assertEquals

class TwoFactorRulesTest {
    @Test
    fun onlySixDigitsSubmitByThemselves() {
        mapOf("123456" to true, "12345" to false, "1234567" to false, "backup-0001" to false)
            .forEach { (code, expected) -> assertEquals(expected, TwoFactorRules.submitsByItself(code), code) }
    }

    @Test
    fun sixDigitsOrABackupCodeOfEightCanBeSubmitted() {
        mapOf("123456" to true, "backup-0001" to true, "ABCD1234" to true, "" to false, "12345" to false, "12a456" to false,
            "backup" to false, "back up-01" to false, "abc_defgh" to false)
            .forEach { (code, expected) -> assertEquals(expected, TwoFactorRules.canSubmit(code), code) }
    }
}
