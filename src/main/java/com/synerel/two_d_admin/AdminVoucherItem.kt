package com.synerel.two_d_admin

/**
 * One voucher of a sub-user; totalAmount is a Double, shown without fraction digits.
 */
data class AdminVoucherItem(
    val id: Int,
    val voucherNo: Int,
    val itemCount: Int,
    val totalAmount: Double,
    val createdAt: String
)
