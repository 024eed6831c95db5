/*
 * Walks the admin screens for one user's sub-users under Robolectric, against a backend seeded
 * with one sales time, user U1 and sub-user Ko Aung. It covers listing, adding, editing and
 * deleting sub-users, keypad voucher entry, number totals, voucher lists and pasted voucher text.
 * Each screen is reached by following the intent the previous one started. Lists are reloaded by
 * pausing and resuming their activity. Results are checked both on screen and by reading vouchers
 * and sub-users back from the backend.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.waitUntil
import com.synerel.two_d_admin.utils.ParseResult
import com.synerel.two_d_admin.utils.ParsedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SubUserScreensTest {

    /**
     * Read from the test context's clipboard service on each access.
     */
    private val clipboard get() = TestSupport.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Sales time 1 (10 %), user 1 "U1" and its sub-user 1 "Ko Aung" (10 %), today selected. */
    @Before
    fun seed() {
        TestSupport.emptyBackend()
        api("add_time.php", "time=12:00&commission=10&ratio=80")
        api("add_user.php", "username=U1&password=pass&commission=10&compensation=80")
        api("add_sub_user.php", "parent_user_id=1&username=Ko Aung&commission_rate=10")
        TestSupport.select(LocalDate.now().toString(), 1, "12:00")
    }

    /**
     * Posts a voucher for sub-user 1, with the items given as the JSON array text the endpoint
     * takes.
     */
    private fun voucher(items: String) = api("add_voucher.php", "sub_user_id=1&items=$items")
    private fun vouchersHeld() = api("get_sub_user_vouchers.php", query = "sub_user_id=1").getJSONArray("data")

    /**
     * Opens the sub-user list for parent user 1, named U1, passing both as extras.
     */
    private fun openList(): ActivityController<AdminSubUserListActivity> {
        val intent = Intent(TestSupport.context, AdminSubUserListActivity::class.java)
            .putExtra("parent_user_id", 1).putExtra("parent_user_name", "U1")
        return Robolectric.buildActivity(AdminSubUserListActivity::class.java, intent).setup()
    }

    /**
     * Consumes the next started intent, checks that it targets T and builds that activity from it,
     * so its extras reach the new screen.
     */
    private inline fun <reified T : Activity> follow(from: Activity): ActivityController<T> {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, next.component?.className)
        return Robolectric.buildActivity(T::class.java, next).setup()
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Measures and lays out the RecyclerView at a fixed 1080 x 1920 so its view holders exist.
     * Without a layout pass, findViewHolderForAdapterPosition can return null.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /**
     * Picks the item with this title from the latest popup menu and fires its click listener.
     */
    private fun chooseMenu(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /**
     * Presses the positive button of the latest AlertDialog.
     */
    private fun confirmDialog() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Every view of the given class in this view's tree, itself first, then its children
     * depth-first.
     */
    private fun <T : View> View.all(cls: Class<T>): List<T> =
        (if (cls.isInstance(this)) listOf(cls.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(cls) } } ?: emptyList())

    /** The PAST dialog of the list's first row: its box, instruction and buttons. */
    private inner class PasteDialog(root: View) {
        // The dialog has exactly one EditText; single() fails the test otherwise.
        val box = root.all(EditText::class.java).single()
        val instruction = root.all(TextView::class.java).single { it.text == "PAST ကိုနှိပ်ပါ" }
        private val buttons = root.all(Button::class.java)
        fun click(label: String) = buttons.first { it.text == label }.performClick()
    }

    /**
     * Waits for the single sub-user row, then opens its paste dialog from the row's PAST button.
     */
    private fun openPasteDialog(list: Activity): PasteDialog {
        waitUntil { list.list().adapter?.itemCount == 1 }
        list.list().row(0).findViewById<View>(R.id.btnPast).performClick()
        return PasteDialog(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /**
     * Maps keypad input to button ids. '=' and '>' map to the equal and enter keys; any other
     * character c maps to the R.id field named btn plus c, for example '1' to btn1.
     */
    private fun keypadKeys(s: String) = s.map {
        when (it) { '=' -> R.id.btnEqual; '>' -> R.id.btnEnter; else -> R.id::class.java.getField("btn$it").getInt(null) }
    }.toIntArray()

    @Test
    fun subUsersListedAddedEditedAndDeleted() {
        voucher("""[{"number":"12","amount":1000}]""")
        val list = openList()
        val rv = list.get().list()
        waitUntil { rv.adapter?.itemCount == 1 }
        val row = rv.row(0)
        // Row figures are 1,000 in sales, 10% commission of 100, and a net of 1,000 - 100 = 900.
        assertEquals(listOf("ID NO: 1", "Ko Aung", "10%", "1,000", "100", "900"),
            listOf(R.id.tvId, R.id.tvName, R.id.tvCommissionRate, R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet).map { row.text(it) })

        list.get().tap(R.id.fabAdd)
        val add = follow<AdminAddSubUserActivity>(list.get()).get()
        add.type(R.id.etName, "Ma Hla"); add.type(R.id.etCommission, "5"); add.tap(R.id.btnSave)
        waitUntil { add.isFinishing }
        // Pausing and resuming the list reloads it, which picks up the new sub-user.
        list.pause().resume()
        waitUntil { rv.adapter?.itemCount == 2 }
        assertEquals("Ma Hla", rv.row(1).text(R.id.tvName))

        rv.row(1).findViewById<View>(R.id.btnEdit).performClick()
        // The edit popup offers its actions by title; the edit screen opens prefilled with the
        // row's name.
        chooseMenu("ပြင်ဆင်မည်")
        val edit = follow<AdminAddSubUserActivity>(list.get()).get()
        assertEquals("Ma Hla", edit.findViewById<EditText>(R.id.etName).text.toString())
        edit.type(R.id.etCommission, "7"); edit.tap(R.id.btnSave)
        waitUntil { edit.isFinishing }
        list.pause().resume()
        waitUntil { rv.row(1).text(R.id.tvCommissionRate) == "7%" }

        rv.row(0).findViewById<View>(R.id.btnEdit).performClick()
        // Deleting row 0 (Ko Aung) needs confirmation, after which the backend holds only Ma Hla.
        chooseMenu("ဖျက်မည်")
        confirmDialog()
        waitUntil { rv.adapter?.itemCount == 1 }
        assertEquals("Ma Hla", rv.row(0).text(R.id.tvName))
        assertEquals(1, api("get_sub_users.php", query = "parent_user_id=1").getJSONArray("data").length())
    }

    @Test
    fun addSubUserChecksFieldsAndShowsErrorReply() {
        val intent = Intent(TestSupport.context, AdminAddSubUserActivity::class.java).putExtra("parent_user_id", 99)
        val add = Robolectric.buildActivity(AdminAddSubUserActivity::class.java, intent).setup().get()
        // A missing name is refused at once, then a commission above 100 is refused; 100 itself
        // passes the local checks.
        add.type(R.id.etCommission, "5"); add.tap(R.id.btnSave)
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast())
        add.type(R.id.etName, "Ma Hla"); add.type(R.id.etCommission, "101"); add.tap(R.id.btnSave)
        assertEquals("Commission must be between 0 and 100", ShadowToast.getTextOfLatestToast())

        add.type(R.id.etCommission, "100"); add.tap(R.id.btnSave)
        // Parent 99 is not seeded, and the backend's reply is shown as a toast while the screen
        // stays open.
        waitUntil { ShadowToast.getTextOfLatestToast() == "User not found" }
        assertFalse(add.isFinishing)
    }

    @Test
    fun keypadSavesNewVoucherAndTotalsFollow() {
        val list = openList()
        val rv = list.get().list()
        waitUntil { rv.adapter?.itemCount == 1 }
        rv.row(0).findViewById<View>(R.id.btnAdd).performClick()
        val keypad = follow<AdminKeypadActivity>(list.get()).get()

        // Each > ends an item, so two items are listed, with amounts grouped by thousands.
        keypad.tap(*keypadKeys("12=1500>34=500>"))
        assertEquals("12 = 1,500\n34 = 500\n", keypad.findViewById<View>(android.R.id.content).text(R.id.tvItemList))
        // Refused while sales are closed: Save is off until the reply, then on again for a retry.
        api("toggle_time.php", "id=1&status=0")
        // Delete removes the last item, 34=500, so the voucher finally saved holds only 12's 1500.
        keypad.tap(R.id.btnDelete, R.id.btnSave)
        val save = keypad.findViewById<View>(R.id.btnSave)
        // Save stays disabled while the request is pending.
        assertFalse(save.isEnabled)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No active time setting" }
        assertTrue(save.isEnabled)
        api("toggle_time.php", "id=1&status=1")
        keypad.tap(R.id.btnSave)
        waitUntil { keypad.isFinishing }
        assertEquals(1500, vouchersHeld().getJSONObject(0).getInt("total_amount"))

        list.pause().resume()
        waitUntil { rv.row(0).text(R.id.tvTotal) == "1,500" }
        // Net is 1,500 less the 10% commission of 150, giving 1,350.
        assertEquals("1,350", rv.row(0).text(R.id.tvNet))
    }

    @Test
    fun numbersTableAndCopy() {
        voucher("""[{"number":"34","amount":500},{"number":"12","amount":1000}]""")
        voucher("""[{"number":"12","amount":500}]""")
        val list = openList()
        waitUntil { list.get().list().adapter?.itemCount == 1 }
        list.get().list().row(0).findViewById<View>(R.id.btnGanan).performClick()
        val numbers = follow<AdminSubUserNumbersActivity>(list.get()).get()

        val table = numbers.findViewById<ViewGroup>(R.id.tableLayout)
        // The table has three rows. Row 1 shows serial 1, number 12 and its total across both
        // vouchers, 1000 + 500 = 1,500; the grand total is 1,500 + 500 = 2,000.
        waitUntil { table.childCount == 3 }
        assertEquals(listOf("1", "12", "1,500"), (table.getChildAt(1) as TableRow).all(TextView::class.java).map { it.text.toString() })
        assertEquals("စုစုပေါင်း: 2,000 Ks", numbers.findViewById<TextView>(R.id.tvTotal).text.toString())

        numbers.tap(R.id.btnCopy)
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // Copy writes one tab-separated line per number, serial first, and ends with the total
        // line.
        assertTrue(copied, copied.contains("1\t12\t1,500\n2\t34\t500\n") && copied.endsWith("စုစုပေါင်း: 2,000 Ks"))
    }

    @Test
    fun vouchersListedItemsAddedThroughKeypadAndDeleted() {
        voucher("""[{"number":"12","amount":1000}]""")
        val list = openList()
        waitUntil { list.get().list().adapter?.itemCount == 1 }
        list.get().list().row(0).findViewById<View>(R.id.btnBaungcha).performClick()
        val vouchers = follow<AdminSubUserVouchersActivity>(list.get())
        val rv = vouchers.get().list()
        waitUntil { rv.adapter?.itemCount == 1 }
        // A voucher row shows its number padded to two digits and its total.
        assertEquals(listOf("#01", "1,000 KS"), listOf(R.id.tvVoucherNo, R.id.tvTotal).map { rv.row(0).text(it) })

        rv.row(0).performClick()
        val keypad = follow<AdminKeypadActivity>(vouchers.get()).get()
        // Tapping a voucher opens the keypad flagged to add to that voucher rather than create a
        // new one.
        assertTrue(keypad.intent.getBooleanExtra("is_add_to_voucher", false))
        keypad.tap(*keypadKeys("56=200>"), R.id.btnSave)
        waitUntil { keypad.isFinishing }
        vouchers.pause().resume()
        waitUntil { rv.row(0).text(R.id.tvTotal) == "1,200 KS" }
        // Adding 56=200 raises the voucher to 1,200 and creates no new voucher.
        assertEquals(1, vouchersHeld().length())

        rv.row(0).findViewById<View>(R.id.btnDelete).performClick()
        confirmDialog()
        // After a confirmed delete, the empty view shows and the backend holds no vouchers.
        waitUntil { vouchers.get().findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(0, vouchersHeld().length())
    }

    @Test
    fun pastedTextConfirmedBecomesVoucher() {
        val list = openList()
        val dialog = openPasteDialog(list.get())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "12=1,500\n34 56 500"))
        // PAST copies the clipboard text into the box unchanged.
        dialog.click("PAST")
        assertEquals("12=1,500\n34 56 500", dialog.box.text.toString())
        dialog.click("ထည့်မယ်")

        val confirm = follow<ClipboardConfirmationActivity>(list.get()).get()
        val content = confirm.findViewById<View>(android.R.id.content)
        // '34 56 500' gives 34 and 56 each 500, so the total is 1,500 + 500 + 500 = 2,500 over
        // three items.
        assertEquals("12 = 1,500\n34 = 500\n56 = 500", content.text(R.id.tvItemList))
        assertEquals("စုစုပေါင်း: 2,500 Ks", content.text(R.id.tvTotal))
        confirm.tap(R.id.btnConfirm)
        waitUntil { confirm.isFinishing }
        // Confirming saves one voucher of 2500 with 3 items.
        assertEquals(listOf(2500, 3), vouchersHeld().getJSONObject(0).let { listOf(it.getInt("total_amount"), it.getInt("item_count")) })
    }

    @Test
    fun pasteKeepsValidLinesAndAsksToCorrectInvalidOnes() {
        clipboard.clearPrimaryClip()
        val list = openList()
        val dialog = openPasteDialog(list.get())
        // With an empty clipboard, PAST leaves the box as it is and shows a message in the
        // instruction.
        dialog.click("PAST")
        assertEquals("Clipboard မရှိပါ", dialog.instruction.text.toString())

        dialog.box.setText("hello\n12R=500")
        dialog.click("ထည့်မယ်")
        // When no line parses, the text stays in the box and the instruction turns red.
        assertEquals("hello\n12R=500", dialog.box.text.toString())
        assertEquals(Color.RED, dialog.instruction.currentTextColor)

        dialog.box.setText("12=100\nbad\n34=200")
        dialog.click("ထည့်မယ်")
        // Valid lines are taken and only the invalid line is left in the box for correction; the
        // instruction then includes (2).
        assertEquals("bad", dialog.box.text.toString())
        assertTrue(dialog.instruction.text.contains("(2)"))
        dialog.box.setText("78=300")
        // Once the corrected line parses, the confirmation screen opens.
        dialog.click("ထည့်မယ်")

        val confirm = follow<ClipboardConfirmationActivity>(list.get())
        // The parse result passed to the confirmation screen holds the items of both rounds: 100 +
        // 200 + 300 = 600.
        val result = confirm.get().intent.getSerializableExtra("parse_result") as ParseResult
        assertEquals(listOf(ParsedItem("12", 100), ParsedItem("34", 200), ParsedItem("78", 300)), result.rawItems)
        assertEquals(600, result.totalAmount)
        // Back on the confirmation screen finishes it without saving a voucher.
        confirm.get().tap(R.id.btnBack)
        assertTrue(confirm.get().isFinishing)
        assertEquals(0, vouchersHeld().length())
    }
}
