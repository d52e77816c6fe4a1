/*
 * Draws animated snowfall over the screen while enabled, and only while the lifecycle owner is at
 * least RESUMED. A lifecycle observer keeps a resumed flag in state. A frame loop keyed on that
 * flag moves a seeded list of flakes held in 0..1 coordinates and bumps a tick counter. The Canvas
 * reads the tick and scales each flake by its current size and density.
 */
package com.calnetra.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Lightweight snowfall overlay drawn with [Canvas] (no extra dependencies). Respects lifecycle:
 * animation does not run when the host is not [Lifecycle.State.RESUMED].
 */
@Composable
fun SnowfallOverlay(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    particleCount: Int = 72,
) {
    if (!enabled) return

    val lifecycleOwner = LocalLifecycleOwner.current
    val isResumed = remember {
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
    }
    // Keyed on the owner, so a new owner gets a new observer and the old one is removed on
    // dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val particles = remember(particleCount) {
        // A fixed seed gives the same flake layout every time the list is rebuilt.
        val r = Random(20090918)
        List(particleCount) {
            // One shared factor ties size, speed, sway and opacity together per flake
            val t = r.nextFloat()
            SnowflakeParticle(
                xNorm = r.nextFloat(),
                yNorm = r.nextFloat(),
                radiusDp = 1.4f + t * 3.1f,
                speedNormPerSec = 0.035f + t * 0.085f,
                swayAmplitudeNorm = 0.004f + (1f - t) * 0.012f,
                swayFreqRad = 0.7f + r.nextFloat() * 1.4f,
                phaseRad = r.nextFloat() * (PI.toFloat() * 2f),
                alpha = 0.22f + t * 0.58f,
                iceTint = r.nextFloat() > 0.55f,
            )
        }
    }

    val totalTimeSec = remember { mutableStateOf(0f) }
    val frameTick = remember { mutableLongStateOf(0L) }

    // Changing the resumed flag cancels this loop, so it stops while paused and restarts on
    // resume.
    LaunchedEffect(enabled, isResumed.value) {
        if (!enabled || !isResumed.value) return@LaunchedEffect
        // Zero marks "no previous frame": the first frame after a start only records its time, so
        // a long pause never becomes a jump.
        var lastNs = 0L
        while (true) {
            withFrameNanos { nowNs ->
                if (lastNs != 0L) {
                    // A slow frame is clamped: a 100 ms gap advances only 0.05 s.
                    val dt = ((nowNs - lastNs) / 1_000_000_000f).coerceIn(0f, 0.05f)
                    totalTimeSec.value += dt
                    for (p in particles) {
                        p.yNorm += p.speedNormPerSec * dt
                        // A flake wraps only once it is fully below the edge and re-enters just
                        // above the top: 1.05 becomes -0.03. Its x shifts by 0.37 so it does not
                        // retrace its path, for example 0.8 becomes 0.17.
                        if (p.yNorm > 1.04f) {
                            p.yNorm -= 1.08f
                            p.xNorm = (p.xNorm + 0.37f) % 1f
                        }
                    }
                    frameTick.longValue++
                }
                lastNs = nowNs
            }
        }
    }

    Canvas(modifier.fillMaxSize()) {
        // Reading the tick here makes the Canvas redraw on each frame, because the flakes are
        // moved in place.
        frameTick.longValue
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas
        val arcticCyan = Color(0xFFBAE6FD)
        for (p in particles) {
            val swayX = sin((totalTimeSec.value * p.swayFreqRad + p.phaseRad).toDouble()).toFloat() * p.swayAmplitudeNorm
            // Adding 1 before the modulo keeps a negative sway on screen: 0.002 - 0.01 wraps to
            // 0.992.
            val cx = (p.xNorm + swayX + 1f) % 1f * w
            val cy = h * p.yNorm
            val rPx = p.radiusDp * density
            val baseColor = if (p.iceTint) arcticCyan else Color.White
            drawCircle(
                color = baseColor.copy(alpha = p.alpha),
                radius = rPx,
                center = Offset(cx, cy),
            )
        }
    }
}
