/*
 * Wraps a non-null list of AppTimeRequestItem entries as one object.
 */
package org.dradavia.myappstimelite.model

data class AppsTimeRequest(
    val appTime: List<AppTimeRequestItem>
)
