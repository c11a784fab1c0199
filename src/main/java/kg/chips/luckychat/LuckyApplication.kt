/*
 * Application subclass that loads preferences and sets the app language from the stored locale at
 * startup. It installs multidex support when the base context is attached. On configuration
 * changes it makes the stored locale the JVM default again.
 */
package kg.chips.luckychat

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import androidx.multidex.MultiDex

import com.yariksoffice.lingver.Lingver

import java.util.Locale

import kg.chips.luckychat.helpers.PrefUtils

class LuckyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Preferences must be initialised first, because the next line reads the stored locale
        // from them.
        PrefUtils.init(this)
        Lingver.init(this, PrefUtils.locale)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val locale = Locale(PrefUtils.locale)
        Locale.setDefault(locale)
        super.onConfigurationChanged(newConfig)
    }
}
