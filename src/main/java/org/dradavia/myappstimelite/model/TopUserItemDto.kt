/*
 * Describes one user and a non-null list of intersectApps entries.
 */
package org.dradavia.myappstimelite.model

data class TopUserItemDto(
    val userId: String,
    val avatar: String?,
    val displayName: String,
    val intersectApps: List<App>,
)
