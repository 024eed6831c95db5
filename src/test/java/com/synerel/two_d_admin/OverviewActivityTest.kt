/*
 * Checks the overview screen's per-number totals for the selected sales time and how a break
 * amount splits them. Amounts up to the break form one table and the excess forms the other. The
 * capped table can be copied, or saved as a profit/loss figure in BreakData. The excess table can
 * be submitted to a new or existing broker, after which only the unsubmitted excess remains. Setup
 * seeds one voucher of 12=1200 and 34=300.
 */
package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.shows
import com.synerel.two_d_admin.TestSupport.waitFor
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OverviewActivityTest {
    @get:Rule
    val compose = TestSupport.composeRule()

    /**
     * Date in yyyy-MM-dd form, used for the selected day, the winning number and the BreakData
     * key.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun seed() {
        TestSupport.emptyBackend()
        api("add_time.php", "time=09:30&commission=15&ratio=90")
        api("add_user.php", "username=maung&password=p&commission=10&compensation=80&is_active=1")
        api("add_sub_user.php", "parent_user_id=1&username=su&commission_rate=5")
        api("add_voucher.php", """sub_user_id=1&items=[{"number":"12","amount":1200},{"number":"34","amount":300}]""")
        TestSupport.select(today, 1, "09:30")
        // As AdminActivity does: the time list from get_times.php, then the app context before Break.
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("time_list", api("get_times.php").getJSONArray("data").toString()).commit()
        // Caches are cleared after the prefs change, so the stores do not keep anything held from
        // an earlier test.
        SalesTimeStore.clearCache()
        LedgerDataStore.clearCache()
        AppState.setAppContext(context)
        BrokerStore.forceReload()
    }

    // Lets a test's last click settle in that test; left pending, it kept the next test's clock busy.
    @After
    fun settle() = compose.waitForIdle()

    private fun open() = Robolectric.buildActivity(OverviewActivity::class.java).setup().get()

    /**
     * Depth-first search returning the first EditText in the view tree, used to reach the break
     * amount field.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    private fun typeBreak(activity: OverviewActivity, amount: String) {
        // Sets the break amount directly on the view, then waits for Compose to settle before
        // tables are read.
        activity.window.decorView.editText()!!.setText(amount)
        compose.waitForIdle()
    }

    @Test
    fun showsTotalsAndSplitsThemAtTheBreakAmount() {
        val activity = open()
        compose.waitFor("12 1200")
        assertTrue(compose.shows("34 300"))

        // With a break of 500, 12's 1200 splits into 500 kept and 700 excess. 34's 300 stays below
        // the break and is kept whole.
        typeBreak(activity, "500")
        compose.waitFor("12 700")
        assertTrue(compose.shows("12 500") && compose.shows("34 300") && compose.shows("700") && !compose.shows("12 1200"))

        // A break of 0 removes the split, and 12 shows unsplit at 1200 again.
        typeBreak(activity, "0")
        compose.waitFor("12 1200")
        assertTrue(!compose.shows("12 700"))
    }

    @Test
    fun totalsAreAskedAgainAfterAFailedReply() {
        // While the backend is unavailable the totals come back empty. Opening the screen after
        // recovery still shows 12 1200, so the failed reply was not kept.
        BackendStub.unavailable = true
        assertEquals(emptyMap<String, Int>(), runBlocking { AppState().getAggregatedNumbersForToday() })
        BackendStub.unavailable = false
        open()
        compose.waitFor("12 1200")
    }

    @Test
    fun copiesLeftTableAndSavesProfitLoss() {
        api("save_winning_number.php", "date=$today&session_id=1&number=12&action=save")
        val activity = open()
        compose.waitFor("12 1200")
        typeBreak(activity, "500")
        compose.waitFor("12 500")

        compose.onNodeWithText("Copy").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text lists the capped rows, a blank line, then their total, 500 + 300 = 800.
        assertEquals("12 500\n34 300\n\nစုစုပေါင်း 800", clipboard.primaryClip!!.getItemAt(0).text)

        compose.onNodeWithText("Save").performClick()
        // 800 sales less 15% commission, less 500 on the winning 12 times 90
        assertEquals(680 - 500 * 90, context.getSharedPreferences("BreakData", Context.MODE_PRIVATE).getInt("${today}_1", 1))
    }

    @Test
    fun savesWithTenPercentAndEightyWhenNoSalesTimeMatches() {
        api("save_winning_number.php", "date=$today&session_id=1&number=12&action=save")
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().remove("time_list").commit()
        SalesTimeStore.clearCache()
        val activity = open()
        compose.waitFor("12 1200")
        typeBreak(activity, "500")
        compose.waitFor("12 500")

        compose.onNodeWithText("Save").performClick()
        // With no matching sales time, the save uses 10% and 80. So 800 - 80 = 720, and 720 - 500
        // x 80 = -39280.
        assertEquals(720 - 500 * 80, context.getSharedPreferences("BreakData", Context.MODE_PRIVATE).getInt("${today}_1", 1))
    }

    @Test
    fun submitsRightTableToNewThenExistingBroker() {
        val activity = open()
        compose.waitFor("12 1200")
        typeBreak(activity, "500")
        // The excess table shows 12's 700; submitting it to a new broker name empties that table.
        compose.waitFor("12 700")

        compose.onNodeWithText("တင်မည်").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Ko Aung")
        compose.onNodeWithText("ပို့မည်").performClick()
        compose.waitUntil(10_000) { !compose.shows("12 700") }
        assertEquals("Ko Aung သို့ စာရင်းပို့ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())

        typeBreak(activity, "300")
        // A break of 300 leaves 900 excess for 12; less the 700 already submitted, 200 remains to
        // submit.
        compose.waitFor("12 200")
        compose.onNodeWithText("တင်မည်").performClick()
        // Picking the existing broker sends the 200 to it. A further submit finds nothing left and
        // only shows a toast.
        compose.onNodeWithText("Ko Aung").performClick()
        compose.waitUntil(10_000) { !compose.shows("12 200") }
        compose.onNodeWithText("တင်မည်").performClick()
        assertEquals("တင်ရန် စာရင်းမရှိတော့ပါ", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("ပယ်ဖျက်မည်").performClick()
        compose.waitForIdle()
        // Builds the broker list from the intent the footer started. Its total covers both
        // submissions, 700 + 200 = 900.
        Robolectric.buildActivity(BrokerListActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        compose.waitFor("စုစုပေါင်း 900")
    }

    @Test
    fun footerOpensBrokerListOnlyWhenThereAreBrokers() {
        // With no brokers, the footer only shows a toast and starts nothing.
        val activity = open()
        compose.onNodeWithText("ပယ်ဖျက်မည်").performClick()
        compose.waitForIdle()
        assertEquals("တင်ကွက် စာရင်းမရှိသေးပါ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        BrokerStore.addBroker("Ko Aung")
        // Each press opens the list again, since the request is cleared once used.
        repeat(2) {
            compose.onNodeWithText("ပယ်ဖျက်မည်").performClick()
            compose.waitForIdle()
            assertEquals(BrokerListActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        }
    }
}
