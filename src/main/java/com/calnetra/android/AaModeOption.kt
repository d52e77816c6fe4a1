/*
 * Off or three FXAA levels, each pairing string value with label.
 */
package com.calnetra.android

enum class AaModeOption(val envValue: String, val label: String) {
    OFF("off", "Off"),
    FXAA_LOW("fxaa_low", "FXAA (Fast)"),
    FXAA_MEDIUM("fxaa_med", "FXAA (Balanced)"),
    FXAA_HIGH("fxaa_high", "FXAA (High)")
}
