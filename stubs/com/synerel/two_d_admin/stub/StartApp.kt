/*
 * StartApp: the host's part of the local start, not part of the app. It starts BackendStub, boots the
 * app under Robolectric at the launcher activity the manifest names (MAIN/LAUNCHER) and prints the
 * texts, hints and button labels that screen shows. Not a test (surefire's default includes skip it);
 * run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.synerel.two_d_admin.stub

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class StartApp {
    @Test
    fun start() {
        BackendStub.start()
        println("BackendStub listening on https://127.0.0.1:443 (admin / admin123)")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        println("${cls.simpleName} shows:")
        show(activity.findViewById(android.R.id.content))
    }

    private fun show(v: View) {
        if (v is TextView && v.isShown) {
            val text = v.text?.toString().orEmpty()
            val hint = v.hint?.toString().orEmpty()
            if (text.isNotEmpty()) println("  $text") else if (hint.isNotEmpty()) println("  [$hint]")
        }
        if (v is ViewGroup) (0 until v.childCount).forEach { show(v.getChildAt(it)) }
    }
}
