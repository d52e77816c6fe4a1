/*
 * Exposes the msae_android native library to Kotlin. It loads the library and declares JNI
 * functions for surface lifecycle, pause and resume, session control, logging, FPS, GPU driver
 * setup and per-port gamepad and touch input. Rumble events from native code are forwarded to one
 * registered listener. @JvmStatic makes each function a static method of the NativeBridge class,
 * so JNI binds and calls them without an instance.
 */
package com.calnetra.android

import android.view.Surface

object NativeBridge {
    /**
     * Runs once, on first access to the object, so the library is loaded before any external
     * function runs.
     */
    init {
        System.loadLibrary("msae_android")
    }

    /**
     * Volatile so a listener set on one thread is visible to whichever thread calls
     * onNativeRumble.
     */
    @Volatile
    private var rumbleListener: RumbleListener? = null

    interface RumbleListener {
        fun onRumble(port: Int, smallMotor: Int, largeMotor: Int)
    }

    /**
     * A new listener replaces the old one, and null stops delivery.
     */
    fun setRumbleListener(listener: RumbleListener?) {
        rumbleListener = listener
    }

    /** Called from native code when the game drives the controller vibration motors. */
    @JvmStatic
    fun onNativeRumble(port: Int, smallMotor: Int, largeMotor: Int) {
        // The field is read once through a safe call, so with no listener the event is dropped.
        rumbleListener?.onRumble(port, smallMotor, largeMotor)
    }

    @JvmStatic external fun nativeSurfaceCreated(surface: Surface, width: Int, height: Int)
    @JvmStatic external fun nativeSurfaceChanged(width: Int, height: Int)
    @JvmStatic external fun nativeSurfaceDestroyed()
    @JvmStatic external fun nativePause()
    @JvmStatic external fun nativeResume()
    @JvmStatic external fun nativeStartSession(
        elfPath: String,
        cdImagePathOrFd: String,
        mcRootDir: String,
        customMusicDir: String,
        envKeys: Array<String>,
        envVals: Array<String>
    ): Boolean
    @JvmStatic external fun nativeStopSession()
    @JvmStatic external fun nativeRequestStop()
    @JvmStatic external fun nativeIsSessionRunning(): Boolean
    @JvmStatic external fun nativeInitLogging()
    @JvmStatic external fun nativeGetActiveBackendInfo(): String
    @JvmStatic external fun nativeGetFps(): Float
    @JvmStatic external fun nativeIsAdrenoCustomDriverSupported(): Boolean
    @JvmStatic external fun nativeConfigureGpuDriver(
        hookLibDir: String,
        customDriverDir: String,
        customDriverName: String,
        fileRedirectDir: String
    )

    @JvmStatic external fun nativeSetGamepadState(
        port: Int,
        connected: Boolean,
        buttonsActiveLow: Int,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
        l2Pressure: Int,
        r2Pressure: Int
    )

    @JvmStatic external fun nativeSetTouchPointer(x: Float, y: Float, down: Boolean, clicked: Boolean)
    @JvmStatic external fun nativeSetTouchPadState(
        active: Boolean,
        buttonsActiveLow: Int,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
        l2Pressure: Int,
        r2Pressure: Int
    )
}
