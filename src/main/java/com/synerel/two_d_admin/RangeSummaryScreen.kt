package com.synerel.two_d_admin

import androidx.compose.runtime.Composable

@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, userName: String, baseDate: String?) {
}
