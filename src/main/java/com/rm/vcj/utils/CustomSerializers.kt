package com.rm.vcj.utils

import com.google.gson.GsonBuilder

/**
 * Registers no adapters, so Gson keeps its default serialization.
 */
fun GsonBuilder.customSerializers() {
    //add custom serializers
}
