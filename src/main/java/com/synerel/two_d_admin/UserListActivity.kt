/*
 * Fetches the users for the chosen date and sales time and shows them through UserAdapter.
 * onResume reads the selected session id and date, and fetchUsers requests them on a worker
 * thread. The raw reply is then posted to parseUsers on the main thread, which builds User values
 * and installs a new adapter whose clicks open showUserMenu. sessionId and selectedDate are kept
 * as fields so the menu's Summary entry passes the same date the list was loaded with.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.store.SellerPrefs
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Lists the users with their sales for the selected date and sales time. A tap on a row opens a
 * menu with the screens of that user.
 */
class UserListActivity : AppCompatActivity() {

    private val API_URL = "https://admin-panel.example/backend/get_users.php"

    private lateinit var recyclerView: RecyclerView

    /**
     * Both are set in onResume before every fetch. 0 and the empty string only hold before the
     * first resume.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sub-user list's layout holds exactly the views this screen needs.
        setContentView(R.layout.activity_admin_sub_user_list)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<TextView>(R.id.tvTitle).text = "User Management"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        // Opened without extras, unlike the edit entry in showUserMenu, which fills in the user's
        // fields.
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddUserActivity::class.java))
        }
    }

    /**
     * Also runs after onCreate. Re-reads the prefs, so a user added or edited on another screen, or
     * a changed date or sales time, shows on return.
     */
    override fun onResume() {
        super.onResume()
        // The session id is read as an Int from the AdminPrefs file, while the date comes from
        // SellerPrefs.
        sessionId = getSharedPreferences("AdminPrefs", MODE_PRIVATE).getInt("selected_time_id", 0)
        selectedDate = SellerPrefs.getSelectedDate(this)
        fetchUsers()
    }

    private fun fetchUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // A session id of 0 means none is selected, and the parameter is left out.
                var urlStr = "$API_URL?date=$selectedDate"
                // For example, session 2 adds session_id=2. 0 or a negative id sends only the
                // date.
                if (sessionId > 0) urlStr += "&session_id=$sessionId"

                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Only a 200 reply is parsed. Any other code shows a toast and leaves the current
                // list as it was.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Only the raw text crosses threads. Parsing and the adapter swap happen on
                    // the main thread.
                    handler.post { parseUsers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Covers connect and read failures, including the ten-second timeouts set above.
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    private fun parseUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // getString throws when status is missing, which lands in the parse-error toast below.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // password, is_active and total_sales may be absent and then default to empty,
                // active and 0.0. id, username, commission and compensation are required, and a
                // missing one fails the whole list.
                val userList = (0 until dataArray.length()).map { i ->
                    val obj = dataArray.getJSONObject(i)
                    User(
                        id = obj.getInt("id"),
                        username = obj.getString("username"),
                        password = obj.optString("password", ""),
                        commission = obj.getInt("commission"),
                        compensation = obj.getInt("compensation"),
                        isActive = obj.optInt("is_active", 1) == 1,
                        totalSales = obj.optDouble("total_sales", 0.0)
                    )
                }
                // A new adapter per load replaces the old one, so each tap's user comes from this
                // reply.
                recyclerView.adapter = UserAdapter(userList) { user, view -> showUserMenu(user, view) }
            } else {
                // The previous adapter, if any, stays in place when the server reports a failure.
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The menu items have no ids; each title is the key of the screen it opens.
     */
    private fun showUserMenu(user: User, anchor: View) {
        // A linked map keeps insertion order, so the menu lists the entries in the order written
        // here.
        val screens = linkedMapOf(
            "ပြင်ဆင်မည်" to Intent(this, AddUserActivity::class.java)
                .putExtra("id", user.id)
                .putExtra("username", user.username)
                .putExtra("commission", user.commission)
                .putExtra("compensation", user.compensation)
                .putExtra("password", user.password)
                .putExtra("is_active", user.isActive),
            "ဂဏန်းများ" to Intent(this, UserNumbersActivity::class.java)
                .putExtra("user_id", user.id)
                .putExtra("user_name", user.username),
            "ဘောင်ချာများ" to Intent(this, UserVouchersActivity::class.java)
                .putExtra("user_id", user.id)
                .putExtra("user_name", user.username),
            "ထိုးသားစာရင်း" to Intent(this, AdminSubUserListActivity::class.java)
                .putExtra("parent_user_id", user.id)
                .putExtra("parent_user_name", user.username),
            "Summary" to Intent(this, RangeSummaryActivity::class.java)
                .putExtra("user_id", user.id)
                .putExtra("user_name", user.username)
                .putExtra("base_date", selectedDate)
        )

        val popup = PopupMenu(this, anchor)
        screens.keys.forEach { popup.menu.add(it) }
        // The clicked title is looked up in the map. Two entries with the same title would
        // collapse into one key, so titles must stay distinct.
        popup.setOnMenuItemClickListener { item ->
            startActivity(screens[item.title.toString()])
            true
        }
        popup.show()
    }
}
