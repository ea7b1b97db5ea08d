/*
 * Holds four nullable flags defaulting to null, so an unset flag stays distinct from false.
 */
package org.dradavia.myappstimelite.model

data class FriendshipItem(
	val meFriend: Boolean? = null,
	val himFriend: Boolean? = null,
	val meSubscribed: Boolean? = null,
	val himSubscribed: Boolean? = null
)
