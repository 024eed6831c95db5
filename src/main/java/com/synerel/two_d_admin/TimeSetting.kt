/*
 * Holds one time setting row from the server, with a changeable active flag.
 */
package com.synerel.two_d_admin

data class TimeSetting(
    val id: Int,
    val time: String,
    val commission: Int,
    val ratio: Int,
    var isActive: Boolean = false
)
