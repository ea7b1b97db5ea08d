/*
 * Holds a list of users together with a total and a hasMore flag.
 */
package org.dradavia.myappstimelite.model

data class SubscriptionUserItem(
    val hasMore: Boolean,
    val total: Int,
    val data: List<SubscriptionUserDataItem>
)
