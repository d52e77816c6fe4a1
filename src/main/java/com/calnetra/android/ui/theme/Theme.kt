/*
 * Builds a dark Material 3 color scheme and a typography set from ArcticColors, then applies both
 * through one composable wrapper. Content placed inside MsaeArcticTheme reads these values from
 * MaterialTheme.
 */
package com.calnetra.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Built with darkColorScheme, so every role not set here keeps the Material dark default.
 * surfaceVariant takes Card's translucent color.
 */
private val ArcticColorScheme = darkColorScheme(
    primary = ArcticColors.IceBlue,
    onPrimary = Color.White,
    secondary = ArcticColors.CyanAccent,
    onSecondary = ArcticColors.Abyss,
    background = ArcticColors.Abyss,
    onBackground = ArcticColors.FrostWhite,
    surface = ArcticColors.Slate,
    onSurface = ArcticColors.FrostWhite,
    surfaceVariant = ArcticColors.Card,
    onSurfaceVariant = ArcticColors.MutedIce,
    error = ArcticColors.ErrorRed,
    onError = Color.White,
    outline = ArcticColors.GlacierBorder,
)

/**
 * Only four text styles are overridden, so the other Typography slots keep Material defaults. Each
 * style set here carries its own color.
 */
private val ArcticTypography = Typography(
    headlineMedium = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 24.sp,
        color = ArcticColors.FrostWhite,
        letterSpacing = 0.6.sp,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        color = ArcticColors.FrostWhite,
        letterSpacing = 0.3.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        color = ArcticColors.FrostWhite,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        color = ArcticColors.MutedIce,
    ),
)

/**
 * Wrap screen content in this so its descendants get the scheme and typography defined above.
 */
@Composable
fun MsaeArcticTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ArcticColorScheme,
        typography = ArcticTypography,
        content = content,
    )
}
