/*
 * Bundles a nullable list of AppTimeItem entries with a total in milliseconds.
 */
package org.dradavia.myappstimelite.model

data class AppsTimeItem(
    val times: List<AppTimeItem>?,
    val totalTimeMilliseconds: Long
)
