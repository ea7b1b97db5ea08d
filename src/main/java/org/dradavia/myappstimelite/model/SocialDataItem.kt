/*
 * Pairs a nullable id with a nullable mail value for one entry.
 */
package org.dradavia.myappstimelite.model

data class SocialDataItem(
    val id: String?,
    val mail: String?
)
