package com.synerel.two_d_admin

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.emptyBackend
import com.synerel.two_d_admin.TestSupport.waitUntil
import com.synerel.two_d_admin.store.SalesTimeStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimeSettingActivityTest {

    @Before
    fun setUp() = emptyBackend()

    private fun times() = api("get_times.php").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The holder exists only once that position is laid out, so callers wait for the item count
     * first; a missing row fails on the !!.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Consumes the intent this screen started last, so call it right after the click or menu
     * choice that opens the form.
     */
    private fun TimeSettingActivity.openAddTime(): AddTimeActivity =
        Robolectric.buildActivity(AddTimeActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()

    private fun AddTimeActivity.save(time: String, commission: String, ratio: String) {
        findViewById<EditText>(R.id.etTime).setText(time)
        findViewById<EditText>(R.id.etCommission).setText(commission)
        findViewById<EditText>(R.id.etRatio).setText(ratio)
        findViewById<FloatingActionButton>(R.id.btnSave).performClick()
    }

    /** Long-presses a row and picks Edit (0) or Delete (1). */
    private fun choose(list: RecyclerView, i: Int, option: Int) {
        row(list, i).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
    }

    @Test
    fun listsAddsAndEditsTimes() {
        api("add_time.php", "time=Morning&commission=10&ratio=80")
        val controller = Robolectric.buildActivity(TimeSettingActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("Morning", row(list, 0).findViewById<TextView>(R.id.tvTime).text.toString())

        screen.findViewById<FloatingActionButton>(R.id.fabAdd).performClick()
        val add = screen.openAddTime()
        // Each failed save leaves the form open for the next try; commission 100 passes before
        // ratio 101 fails, which shows that 100 lies inside the allowed range.
        add.save("Evening", "", "85")
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        add.save("Evening", "101", "85")
        assertEquals("Commission must be between 0 and 100", ShadowToast.getTextOfLatestToast())
        add.save("Evening", "100", "101")
        assertEquals("Ratio must be between 0 and 100", ShadowToast.getTextOfLatestToast())
        add.save("Evening", "15", "85")
        waitUntil { add.isFinishing }
        assertEquals("Evening", times()[1].getString("time"))

        // The second row is awaited only after a pause and resume, as when the screen comes back
        // from the form.
        controller.pause().resume()
        waitUntil { list.adapter?.itemCount == 2 }
        choose(list, 1, 0)
        val edit = screen.openAddTime()
        assertEquals("Evening", edit.findViewById<EditText>(R.id.etTime).text.toString())
        edit.save("Evening", "25", "90")
        waitUntil { edit.isFinishing }
        val t = times()[1]
        // The edit keeps id 2 and changes the values in place instead of adding a third time.
        assertEquals(listOf(2, "Evening", 25, 90), listOf(t.getInt("id"), t.getString("time"), t.getInt("commission"), t.getInt("ratio")))
    }

    @Test
    fun deletesAndSwitchesTimes() {
        api("add_time.php", "time=Morning&commission=10&ratio=80")
        api("add_time.php", "time=Evening&commission=20&ratio=80")
        val screen = Robolectric.buildActivity(TimeSettingActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 2 }

        val switch = row(list, 1).findViewById<Switch>(R.id.switchStatus)
        switch.performClick()
        waitUntil { times()[1].getInt("is_active") == 0 }
        switch.performClick()
        waitUntil { times()[1].getInt("is_active") == 1 }

        // Delete asks for confirmation; only the positive button removes row 0, Morning.
        choose(list, 0, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("Deleted Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Evening"), times().map { it.getString("time") })
    }

    @Test
    fun storeKeepsAddedAndDeletedSalesTimesOverARestart() {
        // The stored id is a number, yet deleting "1" removes it, so the store treats that number
        // and the string "1" as the same id.
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("time_list", """[{"id":1,"time":"Morning","commission":10,"ratio":80}]""").commit()
        // Dropping the cache makes the store read the prefs just written.
        SalesTimeStore.clearCache()
        SalesTimeStore.addSalesTime(context, SalesTime("2", "Evening", 20.0, 85))
        SalesTimeStore.deleteSalesTime(context, "1")
        // A new start has only what was saved.
        SalesTimeStore.clearCache()
        // Only Evening remains, so the add and the delete both reached the saved copy, not only
        // the cache.
        assertEquals(listOf(SalesTime("2", "Evening", 20.0, 85)), SalesTimeStore.getSalesTimes(context))
    }
}
