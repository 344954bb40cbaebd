/*
 * Finds the activity the package manager names as the app's launcher, builds it through
 * Robolectric with that launch intent, and checks that it runs under the App application and
 * inflates the search field and result list.
 */
package com.hbht.music.haiqu

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentOpensSearchScreenThroughApp() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is known only as a name at run time, so it is loaded by reflection
        // and cast to an Activity class so that buildActivity accepts it.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()

        assertTrue(activity.application is App)
        assertNotNull(activity.findViewById<EditText>(R.id.search_edit))
        assertNotNull(activity.findViewById<RecyclerView>(R.id.search_list))
    }
}
