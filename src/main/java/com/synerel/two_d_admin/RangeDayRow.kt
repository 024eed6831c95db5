/*
 * One day's row: its sessions plus a single day profit figure.
 */
package com.synerel.two_d_admin

data class RangeDayRow(
    val day: String,
    val date: String,
    val sessions: List<RangeSession>,
    val dayProfit: Int
)
