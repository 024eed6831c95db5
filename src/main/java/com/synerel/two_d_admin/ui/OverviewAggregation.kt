package com.synerel.two_d_admin.ui

import com.synerel.two_d_admin.ledger.AppState

// Totals for every two-digit number, sorted by number
internal suspend fun loadAggregatedTotals(appState: AppState): List<Pair<String, Int>> {
    // Build map for all 100 twoD numbers initialized to 0
    val numberToTotal = (0..99).associate { it.toString().padStart(2, '0') to 0 }.toMutableMap()
    val agg = appState.getAggregatedNumbersForToday()
    agg.forEach { (k, v) -> numberToTotal[k] = v }
    // Keys are zero-padded, so sorting the strings gives numeric order, e.g. "07" before "10".
    // Numbers missing from agg stay 0.
    return numberToTotal.toList().sortedBy { it.first }
}
