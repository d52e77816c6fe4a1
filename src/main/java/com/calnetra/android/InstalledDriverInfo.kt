package com.calnetra.android

/**
 * Public model representing an installed GPU driver.
 */
data class InstalledDriverInfo(
    val id: String,
    val zipName: String,
    val metadata: GpuDriverMetadata,
    val isSelected: Boolean
)
