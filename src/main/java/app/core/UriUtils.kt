package app.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.dradavia.myappstimelite.model.FileMetaData

object UriUtils {

    /**
     * Name, size in bytes and MIME type of a file or content Uri; unknown parts stay empty or 0.
     */
    fun getFileMetaData(context: Context, uri: Uri): FileMetaData {
        val metaData = FileMetaData("", 0, context.contentResolver.getType(uri) ?: "")
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            val file = File(uri.path ?: "")
            metaData.displayName = file.name
            metaData.fileLength = file.length().toInt()
        } else {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    metaData.displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) ?: ""
                    metaData.fileLength = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)).toInt()
                }
            }
        }
        if (metaData.mimeType.isEmpty()) {
            metaData.mimeType = URLConnection.guessContentTypeFromName(metaData.displayName) ?: ""
        }
        return metaData
    }

    /**
     * The file system path behind the Uri, or an empty string when it has none.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String = MediaHelper.getFilePathFromUri(context, uri) ?: ""

    fun isExternalStorageDocument(uri: Uri) = "com.android.externalstorage.documents" == uri.authority

    fun isDownloadsDocument(uri: Uri) = "com.android.providers.downloads.documents" == uri.authority

    fun isMediaDocument(uri: Uri) = "com.android.providers.media.documents" == uri.authority

    fun isGooglePhotosUri(uri: Uri) = "com.google.android.apps.photos.content" == uri.authority

    /**
     * The "_data" column of the first row the query finds, or null.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        uri ?: return null
        return try {
            context.contentResolver.query(uri, arrayOf("_data"), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("_data")) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
