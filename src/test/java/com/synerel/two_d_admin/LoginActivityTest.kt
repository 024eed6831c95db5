/*
 * Exercises login, logout and password change under Robolectric against an emptied backend,
 * reading the stored credentials from AdminPrefs. Helpers fill fields by view id, trigger drawer
 * items, and follow each asynchronously started activity by waiting for its intent and building
 * the named class. Some refusals appear as a toast right after the click, while those that depend
 * on a backend reply are awaited with waitUntil.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.TestSupport.context
import com.synerel.two_d_admin.TestSupport.emptyBackend
import com.synerel.two_d_admin.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() = emptyBackend()

    private fun prefs() = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    /**
     * Sets each id's EditText to its paired string.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }

    /** Waits for the activity the given one starts, and opens it. */
    private fun next(from: Activity): Activity {
        var intent: Intent? = null
        // Polls until the activity starts another. nextStartedActivity removes the intent it
        // returns, so the intent is kept in a variable when found.
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Logs in as admin with the given password and returns the login screen, whose next activity
     * the caller awaits.
     */
    private fun login(password: String): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.fill(R.id.etUsername to "admin", R.id.etPassword to password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    /**
     * Triggers the drawer menu item as a tap would, without opening the drawer.
     */
    private fun drawer(admin: Activity, item: Int) =
        admin.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)

    @Test
    fun logsInFromLauncherAndLogsOut() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The package's launcher entry must be LoginActivity.
        assertEquals(LoginActivity::class.java.name, launch.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val button = login.findViewById<Button>(R.id.btnLogin)

        login.fill(R.id.etUsername to "admin")
        // An empty password is refused with a toast that can be read right after the click.
        button.performClick()
        assertEquals("Username and Password are required", ShadowToast.getTextOfLatestToast())

        login.fill(R.id.etPassword to "wrong")
        button.performClick()
        // A wrong password is refused only after the backend replies, hence the wait, and no
        // screen is started.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid username or password" }
        assertNull(shadowOf(login).nextStartedActivity)

        login.fill(R.id.etPassword to "admin123")
        button.performClick()
        val admin = next(login)
        assertTrue(admin is AdminActivity)
        // A successful login stores both username and password in AdminPrefs.
        assertEquals("admin", prefs().getString("username", null))
        assertEquals("admin123", prefs().getString("password", null))

        drawer(admin, R.id.nav_logout)
        // Logout finishes the dashboard and leaves the login screen alive.
        assertTrue(admin.isFinishing)
        assertFalse(login.isFinishing)
    }

    @Test
    fun changesPasswordFromProfileAndLogsInWithIt() {
        val admin = next(login("admin123"))
        // The drawer item is named after the screen it opens; the dashboard's Account button opens another.
        assertEquals("Profile", admin.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_account).title.toString())
        drawer(admin, R.id.nav_account)
        val profile = next(admin)
        profile.findViewById<Button>(R.id.btnChangePassword).performClick()
        val change = next(profile)

        change.fill(R.id.etOldPassword to "admin123", R.id.etNewPassword to "s3cret", R.id.etConfirmPassword to "s3cret")
        change.findViewById<Button>(R.id.btnSave).performClick()
        // Saving finishes the change screen once the backend accepts the old password; the new
        // password then replaces the stored one.
        waitUntil { change.isFinishing }
        assertEquals("s3cret", prefs().getString("password", null))

        assertTrue(next(login("s3cret")) is AdminActivity)
    }

    @Test
    fun changePasswordRefusesBadInput() {
        // Seeds stored credentials directly, since this test opens ChangePasswordActivity without
        // logging in.
        prefs().edit().putString("username", "admin").putString("password", "admin123").commit()
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val save = change.findViewById<Button>(R.id.btnSave)
        fun attempt(old: String, new: String, confirm: String) {
            change.fill(R.id.etOldPassword to old, R.id.etNewPassword to new, R.id.etConfirmPassword to confirm)
            save.performClick()
        }

        // The first three refusals are toasted at once. The wrong old password is toasted only
        // after a wait, and afterwards nothing is saved and the screen stays open.
        attempt("admin123", "", "")
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        attempt("admin123", "abcd", "abce")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        attempt("admin123", "abc", "abc")
        assertEquals("Password must be at least 4 characters", ShadowToast.getTextOfLatestToast())
        attempt("wrong", "abcd", "abcd")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Old password is incorrect" }
        assertFalse(change.isFinishing)
        assertEquals("admin123", prefs().getString("password", null))
    }
}
