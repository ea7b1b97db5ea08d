/*
 * Nullable trio of a published flag, package name and nickname.
 */
package org.dradavia.myappstimelite.model

data class AppUserSettingsItem(
    val published: Boolean?,
    val packageName: String?,
    val nickName: String?
)
