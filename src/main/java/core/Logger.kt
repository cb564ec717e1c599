/*
 * Writes info, warning and error messages to the Android log under one shared tag.
 */
package core

import android.util.Log

object Logger {
    private const val TAG = "village"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warning(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
