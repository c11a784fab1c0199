/*
 * Hosts the signed-in home screen: on create it marks the current user's state online in the
 * realtime database, shows HomeFragment, loads a banner ad and fills the drawer header from the
 * Firebase user. The drawer menu and the bottom navigation bar both report to one
 * onNavigationItemSelected, which swaps the fragment in fragment_container or opens
 * SettingsActivity. onDestroy writes offline to the same node, so the online and offline writes
 * bracket each instance's lifetime. A signed-in user is required, as currentUser!! throws
 * otherwise.
 */
package kg.chips.luckychat.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.firebase.client.Firebase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso
import kg.chips.luckychat.R
import kg.chips.luckychat.ui.fragments.FriendsFragment
import kg.chips.luckychat.ui.fragments.HistoryFragment
import kg.chips.luckychat.ui.fragments.HomeFragment

/**
 * Both listener interfaces declare the same onNavigationItemSelected(MenuItem): Boolean, so the
 * single override serves the drawer and the bottom bar.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener {
    lateinit var drawer: DrawerLayout
    lateinit var user: FirebaseUser
    private lateinit var userReference: Firebase
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The legacy client needs its context before userReference is built on the next lines.
        Firebase.setAndroidContext(this)
        user = FirebaseAuth.getInstance().currentUser!!
        // Points at users/<uid>/info, the same node LoginActivity seeds and ProfileActivity edits.
        userReference = Firebase("https://chat-database.example/users/" + user.uid + "/info")
        userReference.child("state").setValue("online")
        loadFragment(HomeFragment())
        // The empty listener ignores the init status, and the ad request below is made without
        // waiting for it.
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(status: InitializationStatus) {
            }
        })
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        drawer = findViewById(R.id.drawer_layout)
        // The toolbar menu icon toggles the drawer from the start edge.
        findViewById<ImageView>(R.id.actionBarMenu).setOnClickListener {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                drawer.openDrawer(GravityCompat.START)
            }
        }
        findViewById<ImageView>(R.id.actionBarSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // The first header view opens ProfileActivity and shows the user's name, email and photo.
        val navigationHeader = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        navigationHeader.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        navigationHeader.findViewById<TextView>(R.id.navigationUserNameText).text = user.displayName
        navigationHeader.findViewById<TextView>(R.id.navigationUserEMailText).text = user.email
        // With no photoUrl the header image keeps its layout default; a failed load falls back to
        // the person icon.
        if (user.photoUrl != null) {
            val image = navigationHeader.findViewById<CircularImageView>(R.id.navigationUserImage)
            Picasso.get()
                    .load(user.photoUrl)
                    .error(R.drawable.ic_person_black_24dp)
                    .into(image)
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
    }

    /**
     * Returns true for every id, nav_settings included, which tells the calling view to treat the
     * item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> {
                loadFragment(HomeFragment())
            }
            R.id.nav_friends -> {
                loadFragment(FriendsFragment())
            }
            R.id.nav_history -> {
                loadFragment(HistoryFragment())
            }
            R.id.nav_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
        return true
    }

    /**
     * replace drops whatever fragment was in the container; commit is asynchronous, and a null
     * fragment only returns false.
     */
    private fun loadFragment(fragment: Fragment?): Boolean {
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
            return true
        }
        return false
    }

    /**
     * Back first closes an open drawer and only otherwise leaves the activity.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs on every destroy, including a configuration change, where the new instance's onCreate
     * writes online again.
     */
    override fun onDestroy() {
        userReference.child("state").setValue("offline")
        super.onDestroy()
    }
}
