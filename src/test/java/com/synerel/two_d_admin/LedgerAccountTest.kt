/*
 * Drives the ledger, account and my-account screens under Robolectric against the seeded backend,
 * and checks the figures they show, sort and filter. Each test opens the admin dashboard first and
 * waits until it has stored the selected sales time and the time list in AdminPrefs. It then
 * follows the intent the button started to the screen under test. A number and its amount count as
 * one row when their texts share the same top edge on screen. PDF export and sharing are checked
 * through the file written to filesDir and through the chooser intent.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.shows
import com.synerel.two_d_admin.TestSupport.waitFor
import com.synerel.two_d_admin.TestSupport.waitUntil
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ledger.NUMBER_COLLECTION_PDF
import com.synerel.two_d_admin.ledger.PdfExportUtil
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.stub.ShadowPdfDocument
import com.synerel.two_d_admin.ui.SaveBreakResultAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class LedgerAccountTest {
    @get:Rule
    val compose = TestSupport.composeRule()

    /**
     * ISO date of the run, used as the date of the winning number saved in seed.
     */
    private val today = LocalDate.now().toString()

    // Sales time 1 (10%, x80): mg 12=1500 34=500; ko 12=200 56=3000 78=50; winning number 34.
    @Before
    fun seed() {
        // Starts from an empty backend and a cleared ledger cache, so data from another test does
        // not leak into these totals.
        TestSupport.emptyBackend()
        LedgerDataStore.clearCache()
        api("add_time.php", "time=12:01+PM&commission=10&ratio=80")
        api("add_time.php", "time=4:30+PM&commission=15&ratio=85")
        api("add_user.php", "username=mg&password=1234&commission=10&compensation=80")
        api("add_user.php", "username=ko&password=1234&commission=10&compensation=80")
        // Sub-user 1 (a) belongs to mg and sub-user 2 (b) to ko, so the vouchers below count as
        // mg's and ko's sales.
        api("add_sub_user.php", "parent_user_id=1&username=a&commission_rate=10")
        api("add_sub_user.php", "parent_user_id=2&username=b&commission_rate=10")
        api("add_voucher.php", """sub_user_id=1&items=[{"number":"12","amount":1500},{"number":"34","amount":500}]""")
        api("add_voucher.php", """sub_user_id=2&items=[{"number":"12","amount":200},{"number":"56","amount":3000},{"number":"78","amount":50}]""")
        // Per-number totals from these vouchers are 12=1700, 34=500, 56=3000 and 78=50, together
        // 5250.
        api("save_winning_number.php", "date=$today&session_id=1&number=34&action=save")
    }

    /** Opens the dashboard, waits for its sales times, clicks [button] and starts what it started. */
    private fun <T : Activity> open(button: Int, cls: Class<T>): T {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Clicks only after the dashboard has selected sales time 1 and stored the time list in
        // AdminPrefs, so the opened screen starts from that state.
        waitUntil { prefs.getInt("selected_time_id", -1) == 1 && prefs.contains("time_list") }
        admin.findViewById<View>(button).performClick()
        // Robolectric's nextStartedActivity returns and removes the intent the click started; its
        // component must be the expected screen.
        val intent = shadowOf(admin).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Top edge of the single node with this text. Equal tops for two texts mean they sit in one
     * row.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The seeded numbers that are on screen, ordered from top to bottom, so list order and
     * filtering can be asserted together.
     */
    private fun rows() = listOf("12", "34", "56", "78")
        .filter { compose.shows(it) }.sortedBy { top(it) }

    @Test
    fun payoutListSortsFiltersAndSharesItsPdf() {
        val ledger = open(R.id.btnLedger, LedgerActivity::class.java)
        compose.onNodeWithText("ထီထိုးအသွင်း").performClick()
        compose.waitFor("3000")
        assertEquals(listOf("34", "56", "12", "78"), rows()) // winning number first, then by amount
        // 1700 is 12's total across both users (1500 + 200), shown on 12's row.
        assertEquals(top("12"), top("1700"))
        compose.onNodeWithText("စုစုပေါင်း: 5250").assertExists()

        // After Sort, the winning 34 stays first and the rest follow in numeric order: 12, 56, 78.
        compose.onNodeWithContentDescription("Sort").performClick()
        assertEquals(listOf("34", "12", "56", "78"), rows())

        compose.onNodeWithContentDescription("Share").performClick() // nothing written yet
        assertEquals("PDF ဖိုင် မရှိသေးပါ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ledger).nextStartedActivity)

        // Writes the PDF into filesDir under NUMBER_COLLECTION_PDF. The file is read as text, so
        // page content appears as the text-show operators checked below.
        compose.onNodeWithContentDescription("PDF").performClick()
        assertEquals("PDF သိမ်းဆည်းပြီးပါပြီ: $NUMBER_COLLECTION_PDF", ShadowToast.getTextOfLatestToast())
        val pdf = File(ledger.filesDir, NUMBER_COLLECTION_PDF).readText()
        assertTrue(pdf.startsWith("%PDF") && "(78) Tj" in pdf && "(1700) Tj" in pdf && "(5250) Tj" in pdf)

        // With the file present, Share wraps an ACTION_SEND intent in a chooser; that intent
        // carries the file's FileProvider content URI.
        compose.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(ledger).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://com.synerel.two_d_admin.fileprovider/files/$NUMBER_COLLECTION_PDF",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // Only 56 among the seeded numbers holds a 5, so it is the sole row left and the total
        // drops to its 3000.
        compose.onNodeWithText("ဂဏန်း").performTextInput("5")
        assertEquals(listOf("56"), rows())
        compose.onNodeWithText("စုစုပေါင်း: 3000").assertExists()
    }

    @Test
    fun pdfRowsRunOntoNewPages() {
        // 100 rows, 00 to 99, with row i carrying amount i, so the total is 0 + 1 + ... + 99 =
        // 4950. '/Count 3' asserts the rows were spread over three pages.
        PdfExportUtil.generateNumberPdf(context, List(100) { "%02d".format(it) to it }, 4950, false)
        val pdf = File(context.filesDir, NUMBER_COLLECTION_PDF).readText()
        assertTrue("/Count 3" in pdf && "(99) Tj" in pdf && "(4950) Tj" in pdf)
    }

    @Test
    fun numberDetailListsEachUsersAmountAndBackReturnsToTheList() {
        val ledger = open(R.id.btnLedger, LedgerActivity::class.java)
        // Typing 12 before switching tabs selects the number whose per-user amounts are listed:
        // mg's 1500 and ko's 200.
        compose.onNodeWithText("ဂဏန်း").performTextInput("12")
        compose.onNodeWithText("ထိုးထားသူစာရင်း").performClick()
        compose.waitFor("mg")
        assertEquals(top("mg"), top("1500"))
        assertEquals(top("ko"), top("200"))

        // The in-screen Back returns from the detail to the list, which still shows the tab that
        // opens the profit estimator. Only the system back then finishes the activity.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("အမြတ်တွက်စက်").assertExists()
        ledger.onBackPressedDispatcher.onBackPressed()
        assertTrue(ledger.isFinishing)
    }

    @Test
    fun profitEstimatorShowsEachNumbersResultAndTheTotals() {
        open(R.id.btnLedger, LedgerActivity::class.java)
        compose.onNodeWithText("အမြတ်တွက်စက်").performClick()
        compose.waitFor("725")
        // Sales 5250 less 10% commission leaves 4725; a number's result is 4725 - its amount x 80.
        for ((number, result) in listOf("56" to "-235275", "12" to "-131275", "34" to "-35275", "78" to "725")) {
            assertEquals(top(number), top(result))
        }
        // The first total sums the positive results (only 78's 725). The second sums the rest:
        // -235275 - 131275 - 35275 = -401825.
        compose.onNodeWithText("အမြတ် = 725").assertExists()
        compose.onNodeWithText("အရှုံး = -401825").assertExists()
    }

    @Test
    fun accountShowsEachUsersTotalAndTheGrandTotal() {
        val account = open(R.id.btnAccount, AccountActivity::class.java)
        compose.waitFor("စုစုပေါင်း: 5250")
        // mg's total is sub-user a's 1500 + 500 = 2000, and ko's is 200 + 3000 + 50 = 3250.
        assertEquals(top("mg"), top("2000"))
        assertEquals(top("ko"), top("3250"))
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(account.isFinishing)
    }

    @Test
    fun myAccountShowsEachSalesTimesFiguresAndTheTotal() {
        // Selects sales time 1 for today directly, instead of through the dashboard, before
        // recording the break and broker figures.
        TestSupport.select(today, 1, "12:01 PM")
        AppState.setAppContext(context)
        // Clears stored broker data first, so only submission B1 below counts.
        BrokerStore.clearAll()
        BrokerStore.addSubmission("B1", today, "1", listOf("34" to 100, "56" to 400))
        // Saves a break result for 12=1000 and 34=500 with 10% commission, winning number 34 and
        // ratio 80, the figures the comment below traces.
        SaveBreakResultAction(listOf("12" to 1000, "34" to 500), context, AppState(),
            mutableStateOf(10.0), mutableStateOf("34"), mutableStateOf(80))()

        val myAccount = open(R.id.btnMyAccount, MyAccountActivity::class.java)
        compose.waitFor("12:01 PM")
        // Break: 1500 - 150 - 500 x 80 = -38650. Brokers: 100 x 80 - (500 - 50) = 7550.
        for (figure in listOf("-38650", "7550", "-31100")) assertEquals(top("12:01 PM"), top(figure))
        assertEquals(3, compose.onAllNodesWithText("0").fetchSemanticsNodes().size) // 4:30 PM
        compose.onNodeWithText("စုစုပေါင်း: -31100").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(myAccount.isFinishing)
    }
}
