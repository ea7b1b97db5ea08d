/*
 * Builds intents for sharing: a feedback email, plain text with a store link, and an image with
 * similar text. The email intent goes through createChooser, which limits the chooser to apps that
 * handle mailto links. The text and image intents are returned unwrapped for the caller to start.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import java.util.Stack
import org.dradavia.myappstimelite.R

class ShareIntents {
    companion object {
        fun createEmailIntent(context: Context): Intent {
            var intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type asks for email-capable handlers of ACTION_SEND.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@developer.example"))
            intent.putExtra(
                Intent.EXTRA_SUBJECT, context.getString(R.string.mailSubject)
            )
            // The body format is filled with an app version string, the OS release, and the
            // manufacturer, device and model joined by spaces.
            intent.putExtra(
                Intent.EXTRA_TEXT, context.getString(
                    R.string.mailBody,
                    "6.7",
                    Build.VERSION.RELEASE,
                    "${Build.MANUFACTURER} ${Build.DEVICE} ${Build.MODEL}"
                )
            )
            val chooserTitle = context.getString(R.string.send_via_email)
            return createChooser(context, intent, chooserTitle)
        }

        fun createChooser(
            context: Context,
            intent: Intent,
            chooserTitle: CharSequence
        ): Intent {
            // The stack is used as a plain list: copies are added in query order and the first one
            // is removed.
            val intentStack = Stack<Intent>()
            /**
             * Finds the apps that handle mailto links.
             */
            val emailIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts(
                    "mailto", "info@domain.com", null
                )
            )
            // The mailto address is only used to find handlers and is not put into the intent that
            // gets sent.
            val resolveInfoList = context.packageManager.queryIntentActivities(emailIntent, 0)
            /**
             * Targets a copy of the given intent at each of those apps.
             */
            for (resolveInfo in resolveInfoList) {
                // Each copy keeps the original extras but is pinned to one package.
                val i = Intent(intent)
                i.setPackage(resolveInfo.activityInfo.packageName)
                intentStack.add(i)
            }
            /**
             * Builds a chooser for the first copy with the others as initial intents.
             */
            var chooser: Intent? = null
            // For example, three mail apps give a chooser for the first copy with the other two as
            // initial choices. With none found, the chooser lists every handler of the original
            // intent.
            if (!intentStack.isEmpty()) {
                chooser = Intent.createChooser(intentStack.removeAt(0), chooserTitle)
                chooser.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    intentStack.toTypedArray<Parcelable>()
                )
            } else {
                chooser = Intent.createChooser(intent, chooserTitle)
            }
            return chooser
        }

        fun createShareTextIntent(context: Context): Intent {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // NEW_TASK lets callers start this intent from a context that is not an Activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)
            )
            shareIntent.putExtra(
                Intent.EXTRA_TEXT, context.getString(
                    R.string.shareText,
                    "https://play.google.com/store/apps/details?id=com.example.usagestats"
                )
            )

            return shareIntent
        }

        fun createShareImageIntent(context: Context, uri: Uri?): Intent {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/png"
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)
            )
            shareIntent.putExtra(
                Intent.EXTRA_TEXT, context.getString(
                    R.string.shareImageText,
                    "https://play.google.com/store/apps/details?id=com.example.usagestats"
                )
            )

            // Without a uri, the intent shares only the subject and the text.
            if (uri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            }

            return shareIntent
        }
    }

}
