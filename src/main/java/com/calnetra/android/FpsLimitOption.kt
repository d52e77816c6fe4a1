/*
 * Frame-rate caps as numeric strings; "0" marks the uncapped choice.
 */
package com.calnetra.android

enum class FpsLimitOption(val envValue: String, val label: String) {
    FPS_60("60", "60 FPS"),
    FPS_30("30", "30 FPS (PAL Lock)"),
    UNCAPPED("0", "Uncapped")
}
