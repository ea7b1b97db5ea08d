/*
 * Holds packageName, name and avatar, and all three are non-null strings.
 */
package org.dradavia.myappstimelite.model

data class UpdatedAppsInfoDataItem(
    val packageName: String,
    val name: String,
    val avatar: String
)
