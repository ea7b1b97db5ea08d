/*
 * Groups nullable profile fields, each defaulting to null so callers pass only those they set.
 */
package org.dradavia.myappstimelite.model

data class ChangeProfileRequest(
	val displayName: String? = null,
	val about: String? = null,
	val avatar: String? = null,
	val userApps: List<UserAppsItem?>? = null,
	val deviceToken: String? = null
)
