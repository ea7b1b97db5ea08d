/*
 * Sends debug and error text to the Android log under one shared tag; one error form puts a
 * location before the message.
 */
package app.core

import android.util.Log

object AppLog {
    private const val TAG = "AppsTime"

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun error(where: String, message: String?) {
        Log.e(TAG, "$where: $message")
    }
}
