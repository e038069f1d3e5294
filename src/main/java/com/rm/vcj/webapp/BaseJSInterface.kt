package com.rm.vcj.webapp

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.GsonBuilder
import com.rm.vcj.utils.Logger
import com.rm.vcj.utils.customSerializers

/**
 * The page's bridge: each result goes to the page's promiseResult(promiseID, resolved, value).
 */
open class BaseJSInterface(val mWebView: WebView, val activity: AppCompatActivity) {
    private val gson = GsonBuilder().also { it.customSerializers() }.create()

    fun settle(promiseID: String, resolved: Boolean, value: Any?) {
        val result = when (value) {
            is Bundle -> value.keySet().associateWith { value.get(it) }
            Unit -> null
            else -> value
        }
        val script = "promiseResult(${gson.toJson(promiseID)}, $resolved, ${gson.toJson(result)})"
        mWebView.post { mWebView.evaluateJavascript(script, null) }
    }
}

/**
 * Resolves the page's promise with the block's value; a block that throws rejects it.
 */
fun BaseJSInterface.handlePromise(promiseID: String, block: () -> Any?) =
    handleCallback(promiseID) { resolve, _ -> resolve(block()) }

/**
 * Gives the block resolve and reject, which may be called later from another thread.
 */
fun BaseJSInterface.handleCallback(promiseID: String, block: (resolve: (Any?) -> Unit, reject: (String) -> Unit) -> Unit) {
    try {
        block({ settle(promiseID, true, it) }, { settle(promiseID, false, it) })
    } catch (e: Exception) {
        Logger.error("promise $promiseID failed: $e")
        settle(promiseID, false, e.message ?: e.toString())
    }
}
