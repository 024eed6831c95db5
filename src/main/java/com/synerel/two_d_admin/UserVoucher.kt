/*
 * Immutable record of one voucher's fields, read by UserVoucherAdapter to fill each list row.
 */
package com.synerel.two_d_admin

data class UserVoucher(
    val id: Int,
    val subUserId: Int,
    val subUserName: String,
    val subUserDisplayId: Int,
    val voucherNo: Int,
    val totalAmount: Double,
    val createdAt: String,
    val itemCount: Int
)
