package org.dradavia.myappstimelite.app

import android.annotation.SuppressLint
import android.app.Application
import app.core.NotificationHelper
import app.core.api.UserRepository
import app.registry.ServiceRegistry
import app.init.AppPreferences
import app.injection.AppComponent
import app.injection.AppComponent2
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.reactivex.plugins.RxJavaPlugins
import javax.inject.Inject

@SuppressLint("StaticFieldLeak")
class MyAppsTimeApplication : Application() {

    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun initMetrica() {
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    private fun initComponent() {
        component = AppComponent2
            .builder()
            .build()
        component.injectApplication(this)
    }

    /**
     * preferences and repositories are assigned before instance, because hasToken reads
     * instance.preferences.
     */
    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)
        repositories = ServiceRegistry(this)
        instance = this
        initComponent()

        // Without a global handler, RxJava rethrows errors it cannot deliver and the app crashes.
        // Here they are only printed.
        RxJavaPlugins.setErrorHandler { throwable -> logError(throwable) }


        NotificationHelper.createNotificationChannel()
        initMetrica()
    }

    companion object {
        lateinit var instance: MyAppsTimeApplication
        /**
         * Fragments inject from this, so using it before onCreate throws, since it is lateinit.
         */
        lateinit var component: AppComponent

        fun hasToken(): Boolean = instance.preferences.token.isNotEmpty()
    }

    @Inject
    lateinit var mRestApiHelper: UserRepository

    lateinit var preferences: AppPreferences

    lateinit var repositories: ServiceRegistry

}
