/*
 * Selects which IQ brain generation HardwareInterfaceIQ routes its calls to.
 */
package com.rm.vcj

enum class IQDeviceGeneration {
    IQ1,
    IQ2
}
