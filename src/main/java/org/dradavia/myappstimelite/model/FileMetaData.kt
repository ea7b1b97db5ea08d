/*
 * Mutable holder of a file's display name, Int length and MIME type, all required.
 */
package org.dradavia.myappstimelite.model

data class FileMetaData(
    var displayName: String,
    var fileLength: Int,
    var mimeType: String
)
