package com.synerel.two_d_admin

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.stub.BackendStub
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Shared by the tests: the backend stand-in, the selected date and time, and waiting for the app's threads. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-in (once per JVM) with empty data and the seeded admin account. */
    fun emptyBackend() {
        BackendStub.start()
        BackendStub.reset()
    }

    /** Calls the stand-in the way the app does: GET with [query], or POST a form [body]. */
    fun api(name: String, body: String? = null, query: String = ""): JSONObject {
        val conn = URL("https://admin-panel.example/backend/$name" + if (query.isEmpty()) "" else "?$query")
            .openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }

    /** Selects a date and sales time in AdminPrefs, as AdminActivity does. */
    fun select(date: String, timeId: Int, timeName: String = "") {
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("selected_date", date)
            .putInt("selected_time_id", timeId)
            .putString("selected_time_str", timeName)
            .commit()
    }

    /** Runs the main looper until [condition] holds, while the app's background threads work. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
