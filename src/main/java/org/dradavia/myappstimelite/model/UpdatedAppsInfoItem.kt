/*
 * Wraps a list of updated-app data items in a single value object.
 */
package org.dradavia.myappstimelite.model

data class UpdatedAppsInfoItem(val appList: List<UpdatedAppsInfoDataItem>)
