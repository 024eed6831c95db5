/*
 * Fetches per-number amounts and user lists from a backend over HTTP GET and parses their JSON
 * replies into Kotlin collections. Each request builds an optional query from the session id and
 * date and opens a connection with 10-second timeouts. It reads the data array only when the reply
 * is 200 and its status field is "success". Only the aggregated totals are cached in memory, under
 * a date_session key shared with clearCacheForDate; the other two fetches go to the network on
 * every call. Failures are printed and yield an empty or partial result instead of an exception.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object LedgerDataStore {
    
    private const val BASE_URL = "https://ledger-backend.example/backend/"
    
    /**
     * Keyed as date_sessionId, so a date of "" with session 0 gives "_0". It is a
     * ConcurrentHashMap, so coroutines can read and write it at the same time. Two concurrent
     * misses for one key both hit the network, and the later put wins.
     */
    private val cache = ConcurrentHashMap<String, Map<String, Int>>()
    
    /**
     * Runs on Dispatchers.IO so the blocking connection stays off the caller's thread. When a
     * number appears more than once in the data array, each entry overwrites the last, so only the
     * final amount for that number is kept.
     */
    suspend fun fetchAggregatedNumbers(context: Context, date: String, sessionId: Int): Map<String, Int> = withContext(Dispatchers.IO) {
        val cacheKey = "${date}_${sessionId}"
        cache[cacheKey]?.let { return@withContext it }

        val result = mutableMapOf<String, Int>()
        var loaded = false
        
        var conn: HttpURLConnection? = null
        try {
            val endpoint = "${BASE_URL}get_admin_aggregated_numbers.php"
            val queryParams = mutableListOf<String>()
            // A session id of 0 or below and an empty date are left out. Session 3 with no date
            // gives ?session_id=3, and with neither the URL has no query at all.
            if (sessionId > 0) queryParams.add("session_id=$sessionId")
            if (date.isNotEmpty()) queryParams.add("date=$date")
            val queryString = if (queryParams.isNotEmpty()) "?${queryParams.joinToString("&")}" else ""
            val url = URL("$endpoint$queryString")
            
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                
                if (json.has("status") && json.getString("status") == "success") {
                    loaded = true
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        val number = item.getString("number")
                        val amount = item.getInt("amount")
                        result[number] = amount
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A parse failure partway through the array throws away the entries already read. The
            // other two fetches keep theirs instead.
            return@withContext emptyMap()
        } finally {
            conn?.disconnect()
        }
        
        val aggregated = result.toMap()
        // Only a successful reply is cached. After a non-200 reply or a status other than "success"
        // the empty map is returned, and the next call asks the server again.
        if (loaded) cache[cacheKey] = aggregated
        aggregated
    }
    
    /**
     * Blocking call with no dispatcher switch, so the caller must run it off Android's main
     * thread. Each user becomes an (id, username) pair in server order.
     */
    internal fun fetchAllUsers(context: Context, date: String, sessionId: Int): List<Pair<Int, String>> {
        val users = mutableListOf<Pair<Int, String>>()
        
        var conn: HttpURLConnection? = null
        try {
            val endpoint = "${BASE_URL}get_users.php"
            val queryParams = mutableListOf<String>()
            if (sessionId > 0) queryParams.add("session_id=$sessionId")
            if (date.isNotEmpty()) queryParams.add("date=$date")
            val queryString = if (queryParams.isNotEmpty()) "?${queryParams.joinToString("&")}" else ""
            val url = URL("$endpoint$queryString")
            
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val user = data.getJSONObject(i)
                        users.add(user.getInt("id") to user.getString("username"))
                    }
                }
            }
        } catch (e: Exception) {
            // Whatever users were added before the failure are still returned.
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        
        return users
    }
    
    /**
     * Blocking like fetchAllUsers. user_id is always the first parameter, so session and date are
     * appended with &. Repeated numbers are summed: entries 07→100 and 07→50 give 07→150.
     */
    internal fun fetchUserNumbers(context: Context, userId: Int, date: String, sessionId: Int): Map<String, Int> {
        val numbers = mutableMapOf<String, Int>()
        
        var conn: HttpURLConnection? = null
        try {
            val endpoint = "${BASE_URL}get_user_all_numbers.php?user_id=$userId"
            val withSession = if (sessionId > 0) "$endpoint&session_id=$sessionId" else endpoint
            val finalUrl = URL(if (date.isNotEmpty()) "$withSession&date=$date" else withSession)
            
            conn = finalUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        val number = item.getString("number")
                        val amount = item.getInt("amount")
                        numbers[number] = (numbers[number] ?: 0) + amount
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        
        return numbers
    }
    
    /**
     * Same effect as clearAllCache: every cached aggregate is dropped.
     */
    fun clearCache() {
        cache.clear()
    }
    
    /**
     * Drops one cached aggregate. The date and session must match the ones passed to
     * fetchAggregatedNumbers exactly; otherwise the key differs and nothing is removed.
     */
    fun clearCacheForDate(date: String, sessionId: Int) {
        val cacheKey = "${date}_${sessionId}"
        cache.remove(cacheKey)
    }
    
    fun clearAllCache() {
        cache.clear()
    }
}
