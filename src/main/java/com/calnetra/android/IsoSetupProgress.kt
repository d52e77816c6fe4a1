/*
 * Snapshot of a multi-step setup run: step, fraction, message and optional error.
 */
package com.calnetra.android

data class IsoSetupProgress(
    val running: Boolean = false,
    val stepIndex: Int = 0,
    val totalSteps: Int = 4,
    val fraction: Float = 0f,
    val message: String = "",
    val error: String? = null
)
