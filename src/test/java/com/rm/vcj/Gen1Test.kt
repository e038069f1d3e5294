/*
 * Drives the gen 1 interface through the page against IQ1Brain, which answers a call for id 4711.
 * Each test connects first: target 0x10 selects gen 1, and the advertised call must carry 4711 as
 * 4 big-endian bytes. The tests then check the bytes the brain received for a download, a run and
 * a stop, the brainInfo a report fills in, and what a disconnect tears down. They also check that
 * choosing the other generation stops the call.
 */
package com.rm.vcj

import android.bluetooth.BluetoothManager
import android.util.Base64

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.nio.ByteBuffer

/** Gen 1 through the page, with the stand-in brain of id 4711 in range. */
@RunWith(RobolectricTestRunner::class)
class Gen1Test {
    private val page = Page()
    private val adapter = page.activity.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Built after page so the activity's adapter exists. It registers its scan answer before
     * connect starts scanning.
     */
    private val brain = IQ1Brain(adapter, 4711)

    /**
     * True while the shadow advertiser holds an advertising request.
     */
    private fun advertising() = shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount > 0

    private fun connect() {
        assertEquals("true, null", page.call("vexBLESetTargetProduct", 0x10))
        assertEquals("true, true", page.call("vexBLEConnectToBrain", "4711"))
        val call = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertArrayEquals(ByteBuffer.allocate(4).putInt(4711).array(), call.manufacturerSpecificData[HardwareInterfaceIQ1.CALL_MANUFACTURER_ID])
    }

    @Test
    fun downloadsRunsAndStops() {
        connect()
        // For 50 bytes, one start write goes first, then pieces of 19, 19 and 12 bytes, each after
        // CMD_DATA.
        val program = ByteArray(50) { it.toByte() }
        assertEquals("true, true", page.call("vexBLEDownloadFile", "main", "bin", Base64.encodeToString(program, Base64.DEFAULT)))
        assertArrayEquals(byteArrayOf(HardwareInterfaceIQ1.CMD_DOWNLOAD, 0, 0, 0, 50), brain.received[0])
        val pieces = brain.received.drop(1)
        assertTrue(pieces.all { it[0] == HardwareInterfaceIQ1.CMD_DATA && it.size <= HardwareInterfaceIQ1.WRITE_SIZE })
        assertArrayEquals(program, pieces.flatMap { it.drop(1) }.toByteArray())

        assertEquals("true, true", page.call("vexBLERunProgram", "0"))
        // The page's slot 0 reaches the brain as slot 1.
        assertArrayEquals(byteArrayOf(HardwareInterfaceIQ1.CMD_RUN, 1), brain.received.last())
        assertEquals("true, true", page.call("vexBLEStopProgram"))
        assertArrayEquals(byteArrayOf(HardwareInterfaceIQ1.CMD_STOP), brain.received.last())
    }

    @Test
    fun reportsUntilDisconnected() {
        connect()
        // Flags 3 sets both flags, and bytes 1, 0, 5, 0 give version 1.0.5.0. Robot and Drive fill
        // the brain name and the slot 1 name.
        brain.report(byteArrayOf(3, 2, 1, 0, 5, 0) + "Robot\u0000Drive".toByteArray())
        val info = page.application.iq1Interface.brainInfo
        assertEquals("Robot", info.brainName)
        assertEquals("Drive", info.slot1Name)
        assertEquals("1.0.5.0", info.vexosVersion)
        assertTrue(info.userProgramRunning && info.batteryLow)

        assertEquals("true, true", page.call("vexBLEDisconnectFromBrain"))
        assertEquals(false, advertising())
        // A disconnect closes the GATT and clears brainInfo, and a later run resolves with false
        // because write finds no connection.
        assertTrue(shadowOf(brain.gatt).isClosed)
        assertNull(info.brainName)
        assertEquals("true, false", page.call("vexBLERunProgram", "0"))
    }

    @Test
    fun switchingGenerationStopsTheOther() {
        connect()
        assertTrue(advertising())
        assertEquals("true, null", page.call("vexBLESetTargetProduct", 0x20))
        assertEquals(false, advertising())

        page.call("vexBLEStartScanning")
        page.call("vexBLEConnectToBrain", "1234")
        // Switching back to gen 1 leaves the gen 2 brain connected just before reported as
        // unlocked.
        assertEquals("true, null", page.call("vexBLESetTargetProduct", 0x10))
        assertEquals(false, page.application.iq2Interface.isDeviceLocked())
    }
}
