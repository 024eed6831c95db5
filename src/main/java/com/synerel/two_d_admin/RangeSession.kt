/*
 * One session's identifier, name, profit or loss, and winning number string.
 */
package com.synerel.two_d_admin

data class RangeSession(
    val sessionId: Int,
    val sessionName: String,
    val profitLoss: Int,
    val winningNumber: String
)
