/*
 * Holds broker names and their submitted records in memory, loads them once from SharedPreferences
 * through `AppState.appContext`, and rewrites both lists as JSON after every change. Each public
 * method except `forceReload` and `clearAll` calls `ensureLoaded` first. Submissions are merged by
 * number and stamped with the time of day. Queries filter records and sort them by that stamp.
 * Index-based lookups and deletes use the same sorted per-broker list that `getBrokerRecords`
 * returns.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences

import com.synerel.two_d_admin.ledger.AppState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject

object BrokerStore {
    data class Record(
        val brokerName: String,
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = ""
    )

    private val brokers = CopyOnWriteArrayList<String>()
    private val records = CopyOnWriteArrayList<Record>()
    /**
     * Set before reading, so a failed read or a missing context is not retried until `forceReload`
     * clears it.
     */
    private var loaded = false

    private fun prefs(): SharedPreferences? {
        val ctx = AppState.appContext ?: return null
        return ctx.getSharedPreferences("broker_store", Context.MODE_PRIVATE)
    }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val p = prefs() ?: return
        try {
            val bStr = p.getString("brokers", "[]") ?: "[]"
            val bArr = JSONArray(bStr)
            for (i in 0 until bArr.length()) brokers.add(bArr.getString(i))
        } catch (_: Throwable) {}
        // Records load in their own try block, so bad record JSON keeps the brokers already read.
        // A bad entry stops the loop but keeps earlier records.
        try {
            val rStr = p.getString("records", "[]") ?: "[]"
            val rArr = JSONArray(rStr)
            for (i in 0 until rArr.length()) {
                val o = rArr.getJSONObject(i)
                val itemsArr = o.getJSONArray("items")
                val items = mutableListOf<Pair<String, Int>>()
                for (j in 0 until itemsArr.length()) {
                    val item = itemsArr.getJSONObject(j)
                    items.add(item.getString("n") to item.getInt("a"))
                }
                records.add(Record(
                    brokerName = o.getString("brokerName"),
                    date = o.getString("date"),
                    timeOfDay = o.getString("timeOfDay"),
                    items = items,
                    total = o.getInt("total"),
                    timestamp = o.optString("timestamp", "")
                ))
            }
        } catch (_: Throwable) {}
    }

    /**
     * With no context this returns without writing, and the in-memory lists still hold the change.
     */
    private fun save() {
        val p = prefs() ?: return
        try {
            val bArr = JSONArray()
            brokers.forEach { bArr.put(it) }
            val rArr = JSONArray()
            records.forEach { r ->
                rArr.put(JSONObject().apply {
                    put("brokerName", r.brokerName)
                    put("date", r.date)
                    put("timeOfDay", r.timeOfDay)
                    val itemsArr = JSONArray()
                    r.items.forEach { (n, a) ->
                        itemsArr.put(JSONObject().apply {
                            put("n", n); put("a", a)
                        })
                    }
                    put("items", itemsArr)
                    put("total", r.total)
                    put("timestamp", r.timestamp)
                })
            }
            p.edit()
                .putString("brokers", bArr.toString())
                .putString("records", rArr.toString())
                .apply()
        } catch (_: Throwable) {}
    }

    fun getBrokers(): List<String> {
        ensureLoaded()
        return brokers.toList()
    }

    fun addBroker(name: String) {
        ensureLoaded()
        val cleaned = name.trim()
        // Names are trimmed and compared case-sensitively, so " Ann" and "Ann" count as the same
        // broker.
        if (cleaned.isNotEmpty() && cleaned !in brokers) {
            brokers.add(cleaned)
            save()
        }
    }

    fun addSubmission(brokerName: String, date: String, timeOfDay: String, items: List<Pair<String, Int>>) {
        ensureLoaded()
        // Merge items inside this submission by number
        val mergedItems = items.groupBy { it.first }
            .mapValues { it.value.sumOf { p -> p.second } }
            .entries.map { it.key to it.value }
            
        // The zero-padded 24-hour "HH:mm:ss" text sorts in time order within one day. Two
        // submissions in the same second get equal stamps.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val record = Record(
            brokerName = brokerName,
            date = date,
            timeOfDay = timeOfDay,
            items = mergedItems,
            total = mergedItems.sumOf { it.second },
            timestamp = timestamp
        )
        records.add(record)
        save()
    }

    fun getBrokerRecords(brokerName: String): List<Record> {
        ensureLoaded()
        return records.filter { it.brokerName == brokerName }.sortedBy { it.timestamp }
    }

    fun getAllRecordsForDateSession(date: String, timeOfDay: String): List<Record> {
        ensureLoaded()
        return records.filter { it.date == date && it.timeOfDay == timeOfDay }.sortedBy { it.timestamp }
    }

    fun deleteRecordByDetails(brokerName: String, date: String, timeOfDay: String, timestamp: String) {
        ensureLoaded()
        // Only the first match is removed when several records share all four fields.
        val r = records.find { it.brokerName == brokerName && it.date == date && it.timeOfDay == timeOfDay && it.timestamp == timestamp }
        if (r != null) {
            records.remove(r)
            // A broker's name is dropped once its last record goes.
            if (records.none { it.brokerName == brokerName }) {
                brokers.remove(brokerName)
            }
            save()
        }
    }

    fun getRecord(brokerName: String, index: Int): Record? {
        ensureLoaded()
        return getBrokerRecords(brokerName).getOrNull(index)
    }

    /**
     * Adds the amounts for each number across all brokers for one session. The parameter order is
     * time first, then date.
     */
    fun getSubmittedTotals(timeOfDay: String, date: String): Map<String, Int> {
        ensureLoaded()
        val totals = mutableMapOf<String, Int>()
        records.filter { it.timeOfDay == timeOfDay && it.date == date }.forEach { rec ->
            rec.items.forEach { (n, a) -> totals[n] = (totals[n] ?: 0) + a }
        }
        return totals
    }

    fun deleteBroker(brokerName: String) {
        ensureLoaded()
        brokers.remove(brokerName)
        records.removeAll { it.brokerName == brokerName }
        save()
    }

    fun deleteRecord(brokerName: String, index: Int) {
        ensureLoaded()
        // The index counts into the timestamp-sorted list for this broker, not into `records`.
        val r = getBrokerRecords(brokerName).getOrNull(index) ?: return
        records.remove(r)
        if (records.none { it.brokerName == brokerName }) {
            brokers.remove(brokerName)
        }
        save()
    }

    fun forceReload() {
        brokers.clear()
        records.clear()
        loaded = false
        ensureLoaded()
    }

    fun clearAll() {
        brokers.clear()
        records.clear()
        // Marking the store as loaded stops stored data from being read back over the emptied
        // lists. `save` then overwrites the stored data with empty arrays.
        loaded = true
        save()
    }
}
