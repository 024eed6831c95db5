package com.synerel.two_d_admin

import android.app.Application
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/** The application of the Robolectric tests (robolectric.properties): it settles the app's threads after each test. */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) = TestSupport.settle()
}
