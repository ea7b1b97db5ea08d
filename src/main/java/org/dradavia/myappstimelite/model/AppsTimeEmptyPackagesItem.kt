/*
 * Wraps a nullable list of package names, so null and empty stay distinct.
 */
package org.dradavia.myappstimelite.model

data class AppsTimeEmptyPackagesItem(
    val packagesNames: List<String>?
)
