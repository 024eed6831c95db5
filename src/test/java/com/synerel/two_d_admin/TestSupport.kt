package com.synerel.two_d_admin

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.stub.BackendStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Shared by the tests: the backend stand-in, the selected date and time, and waiting for the app's threads and screens. */
object TestSupport {
    private const val APP = "com.synerel.two_d_admin."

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

    /**
     * Runs the main looper until no other thread runs the app's code and nothing waits to run, so
     * what the app's threads post lands in the test that started them. Left over, it ran in the
     * next test's start-up, before that test's application was there, and laid out a finished
     * test's views (NullPointerException in ActivityThread.currentApplication).
     */
    fun settle() = waitUntil {
        Thread.getAllStackTraces().none { (thread, stack) ->
            thread != Thread.currentThread() && stack.any { it.className.startsWith(APP) && !it.className.startsWith(APP + "stub.") }
        } && shadowOf(Looper.getMainLooper()).isIdle
    }

    /**
     * The rule of every Compose test. Its StandardTestDispatcher queues the screens' coroutines and
     * the test's main thread runs them while it waits, so a coroutine back from
     * withContext(Dispatchers.IO) goes on on the main thread, as on a device. The rule's default,
     * unconfined dispatcher let it go on on the IO worker, whose state writes and apply notification
     * could fall between a composition taking its snapshot and recording its reads: the screen
     * missed the change and stayed on its first frame. A frame before the test starts the rule's
     * recomposer, as a device's runs before any screen. An action that needs its coroutine to run at
     * once never ends here (performScrollToNode): scroll with performScrollToIndex, then wait.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(): ComposeTestRule {
        val rule = createEmptyComposeRule(StandardTestDispatcher())
        return object : ComposeTestRule by rule {
            override fun apply(base: Statement, description: Description) = rule.apply(object : Statement() {
                override fun evaluate() {
                    rule.mainClock.advanceTimeByFrame()
                    base.evaluate()
                }
            }, description)
        }
    }

    fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The one wait of the Compose tests: runs the screens' frames and coroutines until [text] shows. */
    fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }
}
