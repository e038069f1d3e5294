/*
 * Routes IQ brain operations to one of two application-wide hardware interfaces, chosen by
 * deviceGen on every call. Both interfaces are fetched from the VCAApplication instance each time,
 * so this class keeps no connection state of its own beyond deviceGen. Gen 2 receives most calls
 * unchanged. Gen 1 gets a reduced set: slot numbers are shifted, device ids are narrowed to Int
 * and Base64 payloads are decoded here, while lock, scan and metadata calls do nothing for it.
 */
package com.rm.vcj

import android.util.Base64
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.vex_robotics.vexRobotLink.vexFileEntry

class HardwareInterfaceIQ(val mWebView: WebView, val activity: AppCompatActivity) {

    /**
     * The setter reads deviceGen after storing value, so it acts on the new generation. It runs on
     * every assignment, even of the same value, and the initial IQ1 default does not run it.
     */
    var deviceGen: IQDeviceGeneration = IQDeviceGeneration.IQ1
        set(value) {
            field = value

            // If the brain is changing from gen 1 to gen 2, then make sure gen 1's BLE is not advertising.
            if (deviceGen == IQDeviceGeneration.IQ1) {
                getGen2Interface().disconnectFromDevice()
                getGen2Interface().stopScanning()
            } else {
                getGen1Interface().stopAdvertising()
            }
        }

    private fun getGen1Interface(): HardwareInterfaceIQ1 {
        return (activity.application as VCAApplication).iq1Interface
    }

    private fun getGen2Interface(): HardwareInterfaceIQ2 {
        return (activity.application as VCAApplication).iq2Interface
    }

    fun startScanning() {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().startScanning()
        }
    }
    fun stopScanning() {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().stopScanning()
        }
    }

    /**
     * For gen 1, toInt keeps the bits, so ids above Int.MAX_VALUE turn negative; for example,
     * 4294967295u becomes -1.
     */
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean {
        return if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().connectToDevice(deviceId)
        }else{
            getGen1Interface().connectToDevice(deviceId.toInt())
        }
    }

    fun disconnectFromDevice() {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().disconnectFromDevice()
        }else{
            getGen1Interface().stopAdvertising()
        }
    }
    fun isDeviceLocked(): Boolean {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            return getGen2Interface().isDeviceLocked()
        }
        return false
    }
    /**
     * On gen 1 nothing is done and onCompletion is never called, which also holds for sendLockCode
     * and getFileMetadata.
     */
    fun showLockCode(show: Boolean, onCompletion: () -> Unit) {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().showLockCode(show,onCompletion)
        }
    }
    fun sendLockCode(code: String, onCompletion: (Boolean) -> Unit) {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().sendLockCode(code,onCompletion)
        }
    }

    /**
     * For example, slot 0u reaches gen 1 as 1 and 9u as 10, while 255u becomes 256 and toByte
     * wraps it to 0.
     */
    fun runProgram(slot: UByte): Boolean {
        return if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().runProgram(slot)
        } else {
            // Gen 1 program slots are numbered from 1
            getGen1Interface().runProgram((slot + 1u).toByte())
        }
    }

    fun stopProgram(): Boolean {
        return if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().stopProgram()
        } else {
            getGen1Interface().stopProgram()
        }
    }

    fun downloadFile(
        binDataStr: String,
        name: String,
        ext: String,
        extType: UByte? = null,
        loadAddress: UInt? = null,
        linkFileVID: UByte? = null,
        linkFileName: String? = null,
        downloadTarget: UByte? = null,
        fileVID: UByte? = null,
        version: UInt? = null,
        onCompletion: (Boolean) -> Unit
    ) {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().downloadFile(
                binDataStr,
                name,
                ext,
                extType,
                loadAddress,
                linkFileVID,
                linkFileName,
                downloadTarget,
                fileVID,
                version,
                onCompletion
            )
        } else {
            // Only the decoded bytes reach gen 1: the other arguments are dropped, and
            // onCompletion(true) follows once downloadBin returns. Malformed Base64 makes
            // Base64.decode throw before either call.
            val binData = Base64.decode(binDataStr, Base64.DEFAULT)
            getGen1Interface().downloadBin(binData)
            onCompletion(true)
        }
    }

    fun getFileMetadata(
        fileName: String,
        folderVID: UByte,
        onCompletion: (vexFileEntry) -> Unit
    ) {
        if (deviceGen == IQDeviceGeneration.IQ2) {
            getGen2Interface().getFileMetadata(fileName, folderVID, onCompletion)
        }
    }
}
