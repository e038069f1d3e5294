/*
 * Stand-in for the brain maker's Bluetooth library (the package com.vex_robotics.vexRobotLink),
 * which no registry serves: only the members that the app calls. A device is not rebuilt, so the
 * link also plays the one brain in range, of the product type and id that the system properties
 * vexRobotLink.productType (default IQ2_Brain) and vexRobotLink.deviceId (default 1234) give.
 */
package com.vex_robotics.vexRobotLink

import android.util.Log

import java.util.zip.CRC32
import kotlin.random.Random

enum class vexProductTypes { IQ2_Brain }

/** A file on the brain; an empty entry has no name and size 0. */
class vexFileEntry(
    val name: String?,
    val fileType: String?,
    val size: UInt,
    val fileCRC: UInt,
    val timeStamp: UInt,
    val version: UInt,
)

/** A brain that a scan found. */
class vexDevice(val productType: vexProductTypes, val deviceId: UInt)

class vexRobotLink {
    private val brain = vexDevice(
        vexProductTypes.valueOf(System.getProperty("vexRobotLink.productType", "IQ2_Brain")),
        System.getProperty("vexRobotLink.deviceId", "1234").toUInt(),
    )
    private val files = mutableMapOf<Pair<String, UByte>, vexFileEntry>()
    private var connected = false
    private var shownCode: String? = null
    var isLocked = false
        private set

    fun startScan(onDeviceFound: (vexDevice) -> Unit) = onDeviceFound(brain)

    fun stopScan() {}

    /** The brain locks itself at each connection. */
    fun connect(device: vexDevice): Boolean {
        connected = device.deviceId == brain.deviceId
        isLocked = connected
        return connected
    }

    fun disconnect() {
        connected = false
        isLocked = false
        shownCode = null
    }

    fun showLockCode(show: Boolean, onCompletion: () -> Unit) {
        shownCode = if (show && connected) "%04d".format(Random.nextInt(10000)) else null
        Log.i(TAG, "brain screen: " + (shownCode ?: "no code"))
        onCompletion()
    }

    fun sendLockCode(code: String, onCompletion: (Boolean) -> Unit) {
        val unlocked = connected && code == shownCode
        if (unlocked) isLocked = false
        onCompletion(unlocked)
    }

    fun downloadFile(
        data: ByteArray, name: String, ext: String, extType: UByte, loadAddress: UInt, linkFileVID: UByte,
        linkFileName: String, downloadTarget: UByte, fileVID: UByte, version: UInt, onCompletion: (Boolean) -> Unit
    ) {
        val ready = connected && !isLocked
        Log.i(TAG, "download $name.$ext type $extType at $loadAddress to $downloadTarget/$fileVID" +
            " linked to $linkFileVID/$linkFileName: " + (if (ready) "kept" else "refused"))
        if (ready) {
            val crc = CRC32().apply { update(data) }.value.toUInt()
            val timeStamp = (System.currentTimeMillis() / 1000).toUInt()
            files[name to fileVID] = vexFileEntry(name, ext, data.size.toUInt(), crc, timeStamp, version)
        }
        onCompletion(ready)
    }

    fun getFileMetadata(name: String, folderVID: UByte, onCompletion: (vexFileEntry) -> Unit) {
        onCompletion(files[name to folderVID] ?: vexFileEntry(null, null, 0u, 0u, 0u, 0u))
    }

    fun runProgram(slot: UByte): Boolean = command("run slot $slot")

    fun stopProgram(): Boolean = command("stop")

    private fun command(what: String): Boolean {
        val ready = connected && !isLocked
        Log.i(TAG, "$what: " + (if (ready) "done" else "refused"))
        return ready
    }

    companion object {
        private const val TAG = "vexRobotLink"
    }
}
