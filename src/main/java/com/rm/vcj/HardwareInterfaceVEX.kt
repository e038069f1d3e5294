/*
 * Wraps the link library for the product types a subclass names in targetDeviceTypes, logging
 * under deviceTypeName. A scan fills foundDevices, and connectToDevice only succeeds for an id
 * that a scan has found, so startScanning must come first. Most other calls pass straight to the
 * link. downloadFile decodes the page's Base64 data and fills in defaults for each parameter the
 * page leaves null.
 */
package com.rm.vcj

import android.util.Base64

import androidx.appcompat.app.AppCompatActivity

import com.rm.vcj.utils.Logger
import com.vex_robotics.vexRobotLink.vexDevice
import com.vex_robotics.vexRobotLink.vexFileEntry
import com.vex_robotics.vexRobotLink.vexProductTypes
import com.vex_robotics.vexRobotLink.vexRobotLink

/**
 * Gen 2 brains through the brain maker's link library: scans for targetDeviceTypes only and connects
 * to the device found with the id asked for.
 */
abstract class HardwareInterfaceVEX(activity: AppCompatActivity) {
    abstract val deviceTypeName: String
    abstract val targetDeviceTypes: Array<vexProductTypes>

    private val link = vexRobotLink()
    /**
     * Keyed by device id, so a later find of the same id replaces the earlier device. Entries
     * remain after stopScanning.
     */
    private val foundDevices = mutableMapOf<UInt, vexDevice>()

    fun startScanning() {
        Logger.info("$deviceTypeName: start scanning")
        link.startScan { device ->
            if (device.productType in targetDeviceTypes) {
                foundDevices[device.deviceId] = device
            }
        }
    }

    fun stopScanning() {
        Logger.info("$deviceTypeName: stop scanning")
        link.stopScan()
    }

    fun connectToDevice(deviceId: UInt): Boolean {
        val device = foundDevices[deviceId]
        Logger.info("$deviceTypeName: connect to $deviceId, found: ${device != null}")
        // The link is not asked to connect when the id was never found.
        return device != null && link.connect(device)
    }

    fun disconnectFromDevice() {
        Logger.info("$deviceTypeName: disconnect")
        link.disconnect()
    }

    fun isDeviceLocked(): Boolean = link.isLocked

    fun showLockCode(show: Boolean, onCompletion: () -> Unit) = link.showLockCode(show, onCompletion)

    fun sendLockCode(code: String, onCompletion: (Boolean) -> Unit) = link.sendLockCode(code, onCompletion)

    fun runProgram(slot: UByte): Boolean = link.runProgram(slot)

    fun stopProgram(): Boolean = link.stopProgram()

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
        // Base64.decode throws on malformed input, before anything reaches the link.
        val binData = Base64.decode(binDataStr, Base64.DEFAULT)
        Logger.info("$deviceTypeName: download $name.$ext, ${binData.size} bytes")
        // Unless the page says otherwise: a plain file, no link, to flash, in the user folder.
        link.downloadFile(
            binData, name, ext, extType ?: 0u, loadAddress ?: 0u, linkFileVID ?: 0u, linkFileName ?: "",
            downloadTarget ?: 1u, fileVID ?: USER_VID, version ?: 0u, onCompletion
        )
    }

    fun getFileMetadata(fileName: String, folderVID: UByte, onCompletion: (vexFileEntry) -> Unit) =
        link.getFileMetadata(fileName, folderVID, onCompletion)

    companion object {
        // Default folder id for downloads; Gen2Test reads metadata back from folder 1.
        const val USER_VID: UByte = 1u
    }
}
