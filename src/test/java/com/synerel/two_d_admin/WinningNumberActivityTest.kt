/*
 * Drives WinningNumberActivity under Robolectric against the backend reached through TestSupport's
 * api calls, and checks what the screen shows against both the server's copy of a winning number
 * and the copy kept by WinningNumberStore. The add helper walks the whole add flow: the FAB opens
 * a list dialog of sales times, picking one opens a second dialog with an EditText, and its
 * positive button saves. Loading is asynchronous, so every row read waits first, with waitUntil,
 * for the adapter to reach the expected item count. The assertions take the first sales time added
 * as session_id 1 and the second as session_id 2.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.emptyBackend
import com.synerel.two_d_admin.TestSupport.waitUntil
import com.synerel.two_d_admin.store.WinningNumberStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WinningNumberActivityTest {

    /**
     * ISO form such as 2024-05-01, fixed once per test instance and shared by every query and
     * store lookup below.
     */
    private val today = LocalDate.now().toString()

    @Before
    fun setUp() = emptyBackend()

    /**
     * Each click opens a new dialog, so this is called again after each click to get the one now
     * showing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Gives null when the reply carries no "data" object, which is what assertNull relies on after
     * a delete.
     */
    private fun onServer(sessionId: Int) =
        api("get_winning_numbers.php", query = "date=$today&session_id=$sessionId").optJSONObject("data")?.getString("number")

    /**
     * Today's map of session id, as a string such as "1", to number; an empty map when nothing is
     * stored for today.
     */
    private fun stored() = WinningNumberStore.getAllWinningNumbers(context)[today].orEmpty()

    /** FAB, pick the first sales time, type [number], save. */
    private fun add(screen: WinningNumberActivity, number: String) {
        screen.findViewById<FloatingActionButton>(R.id.fabAdd).performClick()
        dialog().listView.performItemClick(null, 0, 0)
        val input = dialog()
        input.window!!.decorView.touchables.filterIsInstance<EditText>().first().setText(number)
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-thread work so the toast exists before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsAddsAndDeletesWinningNumbers() {
        api("add_time.php", "time=Morning&commission=10&ratio=80")
        api("add_time.php", "time=Evening&commission=20&ratio=80")
        api("save_winning_number.php", "date=$today&session_id=2&number=45&action=save")

        // Opened from the dashboard's drawer, which keeps the sales times in AdminPrefs.
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The drawer action below is fired only after the sales times are in the prefs.
        waitUntil { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).contains("time_list") }
        admin.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_winning_numbers, 0)
        // Builds the screen from the exact intent the drawer item started, extras included.
        val screen = Robolectric.buildActivity(WinningNumberActivity::class.java, shadowOf(admin).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 1 }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("🏆 Evening", row.findViewById<TextView>(R.id.tvSessionName).text.toString())
        assertEquals("45", row.findViewById<TextView>(R.id.tvNumber).text.toString())

        add(screen, "x")
        // "x" is rejected with a toast and nothing is saved, so the list stays at one row.
        assertEquals("ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", ShadowToast.getTextOfLatestToast())
        // A single digit is accepted and padded: "7" is saved and shown as "07".
        add(screen, "7")
        assertEquals("Morning ထွက်ဂဏန်း: 07 သိမ်းပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        // The list reloads once the server has the number, and once it has dropped one.
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals("07", onServer(1))
        assertEquals("07", stored()["1"])

        // Position 1 is the Evening row here, since Morning (session 1) is listed first; the
        // remaining row's "07" and the null from onServer(2) confirm it.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageButton>(R.id.btnDelete).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("07", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvNumber).text.toString())
        assertNull(onServer(2))
        assertEquals(mapOf("1" to "07"), stored())
    }

    @Test
    fun listScrollsWhileItReloads() {
        // Twelve sessions with numbers 11 to 22 give enough rows for the 5000 px scroll to reach
        // rows off the first screen.
        for (id in 1..12) {
            api("add_time.php", "time=T$id&commission=10&ratio=80")
            api("save_winning_number.php", "date=$today&session_id=$id&number=${10 + id}&action=save")
        }
        val controller = Robolectric.buildActivity(WinningNumberActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 12 }
        // Back on the screen, the rows below are scrolled to before the reload has answered.
        controller.pause().resume()
        // Passes if scrolling during the pending reload throws nothing and the list settles back
        // at 12 rows.
        list.scrollBy(0, 5000)
        waitUntil { list.adapter?.itemCount == 12 }
    }
}
