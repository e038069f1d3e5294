/*
 * Lets JavaScript in a WebView drive a Bluetooth brain device: it can pick the target product,
 * scan, connect, unlock, download files, read file metadata and start or stop programs. Each
 * annotated method takes a promise ID from the page, logs the call and forwards it to one shared
 * HardwareInterfaceIQ. Calls that finish right away run inside handlePromise. Calls that finish
 * later use handleCallback, which hands resolve and reject functions down to the hardware layer's
 * completion callbacks. The device generation chosen by vexBLESetTargetProduct is stored on the
 * shared instance, where later calls can use it.
 */
package com.rm.vcj

import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.BaseJSInterface
import com.rm.vcj.webapp.handleCallback
import com.rm.vcj.webapp.handlePromise

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream

class JavaScriptInterface(mWebView: WebView, activity: AppCompatActivity) : BaseJSInterface(mWebView, activity) {
    /**
     * Built once for each bridge, so every JavaScript call acts on the same connection and
     * generation state.
     */
    private val hardwareInterface: HardwareInterfaceIQ = HardwareInterfaceIQ(mWebView, activity)

    @JavascriptInterface
    public fun vexBLESetTargetProduct(promiseID: String, product: Int) {
        handlePromise(promiseID) {
            Logger.info("vexBLESetTargetProduct ${product.toString(16)}");

            // Only product 0x20 picks IQ2, and every other value, including 0, picks IQ1. For
            // example, a page passing 32 logs "20" and gets IQ2.
            this@JavaScriptInterface.hardwareInterface.deviceGen = if(product == 0x20) IQDeviceGeneration.IQ2 else IQDeviceGeneration.IQ1;
        }
    }

    @JavascriptInterface
    public fun vexBLEStartScanning(promiseID: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLEStartScanning");

            this@JavaScriptInterface.hardwareInterface.startScanning();
        }
    }

    @JavascriptInterface
    public fun vexBLEStopScanning(promiseID: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLEStopScanning");

            this@JavaScriptInterface.hardwareInterface.stopScanning();
        }
    }

    @JavascriptInterface
    public fun vexBLEConnectToBrain(promiseID: String, brain: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLEConnectToBrain $brain");

            // The brain ID arrives as decimal text and is parsed with toUInt. Text such as "-1" or
            // "abc" throws NumberFormatException inside the handlePromise block before any
            // connection is attempted.
            this@JavaScriptInterface.hardwareInterface.connectToDevice(brain.toUInt());
        }
    }


    @JavascriptInterface
    public fun vexBLEDisconnectFromBrain(promiseID: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLEDisconnectFromBrain");

            this@JavaScriptInterface.hardwareInterface.disconnectFromDevice();

            // This block ends with true as its value. The other handlePromise blocks end with
            // whatever the hardware call returns.
            true;
        }
    }

    @JavascriptInterface
    public fun vexBLEShowLockCode(promiseID: String,show: Boolean) {
        handleCallback(promiseID) { resolve, reject ->
            Logger.info("vexBLEShowLockCode $show");

            this@JavaScriptInterface.hardwareInterface.showLockCode(
                show,
                {
                    // Resolves with true once the hardware layer calls back. Reject is never
                    // called in this method.
                    resolve(true)
                }
            );
        }
    }

    @JavascriptInterface
    public fun vexBLESendLockCode(promiseID: String, code: String) {
        handleCallback(promiseID) { resolve, reject ->
            Logger.info("vexBLESendLockCode");

            this@JavaScriptInterface.hardwareInterface.sendLockCode(
                code,
                { unlock ->
                    Logger.info("unlock result: $unlock");
                    resolve(unlock)
                }
            );
        }
    }

    @JavascriptInterface
    public fun vexBLEDownloadFile(promiseID: String, name: String, ext: String, binDataStr: String?, ) {
        handleCallback(promiseID) { resolve, reject ->
            Logger.info("received file: $name ext: $ext");

            // Missing data resolves with null instead of rejecting, so the page gets null here and
            // a success value only when a download ran.
            if (binDataStr != null) {
                Logger.info("starting download");
                // all optional download parameters keep their defaults
                this@JavaScriptInterface.hardwareInterface.downloadFile(
                    binDataStr,
                    name,
                    ext
                ) { success ->
                    Logger.info("download success: $success");
                    resolve(success)
                };
            } else {
                resolve(null)
            }
        };
    }

    @JavascriptInterface
    public fun vexBLEDownloadFileRaw(promiseID: String, binDataStr: String?, name: String, ext: String, extType: Int,loadAddress: Int, linkFileVID: Int, linkFileName: String? = null, downloadTarget: Int, fileVID: Int, version: Int) {
        handleCallback(promiseID) { resolve, reject ->
            Logger.info("received raw file: $name ext: $ext ");

            if (binDataStr != null) {
                Logger.info("starting download");
                // The narrowing keeps only the low bits: extType 300 becomes the UByte 44, and
                // loadAddress -1 becomes the UInt 4294967295. A null linkFileName passes through
                // unchanged.
                this@JavaScriptInterface.hardwareInterface.downloadFile(
                    binDataStr,
                    name,
                    ext,
                    extType.toUByte(),
                    loadAddress.toUInt(),
                    linkFileVID.toUByte(),
                    linkFileName,
                    downloadTarget.toUByte(),
                    fileVID.toUByte(),
                    version.toUInt(),
                    { success ->
                        Logger.info("download success: $success");
                        resolve(success)
                    }
                );
            } else {
                resolve(null)
            }
        };
    }

    @JavascriptInterface
    public fun vexBLEGetFileMetadata(promiseID: String, name: String, vid: Int) {
        handleCallback(promiseID) { resolve, reject ->
            Logger.info("get file metadata: $name and vid: $vid");

            this@JavaScriptInterface.hardwareInterface.getFileMetadata(
                name,
                vid.toUByte(),
                { fileMetadata ->
                    if (fileMetadata == null) {
                        // A null result from the device is the only case that rejects this
                        // promise.
                        reject("unable to get metadata")
                    } else {
                        // Numeric fields go through UInt to Long, so a 32-bit value such as
                        // 0xFFFFFFFF reaches the page as 4294967295 rather than -1. A missing
                        // fileType becomes the text "undefined", and a missing name falls back to
                        // the name that was asked for.
                        resolve(
                            bundleOf(
                                "size" to fileMetadata.size.toUInt().toLong(),
                                "fileCRC" to fileMetadata.fileCRC.toUInt().toLong(),
                                "fileType" to (fileMetadata.fileType ?: "undefined"),
                                "timeStamp" to fileMetadata.timeStamp.toUInt().toLong(),
                                "version" to fileMetadata.version.toUInt().toLong(),
                                "name" to (fileMetadata.name ?: name),
                            )
                        )
                    }
                }
            )
        }
    }

    @JavascriptInterface
    public fun vexBLERunProgram(promiseID: String, slot: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLERunProgram $slot");

            // The slot text must parse as 0 to 255. Text such as "256" or "x" throws during the
            // conversion.
            this@JavaScriptInterface.hardwareInterface.runProgram(
                slot.toUByte()
            );
        }
    }

    @JavascriptInterface
    public fun vexBLEStopProgram(promiseID: String) {
        handlePromise(promiseID) {
            Logger.info("vexBLEStopProgram");

            this@JavaScriptInterface.hardwareInterface.stopProgram();
        }
    }

    @JavascriptInterface
    public fun vexBLEReadVMFile(promiseID: String, subfolder: String) {
        handleCallback(promiseID) { resolve, reject ->
            val vmPath = "webapp/resources/${subfolder}/vm/python_vm.bin"
            Logger.info("vexBLEReadVMFile $vmPath");

            try {
                val assetInputStream = BufferedInputStream(activity.assets.open(vmPath))
                val fileAsByteArray = ByteArrayOutputStream()

                // Reads one byte at a time until read returns -1 at the end of the stream. The
                // buffered stream keeps each read from going to the asset itself.
                var c = assetInputStream.read()
                while (c != -1) {
                    fileAsByteArray.write(c);
                    c = assetInputStream.read()
                }
                assetInputStream.close()
                // Base64.DEFAULT output is ASCII with line breaks, so decoding it as UTF-8 gives
                // the same text for the page.
                resolve(Base64.encode(fileAsByteArray.toByteArray(), Base64.DEFAULT).toString(charset("UTF-8")))
            } catch (e: Exception) {
                Logger.error("error reading VM file: $e");
                // Any failure, such as a missing asset for the subfolder, is logged and rejected
                // with one fixed message.
                reject("Unable to read VM file");
            }
        }
    }


    companion object {
        const val REQUEST_STORAGE_PERMISSION = 201
    }
}
