/*
 * Configures the shared VEX hardware interface for gen 2 IQ brains by naming the device type and
 * matching only IQ2_Brain products.
 */
package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity

import com.vex_robotics.vexRobotLink.vexProductTypes

class HardwareInterfaceIQ2(private val activity: AppCompatActivity) : HardwareInterfaceVEX(activity) {
    override val deviceTypeName: String = "IG Gen 2"
    override val targetDeviceTypes: Array<vexProductTypes> = arrayOf(
        vexProductTypes.IQ2_Brain,
    )
}
