/*
 * Describes one listed user, where only the avatar may be null.
 */
package org.dradavia.myappstimelite.model

data class SubscriptionUserDataItem(
    val userId: String,
    val displayName: String,
    val avatar: String?,
)
