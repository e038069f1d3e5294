package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity

/**
 * This interface exists to expose GO / 123 methods for cross-platform use.
 */
class Go123Interface(private val activity: AppCompatActivity) {
    fun init() {}

    fun startScanning() {}
    fun stopScanning() {}
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean { return false }
    fun disconnectFromDevice() {}

    fun sendCommand(goCommand: String): Boolean { return false }
    fun sendMultipleCommands(commandStrings: Array<String>): Boolean {return false}
    /**
     * onCompletion runs synchronously before this method returns, so callers get their result on
     * the calling thread.
     */
    fun renameDevice(name: String, onCompletion: (Boolean) -> Unit) {
        onCompletion(false)
    }

    fun sendPresetConfig(configPreset: UByte): Boolean { return false }
    fun sendRobotConfig(portNum: UByte, deviceType: UByte, motorFlag: UByte): Boolean { return false }

    fun setFirmwareChannel(channel: UByte): Boolean { return false }
    fun locateDevice(duration: Double, onCompletion: (Boolean) -> Unit) {
        onCompletion(false)
    }
    fun stopScriptEngine() {}
    fun updateDeviceFirmware(): Boolean { return false }
    fun getCurrentFirmwareVersion(): String { return "0.0.0.0" }

    fun requestBLEEnable() {}
}
