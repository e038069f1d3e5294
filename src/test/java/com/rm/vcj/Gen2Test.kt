/*
 * Drives the gen 2 interface through the page against the brain of id 1234 that the link library
 * offers. connectAndUnlock runs the order a session needs: choose target 0x20, scan, connect, show
 * the lock code, read it from the log and send it back. The tests check that connecting needs a
 * prior scan and the right id, and that a locked brain refuses downloads and commands. They also
 * check that downloads keep their size, CRC and version, and that a disconnect ends commands.
 */
package com.rm.vcj

import android.util.Base64

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import java.util.zip.CRC32

/** Gen 2 through the page, with the stand-in brain of stubs/ (id 1234). */
@RunWith(RobolectricTestRunner::class)
class Gen2Test {
    private val page = Page()

    private fun connectAndUnlock() {
        assertEquals("true, null", page.call("vexBLESetTargetProduct", 0x20))
        page.call("vexBLEStartScanning")
        assertEquals("true, true", page.call("vexBLEConnectToBrain", "1234"))
        assertEquals("true, true", page.call("vexBLEShowLockCode", true))
        // The code appears only in the link's last log line, after "brain screen: ".
        val code = ShadowLog.getLogsForTag("vexRobotLink").last().msg.substringAfter("brain screen: ")
        assertEquals("true, true", page.call("vexBLESendLockCode", code))
    }

    /**
     * call returns "true, {...}", so the brackets make a JSON array whose second element is the
     * entry.
     */
    private fun metadata(name: String): JsonObject =
        JsonParser.parseString("[" + page.call("vexBLEGetFileMetadata", name, 1) + "]").asJsonArray[1].asJsonObject

    @Test
    fun connectsOnlyToTheBrainFoundAndUnlocksWithItsCode() {
        page.call("vexBLESetTargetProduct", 0x20)
        // No scan has run yet, so the id is unknown and the connect resolves with false rather
        // than rejecting.
        assertEquals("true, false", page.call("vexBLEConnectToBrain", "1234"))
        assertEquals("true, null", page.call("vexBLEStartScanning"))
        assertEquals("true, null", page.call("vexBLEStopScanning"))
        assertEquals("true, false", page.call("vexBLEConnectToBrain", "99"))
        assertEquals("true, true", page.call("vexBLEConnectToBrain", "1234"))
        assertTrue(page.application.iq2Interface.isDeviceLocked())
        // While the brain is locked, downloads and runs resolve with false.
        assertEquals("true, false", page.call("vexBLEDownloadFile", "main", "py", "AAEC"))
        assertEquals("true, false", page.call("vexBLERunProgram", "0"))
        page.call("vexBLEShowLockCode", true)
        assertEquals("true, false", page.call("vexBLESendLockCode", "wrong"))
        assertTrue(page.application.iq2Interface.isDeviceLocked())

        connectAndUnlock()
        assertFalse(page.application.iq2Interface.isDeviceLocked())
    }

    @Test
    fun downloadsFilesAndReadsTheirMetadata() {
        connectAndUnlock()
        val program = "print('hello')".toByteArray()
        val data = Base64.encodeToString(program, Base64.DEFAULT)
        assertEquals("true, true", page.call("vexBLEDownloadFile", "main", "py", data))
        // The raw call passes the parameters that downloadFile otherwise fills with defaults. The
        // last, 7, comes back as the file's version.
        assertEquals("true, true", page.call("vexBLEDownloadFileRaw", data, "raw", "bin", 0, 0, 0, null, 1, 1, 7))

        // The fileCRC read back must equal the CRC32 of the downloaded bytes.
        val crc = CRC32().apply { update(program) }.value
        val main = metadata("main")
        assertEquals(program.size.toLong(), main["size"].asLong)
        assertEquals(crc, main["fileCRC"].asLong)
        assertEquals("py", main["fileType"].asString)
        assertEquals(0L, main["version"].asLong)
        assertEquals(7L, metadata("raw")["version"].asLong)
        // A missing file yields an empty entry with size 0, the name asked for, and fileType
        // undefined.
        val none = metadata("none")
        assertEquals(0L, none["size"].asLong)
        assertEquals("none", none["name"].asString)
        assertEquals("undefined", none["fileType"].asString)
    }

    @Test
    fun runsStopsAndDisconnects() {
        connectAndUnlock()
        assertEquals("true, true", page.call("vexBLERunProgram", "0"))
        assertEquals("true, true", page.call("vexBLEStopProgram"))
        assertEquals("true, true", page.call("vexBLEDisconnectFromBrain"))
        // After the disconnect, commands resolve with false.
        assertEquals("true, false", page.call("vexBLERunProgram", "0"))
    }
}
