/*
 * Gives each PlayStation 2 digital button its own bit across sixteen bits, so several pressed
 * buttons combine into one mask with OR and are tested with AND.
 */
package com.calnetra.android.ui

/**
 * PlayStation 2 digital button bitmasks.
 */
object Ps2Buttons {
    const val SELECT = 0x0001
    const val L3 = 0x0002
    const val R3 = 0x0004
    const val START = 0x0008
    const val UP = 0x0010
    const val RIGHT = 0x0020
    const val DOWN = 0x0040
    const val LEFT = 0x0080
    const val L2 = 0x0100
    const val R2 = 0x0200
    const val L1 = 0x0400
    const val R1 = 0x0800
    const val TRIANGLE = 0x1000
    const val CIRCLE = 0x2000
    const val CROSS = 0x4000
    const val SQUARE = 0x8000
}
