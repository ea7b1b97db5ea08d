/*
 * Base activity that builds its advert providers after dependency injection in onCreate, then
 * forwards show and stop calls to them. The tracker must be injected before initProviders runs,
 * because the Google provider takes it in its constructor. show goes only to the provider at
 * currentProviderIndex, while stop reaches every provider.
 */
package ads.providers

import android.os.Bundle
import app.core.analytics.firebase.FirebaseTracker
import androidx.appcompat.app.AppCompatActivity
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

open class AdsActivity : AppCompatActivity(), AdProvider {

    lateinit var mFirebaseAnalyticsHelper: FirebaseTracker

    lateinit var adsProviders: List<BaseAdProvider>
    /**
     * Index into adsProviders; with the single provider built here, only 0 is valid.
     */
    var currentProviderIndex = 0

    override fun stop() {
        adsProviders.forEach { it.stop() }
    }

    override fun show() {
        // Reset the current provider before asking it for a new advert
        adsProviders[currentProviderIndex].stop()
        adsProviders[currentProviderIndex].show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyAppsTimeApplication.component.injectAdsActivity(this)
        initProviders()
    }

    private fun initProviders() {
        adsProviders = listOf(
            GoogleInterstitialProvider(this, mFirebaseAnalyticsHelper)
        )
        for (adsProvider in adsProviders) {
            adsProvider.initialize()
        }
    }

}
