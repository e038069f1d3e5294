package com.rm.vcj

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page, since no JavaScript runs here: launches MainActivity, calls the interface that it
 * added to its WebView, and reads what reached the page's promiseResult.
 */
class Page {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val application = activity.application as VCAApplication
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("Android")
    private var lastID = 0

    /** Returns the result that reached the page: "true, value" or "false, message". */
    fun call(method: String, vararg args: Any?): String {
        val promiseID = (++lastID).toString()
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, promiseID, *args)
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
        val start = "promiseResult(\"$promiseID\", "
        return if (script.startsWith(start)) script.removePrefix(start).removeSuffix(")") else "no result"
    }
}
