/*
 * Checks that the profile screen shows the username and password stored in AdminPrefs, and that
 * its change-password button starts ChangePasswordActivity.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @Test
    fun showsStoredAccountAndOpensChangePassword() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Credentials are written before the activity is built, since the screen shows what is
        // stored when it is created.
        ctx.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("username", "admin").putString("password", "secret").commit()

        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

        assertEquals("admin", activity.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("secret", activity.findViewById<TextView>(R.id.tvPassword).text.toString())
        activity.findViewById<AppCompatButton>(R.id.btnChangePassword).performClick()
        // The started intent must target ChangePasswordActivity; that activity is not launched
        // here.
        assertEquals(ChangePasswordActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }
}
