package com.synerel.two_d_admin

/**
 * One user from get_users.php; totalSales is for the date and sales time the list asked for.
 */
data class User(
    val id: Int,
    val username: String,
    val password: String,
    val commission: Int,
    val compensation: Int,
    val isActive: Boolean,
    val totalSales: Double
)
