/*
 * Pairs a required userId and displayName with an avatar, the only field that may be null.
 */
package org.dradavia.myappstimelite.model

data class FindUserDataItemDto(
	val userId: String,
	val displayName: String,
	val avatar: String?
)
