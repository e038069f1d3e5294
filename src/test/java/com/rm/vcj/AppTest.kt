/*
 * Checks, through Page, what the page receives from the bridge: the loaded page and its VM file,
 * rejected calls, sharing of text and PDF, the variant's file names, and the answers of the Go123
 * interface. Each page.call result reads as the resolved flag, then the value as JSON.
 */
package com.rm.vcj

import android.content.Intent
import android.net.Uri
import android.util.Base64

import com.google.gson.Gson
import com.rm.vcj.utils.AppVariant
import com.rm.vcj.utils.ShareIntentBuilder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** Also the README's start command: it prints what the page got. */
    @Test
    fun startsWithThePageAndItsVMFile() {
        val page = Page()
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)

        // Resolves with the VM file as Base64 with default flags, as JSON text, read from the
        // stubs assets path relative to the working directory.
        val result = page.call("vexBLEReadVMFile", "iq")
        println("vexBLEReadVMFile(\"iq\") reached the page as promiseResult(\"1\", $result)")
        val vm = File("stubs/assets/webapp/resources/iq/vm/python_vm.bin").readBytes()
        assertEquals("true, " + Gson().toJson(Base64.encodeToString(vm, Base64.DEFAULT)), result)
    }

    @Test
    fun rejectionsReachThePage() {
        val page = Page()
        // Rejections carry their message, such as for an unknown VM kind or a brain id that is not
        // a number, while a call returning Unit resolves with null.
        assertEquals("false, \"Unable to read VM file\"", page.call("vexBLEReadVMFile", "nothing"))
        assertEquals("false, " + Gson().toJson("Invalid number format: 'x'"), page.call("vexBLEConnectToBrain", "x"))
        assertEquals("true, null", page.call("vexBLESetTargetProduct", 0x10))
    }

    @Test
    fun sharesTextAndPDF() {
        val activity = Page().activity
        // The text arrives as Base64 of UTF-16LE bytes and must come out as plain Hello.
        val text = Base64.encodeToString("Hello".toByteArray(Charsets.UTF_16LE), Base64.DEFAULT)
        ShareIntentBuilder(activity).share(text, title = "note")
        // The started activity is a chooser, and its EXTRA_INTENT holds the share intent.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_TEXT))

        val pdf = "%PDF-1.4 report".toByteArray()
        // A PDF comes as a data URL, and its bytes must be readable back from the provider's uri,
        // named after the title plus .pdf.
        val dataUrl = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.DEFAULT)
        ShareIntentBuilder(activity).share(dataUrl, ShareIntentBuilder.PDF, "report")
        val chooser = shadowOf(activity).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.vex.vexcode.blocks.iq.provider", uri.authority)
        assertEquals("report.pdf", uri.lastPathSegment)
        assertArrayEquals(pdf, activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun variantNamesItsFiles() {
        assertEquals("IQ", AppVariant.getName())
        assertTrue("robot.iqblocks".matches(Regex(AppVariant.getFileRegex())))
        assertEquals(".iqblocks", AppVariant.getFileExtension())
    }

    @Test
    fun go123AnswersNotSupported() {
        // Go123 answers false to connecting, and false to renaming through its callback.
        val go123 = Go123Interface(Page().activity)
        assertEquals(false, go123.connectToDevice(1u))
        var renamed: Boolean? = null
        go123.renameDevice("robot") { renamed = it }
        assertEquals(false, renamed)
    }
}
