/*
 * Sets up the app process once at start: onCreate initialises Firebase, builds the preferences and
 * service registry, publishes itself and a fresh Dagger component through the companion, routes
 * RxJava errors to a logger, and starts the notification channel and AppMetrica. Other code
 * reaches the app through the static instance and component, which are lateinit and throw if read
 * before onCreate has assigned them. clearUserData blanks the stored ids and swaps in a new
 * component. The class also supplies WorkManager's configuration.
 */
package org.dradavia.myappstimelite.app

import android.annotation.SuppressLint
import android.app.Application
import app.core.NotificationHelper
import app.core.api.UserRepository
import app.registry.ServiceRegistry
import app.init.AppPreferences
import app.injection.AppComponent
import app.injection.DaggerAppComponent
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.reactivex.plugins.RxJavaPlugins
import javax.inject.Inject
import androidx.work.Configuration
import org.dradavia.myappstimelite.R
import com.google.firebase.FirebaseApp

@SuppressLint("StaticFieldLeak")
class MyAppsTimeApplication : Application(), Configuration.Provider {

    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun initMetrica() {
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    fun initComponent() {
        component = DaggerAppComponent
            .builder()
            .build()
        // Each call builds a new component, replaces the static one and injects mRestApiHelper
        // again, so clearUserData leaves callers holding fresh injected objects.
        component.injectApplication(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Returns the app FirebaseInitProvider made, where that provider ran.
        FirebaseApp.initializeApp(this)
        // preferences and instance are assigned before initComponent and the later steps, because
        // hasToken reads instance.preferences and reading either before assignment throws.
        preferences = AppPreferences(this)
        repositories = ServiceRegistry(this)
        instance = this
        initComponent()

        // With a handler set, errors that reach RxJava's global hook are only printed instead of
        // going to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { throwable -> logError(throwable) }


        NotificationHelper.createNotificationChannel()
        initMetrica()
    }

    /**
     * Forgets the signed-in user: the stored id and push token, and the cached repositories.
     */
    fun clearUserData() {
        preferences.userId = ""
        preferences.fcmToken = ""
        initComponent()
    }

    // WorkManager is initialised on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    companion object {
        lateinit var instance: MyAppsTimeApplication
        lateinit var component: AppComponent

        // True only when the stored token is non-empty; throws if called before onCreate has set
        // instance.
        fun hasToken(): Boolean = instance.preferences.token.isNotEmpty()
    }

    @Inject
    lateinit var mRestApiHelper: UserRepository

    lateinit var preferences: AppPreferences

    lateinit var repositories: ServiceRegistry

}
