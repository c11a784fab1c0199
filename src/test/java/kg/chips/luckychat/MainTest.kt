/*
 * Robolectric tests of MainActivity for a signed-in user: the presence value it writes to the
 * database, the side drawer and its navigation, the bottom navigation bar and the banner ad. Each
 * test signs in through AppTest first, then starts the activity and checks what follows from user
 * actions. Database values come from DatabaseServer as raw JSON text, which is why strings are
 * compared with their quotes. Effects that land later, such as a fragment swap or a database
 * write, are awaited through waitUntil. Activities started from the screen are read back with
 * nextStarted.
 */
package kg.chips.luckychat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import kg.chips.luckychat.ui.fragments.FriendsFragment
import kg.chips.luckychat.ui.fragments.HistoryFragment
import kg.chips.luckychat.ui.fragments.HomeFragment
import kg.chips.luckychat.ui.screens.MainActivity
import kg.chips.luckychat.ui.screens.ProfileActivity
import kg.chips.luckychat.ui.screens.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.DatabaseServer

class MainTest : AppTest() {
    /**
     * Each time the condition is checked, the window is first drawn into an off-screen 480x800
     * bitmap and the main looper runs 16 ms, about one frame. This lets the drawer's slide
     * animation, which advances as the view is drawn, reach its end between checks.
     */
    private fun drawn(activity: Activity, condition: () -> Boolean) {
        val canvas = Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
        waitUntil {
            activity.window.decorView.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            condition()
        }
    }

    /**
     * Reads this user's presence node as raw JSON, so a string comes back quoted.
     */
    private fun state(uid: String) = DatabaseServer.get("users/$uid/info/state")

    @Test
    fun presenceFollowsTheScreen() {
        val uid = signIn().uid
        // setup runs the activity through create, start and resume, after which the user must show
        // as online; destroying it must turn that to offline.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { state(uid) == "\"online\"" }
        controller.destroy()
        waitUntil { state(uid) == "\"offline\"" }
    }

    @Test
    fun drawerShowsTheUserAndOpensAListProfileAndSettings() {
        signIn()
        val activity = start(MainActivity::class.java)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<View>(R.id.actionBarMenu)
        // Three clicks open, close and reopen the drawer, so the menu button must toggle both
        // ways.
        menu.performClick()
        drawn(activity) { drawer.isDrawerOpen(GravityCompat.START) }
        menu.performClick()
        drawn(activity) { !drawer.isDrawerOpen(GravityCompat.START) }
        menu.performClick()
        drawn(activity) { drawer.isDrawerOpen(GravityCompat.START) }
        val navigation = activity.findViewById<NavigationView>(R.id.nav_view)
        navigation.menu.performIdentifierAction(R.id.nav_friends, 0)
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is FriendsFragment }
        val header = navigation.getHeaderView(0)
        assertEquals("ann@example.com", header.findViewById<TextView>(R.id.navigationUserEMailText).text)
        // Back with the drawer open closes the drawer and must not finish the activity.
        activity.onBackPressed()
        drawn(activity) { !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(activity.isFinishing)
        header.performClick()
        assertEquals(ProfileActivity::class.java.name, nextStarted(activity).component!!.className)
        activity.findViewById<View>(R.id.actionBarSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun bottomNavigationLoadsTheLists() {
        signIn()
        val activity = start(MainActivity::class.java)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        waitUntil { shown() is HomeFragment }
        navigation.selectedItemId = R.id.nav_friends
        waitUntil { shown() is FriendsFragment }
        navigation.selectedItemId = R.id.nav_history
        waitUntil { shown() is HistoryFragment }
        navigation.selectedItemId = R.id.nav_home
        waitUntil { shown() is HomeFragment }
        // The settings item starts SettingsActivity instead of swapping a fragment.
        navigation.selectedItemId = R.id.nav_settings
        assertEquals(SettingsActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun bannerRequestsAnAd() {
        signIn()
        assertTrue(start(MainActivity::class.java).findViewById<AdView>(R.id.adView).isLoading)
    }
}
