/*
 * Loads and shows a full-screen interstitial advert through the Google Mobile Ads SDK on request.
 * show marks a request, then displays a cached advert or starts a load. The load callback displays
 * the advert only if the request is still pending, so a stop between the two cancels the display.
 * The cached advert is cleared once shown or if it fails to show, so each display needs a fresh
 * load.
 */
package ads.providers

import app.core.analytics.AnalyticsTracker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import androidx.appcompat.app.AppCompatActivity

class GoogleInterstitialProvider(
    activity: AppCompatActivity,
    analytics: AnalyticsTracker
) : BaseAdProvider(activity, analytics, "GoogleAds") {

    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Set by show and cleared by stop or once an advert is on screen; decides whether a finished
     * load is displayed.
     */
    private var showRequested = false

    private var interstitialAd: InterstitialAd? = null

    override fun stop() {
        logEvent("stopShowingAdverts")
        showRequested = false
    }

    override fun show() {
        showRequested = true
        logEvent("showAdvert")
        if (interstitialAd == null) {
            loadAd()
        } else {
            showAd()
        }
    }

    override fun initialize() {
    }

    private fun loadAd() {
        val interstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                logEvent("onAdLoaded")
                this@GoogleInterstitialProvider.interstitialAd = interstitialAd
                // If stop ran while loading, this is false and the advert stays cached for the
                // next show call.
                if (showRequested) {
                    showAd()
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                logEvent("onAdFailedToLoad, message: + ${loadAdError}.message")
                interstitialAd = null
            }
        }
        InterstitialAd.load(
            hostActivity,
            adUnitId,
            AdRequest.Builder().build(),
            interstitialAdLoadCallback
        )
    }

    private fun showAd() {
        val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                logEvent("onAdDismissedFullScreenContent")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                logEvent("onAdFailedToShowFullScreenContent.")
                interstitialAd = null
            }

            override fun onAdShowedFullScreenContent() {
                logEvent("onAdShowedFullScreenContent")
                // Clearing it makes the next show call start a new load rather than reuse this
                // advert.
                interstitialAd = null
                showRequested = false
            }
        }

        interstitialAd?.let {
            it.fullScreenContentCallback = fullScreenContentCallback
            it.show(hostActivity)
        }
    }
}
