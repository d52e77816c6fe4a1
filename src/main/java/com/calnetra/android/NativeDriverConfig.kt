/*
 * Groups the four string arguments nativeConfigureGpuDriver takes, in the same order.
 */
package com.calnetra.android

data class NativeDriverConfig(
    val hookLibDir: String,
    val customDriverDir: String,
    val customDriverName: String,
    val fileRedirectDir: String
)
