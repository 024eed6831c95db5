/*
 * Builds one AppState per composition, kept across recompositions, and hands AppState the
 * application context rather than the Activity's.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun rememberAppState(): AppState {
    val context = LocalContext.current
    return remember {
        AppState().apply {
            AppState.setAppContext(context.applicationContext)
        }
    }
}
