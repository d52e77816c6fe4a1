/*
 * Holds one directory record's path, name, start sector, byte length and directory flag.
 */
package com.calnetra.android

data class IsoEntry(
    val fullPath: String,
    val name: String,
    val extentSector: Long,
    val dataLength: Long,
    val isDirectory: Boolean,
)
