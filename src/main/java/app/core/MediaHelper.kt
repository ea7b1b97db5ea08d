/*
 * Holds stateless helpers that save a bitmap into the app cache as a PNG, turn a content or file
 * Uri into a filesystem path, and open an app's store listing. The path lookup branches on the
 * Uri's provider and hands its column queries to UriUtils.getDataColumn.
 */
package app.core

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class MediaHelper {
    companion object {

        /**
         * Every call writes the same cache file named bitmap, so each image replaces the previous
         * one. createNewFile leaves an existing file in place.
         */
        fun saveBitmapToCache(context: Context, bitmap: Bitmap): File {
            val f = File(context.cacheDir, "bitmap")
            f.createNewFile()
            //Convert bitmap to byte array
            val bos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
            val bitmapData = bos.toByteArray()

            //write the bytes in file
            var fos: FileOutputStream? = null
            // If the stream cannot be opened, the error is printed, the write is skipped and the
            // file is still returned.
            try {
                fos = FileOutputStream(f)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // use closes the stream even when write throws.
                fos?.use { it.write(bitmapData); it.flush() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return f
        }

        /**
         * Returns null when no branch produces a path.
         */
        fun getFilePathFromUri(context: Context, uri: Uri): String? {
            // DocumentProvider
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if (UriUtils.isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // For example, the id "primary:DCIM/a.jpg" splits into type "primary" and
                    // "DCIM/a.jpg", giving the external storage root plus that path. Any other
                    // volume type falls through to null.
                    val split = docId.split(":".toRegex()).toTypedArray()
                    val type = split[0]
                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                } else if (UriUtils.isDownloadsDocument(uri)) {
                    var fileName = DocumentsContract.getDocumentId(uri)
                    // Strips the four-character prefix. An id that is not then an absolute path
                    // goes on to the numeric lookup.
                    if (fileName != null && (fileName.startsWith("raw:") || fileName.startsWith("msf:"))) {
                        fileName = fileName.substring(4)
                        // A raw id holds the file's real path itself.
                        if (fileName.startsWith("/")) return fileName
                    }
                    val contentUriPrefixesToTry = arrayOf(
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                    )
                    // Each prefix is tried in turn. A lookup that throws or finds no data column
                    // moves on to the next prefix.
                    for (contentUriPrefix in contentUriPrefixesToTry) {
                        if (fileName != null) {
                            try {
                                val id = fileName.toLongOrNull()
                                // A non-numeric id returns on the first pass, either as a name
                                // under the public downloads directory or as a provider Uri built
                                // from the Uri's own path.
                                if (id == null) {
                                    // The id is not a number
                                    val name = UriUtils.getDataColumn(context, uri, null, null)
                                    if (name != null) {
                                        return Uri.withAppendedPath(
                                            Uri.parse(
                                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                                    .absolutePath
                                            ),
                                            name
                                        ).toString()
                                    }
                                    return FileProvider.getUriForFile(
                                        context,
                                        context.packageName + ".provider",
                                        File(uri.path ?: "")
                                    ).toString()
                                }
                                // For example, id 42 gives the prefix followed by /42, and that
                                // row's data column is queried.
                                val contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), id)
                                val path = UriUtils.getDataColumn(context, contentUri, null, null)
                                if (path != null) {
                                    return path
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                } else if (UriUtils.isMediaDocument(uri)) {
                    val wholeID = DocumentsContract.getDocumentId(uri)
                    // Split at colon, use second item in the array
                    val id = wholeID.split(":".toRegex()).toTypedArray()
                    // For example, "image:17" picks the images table and selects the row whose _id
                    // is 17. An unknown type leaves contentUri null.
                    val type = id[0]
                    var contentUri: Uri? = null
                    when (type) {
                        "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(id[1])
                    return UriUtils.getDataColumn(context, contentUri, selection, selectionArgs)
                }
            } else if ("content".equals(uri.getScheme(), ignoreCase = true)) {
                // Return the remote address
                return if (UriUtils.isGooglePhotosUri(uri)) uri.getLastPathSegment() else UriUtils.getDataColumn(
                    context,
                    uri,
                    null,
                    null
                )
            } else if ("file".equals(uri.getScheme(), ignoreCase = true)) {
                // A file Uri already carries its path.
                return uri.getPath()
            }
            // Also reached when a document Uri matches a branch that did not return.
            return null
        }

        /**
         * Tries the store app's market: link first and falls back to the web page if starting it
         * throws. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
         * activity.
         */
        fun openPlayStore(context: Context, packageName: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (anfe: Exception) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
