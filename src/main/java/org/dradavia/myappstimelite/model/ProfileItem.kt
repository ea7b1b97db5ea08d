/*
 * Holds one user's profile as plain data, and every field is nullable.
 */
package org.dradavia.myappstimelite.model

/**
 * Only displayName, about and friendship are var, so only those can be reassigned in place.
 */
data class ProfileItem(
    val createdAt: String?,
    val updatedAt: String?,
    val userId: String?,
    val mail: String?,
    var displayName: String?,
    val hasPassword: Boolean?,
    var about: String?,
    val avatar: String?,
    val userApps: List<UserAppsItem>?,
    val subscription: SubscriptionItem?,
    val userSocialData: List<SocialDataItem>?,
    val lastUpdateAppsTime: String?,
    var friendship: FriendshipItem?,
)
