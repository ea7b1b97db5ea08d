/*
 * Pairs a non-null package name with a Long time value for a request list.
 */
package org.dradavia.myappstimelite.model

data class AppTimeRequestItem(
    val packageName: String,
    val time: Long
)
