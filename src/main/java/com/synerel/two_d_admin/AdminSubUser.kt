/*
 * Immutable record of one sub user's commission rate, active state and sales totals.
 */
package com.synerel.two_d_admin

data class AdminSubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int,
    val isActive: Boolean,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double
)
