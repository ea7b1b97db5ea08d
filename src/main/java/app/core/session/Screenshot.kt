/*
 * Captures the activity's root view into a PNG in the external cache and returns a content Uri for
 * it from the packageName + ".provider" FileProvider authority. Any exception is logged and yields
 * null.
 */
package app.core.session

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import app.core.AppLog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream

fun AppCompatActivity.takeScreenshot(): Uri? {
    return try {
        // create bitmap screen capture
        val rootView: View = findViewById<View>(android.R.id.content)?.rootView ?: return null
        // The drawing cache must be enabled for drawingCache to return a bitmap; it is switched
        // off again after the Uri is built.
        rootView.isDrawingCacheEnabled = true
        val bitmap = rootView.drawingCache
        val dir = File(externalCacheDir, "myapps_images/")
        dir.mkdirs()
        // The fixed file name means each capture overwrites the previous one.
        val fullNameImage = "screen.png"
        val imageFile = File(dir, fullNameImage)
        val quality = 100
        FileOutputStream(imageFile).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream)
            outputStream.flush()
        }

        val imageUri: Uri = FileProvider.getUriForFile(this, packageName + ".provider", imageFile)
        rootView.isDrawingCacheEnabled = false
        imageUri

    } catch (e: Exception) {
        AppLog.error("Take screenshot", e.message)
        null
    }
}
