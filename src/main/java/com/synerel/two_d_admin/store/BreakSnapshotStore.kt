/*
 * Keeps two lists of number/amount pairs for each date and time slot in private SharedPreferences,
 * each stored as a JSON array string. `save` writes both lists in one edit under keys built from
 * the date and time. `getFirst` and `getSecond` decode them again, and `clear` drops both keys.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object BreakSnapshotStore {
    private const val PREFS = "break_snapshot_store"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Date and time are joined with underscores, so date "d1" and time "am" give "first_d1_am".
     */
    private fun keyFirst(date: String, time: String) = "first_${date}_$time"
    private fun keySecond(date: String, time: String) = "second_${date}_$time"

    fun save(ctx: Context, date: String, time: String, first: List<Pair<String, Int>>, second: List<Pair<String, Int>>) {
        prefs(ctx).edit()
            .putString(keyFirst(date, time), pairsToJson(first))
            .putString(keySecond(date, time), pairsToJson(second))
            .apply()
    }

    fun getFirst(ctx: Context, date: String, time: String): List<Pair<String, Int>> =
        prefs(ctx).getString(keyFirst(date, time), null)?.let(::jsonToPairs) ?: emptyList()

    fun getSecond(ctx: Context, date: String, time: String): List<Pair<String, Int>> =
        prefs(ctx).getString(keySecond(date, time), null)?.let(::jsonToPairs) ?: emptyList()

    fun clear(ctx: Context, date: String, time: String) {
        prefs(ctx).edit()
            .remove(keyFirst(date, time))
            .remove(keySecond(date, time))
            .apply()
    }

    private fun pairsToJson(data: List<Pair<String, Int>>): String {
        val arr = JSONArray()
        // Each pair becomes an object, so ("12", 500) is written as {"n":"12","a":500}.
        data.forEach { (n, a) ->
            arr.put(JSONObject().apply { put("n", n); put("a", a) })
        }
        return arr.toString()
    }

    /**
     * Any malformed entry makes the whole list come back empty rather than partly read.
     */
    private fun jsonToPairs(s: String): List<Pair<String, Int>> = try {
        val arr = JSONArray(s)
        List(arr.length()) {
            val o = arr.getJSONObject(it)
            o.getString("n") to o.getInt("a")
        }
    } catch (_: Throwable) { emptyList() }
}
