/*
 * Application subclass that builds shared state when the process starts. onCreate stores itself in
 * the companion's instance and opens private preferences named after the app. It then initialises
 * ads, Firebase, the backend, App Center and Twitter, in that order. initBackend has to run after
 * preferences is set because it reads the saved language. backOffice and database both read from
 * the lateinit backend, so they throw if accessed before initBackend has run.
 */
package pt.aldalor.mafra_experience

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.mafra_experience._libraries.ContextWrapper
import java.util.Locale

class App : MultiDexApplication() {
    lateinit var preferences: SharedPreferences
    private lateinit var backend: Backend
    lateinit var mainActivity:
            MainActivity

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        MobileAds.initialize(this)
        initFirebase()
        initBackend()
        initAppCenter()
        initTwitter()
    }

    private fun initTwitter() {
        Twitter.initialize(
            TwitterConfig.Builder(this)
                .twitterAuthConfig(
                    TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET")
                )
                .debug(false)
                .build()
        )
    }

    private fun initFirebase() {
        val options = FirebaseOptions.Builder()
            .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
            .setApiKey("YOUR_FIREBASE_API_KEY")
            .setProjectId("YOUR_FIREBASE_PROJECT_ID")
            .build()
        // Initialisation is skipped when any FirebaseApp already exists for this context, which
        // avoids initialising the default app twice.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, options)
        }
    }

    /**
     * Each call builds a new Backend from a context wrapped in the saved "Language" locale, with
     * "pt" used when none is stored, and replaces the previous Backend.
     */
    fun initBackend() {
        val context = ContextWrapper.wrap(
            this,
            Locale(preferences.getString("Language", "pt"))
        )
        backend = Backend(context, preferences)
    }

    private fun initAppCenter() {
        // App Center starts with Analytics and Crashes only when the build flag is set.
        if (BuildConfig.HAS_APPCENTER) {
            AppCenter.start(
                this, "YOUR_APPCENTER_APP_SECRET",
                Analytics::class.java, Crashes::class.java
            )
        }
    }

    val backOffice: BackOffice get() {
        return backend.backOffice
    }

    val database: DBHelper get() {
        return backend.database
    }

    companion object {
        lateinit var instance: App
            private set
        private fun setInstance(app: App) {
            instance = app
        }

        /**
         * Exposed to Java as getInstanceSync; it throws UninitializedPropertyAccessException if
         * called before onCreate has set instance.
         */
        @Synchronized
        @JvmName("getInstanceSync")
        fun getInstance(): App {
            return instance
        }
    }
}
