/*
 * Creates both brain interfaces on the application object, where the rest of the app reaches them,
 * and asks for the Bluetooth and location permissions without waiting for the answer. It then
 * shows the bundled web page in a WebView with JavaScript on.
 */
package com.rm.vcj

import android.Manifest
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the web page in a WebView and hands it JavaScriptInterface as window.Android.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as VCAApplication
        application.iq1Interface = HardwareInterfaceIQ1(this)
        application.iq2Interface = HardwareInterfaceIQ2(this)
        requestPermissions(arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ), 1)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The page calls this bridge as window.Android, and results return through the page's
        // promiseResult.
        webView.addJavascriptInterface(JavaScriptInterface(webView, this), "Android")
        webView.loadUrl("file:///android_asset/webapp/index.html")
        setContentView(webView)
    }
}
