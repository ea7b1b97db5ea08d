/*
 * Models a user in two variants that share an id, a display name and an optional avatar: a Founded
 * user, and a Top user that also carries a count of intersecting apps.
 */
package org.dradavia.myappstimelite.model

sealed class UserItem {
    abstract val userId: String
    abstract val displayName: String
    abstract val avatar: String?

    data class Founded(
            override val userId: String,
            override val displayName: String,
            override val avatar: String?
    ) : UserItem()

    /**
     * intersectApps is a count, not the apps themselves; UserItemMapper fills it with the size of
     * the DTO's intersectApps list.
     */
    data class Top(
            override val userId: String,
            override val displayName: String,
            override val avatar: String?,
            val intersectApps: Int
    ) : UserItem()
}
