package com.synerel.two_d_admin.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SellerPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One user's numbers for one date and session.
 */
data class CustomerList(
    val customerName: String,
    val date: String,
    val time: String,
    val items: List<Pair<String, Int>>
)

/**
 * Ledger state for the selected date and session, read from SellerPrefs on every access.
 */
class AppState {
    companion object {
        private var context: Context? = null

        // Read by the stores, which have no context of their own.
        val appContext: Context?
            get() = context

        fun setAppContext(ctx: Context) {
            context = ctx
        }
    }

    val currentDateString: String
        get() = appContext?.let { SellerPrefs.getSelectedDate(it) } ?: ""

    val currentTime: String
        get() = appContext?.let { SellerPrefs.getCurrentSalesTimeId(it) } ?: "0"

    // Effect key: bumping it reruns the loaders keyed on it.
    var refreshKey by mutableStateOf(0)
        private set

    var allLists by mutableStateOf<List<CustomerList>>(emptyList())
        private set

    private val sessionId: Int
        get() = currentTime.toIntOrNull() ?: 0

    /**
     * Drops the cached totals of the current date and session, so the next load asks the server.
     */
    fun notifyDataChanged() {
        LedgerDataStore.clearCacheForDate(currentDateString, sessionId)
        refreshKey++
    }

    suspend fun getAggregatedNumbersForToday(): Map<String, Int> {
        val ctx = appContext ?: return emptyMap()
        return LedgerDataStore.fetchAggregatedNumbers(ctx, currentDateString, sessionId)
    }

    /**
     * Totals per number as pairs; also reloads allLists, one entry per user.
     */
    suspend fun loadAggregatedData(): List<Pair<String, Int>> {
        val ctx = appContext ?: return emptyList()
        val date = currentDateString
        val time = currentTime
        val session = sessionId
        allLists = withContext(Dispatchers.IO) {
            LedgerDataStore.fetchAllUsers(ctx, date, session).map { (id, name) ->
                CustomerList(name, date, time, LedgerDataStore.fetchUserNumbers(ctx, id, date, session).toList())
            }
        }
        return LedgerDataStore.fetchAggregatedNumbers(ctx, date, session).toList()
    }
}
