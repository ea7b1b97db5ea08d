/*
 * Pairs a page number with optional string args; omitting args leaves null, not an empty list.
 */
package org.dradavia.myappstimelite.model

data class PageState(val page: Int, val args: List<String>? = null)
