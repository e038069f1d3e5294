/*
 * Opens the system share chooser for text or a PDF. A PDF is decoded from Base64, written to
 * app-specific external storage and shared as a FileProvider content URI with read permission
 * granted. Text is decoded from Base64 as UTF-16LE and sent inline.
 */
package com.rm.vcj.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets

class ShareIntentBuilder(val context: Context) {
    companion object {
        const val TXT = "text/plain"
        const val PDF = "application/pdf"
    }

    fun share(text: String, contentType: String = TXT, title: String? = null) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = contentType
        when (contentType) {
            PDF -> {
                // Keeps what follows the first "base64,", so a data URL like
                // "data:application/pdf;base64,AAAA" yields "AAAA"; text without that marker is
                // used whole.
                val base64Data = text.split("base64,", limit = 2).last()
                val pdf = Base64.decode(base64Data, Base64.DEFAULT)
                val pdfUri = saveToFile(pdf, (title ?: "share") + ".pdf")
                sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri)
                sendIntent.setDataAndType(pdfUri, contentType)
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            else -> {
                val textBytes = Base64.decode(text, Base64.DEFAULT)
                // Text input must be Base64 of UTF-16LE bytes; any other encoding decodes to
                // garbled characters.
                val shareText = String(textBytes, StandardCharsets.UTF_16LE)
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title ?: "")
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            }
        }
        title?.apply {
            sendIntent.putExtra(Intent.EXTRA_TITLE, title)
        }
        context.startActivity(Intent.createChooser(sendIntent, title))
    }

    fun saveToFile(bytes: ByteArray, fileName: String): Uri {
        // Files go in an "ext" folder under the app's external files directory and overwrite any
        // earlier file with the same name.
        val path = File(context.getExternalFilesDir(null), "ext")
        if (!path.exists()) {
            path.mkdirs()
        }
        val file = File(path, fileName) // the File to save to
        FileOutputStream(file).use {
            it.write(bytes)
        }
        return FileProvider.getUriForFile(context, "com.vex.vexcode.blocks.iq.provider", file)
    }
    fun saveToFile(text: String, fileName: String): Uri {
        return saveToFile(text.toByteArray(), fileName)
    }
}
