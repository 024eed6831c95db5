/*
 * Keeps the list of sales times (name, commission, multiplier) in memory and in two
 * SharedPreferences stores, and can refresh it from a backend endpoint. Reads check the memory
 * cache first, then the AdminPrefs time_list JSON, then this store's own prefs. Saves write the
 * memory cache and both prefs, so the sources agree afterwards. The add and delete helpers read
 * the list through getSalesTimes, change it and write it back with saveSalesTimes. clearCache only
 * empties memory, which sends the next read back to prefs.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import com.synerel.two_d_admin.SalesTime
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object SalesTimeStore {
    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"
    
    /**
     * Null means not loaded yet. Once set, each getSalesTimes call returns it unchanged until
     * clearCache, saveSalesTimes or a successful backend fetch replaces it.
     */
    private var salesTimesCache: List<SalesTime>? = null
    
    fun getSalesTimes(context: Context): List<SalesTime> {
        // Return from memory cache if already loaded
        salesTimesCache?.let { return it }
        
        val list = mutableListOf<SalesTime>()

        // First try to get from AdminPrefs
        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // AdminPrefs "time_list" wins over this store's own prefs. It uses the keys time and
        // ratio, and its numeric id becomes a string. saveSalesTimes writes to both, so after
        // clearCache this source holds the saved list too.
        val timeListJson = adminPrefs.getString("time_list", null)
        if (timeListJson != null) {
            try {
                val array = org.json.JSONArray(timeListJson)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // getInt also accepts a numeric string, which is how saveSalesTimes writes the
                    // id. A non-numeric id such as "abc" throws here and sends the read to the
                    // fallback.
                    list.add(SalesTime(
                        id = obj.getInt("id").toString(),
                        name = obj.getString("time"),
                        commission = obj.getDouble("commission"),
                        multiplier = obj.getInt("ratio")
                    ))
                }
                salesTimesCache = list
                return list
            } catch (e: Exception) {
                e.printStackTrace()
                // Entries read before the bad one are dropped; the fallback below reads the whole list.
                list.clear()
            }
        }

        // Fallback to SalesTimeStore prefs
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields "[]", so a fresh install gives an empty list, and that empty list
        // is cached too.
        val json = prefs.getString(KEY_SALES_TIMES, "[]")
        try {
            val array = JSONArray(json ?: "[]")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(SalesTime(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    commission = obj.getDouble("commission"),
                    multiplier = obj.getInt("multiplier")
                ))
            }
        } catch (e: Exception) {
            // On a bad entry, the items read before it are kept and cached.
            e.printStackTrace()
        }
        salesTimesCache = list
        return list
    }
    
    /**
     * Blocking network call that runs on the caller's thread. A reply whose success field is true
     * replaces the memory cache but is not written to prefs.
     */
    fun fetchSalesTimesFromBackend(context: Context): List<SalesTime> {
        val list = mutableListOf<SalesTime>()
        try {
            val url = URL("https://ledger-backend.example/backend/get_time_settings.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val result = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                val json = JSONObject(result)
                if (json.getBoolean("success")) {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        list.add(SalesTime(
                            id = item.getInt("id").toString(),
                            name = item.getString("time"),
                            commission = item.getDouble("commission"),
                            multiplier = item.getInt("ratio")
                        ))
                    }
                    salesTimesCache = list
                }
            } else {
                 conn.disconnect()
            }
        } catch (e: Exception) {
            android.util.Log.e("SalesTimeStore", "Error fetching sales times: ${e.message}", e)
        }
        
        // The list is empty after a failure or an empty data array. In the second case the cache
        // was just set to an empty list, so getSalesTimes returns that empty cache rather than
        // reading prefs.
        if (list.isEmpty()) {
             return getSalesTimes(context)
        }
        return list
    }
    
    fun saveSalesTimes(context: Context, salesTimes: List<SalesTime>) {
        // Update memory cache
        salesTimesCache = salesTimes.toMutableList()
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray()
        for (salesTime in salesTimes) {
            val obj = JSONObject()
            obj.put("id", salesTime.id)
            obj.put("name", salesTime.name)
            obj.put("commission", salesTime.commission)
            obj.put("multiplier", salesTime.multiplier)
            array.put(obj)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_SALES_TIMES, array.toString()).apply()
        // getSalesTimes reads AdminPrefs time_list first, so the list goes there too, in its keys.
        val timeList = JSONArray()
        for (salesTime in salesTimes) {
            timeList.put(JSONObject().put("id", salesTime.id).put("time", salesTime.name)
                .put("commission", salesTime.commission).put("ratio", salesTime.multiplier))
        }
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("time_list", timeList.toString()).apply()
    }
    
    fun addSalesTime(context: Context, salesTime: SalesTime) {
        // There is no duplicate check: an id already present is appended again.
        val list = getSalesTimes(context).toMutableList()
        list.add(salesTime)
        saveSalesTimes(context, list)
    }
    
    fun deleteSalesTime(context: Context, id: String) {
        // Removes every entry with this id; an unknown id saves the list unchanged.
        val list = getSalesTimes(context).filter { it.id != id }
        saveSalesTimes(context, list)
    }
    
    fun clearCache() {
        salesTimesCache = null
    }
}
