/*
 * Pairs an app name with a user name, and either one may be null.
 */
package org.dradavia.myappstimelite.model

data class UserAppsItem(
        val appName: String?,
        val userName: String?
)
