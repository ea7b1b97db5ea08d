/*
 * Wraps a required list of AppUserSettingsItem whose elements may themselves be null.
 */
package org.dradavia.myappstimelite.model

data class NickDataItem(
	val userAppSettings: List<AppUserSettingsItem?>
)
