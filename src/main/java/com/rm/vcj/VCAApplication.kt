package com.rm.vcj

import android.app.Application

/**
 * Holds the gen 1 and gen 2 brain interfaces that HardwareInterfaceIQ sends each call to.
 */
class VCAApplication : Application() {
    lateinit var iq1Interface: HardwareInterfaceIQ1
    lateinit var iq2Interface: HardwareInterfaceIQ2
}
