/*
 * Empty marker interface; it declares no tracking method, so track is called on the concrete
 * trackers.
 */
package app.core.analytics

interface AnalyticsTracker
