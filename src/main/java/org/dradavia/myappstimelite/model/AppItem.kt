/*
 * Groups a name and package name with a required Drawable icon.
 */
package org.dradavia.myappstimelite.model

import android.graphics.drawable.Drawable

data class AppItem(
    val appName: String,
    val packageName: String,
    val icon: Drawable
)
