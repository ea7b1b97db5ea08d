/*
 * Holds a single non-null token string, read-only after construction.
 */
package org.dradavia.myappstimelite.model

data class AuthItem(
    val token: String,
)
