/*
 * Single-method listener whose implementers react when onAdsReady() is called.
 */
package app.ui.base

interface AdsCallback {
    fun onAdsReady()
}
