/*
 * Holds the reply to an image upload as a status string plus a data string.
 */
package org.dradavia.myappstimelite.model

data class UploadImageResponse(
        val status: String,
        val data: String
)
