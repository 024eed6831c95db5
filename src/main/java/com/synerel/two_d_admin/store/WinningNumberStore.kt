/*
 * Keeps winning numbers per date and session on a backend and in a local SharedPreferences cache.
 * Saves and deletes change the cache first on the caller's thread, then send a form POST from a
 * new thread and post the callback to the main thread whatever the outcome. Fetches run a GET on
 * the calling thread with short timeouts, refresh the cache from a successful answer and otherwise
 * return the cached value. The cache is one JSON string under a single key, mapping each date to
 * an object of session id to number, and each local write parses and rewrites that whole string.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object WinningNumberStore {
    private const val PREFS_NAME = "winning_numbers_cache"
    /**
     * Holds the entire cache as a single JSON string, so concurrent read-modify-write cycles on it
     * must not interleave.
     */
    private const val KEY_WINNING_NUMBERS = "winning_numbers"
    private const val BASE_URL = "https://lottery-backend.example/backend/"
    private const val TAG = "WinningNumberStore"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Save winning number (Server + Local Cache); onDone runs on the main thread once the server
    // has answered or the request has failed
    fun saveWinningNumber(context: Context, date: String, timeId: String, number: String, onDone: () -> Unit) {
        // 1. Save locally first
        saveToLocalCache(context, date, timeId, number)

        // 2. Save to server in background
        Thread {
            try {
                // Save and delete post to the same endpoint; only the action field tells them
                // apart.
                val url = URL(BASE_URL + "save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Each value is URL-encoded so characters such as & or = cannot split the form
                // fields; for example, number "0&1" is sent as 0%261.
                val postData = "date=${URLEncoder.encode(date, "UTF-8")}&session_id=${URLEncoder.encode(timeId, "UTF-8")}&number=${URLEncoder.encode(number, "UTF-8")}&action=save"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode sends the request and waits for the status; only a 200 body
                // is read, and other codes are just logged.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()
                    Log.d(TAG, "Save response: $response")
                } else {
                    Log.e(TAG, "Save failed with code: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Save error: ${e.message}", e)
            }
            // Reached after success, an HTTP error or an exception alike, so onDone is posted once
            // per call.
            Handler(Looper.getMainLooper()).post(onDone)
        }.start()
    }

    // Get winning number (returns the server's number when available, otherwise the cached one)
    fun getWinningNumber(context: Context, date: String, timeId: String): String {
        // Read before the request so the fallback value is ready however the network call ends.
        val cachedNumber = getFromLocalCache(context, date, timeId)

        try {
            val urlStr = "${BASE_URL}get_winning_numbers.php?date=${URLEncoder.encode(date, "UTF-8")}&session_id=${URLEncoder.encode(timeId, "UTF-8")}"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Shorter than the 10-second write timeouts because this call blocks its caller until
            // the server answers or a timeout passes.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                val json = JSONObject(response)
                // A number counts only when the body looks like
                // {"status":"success","data":{"number":...}}; a non-JSON body throws into the
                // catch, and any other shape falls through, both ending at the cached value.
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.optJSONObject("data")
                    if (data != null && data.has("number")) {
                        val serverNum = data.getString("number")
                        // Update local cache with fresh server data
                        saveToLocalCache(context, date, timeId, serverNum)
                        return serverNum
                    }
                }
            }
            // Reached on a non-200 status or a body without a usable number.
            conn.disconnect()
        } catch (e: Exception) {
            // If the server fails, the cached number is returned
            Log.e(TAG, "Get error: ${e.message}")
        }

        // Empty string when neither the server nor the cache has a number for this date and
        // session.
        return cachedNumber
    }

    // onDone runs on the main thread once the server has answered or the request has failed
    fun deleteWinningNumber(context: Context, date: String, timeId: String, onDone: () -> Unit) {
        // Delete from local storage
        deleteFromLocalCache(context, date, timeId)

        Thread {
            try {
                val url = URL(BASE_URL + "save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Unlike a save, no number field is sent.
                val postData = "date=${URLEncoder.encode(date, "UTF-8")}&session_id=${URLEncoder.encode(timeId, "UTF-8")}&action=delete"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()
                    Log.d(TAG, "Delete response: $response")
                } else {
                    Log.e(TAG, "Delete failed with code: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Delete error: ${e.message}", e)
            }
            // Posted whatever the outcome, so the caller cannot tell from onDone whether the
            // server deleted the entry.
            Handler(Looper.getMainLooper()).post(onDone)
        }.start()
    }

    // === Local Cache Methods ===

    // Saves and deletes share one lock: each reads, changes and writes the whole JSON string, and a
    // save on the main thread can meet a fetch's refresh on a background thread.
    @Synchronized
    private fun saveToLocalCache(context: Context, date: String, timeId: String, number: String) {
        val prefs = getPrefs(context)
        // A missing key reads as "{}", so the first save starts from an empty map.
        val jsonStr = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val json = JSONObject(jsonStr)

        // Ensure structure: "date" -> { "TIME1": "number", "TIME2": "number" }
        val dateObj = json.optJSONObject(date) ?: JSONObject()
        // For example, saving date "d1", session "T1", number "45" into {} gives
        // {"d1":{"T1":"45"}}; saving "T1" again overwrites that one value.
        dateObj.put(timeId, number)
        json.put(date, dateObj)

        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following read sees the new value.
        prefs.edit().putString(KEY_WINNING_NUMBERS, json.toString()).apply()
    }

    private fun getFromLocalCache(context: Context, date: String, timeId: String): String {
        val prefs = getPrefs(context)
        val jsonStr = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val json = JSONObject(jsonStr)
        val dateObj = json.optJSONObject(date)
        // Returns "" when the date or the session is absent.
        return dateObj?.optString(timeId, "") ?: ""
    }

    @Synchronized
    private fun deleteFromLocalCache(context: Context, date: String, timeId: String) {
        val prefs = getPrefs(context)
        val jsonStr = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val json = JSONObject(jsonStr)
        val dateObj = json.optJSONObject(date)
        if (dateObj != null) {
            dateObj.remove(timeId)
            // Dropping an empty date object keeps the map free of dates with no sessions; deleting
            // "T1" from {"d1":{"T1":"45"}} leaves {}.
            if (dateObj.length() == 0) {
                json.remove(date)
            } else {
                json.put(date, dateObj)
            }
        }
        // Written back even when the date was absent, which leaves the stored content the same.
        prefs.edit().putString(KEY_WINNING_NUMBERS, json.toString()).apply()
    }

    // Get all locally cached winning numbers, grouped by date
    fun getAllWinningNumbers(context: Context): Map<String, Map<String, String>> {
        val prefs = getPrefs(context)
        val jsonStr = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val json = JSONObject(jsonStr)
        val result = mutableMapOf<String, Map<String, String>>()

        // Expects every top-level value to be an object of strings, the shape the save path
        // writes; getJSONObject throws on anything else.
        for (dateKey in json.keys()) {
            val dateObj = json.getJSONObject(dateKey)
            val timeMap = mutableMapOf<String, String>()
            for (timeKey in dateObj.keys()) {
                timeMap[timeKey] = dateObj.getString(timeKey)
            }
            result[dateKey] = timeMap
        }
        return result
    }

    /**
     * Clears every key in this preferences file, not only the cached map, and sends nothing to the
     * server.
     */
    fun clearAll(context: Context) {
        val prefs = getPrefs(context)
        prefs.edit().clear().apply()
    }
}
