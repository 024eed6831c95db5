/*
 * Shows a two-column table of names and amounts taken from AppState, with the grand total fixed at
 * the bottom. The effect keyed on refreshKey asks AppState to reload. Because allLists is Compose
 * state, the table recomposes when the new lists arrive. Each user's amount is the sum of the Int
 * in every pair of that user's items, and the grand total adds those amounts.
 */
package com.synerel.two_d_admin.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ledger.BackNavigationIcon

/**
 * Each user's total for the selected date and sales time, and the grand total.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(appState: AppState, onClose: () -> Unit) {
    // loadAggregatedData refreshes allLists, one entry per user.
    LaunchedEffect(appState.refreshKey) {
        // The per-number pairs this returns are not used here; only the allLists it sets feeds
        // this screen.
        appState.loadAggregatedData()
    }
    // For example, items ("12", 500) and ("34", 200) give 700 for that user. A user with no items
    // shows 0.
    val totals = appState.allLists.map { it.customerName to it.items.sumOf { item -> item.second } }
    // Recomputed on every recomposition from the current allLists, so it always matches the rows
    // shown. No users gives 0.
    val grandTotal = totals.sumOf { it.second }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Account") },
                navigationIcon = { BackNavigationIcon(onClose) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp)
            ) {
                Text("အမည်", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            LazyColumn(modifier = Modifier.weight(1f)) {
                // Names are shown as given, so two users with the same name get two separate rows.
                items(totals) { (name, total) ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Text(name, Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp)
                        Text(total.toString(), Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp)
                    }
                }
            }

            Text(
                text = "စုစုပေါင်း: $grandTotal",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(12.dp),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
