/*
 * Checks the closed-number and front-number screens opened from the dashboard drawer. Each screen
 * starts empty, adds two-digit numbers through a dialog, refuses empty input, lists numbers in
 * ascending order and deletes one after confirmation. The backend list of each type is read at the
 * end to confirm what remained.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.TestSupport.api
import com.synerel.two_d_admin.TestSupport.emptyBackend
import com.synerel.two_d_admin.TestSupport.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NumberListActivityTest {

    /**
     * Fills the latest AlertDialog's custom EditText when text is given, presses its positive
     * button and runs the main looper so the click's work proceeds.
     */
    private fun positive(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (text != null) (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Numbers the backend holds for the given list type, in reply order.
     */
    private fun stored(type: String): List<String> =
        api("get_number_list.php", query = "type=$type").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("number") } }

    @Test
    fun drawerScreensAddRefuseAndDeleteNumbers() {
        emptyBackend()
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // Each pass opens one screen from the drawer and adds its own number, so the end checks
        // show the two lists stay apart.
        for ((navId, typed) in listOf(R.id.nav_closed_numbers to "12", R.id.nav_front_numbers to "45")) {
            admin.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(navId, 0)
            val intent = shadowOf(admin).nextStartedActivity
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
            val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
            waitUntil { screen.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

            screen.findViewById<View>(R.id.fabAdd).performClick(); positive(typed)
            waitUntil { rv.adapter!!.itemCount == 1 }
            // A single digit 7 is accepted and later shown as 07.
            screen.findViewById<View>(R.id.fabAdd).performClick(); positive("7")
            waitUntil { rv.adapter!!.itemCount == 2 }
            // Empty input is refused with a toast and no item is added.
            screen.findViewById<View>(R.id.fabAdd).performClick(); positive("")
            assertEquals("ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", ShadowToast.getTextOfLatestToast())

            // Advances the looper 100 ms so the RecyclerView lays out both rows before they are
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(listOf("07", typed), (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvNumber).text.toString() })
            // Row 0 is 07, which sorts before both 12 and 45; deleting it after confirmation
            // leaves the typed number.
            rv.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick(); positive()
            waitUntil { rv.adapter!!.itemCount == 1 }
        }
        assertEquals(listOf("12"), stored("closed"))
        assertEquals(listOf("45"), stored("front"))
    }
}
