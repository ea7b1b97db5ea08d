/*
 * Implements AdProvider by forwarding stop() and show() to the host when the host also implements
 * AdProvider. Before onActivityCreated, or with any other host, both calls do nothing.
 */
package app.ui.base

import android.os.Bundle
import ads.providers.AdProvider

abstract class BaseAdsFragment : BaseFragment(), AdProvider {
    private var adsListener: AdProvider? = null

    override fun stop() {
        adsListener?.stop()
    }

    override fun show() {
        adsListener?.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = context
        if (context is AdProvider) {
            adsListener = context
        }
    }
}
