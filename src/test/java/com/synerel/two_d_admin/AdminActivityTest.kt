/*
 * Robolectric tests of AdminActivity driven through api calls to the stubbed backend. Each test
 * seeds sales times, a user, a sub-user and vouchers, opens the activity, and then waits for the
 * views, toasts, started intents and AdminPrefs to show the expected result. They cover the
 * dashboard figures per time and per date, the ten-second refresh and how logout stops it, the
 * message to all users, and the two reset choices that return to login.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.emptyBackend
import com.synerel.two_d_admin.TestSupport.waitUntil
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.store.WinningNumberStore
import com.synerel.two_d_admin.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    /**
     * Every test begins from emptyBackend, so the counts and ids it checks depend only on what
     * that test adds.
     */
    @Before
    fun setUp() = emptyBackend()

    /**
     * Morning is added before Evening, and the tests treat them as time ids 1 and 2. voucher files
     * under the sub-user s1 created here.
     */
    private fun seed() {
        api("add_time.php", "time=Morning&commission=10&ratio=80")
        api("add_time.php", "time=Evening&commission=20&ratio=80")
        api("add_user.php", "username=u1&password=pass&commission=10&compensation=80&is_active=1")
        api("add_sub_user.php", "parent_user_id=1&username=s1&commission_rate=5")
    }

    /**
     * The items argument is a JSON array of number and amount objects, sent as it is.
     */
    private fun voucher(items: String) = api("add_voucher.php", "sub_user_id=1&items=$items")

    /**
     * Runs the activity through create, start and resume, then returns it.
     */
    private fun open() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()

    private fun AdminActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the latest dialog shown, cast to the AppCompat AlertDialog the activity uses.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun dashboardShowsFiguresOfChosenTimeAndDate() {
        seed()
        // Filed while both times are open; the later checks count it under Morning.
        voucher("""[{"number":"12","amount":100},{"number":"34","amount":1400}]""") // Morning
        api("toggle_time.php", "id=1&status=0")
        voucher("""[{"number":"45","amount":2000}]""") // Evening, the only open time now
        // The winning number 12 is saved for session 1 only, so Evening's net has no payout.
        api("save_winning_number.php", "date=${LocalDate.now()}&session_id=1&number=12&action=save")

        val admin = open()
        // Evening: 2,000 sold less 20% commission (400) gives a net of 1,600. waitUntil is used
        // because the figures appear only after loading.
        waitUntil { admin.text(R.id.tvNetAmt) == "1,600 ကျပ်" }
        assertEquals("(Evening)", admin.text(R.id.tvSelectedTime))
        assertEquals("ရောင်းချိန် ဖွင့်ထားပါသည်", admin.text(R.id.tvTimeStatus))
        assertEquals("2,000 ကျပ်", admin.text(R.id.tvTotalSales))
        assertEquals("ကော်မရှင်ခ (20%)", admin.text(R.id.tvCommissionLabel))
        assertEquals("400 ကျပ်", admin.text(R.id.tvCommission))

        // The time selector opens a popup menu listing the times in the order they were added.
        admin.findViewById<LinearLayout>(R.id.layoutTimeSelect).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Morning", "Evening"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Item id 1 selects Morning, whose net is 1,500 − 150 − 100 × 80 = −6,650.
        menu.performIdentifierAction(1, 0)
        // 1500 sold, 10% commission, 100 on the winning 12 paid 80 times.
        waitUntil { admin.text(R.id.tvNetAmt) == "-6,650 ကျပ်" }
        assertEquals("ရောင်းချိန် ပိတ်ထားပါသည်", admin.text(R.id.tvTimeStatus))
        assertEquals("1,500 ကျပ်", admin.text(R.id.tvTotalSales))
        assertEquals("ကော်မရှင်ခ (10%)", admin.text(R.id.tvCommissionLabel))
        assertEquals("150 ကျပ်", admin.text(R.id.tvCommission))

        val yesterday = LocalDate.now().minusDays(1)
        admin.findViewById<View>(R.id.btnDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate takes a zero-based month, hence the minus one.
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // No voucher is dated yesterday, so sales and net fall to zero, and the date label
        // switches to dd.MM.yyyy.
        waitUntil { admin.text(R.id.tvTotalSales) == "0 ကျပ်" }
        assertEquals("0 ကျပ်", admin.text(R.id.tvNetAmt))
        assertEquals(yesterday.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), admin.text(R.id.tvDate))

        // A new start shows today, and the other screens read the same date.
        open()
        // getSelectedDate falls back to today only when nothing is stored, so this checks that the
        // fresh start dropped or overwrote the date picked above.
        assertEquals(LocalDate.now().toString(), SellerPrefs.getSelectedDate(context))
    }

    @Test
    fun refreshesEveryTenSecondsUntilClosed() {
        seed()
        val controller = Robolectric.buildActivity(AdminActivity::class.java).setup()
        val admin = controller.get()
        // Waits until the sales times are stored, so the first load has finished before the
        // voucher is added.
        waitUntil { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).contains("time_list") }
        TestSupport.settle()
        voucher("""[{"number":"12","amount":100}]""")
        // Ten seconds of looper time let the periodic refresh pick up the voucher filed after the
        // first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { admin.text(R.id.tvTotalSales) == "100 ကျပ်" }

        // The test logs out through the drawer and destroys the activity, after which no refresh
        // may run.
        admin.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        controller.pause().stop().destroy()
        voucher("""[{"number":"34","amount":200}]""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TestSupport.settle()
        // The 200 voucher never shows, so the total stays at 100.
        assertEquals("100 ကျပ်", admin.text(R.id.tvTotalSales))
    }

    @Test
    fun sendsMessageToAllUsers() {
        val admin = open()
        fun send(message: String) {
            admin.findViewById<View>(R.id.btnSend).performClick()
            val d = dialog()
            // The dialog's first EditText receives the message.
            d.window!!.decorView.touchables.filterIsInstance<EditText>().first().setText(message)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        // Input made only of whitespace is rejected as empty.
        send("  ")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Message cannot be empty" }
        send("Results at 4:30")
        // BackendStub.messages returns what the backend received, so exactly one message went out.
        waitUntil { BackendStub.messages() == listOf("Results at 4:30") }
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ Message sent to all users!" }
    }

    @Test
    fun resetsListDataThenAllAndReturnsToLogin() {
        seed()
        voucher("""[{"number":"12","amount":100}]""")
        // Opens a fresh activity, picks reset from the drawer, chooses a button in the first
        // dialog, and confirms in the second.
        fun reset(button: Int) {
            val admin = open()
            waitUntil { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).contains("time_list") }
            admin.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_reset_data, 0)
            dialog().findViewById<Button>(button)!!.performClick()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { admin.isFinishing }
            // After a reset the activity finishes and starts LoginActivity with CLEAR_TASK, and
            // AdminPrefs ends up empty.
            val login = shadowOf(admin).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component?.className)
            assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertEquals(0, context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).all.size)
        }

        // Clearing the list removes the aggregated numbers but keeps the one user.
        reset(R.id.btnClearList)
        assertEquals(0, api("get_admin_aggregated_numbers.php").getJSONArray("data").length())
        assertEquals(1, api("get_users.php").getJSONArray("data").length())

        val today = LocalDate.now().toString()
        api("save_winning_number.php", "date=$today&session_id=1&number=12&action=save")
        // The winning number can still be read before the full reset.
        assertEquals("12", WinningNumberStore.getWinningNumber(context, today, "1"))
        // The full reset also deletes the users and the sales times.
        reset(R.id.btnResetAll)
        assertEquals(0, api("get_users.php").getJSONArray("data").length())
        assertEquals(0, api("get_times.php").getJSONArray("data").length())
        // No local copy of the deleted winning number is left to serve.
        assertEquals("", WinningNumberStore.getWinningNumber(context, today, "1"))
    }
}
