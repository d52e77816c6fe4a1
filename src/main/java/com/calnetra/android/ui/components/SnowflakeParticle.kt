/*
 * Holds one particle: only xNorm and yNorm are mutable, so the other seven properties stay fixed
 * after construction.
 */
package com.calnetra.android.ui.components

internal data class SnowflakeParticle(
    var xNorm: Float,
    var yNorm: Float,
    val radiusDp: Float,
    val speedNormPerSec: Float,
    val swayAmplitudeNorm: Float,
    val swayFreqRad: Float,
    val phaseRad: Float,
    val alpha: Float,
    val iceTint: Boolean,
)
