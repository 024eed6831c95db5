/*
 * Holds one session's summary, broker and total profit-and-loss figures as integers.
 */
package com.synerel.two_d_admin

data class MyAccountSession(
    val sessionId: String,
    val sessionName: String,
    val summaryProfitLoss: Int,
    val brokerProfitLoss: Int,
    val totalProfitLoss: Int
)
