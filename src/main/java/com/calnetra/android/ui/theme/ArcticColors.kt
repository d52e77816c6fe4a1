/*
 * Defines the app's fixed palette as Compose Color constants in ARGB hex. Theme.kt maps these
 * constants into the Material color scheme.
 */
package com.calnetra.android.ui.theme

import androidx.compose.ui.graphics.Color

object ArcticColors {
    // Глубокие полярные тени
    val Abyss = Color(0xFF060D16)
    val Slate = Color(0xFF0D192B)
    /**
     * Alpha byte 0xCC leaves the card about 80% opaque, so the background shows through it.
     * CardElevated uses 0xE6, about 90%.
     */
    val Card = Color(0xCC122238)
    val CardElevated = Color(0xE6182C48)

    // Ледяной спектр
    val IceBlue = Color(0xFF008CFF)
    val CyanAccent = Color(0xFF38BDF8)
    val FrostWhite = Color(0xFFEAF4FF)
    val MutedIce = Color(0xFF94B2D1)

    // Пограничные стекла
    val GlacierBorder = Color(0x4438BDF8)

    // Стабильность / оповещения
    val SuccessIce = Color(0xFF22C55E)
    val WarnAmber = Color(0xFFF59E0B)
    val ErrorRed = Color(0xFFEF4444)
}
