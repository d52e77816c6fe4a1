/*
 * Aspect-ratio choices; other than AUTO, each string value is a width:height ratio.
 */
package com.calnetra.android

enum class AspectRatioOption(val envValue: String, val label: String) {
    AUTO("auto", "Auto (Screen)"),
    WIDE_16_9("16:9", "16:9 Widescreen"),
    ULTRAWIDE_21_9("21:9", "21:9 Ultrawide"),
    CLASSIC_4_3("4:3", "4:3 Classic")
}
