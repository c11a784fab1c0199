// Stand-in for Lingver: keeps the app's language and applies it to the JVM default locale, the
// application's resources, a given context's resources, and every activity created after init.
package com.yariksoffice.lingver

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import java.util.Locale

/**
 * Keeps the language only in memory; real Lingver saves it in shared preferences, so here a
 * restart returns to defaultLanguage.
 */
class Lingver private constructor(private val application: Application, language: String) {

    var language: String = language
        private set

    /** Remembers the language and applies it to the application and to the given context. */
    fun setLocale(context: Context, language: String) {
        this.language = language
        applyLanguage(context.resources)
    }

    private fun applyLanguage(resources: Resources?) {
        @Suppress("DEPRECATION")
        val locale = Locale(language)
        Locale.setDefault(locale)
        update(application.resources, locale)
        if (resources != null) update(resources, locale)
    }

    @Suppress("DEPRECATION")
    private fun update(res: Resources, locale: Locale) {
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }

    // Runs inside each activity's super.onCreate, before it inflates its layout.
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            applyLanguage(activity.resources)
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        @Volatile
        private var instance: Lingver? = null

        /**
         * Creates the single instance and applies defaultLanguage. Calling it again (a new
         * Application, as each Robolectric test has) replaces the instance.
         */
        @JvmStatic
        fun init(application: Application, defaultLanguage: String): Lingver {
            instance?.let { it.application.unregisterActivityLifecycleCallbacks(it.activityCallbacks) }
            val lingver = Lingver(application, defaultLanguage)
            application.registerActivityLifecycleCallbacks(lingver.activityCallbacks)
            lingver.applyLanguage(null)
            instance = lingver
            return lingver
        }

        @JvmStatic
        fun getInstance(): Lingver =
            instance ?: throw IllegalStateException("Lingver.init must be called first")
    }
}
