/*
 * Enum pairing each motion-vector mode with an environment value string and a display label.
 */
package com.calnetra.android

/** Selectable motion-vector modes. */
enum class MotionVectorModeOption(val envValue: String, val label: String) {
    OFF("off", "Off"),
    FRAMEGEN_2X("fg2x", "2× MV FrameGen"),
    DEBUG_VIEW("debug", "MV Debug View")
}
