/*
 * Acts as a gen 1 brain within Robolectric's Bluetooth shadows. Building it adds a scan result
 * that answers the call for its id, plus a connection interceptor that offers the brain service
 * when the app connects. Values written to the characteristic collect in received, and report
 * pushes a notification straight into the app's GATT callback.
 */
package com.rm.vcj

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult

import org.robolectric.Shadows.shadowOf

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for a gen 1 brain in range, a device that is not rebuilt: answers the app's call for its
 * id with a scan result, offers its service to a connection, keeps what the app writes and sends
 * reports.
 */
class IQ1Brain(adapter: BluetoothAdapter, id: Int) {
    val received = mutableListOf<ByteArray>()
    lateinit var gatt: BluetoothGatt
    private val brain = object : BluetoothGattCharacteristic(
        HardwareInterfaceIQ1.BRAIN_UUID, PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_WRITE
    ) {
        // Each value set on the characteristic is kept in order, which is how the app's writes
        // reach received.
        override fun setValue(value: ByteArray?): Boolean {
            received += value!!
            return super.setValue(value)
        }
    }

    init {
        val service = BluetoothGattService(HardwareInterfaceIQ1.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(brain)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // Runs when the app calls connectGatt, and keeps that GATT so report and the tests can
        // reach it.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(device.address)
        }
        val uuid = HardwareInterfaceIQ1.SERVICE_UUID
        // Raw advertisement bytes: the service UUID little-endian with the low half first, then
        // the manufacturer id little-endian, then the id big-endian, the form that connectToDevice
        // compares.
        val answer = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
            .put(17).put(7).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
            .put(7).put(-1).putShort(HardwareInterfaceIQ1.CALL_MANUFACTURER_ID.toShort())
            .order(ByteOrder.BIG_ENDIAN).putInt(id).array()
        // parseFromBytes is not public, so it is reached by reflection.
        val parse = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, parse.invoke(null, answer) as ScanRecord, -50, 0))
    }

    fun report(report: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, brain, report)
}
