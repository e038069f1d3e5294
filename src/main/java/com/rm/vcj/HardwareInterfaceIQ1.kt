/*
 * Calls a gen 1 brain by advertising its id as manufacturer data while scanning for a brain that
 * echoes the same id and lists the brain service. It then connects over GATT and waits on a latch
 * until that service's characteristic is found. Commands go out one at a time through write, which
 * blocks on a second latch until the write callback reports a status. Notifications from the same
 * characteristic are parsed into brainInfo. connectToDevice must succeed before any command, and
 * stopAdvertising undoes each step, so later commands fail until the next call.
 */
package com.rm.vcj

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.rm.vcj.utils.Logger

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Gen 1 brains over Bluetooth LE. The app calls a brain by advertising its id, connects as a GATT
 * client to the brain that answers, and writes commands to it; stopping the advertising lets the
 * brain go.
 */
class HardwareInterfaceIQ1(private val activity: AppCompatActivity) {
    /**
     * Filled by each report the brain notifies, and cleared whenever the brain is let go.
     */
    val brainInfo = IQBrainInfo()

    private val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * These fields are written on Bluetooth callback threads and read on the calling thread.
     * calledId starts empty and holds the 4-byte id of the current call.
     */
    @Volatile private var calledId = ByteArray(0)
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var brain: BluetoothGattCharacteristic? = null
    /**
     * Replaced at each call, so a countdown from an earlier connection cannot release a new wait.
     */
    @Volatile private var connected = CountDownLatch(1)
    @Volatile private var written = CountDownLatch(1)
    /**
     * Set before written is counted down, so the waiter in write reads the status of its own
     * write.
     */
    @Volatile private var writeStatus = BluetoothGatt.GATT_FAILURE

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) = Logger.error("IQ1: advertising failed: $errorCode")
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val dev = BLEDev(result)
            val id = result.scanRecord?.getManufacturerSpecificData(CALL_MANUFACTURER_ID)
            // Takes only the first match, because once gatt is set, later results are ignored. The
            // echoed id must equal calledId byte for byte, so a result with no manufacturer data
            // under CALL_MANUFACTURER_ID never matches.
            if (gatt == null && SERVICE_UUID in dev.serviceUuidList && id contentEquals calledId) {
                Logger.info("IQ1: brain ${dev.address} answered, rssi ${dev.rssi}")
                adapter.bluetoothLeScanner.stopScan(this)
                gatt = dev.bleDevice.connectGatt(activity, false, gattCallback)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Services are discovered once the link is up; connectToDevice is released later, in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // If the brain lacks the service or the characteristic, this returns without counting
            // down, so connectToDevice waits out its timeout and returns false.
            brain = gatt.getService(SERVICE_UUID)?.getCharacteristic(BRAIN_UUID) ?: return
            gatt.setCharacteristicNotification(brain, true)
            connected.countDown()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeStatus = status
            written.countDown()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            readReport(value)
        }
    }

    fun connectToDevice(deviceId: Int): Boolean {
        stopAdvertising()
        Logger.info("IQ1: calling brain $deviceId")
        // Big-endian, so 4711 becomes 00 00 12 67, the same bytes the scan callback expects echoed
        // back.
        calledId = ByteBuffer.allocate(4).putInt(deviceId).array()
        connected = CountDownLatch(1)
        val call = AdvertiseData.Builder().addManufacturerData(CALL_MANUFACTURER_ID, calledId).build()
        // Advertising goes on after success and holds the brain; only stopAdvertising ends it. The
        // wait below blocks the calling thread for up to CONNECT_TIMEOUT_MS.
        adapter.bluetoothLeAdvertiser.startAdvertising(AdvertiseSettings.Builder().build(), call, advertiseCallback)
        adapter.bluetoothLeScanner.startScan(scanCallback)
        if (!connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Logger.error("IQ1: brain $deviceId did not answer")
            // On timeout the scan is stopped as well, so none keeps running for a late answer.
            stopAdvertising()
            return false
        }
        return true
    }

    /** Lets the brain go. */
    fun stopAdvertising() {
        // The ?. calls cover an adapter that has no advertiser or scanner, as when Bluetooth is
        // off.
        adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        brain = null
        // Clearing brainInfo keeps the page from seeing a name once the brain is let go.
        brainInfo.reset()
    }

    /**
     * True only when the brain acknowledged with GATT success; the slot byte follows CMD_RUN
     * unchanged.
     */
    fun runProgram(slot: Byte): Boolean = write(byteArrayOf(CMD_RUN, slot)) == IQ1BLEWriteResult.success

    fun stopProgram(): Boolean = write(byteArrayOf(CMD_STOP)) == IQ1BLEWriteResult.success

    /** Announces the size, then writes the binary in pieces that fit a write. */
    fun downloadBin(bin: ByteArray): IQ1BLEWriteResult {
        // The size follows CMD_DOWNLOAD as 4 big-endian bytes, so 50 bytes gives 03 00 00 00 32.
        val start = byteArrayOf(CMD_DOWNLOAD) + ByteBuffer.allocate(4).putInt(bin.size).array()
        // Each piece is CMD_DATA plus up to WRITE_SIZE - 1 = 19 bytes, so 50 bytes go as 19, 19
        // and 12 in writes of 20, 20 and 13 bytes.
        val pieces = bin.asList().chunked(WRITE_SIZE - 1).asSequence().map { byteArrayOf(CMD_DATA) + it }
        // The sequence is lazy, so firstOrNull stops writing at the first result that is not
        // success and returns it, and no later piece is sent. An empty bin sends only the start.
        val result = (sequenceOf(start) + pieces).map { write(it) }.firstOrNull { it != IQ1BLEWriteResult.success }
            ?: IQ1BLEWriteResult.success
        Logger.info("IQ1: download of ${bin.size} bytes: $result")
        return result
    }

    /**
     * Only one write is pending at a time, since the shared written latch and writeStatus cannot
     * tell two writes apart.
     */
    @Synchronized
    private fun write(bytes: ByteArray): IQ1BLEWriteResult {
        // Local copies keep a concurrent stopAdvertising from nulling the fields between the check
        // and the write.
        val gatt = gatt
        val brain = brain
        if (gatt == null || brain == null) return IQ1BLEWriteResult.failed
        // The latch is replaced before the write starts, so the callback counts down this write's
        // latch.
        written = CountDownLatch(1)
        val result = when {
            // Gives failed when the stack does not accept the write, timeout when no callback
            // comes within WRITE_TIMEOUT_MS, and success only for a GATT_SUCCESS callback.
            gatt.writeCharacteristic(brain, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS -> IQ1BLEWriteResult.failed
            !written.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS) -> IQ1BLEWriteResult.timeout
            writeStatus == BluetoothGatt.GATT_SUCCESS -> IQ1BLEWriteResult.success
            else -> IQ1BLEWriteResult.failed
        }
        if (result != IQ1BLEWriteResult.success) Logger.error("IQ1: write of command ${bytes[0]}: $result")
        return result
    }

    private fun readReport(report: ByteArray) {
        // Reports shorter than the 6-byte head are ignored and leave brainInfo unchanged.
        if (report.size < REPORT_NAMES) return
        val flags = report[REPORT_FLAGS].toInt()
        brainInfo.userProgramRunning = flags and FLAG_PROGRAM_RUNNING != 0
        brainInfo.batteryLow = flags and FLAG_BATTERY_LOW != 0
        brainInfo.hardwareVersion = report[REPORT_HARDWARE].toInt() and 0xFF
        // Version bytes are read unsigned, so 0xFF gives 255, not -1.
        val (major, minor, build, beta) = report.copyOfRange(REPORT_VERSION, REPORT_NAMES).map { it.toInt() and 0xFF }
        brainInfo.versionMajor = major
        brainInfo.versionMinor = minor
        brainInfo.versionBuild = build
        brainInfo.versionBeta = beta
        brainInfo.vexosVersion = "$major.$minor.$build.$beta"
        // Decoded with the default charset and split on zero bytes. Missing names become null, and
        // a trailing terminator leaves an empty string after the last name.
        val names = String(report, REPORT_NAMES, report.size - REPORT_NAMES).split('\u0000')
        brainInfo.brainName = names.getOrNull(0)
        brainInfo.slot1Name = names.getOrNull(1)
        brainInfo.slot2Name = names.getOrNull(2)
        brainInfo.slot3Name = names.getOrNull(3)
        brainInfo.slot4Name = names.getOrNull(4)
        brainInfo.logBrainInfo()
    }

    companion object {
        /**
         * Scan results must list this service, and the brain characteristic is looked up under it.
         */
        val SERVICE_UUID: UUID = UUID.fromString("74e69123-5510-4d47-b2a9-f5a87cd068c4")
        /** Takes the commands and notifies the brain's reports. */
        val BRAIN_UUID: UUID = UUID.fromString("d387eb8e-2aa5-40c4-9e53-335a2a9f9003")
        /** Manufacturer data under this id holds the called brain's id, 4 bytes big-endian, both ways. */
        const val CALL_MANUFACTURER_ID = 0xFFFF

        const val CMD_RUN: Byte = 1 // then the slot
        const val CMD_STOP: Byte = 2
        const val CMD_DOWNLOAD: Byte = 3 // then the size, 4 bytes big-endian
        const val CMD_DATA: Byte = 4 // then the next piece of the binary
        const val WRITE_SIZE = 20 // the default ATT MTU of 23 less 3

        // A report: flags, hardware version, 4 version numbers, then the brain's and the slots'
        // names, each ended by a zero byte.
        const val REPORT_FLAGS = 0
        const val REPORT_HARDWARE = 1
        const val REPORT_VERSION = 2
        /**
         * Also the shortest report that readReport accepts.
         */
        const val REPORT_NAMES = 6
        /**
         * Bits of the flags byte.
         */
        const val FLAG_PROGRAM_RUNNING = 1
        const val FLAG_BATTERY_LOW = 2

        /**
         * In milliseconds: the first is the wait for a brain to answer and be discovered, the
         * second the wait for each write to be acknowledged.
         */
        const val CONNECT_TIMEOUT_MS = 10000L
        const val WRITE_TIMEOUT_MS = 2000L
    }
}
