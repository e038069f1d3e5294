/*
 * Maps the build flavor to a display name and a project file extension, with fallbacks for unknown
 * flavors.
 */
package com.rm.vcj.utils

import com.rm.vcj.BuildConfig

object AppVariant {
    const val IQ = "iq"
    const val V5 = "v5"
    const val VEX123 = "vex123"
    const val GO = "go"

    fun getFlavor() = BuildConfig.FLAVOR

    fun getName() = when (getFlavor()) {
        VEX123 -> "123"
        else -> getFlavor().uppercase()
    }

    fun getFileExtension() = when (getFlavor()) {
        IQ -> ".iqblocks"
        V5 -> ".v5blocks"
        GO -> ".goblocks"
        VEX123 -> ".123blocks"
        else -> ".vexblocks"
    }

    /**
     * For vex123 this yields ".*\.123.*", which matches any name containing ".123" anywhere.
     */
    fun getFileRegex() = ".*\\.${getName().lowercase()}.*"
}
