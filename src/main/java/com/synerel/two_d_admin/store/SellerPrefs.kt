package com.synerel.two_d_admin.store

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the date and session picked on the admin dashboard from AdminPrefs.
 */
object SellerPrefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    /**
     * An empty or missing selected_date falls back to today in yyyy-MM-dd.
     */
    fun getSelectedDate(ctx: Context): String {
        val date = prefs(ctx).getString("selected_date", "") ?: ""
        return date.ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    }

    /**
     * The stored Int id as a String, "0" when none is stored.
     */
    fun getCurrentSalesTimeId(ctx: Context): String =
        prefs(ctx).getInt("selected_time_id", 0).toString()
}
