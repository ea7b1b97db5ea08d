/*
 * Wraps a list of FindUserDataItemDto entries together with a hasMore flag.
 */
package org.dradavia.myappstimelite.model

data class FindUserItem(
	val hasMore: Boolean,
	val data: List<FindUserDataItemDto>
)
