/*
 * Turns find-user and top-user DTOs into the matching UserItem variant through overloaded invoke
 * operators, so an instance is called like a function and the argument type picks the variant.
 */
package org.dradavia.myappstimelite.model.mapper

import org.dradavia.myappstimelite.model.FindUserDataItemDto
import org.dradavia.myappstimelite.model.TopUserItemDto
import org.dradavia.myappstimelite.model.UserItem

class UserItemMapper {
    operator fun invoke(item: FindUserDataItemDto) = UserItem.Founded(item.userId, item.displayName, item.avatar)
    operator fun invoke(item: TopUserItemDto) = UserItem.Top(
            item.userId,
            item.displayName,
            item.avatar,
            item.intersectApps.size
    )
}
