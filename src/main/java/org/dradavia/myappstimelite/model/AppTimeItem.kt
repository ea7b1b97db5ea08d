/*
 * Per-package time entry whose appName, time and iconDrawable can be reassigned after
 * construction, while most other fields are nullable.
 */
package org.dradavia.myappstimelite.model

import android.graphics.drawable.Drawable

data class AppTimeItem(
    val packageName: String?,
    var appName: String?,
    val nickName: String?,
    val avatar: String?,
    var time: Long,
    val published: Boolean?,
    var iconDrawable: Drawable?,
    val isCustomAdsItem: Boolean = false,
    val adsUrl: String? = null
)
