/*
 * Lists three modes, each pairing a lowercase envValue string with a display label.
 */
package com.calnetra.android

enum class SgsrModeOption(val envValue: String, val label: String) {
    OFF("off", "Off"),
    SGSR2_FAST("sgsr2_fast", "SGSR v2 (Fast)"),
    SGSR2_QUALITY("sgsr2_quality", "SGSR v2 (Quality)")
}
