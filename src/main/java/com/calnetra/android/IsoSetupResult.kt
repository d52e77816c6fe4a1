/*
 * Setup output: image URI, display name, streaming flag, local copy path, IRX count.
 */
package com.calnetra.android

data class IsoSetupResult(
    val isoUri: String,
    val displayName: String,
    val useFdStreaming: Boolean,
    val localCopyPath: String,
    val extractedIrxCount: Int
)
