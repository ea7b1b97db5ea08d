/*
 * Holds an ad entry's package name, icon and app URLs plus titleRu/titleEn and
 * subTitleRu/subTitleEn text, each defaulting to null.
 */
package org.dradavia.myappstimelite.model

data class CustomAdsDetailsItem(
	val packageName: String? = null,
	val iconUrl: String? = null,
	val appUrl: String? = null,
	val titleRu: String? = null,
	val titleEn: String? = null,
	val subTitleRu: String? = null,
	val subTitleEn: String? = null
)
