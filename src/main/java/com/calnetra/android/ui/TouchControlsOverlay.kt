/*
 * Builds a Compose layer drawn over the game surface, made of a full-screen touch-control View and
 * a top row with an optional FPS badge on the left and Pad/Exit buttons on the right. The caller's
 * visibility and opacity values are pushed into the View on every recomposition. The badge polls
 * the native bridge on a coroutine tied to its own composition and formats each reading with the
 * backend label. Button clicks go straight to the caller's callbacks, and the only state kept here
 * is the badge text.
 */
package com.calnetra.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.calnetra.android.NativeBridge
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun FpsHudBadge(backendLabel: String) {
    // Keyed on backendLabel, so a new label resets the text to a zero reading, such as "0.0 FPS  •
    // GL", until the next poll fills in the real value.
    var fpsText by remember(backendLabel) { mutableStateOf(formatFps(0f, backendLabel)) }
    // Poll the native FPS counter every 500 ms and update only on change.
    LaunchedEffect(backendLabel) {
        // The loop stops only when the effect is cancelled. That happens when the badge leaves
        // composition because showFpsHud turns false, or when backendLabel changes and the effect
        // restarts.
        while (true) {
            // The reading is formatted to one decimal before it is compared, so small jitter
            // counts as no change. For example, 59.96 and 60.04 both become "60.0".
            val next = formatFps(NativeBridge.nativeGetFps(), backendLabel)
            if (next != fpsText) fpsText = next
            delay(500)
        }
    }
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0x99060D16),
    ) {
        Text(
            text = fpsText,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFF38BDF8),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Overlay that sits on top of the GL surface: touch controls,
 * an optional FPS badge and the control buttons.
 */
@Composable
fun TouchControlsOverlay(
    showTouchControls: Boolean,
    touchOpacity: Float,
    showFpsHud: Boolean,
    backendLabel: String,
    onToggleTouchControls: () -> Unit,
    onExitGame: () -> Unit,
) {
    // Box children are stacked in declaration order, so the button row declared after the touch
    // View sits on top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Touch controls — attach a custom Android View hosting the TouchControls
        AndroidView(
            factory = { ctx -> TouchControlsView(ctx) },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.overlayVisible = showTouchControls
                view.overlayAlpha = touchOpacity
            },
        )

        // HUD (top-left): FPS + backend, right: control buttons
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The empty Box keeps a first child in the row, so SpaceBetween still pushes the
            // buttons to the right edge when the badge is hidden.
            if (showFpsHud) {
                FpsHudBadge(backendLabel)
            } else {
                Box(Modifier)
            }
            Row(
                modifier = Modifier
                    .background(Color(0x88060D16), RoundedCornerShape(16.dp))
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onToggleTouchControls) {
                    // The label shows the action the click will take, so it reads "Hide Pad" while
                    // the controls are visible.
                    Text(
                        if (showTouchControls) "Hide Pad" else "Show Pad",
                        color = Color(0xFFEAF4FF),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                TextButton(onClick = onExitGame) {
                    Text("Exit", color = Color(0xFFEAF4FF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Locale.US keeps the decimal separator as a dot on every device locale. For example, fps 59.94
 * with backend "GL" gives "59.9 FPS  •  GL".
 */
private fun formatFps(fps: Float, backend: String): String =
    String.format(Locale.US, "%.1f FPS  \u2022  %s", fps, backend)
