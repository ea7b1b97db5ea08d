/*
 * Base event made of a title and an optional parameter map, which the trackers send.
 */
package app.core.analytics

open class AnalyticsEvent @JvmOverloads constructor(val title: String, var params: Map<String, Any>? = null)
