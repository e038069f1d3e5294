package com.rm.vcj.utils

import android.util.Log

/**
 * Writes the app's messages to Android's log under one tag.
 */
object Logger {
    private const val TAG = "VCJ"

    fun info(message: String) { Log.i(TAG, message) }
    fun debug(message: String) { Log.d(TAG, message) }
    fun error(message: String) { Log.e(TAG, message) }
}
