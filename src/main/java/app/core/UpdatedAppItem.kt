/*
 * Pairs a package and app name with a changeable, initially empty icon URL.
 */
package app.core

data class UpdatedAppItem(val packageName: String, val appName: String, var iconUrl: String = "")
