package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.waitFor
import com.synerel.two_d_admin.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** Sales time 1, user 1 "aung" (10 %, ×80) with sub-user "ko" and one voucher today: 12 → 1000, 34 → 500. */
private fun seedUserWithVoucher() {
    api("add_time.php", "time=12:01 PM&commission=10&ratio=80")
    api("add_user.php", "username=aung&password=1234&commission=10&compensation=80&is_active=1")
    // Sub-user ko belongs to user 1 and owns the voucher; its own rate of 5 plays no part in the
    // profits below, which use the user's 10 %.
    api("add_sub_user.php", "parent_user_id=1&username=ko&commission_rate=5")
    // The items field is a JSON array inside the form body; its 1000 + 500 give the 1,500 totals
    // the tests expect.
    api("add_voucher.php", """sub_user_id=1&items=[{"number":"12","amount":1000},{"number":"34","amount":500}]""")
    // Stores today and sales time 1 as the selection the list and the screens opened from it read
    // from AdminPrefs.
    TestSupport.select(LocalDate.now().toString(), 1, "12:01 PM")
}

/** Opens the user list the way the admin does: the dashboard's user-management button. */
private fun openUserList(): ActivityController<UserListActivity> {
    val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    // Going through the dashboard lets AdminActivity build the list's intent, which
    // nextStartedActivity then hands to the built list.
    admin.findViewById<View>(R.id.btnManageUser).performClick()
    val list = Robolectric.buildActivity(UserListActivity::class.java, shadowOf(admin).nextStartedActivity).setup()
    // The adapter appears only once loading has run, so later row lookups have something to lay
    // out.
    waitUntil { list.get().findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
    return list
}

/** Lays the list out so its rows exist, and returns the row at [position]. */
private fun row(rv: RecyclerView, position: Int): View {
    // RecyclerView creates view holders during layout, so a fixed 1000 × 2000 measure and layout
    // pass binds the rows before the lookup; it runs again on each call, picking up data changed
    // since.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1000, 2000)
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Taps the first user's row, picks [title] in its menu and returns the screen it starts. */
private fun pick(list: UserListActivity, title: String): Intent {
    // A tap on the row opens a popup menu; the entry is found by its title, so a changed title
    // fails here at first().
    row(list.findViewById(R.id.recyclerView), 0).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
    // Invoking the menu's listener has the same effect as tapping the entry; the screen it starts
    // is read next.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    return shadowOf(list).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class UserListActivityTest {

    @Before
    fun setUp() = TestSupport.emptyBackend()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    @Test
    fun addsUserSeesItListedAndEditsIt() {
        val list = openUserList()
        list.get().findViewById<View>(R.id.fabAdd).performClick()
        val add = Robolectric.buildActivity(AddUserActivity::class.java, shadowOf(list.get()).nextStartedActivity).setup().get()
        val form = add.window.decorView
        waitUntil { form.text(R.id.etId) == "1" }
        form.type(R.id.etName, "aung"); form.type(R.id.etCommission, "10")
        form.type(R.id.etCompensation, "80"); form.type(R.id.etPassword, "1234")
        // Shown, the password stays a text field.
        form.findViewById<View>(R.id.btnTogglePassword).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, add.findViewById<TextView>(R.id.etPassword).inputType)
        form.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { add.isFinishing }
        assertEquals("User added successfully", ShadowToast.getTextOfLatestToast())

        // The row is awaited after a pause and resume, as on return from the form.
        list.pause().resume()
        val rv = list.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { rv.adapter!!.itemCount == 1 }
        // The total is 0 because the user has no vouchers; the commission carries a percent sign.
        assertEquals(listOf("ID: 1", "aung", "10%", "0"),
            listOf(R.id.tvId, R.id.tvName, R.id.tvCommission, R.id.tvTotal).map { row(rv, 0).text(it) })

        // This menu entry opens the same AddUserActivity, filled from the chosen user including
        // the stored password.
        val edit = Robolectric.buildActivity(AddUserActivity::class.java, pick(list.get(), "ပြင်ဆင်မည်")).setup().get()
        val editForm = edit.window.decorView
        assertEquals(listOf("1", "aung", "10", "80", "1234"),
            listOf(R.id.etId, R.id.etName, R.id.etCommission, R.id.etCompensation, R.id.etPassword).map { editForm.text(it) })
        editForm.type(R.id.etCommission, "12")
        editForm.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }

        list.pause().resume()
        // The new commission shows only after the reload, as 12%.
        waitUntil { row(rv, 0).text(R.id.tvCommission) == "12%" }
    }

    @Test
    fun addUserRefusesBadFieldsAndTakenName() {
        api("add_user.php", "username=aung&password=1234&commission=10&compensation=80&is_active=1")
        val add = Robolectric.buildActivity(AddUserActivity::class.java).setup().get()
        val form = add.window.decorView
        fun save(name: String, commission: String, compensation: String, password: String): String? {
            form.type(R.id.etName, name); form.type(R.id.etCommission, commission)
            form.type(R.id.etCompensation, compensation); form.type(R.id.etPassword, password)
            form.findViewById<View>(R.id.btnSave).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // The checks run in this order: a blank name counts as missing, then an empty password,
        // the commission range, the compensation, where 8.5 inside 0..100 still draws the range
        // message, then the password length; each failure only toasts.
        assertEquals("Name, Commission and Compensation are required", save(" ", "10", "80", "1234"))
        assertEquals("Password is required", save("may", "10", "80", ""))
        assertEquals("Commission must be between 0 and 100", save("may", "101", "80", "1234"))
        assertEquals("Compensation must be between 0 and 100", save("may", "10", "8.5", "1234"))
        assertEquals("Password must be at least 4 characters", save("may", "10", "80", "123"))
        // 0 and 100 pass the form's checks, so only the backend's taken-name reply stops this one,
        // the form stays open and no second user is added.
        save("aung", "0", "100", "1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Username already exists" }
        assertFalse(add.isFinishing)
        assertEquals(1, api("get_users.php").getJSONArray("data").length())
    }

    @Test
    fun opensSubUsersAndShowsUserNumbersAndCopiesThem() {
        seedUserWithVoucher()
        val list = openUserList()
        // The user's total is the sum of its voucher items, 1000 + 500, with a thousands
        // separator.
        assertEquals("1,500", row(list.get().findViewById(R.id.recyclerView), 0).text(R.id.tvTotal))
        val subUsers = Robolectric.buildActivity(AdminSubUserListActivity::class.java, pick(list.get(), "ထိုးသားစာရင်း")).setup().get()
        waitUntil { subUsers.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }

        val numbers = Robolectric.buildActivity(UserNumbersActivity::class.java, pick(list.get(), "ဂဏန်းများ")).setup().get()
        val table = numbers.findViewById<TableLayout>(R.id.tableLayout)
        // Three children are a header and the two numbers; row 1 holds serial, number and amount.
        waitUntil { table.childCount == 3 }
        val first = table.getChildAt(1) as TableRow
        assertEquals(listOf("1", "12", "1,000"), (0 until 3).map { (first.getChildAt(it) as TextView).text.toString() })
        assertEquals("စုစုပေါင်း: 1,500 Ks", numbers.window.decorView.text(R.id.tvTotal))

        // The copied text starts with the user's name and the screen title, has one tab-separated
        // line per number, and ends with the total line.
        numbers.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (numbers.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("aung - ဂဏန်းများ"))
        assertTrue(clip.contains("1\t12\t1,000\n2\t34\t500\n") && clip.endsWith("စုစုပေါင်း: 1,500 Ks"))
    }

    @Test
    @Config(qualifiers = "my")
    fun numbersAndVouchersAskForTodayInAsciiDigitsUnderBurmeseLocale() {
        seedUserWithVoucher()
        val list = openUserList()
        val prefs = TestSupport.context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // The stored date stays in ISO form after the dashboard and list open; removing it next
        // makes each screen compute today itself.
        assertEquals(LocalDate.now().toString(), prefs.getString("selected_date", ""))
        // With no stored date each screen falls back to today.
        prefs.edit().remove("selected_date").commit()
        val numbers = Robolectric.buildActivity(UserNumbersActivity::class.java, pick(list.get(), "ဂဏန်းများ")).setup().get()
        waitUntil { numbers.findViewById<TableLayout>(R.id.tableLayout).childCount == 3 }
        val vouchers = Robolectric.buildActivity(UserVouchersActivity::class.java, pick(list.get(), "ဘောင်ချာများ")).setup().get()
        waitUntil { vouchers.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }
    }

    @Test
    fun showsVoucherDetailWithWinningRowAndCopiesIt() {
        seedUserWithVoucher()
        // Winning number 12 for today and sales time 1 marks the voucher's first item.
        api("save_winning_number.php", "date=${LocalDate.now()}&session_id=1&number=12&action=save")
        val list = openUserList()

        val vouchers = Robolectric.buildActivity(UserVouchersActivity::class.java, pick(list.get(), "ဘောင်ချာများ")).setup().get()
        val rv = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { rv.adapter?.itemCount == 1 }
        row(rv, 0).performClick()

        val detail = Robolectric.buildActivity(UserVoucherDetailActivity::class.java, shadowOf(vouchers).nextStartedActivity).setup().get()
        val items = detail.findViewById<LinearLayout>(R.id.itemsContainer)
        waitUntil { items.childCount == 2 }
        // Only the row of the winning 12 gets a solid background color; the 34 row has none.
        assertEquals(0xFFFFEB3B.toInt(), (items.getChildAt(0).background as ColorDrawable).color)
        assertNull(items.getChildAt(1).background)
        // The detail names the sub-user who sold the voucher, not the user.
        assertEquals("အမည် : ko", detail.window.decorView.text(R.id.tvName))
        assertTrue(detail.window.decorView.text(R.id.tvTotal).endsWith("1,500 Ks"))

        detail.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Copied lines separate number and amount with three tabs.
        assertTrue(clip.contains("12\t\t\t1,000\n34\t\t\t500\n") && clip.endsWith("စုစုပေါင်း: 1,500 Ks"))
    }
}

@RunWith(RobolectricTestRunner::class)
class RangeSummaryTest {

    /**
     * The tests build their activities through Robolectric; this rule finds their Compose content
     * and runs its frames.
     */
    @get:Rule
    val compose = TestSupport.composeRule()

    @Before
    fun setUp() = TestSupport.emptyBackend()

    /** The day row of today: its winning number, and the profit shown for it and in the total. */
    private fun assertToday(profit: String) {
        compose.waitFor(profit, substring = true)
        // Oldest day first.
        compose.onNodeWithText(LocalDate.now().minusDays(6).toString(), substring = true).assertExists()
        // Seven days are listed oldest first, so index 6 is today; the row may not exist until
        // scrolled to.
        compose.onNode(hasScrollAction()).performScrollToIndex(6)
        compose.waitFor(LocalDate.now().toString(), substring = true)
        compose.onNodeWithText("12").assertExists()
        // Other days have no sales, so the range total equals today's profit and the same text
        // shows on exactly three nodes.
        assertEquals(3, compose.onAllNodesWithText(profit).fetchSemanticsNodes().size)
    }

    @Test
    fun showsOneUsersRangeSummaryAndGoesBack() {
        seedUserWithVoucher()
        api("save_winning_number.php", "date=${LocalDate.now()}&session_id=1&number=12&action=save")
        val intent = pick(openUserList().get(), "Summary")
        // The Summary entry passes the selected date as base_date, the last of the seven days the
        // screen lists.
        assertEquals(LocalDate.now().toString(), intent.getStringExtra("base_date"))

        val summary = Robolectric.buildActivity(RangeSummaryActivity::class.java, intent).setup().get()
        compose.onNodeWithText("aung - Summary").assertExists()
        // 1500 sold, 10 % commission, 1000 on the winning 12 paid ×80.
        assertToday("-78650")
        compose.onNodeWithContentDescription("Back").performClick()
        // The back arrow finishes the activity at once, checked without waiting.
        assertTrue(summary.isFinishing)
    }

    @Test
    fun summaryAddsAllUsers() {
        seedUserWithVoucher()
        api("save_winning_number.php", "date=${LocalDate.now()}&session_id=1&number=12&action=save")
        api("add_user.php", "username=may&password=1234&commission=5&compensation=80&is_active=1")
        api("add_sub_user.php", "parent_user_id=2&username=mi&commission_rate=5")
        api("add_voucher.php", """sub_user_id=2&items=[{"number":"34","amount":2000}]""")
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        admin.findViewById<View>(R.id.btnSummary).performClick()

        // may sells 2000 on the losing 34 at 5 %, adding 2000 − 100 = 1900 to aung's -78650 for
        // -76750.
        Robolectric.buildActivity(SummaryActivity::class.java, shadowOf(admin).nextStartedActivity).setup()
        // aung's -78650 and may's 2000 - 100.
        assertToday("-76750")
    }

    @Test
    fun rangeSummaryShowsErrorReply() {
        val intent = Intent(TestSupport.context, RangeSummaryActivity::class.java)
            .putExtra("user_id", 1).putExtra("base_date", "someday")
        // A base_date that is no date ends in the screen showing an error containing "could not be
        // parsed"; no user 1 exists, since the backend is empty.
        Robolectric.buildActivity(RangeSummaryActivity::class.java, intent).setup()
        compose.waitFor("could not be parsed", substring = true)
    }
}
