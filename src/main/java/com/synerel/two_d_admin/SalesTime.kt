package com.synerel.two_d_admin

/**
 * One sales session; id is a String, compared with SellerPrefs' current session id.
 */
data class SalesTime(
    val id: String,
    val name: String,
    val commission: Double,
    val multiplier: Int
)
