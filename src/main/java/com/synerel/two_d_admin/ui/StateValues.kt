package com.synerel.two_d_admin.ui

import androidx.compose.runtime.MutableState

// Current values of the break screen's states.
internal fun breakTextValue(state: MutableState<String>): String = state.value

internal fun commissionRateValue(state: MutableState<Double>): Double = state.value

internal fun winningNumberValue(state: MutableState<String>): String = state.value

internal fun multiplierValue(state: MutableState<Int>): Int = state.value
