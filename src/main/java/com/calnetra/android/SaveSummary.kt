/*
 * Holds the file count and summed byte size reported by summarizeSaves.
 */
package com.calnetra.android

data class SaveSummary(
    val fileCount: Int,
    val totalBytes: Long
)
