/*
 * Immutable record of an id, package name, display name and a nullable avatar.
 */
package org.dradavia.myappstimelite.model

data class App(
    val id: Int,
    val packageName: String,
    val name: String,
    val avatar: String?
)
