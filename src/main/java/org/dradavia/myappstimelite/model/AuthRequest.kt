/*
 * Immutable pair of mail and password strings, both required non-null.
 */
package org.dradavia.myappstimelite.model

data class AuthRequest(
    val mail: String,
    val password: String
)
