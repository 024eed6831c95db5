/*
 * Robolectric and Compose tests of the broker screens, fed directly through BrokerStore. setUp
 * gives the store the app context and empties it, writes a single Morning sales time with id 1,
 * and selects 2024-05-01 with that time. Each test files submissions and launches the broker list,
 * a broker's records or a voucher detail. It then checks totals, clipboard text, toasts, started
 * intents and what is left in BrokerStore. A long-press on a row followed by a tap on a menu item
 * is the common way to reach copy and delete.
 */
package com.synerel.two_d_admin

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrokerScreensTest {

    @get:Rule
    val compose = TestSupport.composeRule()

    private val ctx get() = TestSupport.context
    private val date = "2024-05-01"

    @Before
    fun setUp() {
        // As AdminActivity: the app context for the store, the sales times from get_times.php, the selection.
        AppState.setAppContext(ctx)
        BrokerStore.clearAll()
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("time_list", """[{"id":1,"time":"Morning","commission":10,"ratio":80}]""").commit()
        // Runs after time_list is written, so SalesTimeStore does not keep a list loaded before
        // this test.
        SalesTimeStore.clearCache()
        TestSupport.select(date, 1, "Morning")
    }

    /** Registers the broker and stores its submission, as the break screen's submit does. */
    private fun submit(broker: String, day: String, time: String, vararg items: Pair<String, Int>) {
        BrokerStore.addBroker(broker)
        BrokerStore.addSubmission(broker, day, time, items.toList())
    }

    /**
     * Returns the text of the first item in the primary clip; it throws if nothing was copied.
     */
    private fun clip() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    /**
     * Each call takes the next intent from Robolectric's record of activities started through the
     * application.
     */
    private fun started() = shadowOf(ctx as Application).nextStartedActivity

    /**
     * Long-presses the row showing rowText, taps the menu item, and waits for Compose to settle.
     */
    private fun menu(rowText: String, item: String) {
        compose.onNodeWithText(rowText).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    @Test
    fun brokerListTotalsCopyAndDelete() {
        // Only Ko Aung's submissions for the selected date and time 1 count: 500 + 1,000 = 1,500.
        // The 700 under time 2 and the 900 on 2024-04-30 are left out.
        submit("Ko Aung", date, "1", "12" to 500, "34" to 1000)
        submit("Ko Aung", date, "2", "56" to 700)
        submit("Ko Aung", "2024-04-30", "1", "78" to 900)
        submit("Ma Hla", date, "1", "12" to 200)
        // Ko Ko has no submissions and shows a total of 0.
        BrokerStore.addBroker("Ko Ko")
        ActivityScenario.launch(BrokerListActivity::class.java)

        compose.onNodeWithText("စုစုပေါင်း 1,500").assertExists()
        compose.onNodeWithText("စုစုပေါင်း 200").assertExists()
        compose.onNodeWithText("စုစုပေါင်း 0").assertExists()

        menu("Ko Aung", "Copy")
        // The copy holds only the one matching record, with its items on a single line.
        assertEquals("01 Ko Aung  စုစုပေါင်း  1,500\n- 1 $date  Total 1500\n12=500 34=1000 \n\n", clip())

        menu("Ko Aung", "Delete")
        // Deleting a broker that has submissions is refused, and the row stays.
        assertEquals("ဒီဒိုင်မှာ စာရင်းရှိနေသောကြောင့် ဖျက်လို့မရပါ", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Ko Aung").assertExists()

        menu("Ko Ko", "Delete")
        assertEquals("ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Ko Ko").assertDoesNotExist()
        // The remaining brokers keep the order in which they were added.
        assertEquals(listOf("Ko Aung", "Ma Hla"), BrokerStore.getBrokers())
    }

    @Test
    fun brokerRecordsListCopyAndDelete() {
        submit("Ma Hla", date, "1", "12" to 200)
        submit("Ko Aung", date, "1", "12" to 500, "34" to 1000)
        submit("Ko Aung", date, "2", "56" to 700)
        Thread.sleep(1000) // records are stamped to the second; the next one gets a stamp of its own
        // Ma Hla now has two records, 200 and 300.
        submit("Ma Hla", date, "1", "34" to 300)
        val list = ActivityScenario.launch(BrokerListActivity::class.java)
        compose.onNodeWithText("Ma Hla").performClick()
        // The list is moved back to CREATED, as when another activity covers it, so it can be
        // resumed later.
        list.moveToState(Lifecycle.State.CREATED)
        // The records screen opens with the intent the list started when Ma Hla was clicked.
        ActivityScenario.launch<BrokerRecordsActivity>(started())

        // Only Ma Hla's records, numbered among themselves.
        compose.onNodeWithText(" Total 200").assertExists()
        compose.onNodeWithText(" Total 1,500").assertDoesNotExist()
        compose.onNodeWithText(" Total 700").assertDoesNotExist()
        menu(" Total 300", "ကော်ပီယူမယ်")
        // The 300 record is numbered 02 among Ma Hla's records and carries the Morning time name.
        assertEquals("02 - Morning\n\n34=300\n\nTotal 300\n", clip())

        menu(" Total 200", "ဖျက်မယ်")
        assertEquals("စာရင်း ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(" Total 200").assertDoesNotExist()
        // The row that moved up opens its own record.
        compose.onNodeWithText(" Total 300").performClick()
        // The remaining record's row carries that record's own timestamp in the intent.
        assertEquals(BrokerStore.getBrokerRecords("Ma Hla").single().timestamp, started().getStringExtra("recordTimestamp"))

        // Back on the broker list, the broker without records is gone.
        menu(" Total 300", "ဖျက်မယ်")
        // Deleting Ma Hla's last record also removed her as a broker, and the resumed list shows
        // that.
        list.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Ma Hla").assertDoesNotExist()
        assertEquals(listOf("Ko Aung"), BrokerStore.getBrokers())
    }

    @Test
    fun voucherDetailHighestFirstTotalAndCopy() {
        // The two rows for 12 (300 and 200) should merge into 500. The total is 300 + 1,000 + 200
        // + 700 = 2,200.
        submit("Ko Aung", date, "1", "12" to 300, "34" to 1000, "12" to 200, "56" to 700)
        ActivityScenario.launch<BrokerRecordsActivity>(Intent(ctx, BrokerRecordsActivity::class.java).putExtra("brokerName", "Ko Aung"))
        compose.onNodeWithText(" Total 2,200").performClick()

        // The activity is built from the intent the records row started. Idling the looper lets
        // its list fill.
        val activity = Robolectric.buildActivity(BrokerVoucherDetailActivity::class.java, started()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val rv = activity.findViewById<RecyclerView>(R.id.rvDetail)
        val rows = (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.tvNum).text.toString() + "=" + row.findViewById<TextView>(R.id.tvAmount).text
        }
        // Rows are sorted by amount, highest first.
        assertEquals(listOf("34=1000", "56=700", "12=500"), rows)
        assertEquals("2200", activity.findViewById<TextView>(R.id.tvTotal).text.toString())
        // The header shows the date as dd.MM.yyyy followed by the time name.
        assertTrue(activity.findViewById<TextView>(R.id.tvHeaderDate).text.contains("01.05.2024 ( Morning"))

        activity.findViewById<android.view.View>(R.id.ivCopyVoucher).performClick()
        // The copy starts with record number 1 and ends with the total written with a thousands
        // separator.
        assertEquals("1 - Morning\n\n34=1000\n56=700\n12=500\n\nစုစုပေါင်း 2,200\n", clip())
    }
}
