/*
 * Wraps any payload with a status string, and because T is out, subtypes can stand in for it.
 */
package org.dradavia.myappstimelite.model

data class ServerResponse<out T>(
    val status: String,
    val data: T,
    val error: Set<String>?
)
