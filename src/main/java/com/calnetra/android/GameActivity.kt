/*
 * Runs one native PS2 runtime session inside a full-screen landscape activity. onCreate checks the
 * game data, opens the CD image and builds a SurfaceView with a Compose overlay on top. It then
 * configures the GPU driver and environment, claims a new process-wide session token and starts
 * the native session. Lifecycle and surface callbacks reach native code only while this instance
 * still holds the newest token, so a replaced instance cannot pause or stop its successor.
 * Controller key and motion events update a per-port pad state that is sent whole to native code,
 * and rumble callbacks come back to the controller's vibrator or the device vibrator.
 */
package com.calnetra.android

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.CombinedVibration
import android.os.ParcelFileDescriptor
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.calnetra.android.ui.Ps2Buttons
import com.calnetra.android.ui.TouchControlsOverlay
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    companion object {
        /**
         * Process-wide counter: the most recent value handed out is the live session's token, and
         * 0 means none has been claimed. Claiming a token in onCreate and the stop check in
         * onDestroy both lock this object, so the two cannot interleave.
         */
        private val activeSessionToken = AtomicLong(0)
    }

    /**
     * Descriptor returned with the CD image argument; onDestroy nulls it first so it is closed
     * exactly once.
     */
    private var isoPfd: ParcelFileDescriptor? = null

    private lateinit var surfaceView: SurfaceView
    private lateinit var configStore: LauncherConfigStore
    private lateinit var settings: LauncherSettings
    private lateinit var inputManager: InputManager
    /**
     * True only after nativeStartSession succeeded, and cleared in onDestroy.
     */
    private var sessionStarted = false
    /**
     * Stays 0 when onCreate exits before claiming a token, which makes every ownership check fail.
     */
    private var mySessionToken = 0L

    /**
     * Pressed buttons are held as active-high Ps2Buttons bits; sticks rest at 128 (centre) and
     * trigger pressures at 0.
     */
    private data class MutablePadState(
        var connected: Boolean = false,
        var pressedMask: Int = 0,
        var lx: Int = 128,
        var ly: Int = 128,
        var rx: Int = 128,
        var ry: Int = 128,
        var l2: Int = 0,
        var r2: Int = 0,
    )

    /**
     * The first controller seen gets port 0 and every later one gets port 1; nothing here removes
     * entries.
     */
    private val padDeviceToPort = HashMap<Int, Int>()
    /**
     * Indexed by resolveControllerPort, so only indexes 0 and 1 are used.
     */
    private val padStates = Array(2) { MutablePadState() }
    // Drives [TouchControlsOverlay]: whether an external controller is present (for overlay default + optional hide).
    private val gamepadConnectedState = mutableStateOf(false)

    /**
     * Any add, remove or change recomputes the whole connected flag instead of tracking individual
     * devices.
     */
    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshGamepadConnected()

        override fun onInputDeviceRemoved(deviceId: Int) = refreshGamepadConnected()

        override fun onInputDeviceChanged(deviceId: Int) = refreshGamepadConnected()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // PS2 content is landscape-only: lock to landscape, following the sensor between both landscape sides.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersiveFullscreen()
        configStore = LauncherConfigStore(this)
        settings = configStore.load()
        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        // Sets the flag before registering, so the overlay's first composition already sees the
        // current controller state.
        refreshGamepadConnected()
        inputManager.registerInputDeviceListener(inputDeviceListener, null)

        NativeBridge.nativeInitLogging()
        // This exit happens before a token is claimed, so onPause and onDestroy make no session
        // calls; onDestroy still unregisters the listener registered above.
        if (!settings.setupComplete || !IsoInstaller.isGameDataValid(this, settings)) {
            Toast.makeText(this, "Game data not ready. Complete ISO setup first.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The descriptor returned with the CD image argument, if any, is kept open
        // for the session and closed in onDestroy.
        val (cdImagePathOrFd, pfd) = runCatching { IsoInstaller.resolveCdImageArg(this, settings) }
            .getOrElse {
                Toast.makeText(this, "Cannot open ISO: ${it.message}", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        // Kept so onDestroy can close it after the session stops.
        isoPfd = pfd

        val root = FrameLayout(this)
        surfaceView = SurfaceView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // Surface callbacks arrive after onCreate returns, by which time the token and
            // sessionStarted are set; if the start failed they are ignored.
            holder.addCallback(this@GameActivity)
        }
        root.addView(surfaceView)
        val overlay = ComposeView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setContent {
                val gamepadConnected by gamepadConnectedState
                var manualOverride by remember { mutableStateOf<Boolean?>(null) }
                // The backend label is polled every 1500 ms and written only when it differs,
                // which avoids needless recomposition; the loop is cancelled when the composition
                // leaves.
                var activeBackend by remember { mutableStateOf(NativeBridge.nativeGetActiveBackendInfo()) }
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(1500)
                        val newBackend = NativeBridge.nativeGetActiveBackendInfo()
                        if (newBackend != activeBackend) activeBackend = newBackend
                    }
                }
                // Re-arm overlay visibility whenever the external-controller state changes, so a
                // manual show/hide toggle doesn't stick across a controller connect/disconnect.
                LaunchedEffect(gamepadConnected) { manualOverride = null }
                // A manual toggle wins; otherwise settings decide. Example: showTouchControls and
                // hideTouchOnGamepad both true with a pad connected gives false, a tap sets the
                // override to true, and the next connect or disconnect clears it.
                val showOverlay = manualOverride
                    ?: (settings.showTouchControls && !(settings.hideTouchOnGamepad && gamepadConnected))
                TouchControlsOverlay(
                    showTouchControls = showOverlay,
                    touchOpacity = settings.touchControlsOpacity,
                    showFpsHud = settings.showFpsHud,
                    backendLabel = activeBackend,
                    onToggleTouchControls = { manualOverride = !showOverlay },
                    onExitGame = {
                        requestExitAndFinish()
                    },
                )
            }
        }
        root.addView(overlay)
        setContentView(root)

        // Installed before the session starts so the first rumble callback already finds a
        // listener.
        wireRumble()

        // Installs the chosen driver package and passes its directories to native code before the
        // session starts.
        val driverConfig = GpuDriverManager.installDriverForLaunch(
            this,
            settings.selectedGpuDriverZip,
        )
        NativeBridge.nativeConfigureGpuDriver(
            driverConfig.hookLibDir,
            driverConfig.customDriverDir,
            driverConfig.customDriverName,
            driverConfig.fileRedirectDir,
        )

        // The pipeline cache file lives in filesDir and reaches native code only through the
        // environment keys and values built here.
        val vkCachePath = File(filesDir, "vk_pipeline_cache.bin").absolutePath
        val (envKeys, envVals) = settings.toNativeEnvMap(vkCachePath)

        // Invalidate any older GameActivity instances so their teardown won't stop a newer session.
        // The lock waits out an older teardown that is between its token check and its stop.
        mySessionToken = synchronized(activeSessionToken) { activeSessionToken.incrementAndGet() }

        // If the start fails, the token is still claimed, so older instances' teardown will not
        // stop anything, but sessionStarted stays false.
        val started = NativeBridge.nativeStartSession(
            elfPath = IsoInstaller.elfFile(this).absolutePath,
            cdImagePathOrFd = cdImagePathOrFd,
            mcRootDir = IsoInstaller.mcRootDir(this).absolutePath,
            customMusicDir = IsoInstaller.customMusicDir(this).absolutePath,
            envKeys = envKeys,
            envVals = envVals,
        )
        sessionStarted = started
        if (!started) {
            Toast.makeText(this, "Failed to start PS2 runtime session.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Registered only after a successful start; the earlier failure paths call finish
        // directly.
        onBackPressedDispatcher.addCallback(this) {
            requestExitAndFinish()
        }
    }

    /**
     * All three must hold: the start succeeded, a token was claimed and no newer instance has
     * claimed another.
     */
    private fun isActiveSessionOwner(): Boolean =
        sessionStarted && mySessionToken != 0L && activeSessionToken.get() == mySessionToken

    /**
     * Both the overlay's exit button and the back gesture route here; a replaced instance just
     * finishes without touching the newer session.
     */
    private fun requestExitAndFinish() {
        if (isActiveSessionOwner()) {
            NativeBridge.nativeRequestStop()
        }
        finish()
    }

    /**
     * Regaining focus hides bars that a swipe or another window brought back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveFullscreen()
        }
    }

    /**
     * Also runs right after onCreate, so the session receives nativeResume once it has started.
     */
    override fun onResume() {
        super.onResume()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        applyImmersiveFullscreen()
        if (isActiveSessionOwner()) {
            NativeBridge.nativeResume()
        }
    }

    /**
     * Native code is paused before the framework's own pause handling.
     */
    override fun onPause() {
        if (isActiveSessionOwner()) {
            NativeBridge.nativePause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Wrapped so an unregister failure cannot skip the teardown below.
        runCatching {
            inputManager.unregisterInputDeviceListener(inputDeviceListener)
        }
        NativeBridge.setRumbleListener(null)
        // Captured before sessionStarted is cleared, because clearing it makes
        // isActiveSessionOwner false.
        val wasOwner = isActiveSessionOwner()
        val pfdToClose = isoPfd
        isoPfd = null
        if (wasOwner) {
            sessionStarted = false
            val token = mySessionToken
            // The stop request is sent immediately, while nativeStopSession and the descriptor
            // close run on a separate thread instead of the main thread.
            NativeBridge.nativeRequestStop()
            Thread({
                // Ensure we only stop the core if this GameActivity is still the active owner.
                synchronized(activeSessionToken) {
                    // If a newer instance claimed a token after this one, the stop is skipped so
                    // the newer session keeps running. Holding the lock means no new claim can
                    // land between this check and the stop.
                    if (activeSessionToken.get() == token) {
                        runCatching { NativeBridge.nativeStopSession() }
                    }
                }
                // Closed after the stop attempt, whether or not the stop ran.
                runCatching { pfdToClose?.close() }
            }, "MsaeSessionTeardown").start()
        } else {
            // Not the owner (never started, or superseded), so only the descriptor is released,
            // directly on this thread.
            sessionStarted = false
            runCatching { pfdToClose?.close() }
        }
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!isActiveSessionOwner()) return
        // Sizes are clamped to at least 1, so a 0×0 frame reaches native code as 1×1.
        val frame = holder.surfaceFrame
        NativeBridge.nativeSurfaceCreated(
            holder.surface,
            width = frame.width().coerceAtLeast(1),
            height = frame.height().coerceAtLeast(1),
        )
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (!isActiveSessionOwner()) return
        NativeBridge.nativeSurfaceChanged(width.coerceAtLeast(1), height.coerceAtLeast(1))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Checks only the token, not sessionStarted, so it still reaches native code after
        // onDestroy has cleared sessionStarted, as long as no newer instance has taken over.
        if (mySessionToken != 0L && activeSessionToken.get() == mySessionToken) {
            NativeBridge.nativeSurfaceDestroyed()
        }
    }

    /**
     * Non-controller devices, unmapped keys and auto-repeat downs go to the default dispatch; a
     * handled key is consumed and its whole pad state is resent.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device ?: return super.dispatchKeyEvent(event)
        if (!isControllerDevice(device)) return super.dispatchKeyEvent(event)
        val mask = mapKeyCodeToPs2Mask(event.keyCode)
        if (mask == 0 || event.repeatCount != 0) return super.dispatchKeyEvent(event)

        val port = resolveControllerPort(device.id)
        val pad = padStates[port]
        pad.connected = true
        // Only ACTION_DOWN sets the bit; any other action clears it.
        pad.pressedMask = if (event.action == KeyEvent.ACTION_DOWN) {
            pad.pressedMask or mask
        } else {
            pad.pressedMask and mask.inv()
        }
        // Digital trigger keys report either full (0xFF) or zero pressure.
        if (mask == Ps2Buttons.L2) pad.l2 = if (event.action == KeyEvent.ACTION_DOWN) 0xFF else 0
        if (mask == Ps2Buttons.R2) pad.r2 = if (event.action == KeyEvent.ACTION_DOWN) 0xFF else 0
        sendGamepadState(port)
        return true
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        val device = ev.device ?: return super.dispatchGenericMotionEvent(ev)
        // Only ACTION_MOVE is handled; other motion actions fall through.
        if (!isControllerDevice(device) || ev.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(ev)
        }
        val port = resolveControllerPort(device.id)
        val pad = padStates[port]
        pad.connected = true

        // The left stick is X/Y and the right stick is Z/RZ. Example: 0.05 is inside the deadzone
        // and becomes 128, -1 becomes 1, 1 becomes 255 and 0.5 becomes 192.
        val lx = applyDeadzone(ev.getAxisValue(MotionEvent.AXIS_X))
        val ly = applyDeadzone(ev.getAxisValue(MotionEvent.AXIS_Y))
        val rx = applyDeadzone(ev.getAxisValue(MotionEvent.AXIS_Z))
        val ry = applyDeadzone(ev.getAxisValue(MotionEvent.AXIS_RZ))
        pad.lx = axisToByte(lx)
        pad.ly = axisToByte(ly)
        pad.rx = axisToByte(rx)
        pad.ry = axisToByte(ry)

        // Trigger and hat axes are read only from a controller that reports them. One without
        // them sends L2/R2 and the D-pad as keys, and a stick move must not release those.
        if (listOf(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)
                .any { device.getMotionRange(it) != null }
        ) {
            // Takes the larger of the two axes, since a controller may report a trigger on either
            // one. Example: 0.3 gives pressure 77 and sets the L2 bit because it is above 0.25;
            // 0.2 gives 51 with the bit cleared.
            val l2Axis = maxOf(
                ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                ev.getAxisValue(MotionEvent.AXIS_BRAKE),
            ).coerceIn(0f, 1f)
            val r2Axis = maxOf(
                ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                ev.getAxisValue(MotionEvent.AXIS_GAS),
            ).coerceIn(0f, 1f)
            pad.l2 = (l2Axis * 255f).roundToInt().coerceIn(0, 255)
            pad.r2 = (r2Axis * 255f).roundToInt().coerceIn(0, 255)
            pad.pressedMask = if (l2Axis > 0.25f) pad.pressedMask or Ps2Buttons.L2 else pad.pressedMask and Ps2Buttons.L2.inv()
            pad.pressedMask = if (r2Axis > 0.25f) pad.pressedMask or Ps2Buttons.R2 else pad.pressedMask and Ps2Buttons.R2.inv()
        }

        // Each of the four direction bits is recomputed on every move, so a centred hat (0, 0)
        // releases all of them; negative X is left and negative Y is up.
        if (device.getMotionRange(MotionEvent.AXIS_HAT_X) != null || device.getMotionRange(MotionEvent.AXIS_HAT_Y) != null) {
            val hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X)
            val hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
            pad.pressedMask = if (hatX < -0.5f) pad.pressedMask or Ps2Buttons.LEFT else pad.pressedMask and Ps2Buttons.LEFT.inv()
            pad.pressedMask = if (hatX > 0.5f) pad.pressedMask or Ps2Buttons.RIGHT else pad.pressedMask and Ps2Buttons.RIGHT.inv()
            pad.pressedMask = if (hatY < -0.5f) pad.pressedMask or Ps2Buttons.UP else pad.pressedMask and Ps2Buttons.UP.inv()
            pad.pressedMask = if (hatY > 0.5f) pad.pressedMask or Ps2Buttons.DOWN else pad.pressedMask and Ps2Buttons.DOWN.inv()
        }

        sendGamepadState(port)
        return true
    }

    /**
     * Converts the pad to active-low: the mask is inverted and cut to 16 bits, so nothing pressed
     * sends 0xFFFF.
     */
    private fun sendGamepadState(port: Int) {
        val pad = padStates[port]
        val pressed = pad.pressedMask.inv() and 0xFFFF
        NativeBridge.nativeSetGamepadState(
            port = port,
            connected = pad.connected,
            buttonsActiveLow = pressed,
            lx = pad.lx,
            ly = pad.ly,
            rx = pad.rx,
            ry = pad.ry,
            l2Pressure = pad.l2,
            r2Pressure = pad.r2,
        )
    }

    /**
     * The port is picked from the map's size capped at 1, so the first new device gets 0 and each
     * later one gets 1; a known device always keeps its port.
     */
    private fun resolveControllerPort(deviceId: Int): Int {
        padDeviceToPort[deviceId]?.let { return it }
        val next = padDeviceToPort.size.coerceAtMost(1)
        padDeviceToPort[deviceId] = next
        return next
    }

    /**
     * Only non-virtual controllers count, and ids whose device is no longer available are skipped.
     */
    private fun refreshGamepadConnected() {
        gamepadConnectedState.value = inputManager.inputDeviceIds.any { id ->
            val device = inputManager.getInputDevice(id) ?: return@any false
            !device.isVirtual && isControllerDevice(device)
        }
    }

    /**
     * Compares the masked sources with the full constant, so every bit of SOURCE_GAMEPAD or
     * SOURCE_JOYSTICK must be present.
     */
    private fun isControllerDevice(device: InputDevice): Boolean {
        val sources = device.sources
        return (sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    /**
     * Face buttons map by position (A is the bottom button and becomes CROSS). Unmapped codes
     * return 0, which dispatchKeyEvent passes on.
     */
    private fun mapKeyCodeToPs2Mask(keyCode: Int): Int =
        when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> Ps2Buttons.CROSS
            KeyEvent.KEYCODE_BUTTON_B -> Ps2Buttons.CIRCLE
            KeyEvent.KEYCODE_BUTTON_X -> Ps2Buttons.SQUARE
            KeyEvent.KEYCODE_BUTTON_Y -> Ps2Buttons.TRIANGLE
            KeyEvent.KEYCODE_BUTTON_START -> Ps2Buttons.START
            KeyEvent.KEYCODE_BUTTON_SELECT -> Ps2Buttons.SELECT
            KeyEvent.KEYCODE_BUTTON_THUMBL -> Ps2Buttons.L3
            KeyEvent.KEYCODE_BUTTON_THUMBR -> Ps2Buttons.R3
            KeyEvent.KEYCODE_BUTTON_L1 -> Ps2Buttons.L1
            KeyEvent.KEYCODE_BUTTON_R1 -> Ps2Buttons.R1
            KeyEvent.KEYCODE_BUTTON_L2 -> Ps2Buttons.L2
            KeyEvent.KEYCODE_BUTTON_R2 -> Ps2Buttons.R2
            KeyEvent.KEYCODE_DPAD_UP -> Ps2Buttons.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> Ps2Buttons.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> Ps2Buttons.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> Ps2Buttons.RIGHT
            else -> 0
        }

    /**
     * Magnitudes below 0.08 snap to 0; anything else is clamped to -1..1.
     */
    private fun applyDeadzone(v: Float): Float =
        if (abs(v) < 0.08f) 0f else v.coerceIn(-1f, 1f)

    /**
     * Maps -1..1 onto 0..255 with 128 as centre, rounding and clamping.
     */
    private fun axisToByte(v: Float): Int = (v * 127f + 128f).roundToInt().coerceIn(0, 255)

    /**
     * Disabled rumble clears any listener so callbacks stop. Enabled rumble uses the stronger of
     * the two motor values as amplitude and ignores 0. On API 31 and later it first tries the
     * vibrators of the controller mapped to that port (90 ms); otherwise it falls back to the
     * device vibrator (60 ms).
     */
    private fun wireRumble() {
        if (!settings.rumbleEnabled) {
            NativeBridge.setRumbleListener(null)
            return
        }
        NativeBridge.setRumbleListener(object : NativeBridge.RumbleListener {
            override fun onRumble(port: Int, smallMotor: Int, largeMotor: Int) {
                val strength = maxOf(smallMotor, largeMotor).coerceIn(0, 255)
                if (strength == 0) return
                // Port 1 can be shared by several devices; the first matching entry found gets the
                // vibration.
                val targetDeviceId = padDeviceToPort.entries.firstOrNull { it.value == port }?.key
                if (targetDeviceId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val inputDevice = InputDevice.getDevice(targetDeviceId)
                    val manager = inputDevice?.vibratorManager
                    if (manager != null && manager.vibratorIds.isNotEmpty()) {
                        val effect = VibrationEffect.createOneShot(90, strength)
                        manager.vibrate(CombinedVibration.createParallel(effect))
                        return
                    }
                }
                val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
                } else {
                    getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(VibrationEffect.createOneShot(60, strength))
                }
            }
        })
    }

    /**
     * Hide status and navigation bars for the game session,
     * with a "swipe to reveal" behaviour.
     */
    private fun applyImmersiveFullscreen() {
        // Lets content draw behind the system bars so hiding them leaves no reserved insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
