/*
 * Holds two nullable counts, for subscriptions and for followers.
 */
package org.dradavia.myappstimelite.model

data class SubscriptionItem(
    val subscriptions: Int?,
    val followers: Int?
)
