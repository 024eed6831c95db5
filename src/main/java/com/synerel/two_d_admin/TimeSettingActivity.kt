/*
 * Lists the server's time settings and lets the user add, edit, delete or switch each one on or
 * off. Each network call runs on its own single-thread executor and posts its result back to the
 * main thread through a Handler bound to the main looper. fetchTimeSettings runs in onCreate and
 * in every onResume, so coming back from AddTimeActivity reloads the list. A successful delete or
 * a failed toggle also reloads it. updateList turns the JSON reply into TimeSetting models and
 * installs a fresh TimeSettingAdapter, whose callbacks lead to toggleTimeStatus and to the edit
 * and delete dialogs.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class TimeSettingActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: android.widget.ImageView
    /**
     * Used only for the list fetch; delete and toggle build their own URLs inline.
     */
    private val API_URL = "https://api.example/backend/get_times.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_setting)

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener {
            finish()
        }

        // Starts AddTimeActivity with no extras, while the edit path in showOptionsDialog passes
        // the row's values.
        fabAdd.setOnClickListener {
            try {
                android.util.Log.d("TimeSettingActivity", "FAB Clicked, starting AddTimeActivity")
                val intent = Intent(this, AddTimeActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                android.util.Log.e("TimeSettingActivity", "Error starting activity: ${e.message}")
                android.widget.Toast.makeText(this, "Error opening page: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        }

        fetchTimeSettings()
    }

    override fun onResume() {
        super.onResume()
        // Runs after every return to this screen, so rows added or edited in AddTimeActivity
        // appear without a manual refresh.
        fetchTimeSettings()
    }

    private fun fetchTimeSettings() {
        // A new executor is made per call, so two fetches in quick succession run on separate
        // threads and each replaces the adapter when its reply arrives.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(API_URL)
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                // A non-200 reply is dropped without notice, and the adapter already shown stays
                // in place.
                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    
                    // updateList touches views, so it must run on the main thread rather than on
                    // the executor thread.
                    handler.post {
                        updateList(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                }
            }
        }
        // shutdown does not cancel the queued task; it lets the fetch finish and then lets the
        // thread end.
        executor.shutdown()
    }

    private fun updateList(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            // The adapter is replaced only when status is "success"; any other status, or any
            // parse error caught below, leaves the current list untouched.
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                val dataArray = jsonObject.getJSONArray("data")
                val list = ArrayList<TimeSetting>()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // A missing is_active or any value other than 1 counts as off, e.g. 1 gives
                    // true while 0 or 2 give false.
                    val isActive = obj.has("is_active") && obj.getInt("is_active") == 1
                    list.add(
                        TimeSetting(
                            id = obj.getInt("id"),
                            time = obj.getString("time"),
                            commission = obj.getInt("commission"),
                            ratio = obj.getInt("ratio"),
                            isActive = isActive
                        )
                    )
                }
                // The whole adapter is rebuilt from the new list on each successful fetch instead
                // of updating rows in place.
                recyclerView.adapter = TimeSettingAdapter(
                    list,
                    onToggle = { model, isChecked ->
                        toggleTimeStatus(model.id, isChecked)
                    },
                    onLongClick = { model ->
                        showOptionsDialog(model)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showOptionsDialog(model: TimeSetting) {
        val options = arrayOf("Edit", "Delete")
        AlertDialog.Builder(this)
            .setTitle("Choose Action")
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the order of the options array, so 0 is Edit and 1 is
                    // Delete; reordering the array means changing these branches too.
                    0 -> { // Edit
                        val intent = Intent(this, AddTimeActivity::class.java)
                        // The current values travel as extras under the keys id, time, commission
                        // and ratio; the add path from the FAB sends none of them.
                        intent.putExtra("id", model.id)
                        intent.putExtra("time", model.time)
                        intent.putExtra("commission", model.commission)
                        intent.putExtra("ratio", model.ratio)
                        startActivity(intent)
                    }
                    1 -> { // Delete
                        showDeleteConfirmation(model)
                    }
                }
            }
            .show()
    }

    private fun showDeleteConfirmation(model: TimeSetting) {
        AlertDialog.Builder(this)
            .setTitle("Delete Time Setting")
            .setMessage("Are you sure you want to delete this time setting?")
            .setPositiveButton("Delete") { _, _ ->
                deleteTimeSetting(model.id)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Sends the id as a form POST; only a 200 reply with status "success" shows "Deleted
     * Successfully" and reloads the list, while every other outcome shows a toast and leaves the
     * list as it is.
     */
    private fun deleteTimeSetting(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL("https://api.example/backend/delete_time.php")
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // The id is an Int, so the body needs no URL encoding.
                val postData = "id=$id"
                val writer = OutputStreamWriter(con.outputStream)
                writer.write(postData)
                writer.flush()
                // The body has to be fully written before responseCode is read, because reading
                // the response finishes the request.
                writer.close()

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            // The reply is parsed on the main thread inside the post, so a body
                            // that is not JSON ends in the "Error parsing response" toast rather
                            // than the outer catch.
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                android.widget.Toast.makeText(this, "Deleted Successfully", android.widget.Toast.LENGTH_SHORT).show()
                                fetchTimeSettings() // Refresh list
                            } else {
                                android.widget.Toast.makeText(this, "Delete Failed", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(this, "Error parsing response", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post {
                        android.widget.Toast.makeText(this, "Delete Failed", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Catches failures while connecting, writing the body or reading the reply.
                e.printStackTrace()
                handler.post {
                    android.widget.Toast.makeText(this, "Network Error", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Sends the new active flag as 1 or 0. The list is refetched only when the server does not
     * confirm the change, so the switch goes back to the state the server holds.
     */
    private fun toggleTimeStatus(id: Int, isActive: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL("https://api.example/backend/toggle_time.php")
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // For example, switching row 7 on sends the body id=7&status=1.
                val status = if (isActive) 1 else 0
                val postData = "id=$id&status=$status"
                
                val writer = OutputStreamWriter(con.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Only a 200 reply with status "success" means the server stored the new state.
                val stored = con.responseCode == HttpURLConnection.HTTP_OK &&
                    JSONObject(con.inputStream.bufferedReader().use { it.readText() }).optString("status") == "success"
                // On success nothing is posted, because the adapter already set the model's flag
                // and the switch shows the new state.
                if (!stored) {
                    handler.post {
                        android.widget.Toast.makeText(this, "Update Failed", android.widget.Toast.LENGTH_SHORT).show()
                        // Reloading rebuilds the adapter from the server's data, so the switch
                        // returns to the state the server holds.
                        fetchTimeSettings()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    android.widget.Toast.makeText(this, "Update Failed", android.widget.Toast.LENGTH_SHORT).show()
                    fetchTimeSettings()
                }
            }
        }
        executor.shutdown()
    }
}
