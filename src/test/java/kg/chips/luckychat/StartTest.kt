/*
 * A Robolectric test that the app's launcher Intent opens LoginActivity and that, started from
 * that Intent, the activity shows the login tab with the username field visible.
 */
package kg.chips.luckychat

import android.view.View
import android.widget.TabHost
import kg.chips.luckychat.ui.screens.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun launcherOpensTheLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val tabs = shadowOf(activity.findViewById<TabHost>(R.id.tabHost))
        // Robolectric's TabHost shadow gives the indicator label of the tab tagged tag1, which
        // must be the login string.
        assertEquals(activity.getString(R.string.login), shadowOf(tabs.getSpecByTag("tag1")).indicatorLabel)
        assertTrue(activity.findViewById<View>(R.id.username).isShown)
    }
}
