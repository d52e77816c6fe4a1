/*
 * Drives GameActivity under Robolectric and checks what it sends to the native layer by reading
 * the lines StubLog records. The top-level helpers build multi-pointer touch events and register
 * fake gamepads with the shadow InputManager. They attach each gamepad to its events through
 * Robolectric's shadows. GameRulesTest uses these helpers too. Each test notes StubLog.size()
 * before acting and reads only the entries since then, so calls made during launch or earlier
 * tests do not count. launchGame completes ISO setup first, because GameActivity finishes at once
 * without it.
 */
package com.calnetra.android

import android.app.Activity
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.input.InputManager
import android.os.VibratorManager
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.view.allViews
import com.calnetra.android.ui.TouchControlsView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowToast

/** The first view of type [T] in the activity. */
inline fun <reified T : View> Activity.findView(): T = window.decorView.allViews.filterIsInstance<T>().first()

/** Sends one touch event with a pointer at each of [points]; [index] is the pointer that acts. */
fun View.touch(action: Int, vararg points: Pair<Float, Float>, index: Int = 0) {
    // Pointer ids equal their position in points, so index also names the pointer id that acts.
    val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
    val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
    // The acting pointer's index is packed into the action bits. For ACTION_POINTER_DOWN with
    // index 1, the view learns that the second finger went down. With index 0, DOWN, MOVE and UP
    // pass unchanged.
    val event = MotionEvent.obtain(
        0, 0, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), points.size, properties, coords,
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
    )
    // The event goes through the view's normal dispatch, so it reaches the same touch handling a
    // real finger would.
    dispatchTouchEvent(event)
}

/** A full pad's axes: both sticks, both triggers and the hat. */
val padAxes = listOf(
    MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
    MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
)

/** Connects a physical gamepad with [axes], as the input service reports one. */
fun connectGamepad(id: Int, axes: List<Int> = padAxes): InputDevice {
    // Declared as both gamepad and joystick, so the activity treats its keys and axes as coming
    // from a controller.
    val builder = InputDevice.Builder().setId(id).setName("Pad $id")
        .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
    // Each listed axis gets a -1..1 range on the joystick source. A device's axis ranges show
    // which analog controls it has, so padAxes.take(4) makes a pad with sticks but no triggers or
    // hat.
    axes.forEach { builder.addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f) }
    val device = builder.build()
    val inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)
    // Registering with the shadow InputManager makes the device show up as connected, so tests
    // must call this before the activity needs to see the pad.
    shadowOf(inputManager).addInputDevice(device)
    return device
}

/** Robolectric's events carry their device through their shadow. */
fun <T : InputEvent> T.from(device: InputDevice): T = also { Shadow.extract<ShadowInputEvent>(it).setDevice(device) }

/**
 * A gamepad key event with the device's id and SOURCE_GAMEPAD, with its device also attached
 * through the shadow.
 */
fun gamepadKey(device: InputDevice, action: Int, keyCode: Int) =
    KeyEvent(0, 0, action, keyCode, 0, 0, device.id, 0, 0, InputDevice.SOURCE_GAMEPAD).from(device)

/**
 * Sets only the given axes. Every other axis of the pointer stays at 0, so an axis left out reads
 * as a centred stick or a released trigger.
 */
fun gamepadAxes(device: InputDevice, vararg axes: Pair<Int, Float>): MotionEvent {
    val coords = MotionEvent.PointerCoords().apply { axes.forEach { (axis, value) -> setAxisValue(axis, value) } }
    return MotionEvent.obtain(
        0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
        0, 0, 1f, 1f, device.id, 0, InputDevice.SOURCE_JOYSTICK, 0,
    ).from(device)
}

/** The game screen's jobs, each from GameActivity to what reaches the native stand-in. */
class GameActivityTest : HostTest() {
    /**
     * Setup writes into temp.root with the given settings before the start, and get() returns the
     * created, resumed activity.
     */
    private fun launchGame(settings: LauncherSettings = LauncherSettings()): GameActivity {
        completeSetup(temp.root, settings)
        return startActivity(GameActivity::class.java).get()
    }

    /** Where the pad's controls lie, by TouchControlsView's layout. */
    private class PadLayout(view: View) {
        /**
         * The positions are in dp scaled by density, with an 18dp margin from the screen edges.
         */
        private val d = view.resources.displayMetrics.density
        private val pad = 18f * d
        /**
         * The y works out to height - 18dp - 36dp, the same cross point GameRulesTest uses.
         */
        val cross = view.width - pad - 94f * d to view.height - pad - 86f * d + 50f * d
        val stick = pad + 84f * d to view.height - pad - 56f * d
        /**
         * Half the width and a fifth of the height lies clear of the pad controls, so a touch
         * there counts as a free pointer.
         */
        val free = view.width / 2f to view.height * 0.2f
    }

    @Test
    fun sessionStartsWithTheDiscTheSelectedDriverAndTheSettings() {
        writeZip(File(temp.root, "turnip.zip"), mapOf(
            "meta.json" to """{"name":"Turnip","libraryName":"libvulkan_freedreno.so"}""",
            "libvulkan_freedreno.so" to "\u007FELF",
        ))
        // Importing copies the ZIP into the app and returns its zipName, which the settings below
        // select.
        val driver = GpuDriverManager.importDriverZip(context, TestFilesProvider.uriOf("turnip.zip")).getOrThrow()
        val from = StubLog.size()
        val activity = launchGame(LauncherSettings(backend = GraphicsBackendOption.VULKAN, selectedGpuDriverZip = driver.zipName))

        val driverDir = File(context.filesDir, "gpu_driver").canonicalPath
        val configured = StubLog.since(from, "nativeConfigureGpuDriver").single()
        // The driver directory is passed with a trailing slash, and the library name is taken from
        // meta.json.
        assertTrue(configured, configured.contains("customDriverDir=$driverDir/ customDriverName=libvulkan_freedreno.so "))
        assertTrue(File(driverDir, "libvulkan_freedreno.so").isFile)
        val started = StubLog.since(from, "nativeStartSession").single()
        val settings = LauncherConfigStore(context).load()
        // The session reads the disc from the local ISO copy that setup recorded in the stored
        // settings.
        assertTrue(started, started.contains(" cd=${settings.isoLocalCopyPath} "))
        assertTrue(started, started.contains("elf=${IsoInstaller.elfFile(context).absolutePath} "))
        assertTrue(started, started.contains("MSAE_GS_BACKEND=vulkan,"))
        assertTrue(started, started.endsWith("started=1"))
        // A session that started leaves the activity running.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun gameRefusesToStartBeforeSetup() {
        val from = StubLog.size()
        // No completeSetup here, so the activity must refuse to run.
        val activity = startActivity(GameActivity::class.java).get()
        assertTrue(activity.isFinishing)
        assertEquals("Game data not ready. Complete ISO setup first.", ShadowToast.getTextOfLatestToast())
        assertTrue(StubLog.since(from, "nativeStartSession").isEmpty())
    }

    @Test
    fun lifecycleAndSurfaceReachTheRuntimeAndDestroyStopsTheSession() {
        completeSetup(temp.root)
        val controller = startActivity(GameActivity::class.java)
        val activity = controller.get()
        val from = StubLog.size()
        // A pause and resume before any surface exists must still reach the runtime, as
        // nativePause and nativeResume.
        controller.pause().resume()
        // Robolectric's holder has no Surface and no frame; the system's always has both.
        val fake = shadowOf(activity.findView<SurfaceView>()).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        // Delegation keeps the fake holder's behaviour but supplies the surface and frame that the
        // native calls need.
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
            // The frame (1920x1080) differs from the size given to surfaceChanged (1280x720). The
            // log therefore shows that created reports the frame and changed reports its own
            // arguments.
            override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
        }
        // Every callback the activity registered receives the full create, change and destroy
        // sequence.
        fake.callbacks.forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, 0, 1280, 720)
            it.surfaceDestroyed(holder)
        }
        surface.release()
        controller.pause().stop().destroy()
        // The stop may be logged after destroy returns, so the test waits for it instead of
        // reading the log at once.
        waitUntil("the teardown") { StubLog.since(from, "nativeStopSession").isNotEmpty() }

        val calls = listOf(
            "nativePause", "nativeResume", "nativeSurfaceCreated width=1920 height=1080", "nativeSurfaceChanged width=1280 height=720",
            "nativeSurfaceDestroyed", "nativePause", "nativeRequestStop", "nativeStopSession",
        )
        // Lines are looked up by call name, once per name, since nativePause appears twice. Each
        // expected prefix then needs only one match, so this checks that each call is present, not
        // their order or count.
        val logged = calls.map { it.substringBefore(' ') }.distinct().flatMap { StubLog.since(from, it) }
        calls.forEach { call -> assertTrue("$call not in $logged", logged.any { it.startsWith(call) }) }
    }

    @Test
    fun touchPadButtonsStickAndFreeTouchReachTheRuntime() {
        val activity = launchGame()
        val view = activity.findView<TouchControlsView>()
        val at = PadLayout(view)
        val from = StubLog.size()

        // A tap on the cross: pressing it sends an active pad with one button bit cleared, and
        // releasing it sends an inactive pad with all bits set.
        view.touch(MotionEvent.ACTION_DOWN, at.cross)
        view.touch(MotionEvent.ACTION_UP, at.cross)
        view.touch(MotionEvent.ACTION_DOWN, at.stick)
        // Dragging 500px right goes past the stick's reach, so lx saturates at 255 while ly stays
        // centred at 128.
        view.touch(MotionEvent.ACTION_MOVE, at.stick.first + 500f to at.stick.second)
        view.touch(MotionEvent.ACTION_UP, at.stick.first + 500f to at.stick.second)
        // A touch away from the controls goes to nativeSetTouchPointer, not the pad. The last pad
        // state is still the centred, inactive one from the stick release.
        view.touch(MotionEvent.ACTION_DOWN, at.free)

        val pad = StubLog.since(from, "nativeSetTouchPadState")
        assertTrue(pad[0], pad[0].startsWith("nativeSetTouchPadState active=1 buttons=0xBFFF lx=128 ly=128"))
        assertTrue(pad[1], pad[1].startsWith("nativeSetTouchPadState active=0 buttons=0xFFFF"))
        assertTrue(pad.any { it.contains("active=1 buttons=0xFFFF lx=255 ly=128") })
        assertTrue(pad.last().contains("active=0 buttons=0xFFFF lx=128 ly=128"))
        val pointer = StubLog.since(from, "nativeSetTouchPointer").single()
        // The expected coordinates are formatted to one decimal, the same way the pointer line
        // writes them.
        assertEquals("nativeSetTouchPointer x=%.1f y=%.1f down=1 clicked=1".format(at.free.first, at.free.second), pointer)
    }

    @Test
    fun hidePadTogglesThePadAndTheOpacitySettingApplies() {
        val activity = launchGame(LauncherSettings(touchControlsOpacity = 0.4f))
        val view = activity.findView<TouchControlsView>()
        // The opacity from the settings reaches the overlay unchanged.
        assertEquals(0.4f, view.overlayAlpha)
        assertTrue(view.overlayVisible)

        val from = StubLog.size()
        // Hiding the pad sends one neutral state, with all buttons released, sticks centred and
        // triggers at 0, so no touch input stays held.
        activity.click("Hide Pad")
        assertFalse(view.overlayVisible)
        activity.assertShows("Show Pad")
        assertEquals(
            "nativeSetTouchPadState active=0 buttons=0xFFFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
            StubLog.since(from, "nativeSetTouchPadState").single(),
        )
        activity.click("Show Pad")
        assertTrue(view.overlayVisible)
    }

    @Test
    fun padHidesWhileAGamepadIsConnected() {
        connectGamepad(7)
        // The pad is connected before launch, so with hideTouchOnGamepad the overlay starts hidden
        // and the button offers to show it.
        val activity = launchGame(LauncherSettings(hideTouchOnGamepad = true))
        assertFalse(activity.findView<TouchControlsView>().overlayVisible)
        activity.assertShows("Show Pad")
    }

    @Test
    fun fpsHudShowsTheRuntimeFpsAndBackend() {
        val activity = launchGame(LauncherSettings(showFpsHud = true))
        // The HUD refreshes on a timer, so 600 ms lets at least one update through before the text
        // is checked.
        idle(600)
        activity.assertShows("0.0 FPS  \u2022  opengles (stand-in runtime)")
    }

    @Test
    fun gamepadKeysSticksTriggersAndHatReachTheRuntime() {
        val pad = connectGamepad(7)
        val activity = launchGame()
        val from = StubLog.size()
        // A return of true means the activity consumed the event, so the system will not act on it
        // as well.
        assertTrue(activity.dispatchKeyEvent(gamepadKey(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        // AXIS_X at 1 gives lx=255, the small AXIS_Y stays at 128, AXIS_RZ at -1 gives ry=1, and
        // AXIS_Z is left out, so rx stays at 128. A stays held from the key before.
        assertTrue(activity.dispatchGenericMotionEvent(gamepadAxes(pad,
            MotionEvent.AXIS_X to 1f, MotionEvent.AXIS_Y to 0.05f, MotionEvent.AXIS_RZ to -1f,
            MotionEvent.AXIS_RTRIGGER to 0.5f, MotionEvent.AXIS_HAT_X to -1f,
        )))
        // A pad with sticks alone sends L2 and the D-pad as keys; moving a stick keeps them held.
        val digital = connectGamepad(8, padAxes.take(4))
        // The second pad to send input gets port 1. Its L2 key gives l2=255 and clears 0x0100,
        // which yields 0xFEFF.
        activity.dispatchKeyEvent(gamepadKey(digital, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2))
        activity.dispatchKeyEvent(gamepadKey(digital, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // Full left gives lx=1, not 0. The byte runs from 1 to 255 around the centre of 128. Up
        // (0x0010) and L2 stay held through the axis event.
        activity.dispatchGenericMotionEvent(gamepadAxes(digital, MotionEvent.AXIS_X to -1f))
        // A, R2 (past 0.25) and Left held: 0x4000 | 0x0200 | 0x0080, sent active-low.
        assertEquals(
            listOf(
                "nativeSetGamepadState port=0 connected=1 buttons=0xBFFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
                "nativeSetGamepadState port=0 connected=1 buttons=0xBD7F lx=255 ly=128 rx=128 ry=1 l2=0 r2=128",
                "nativeSetGamepadState port=1 connected=1 buttons=0xFEFF lx=128 ly=128 rx=128 ry=128 l2=255 r2=0",
                "nativeSetGamepadState port=1 connected=1 buttons=0xFEEF lx=128 ly=128 rx=128 ry=128 l2=255 r2=0",
                "nativeSetGamepadState port=1 connected=1 buttons=0xFEEF lx=1 ly=128 rx=128 ry=128 l2=255 r2=0",
            ),
            StubLog.since(from, "nativeSetGamepadState"),
        )
    }

    @Test
    fun rumbleVibratesTheDeviceWhenEnabledAndNotWhenOffOrSilent() {
        val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        launchGame(LauncherSettings(rumbleEnabled = true))
        // A call with all zeros must not vibrate.
        NativeBridge.onNativeRumble(0, 0, 0)
        assertFalse(vibrator.isVibrating)
        NativeBridge.onNativeRumble(0, 40, 200)
        assertTrue(vibrator.isVibrating)
        // For these arguments, the expected pulse is 60 ms long.
        assertEquals(60L, vibrator.milliseconds)
        // Closing the first game leaves the second launch as the only activity that can react to
        // rumble.
        closeActivities()

        launchGame(LauncherSettings(rumbleEnabled = false))
        // Letting the new activity settle first makes sure any vibration seen afterwards comes
        // from the rumble call, not from the launch.
        idle(100)
        assertFalse(vibrator.isVibrating)
        NativeBridge.onNativeRumble(0, 40, 200)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun exitButtonAndBackStopTheSessionAndCloseTheGame() {
        val byButton = launchGame()
        var from = StubLog.size()
        byButton.click("Exit")
        assertTrue(byButton.isFinishing)
        assertEquals(1, StubLog.since(from, "nativeRequestStop").size)

        // This reuses the setup the first launch completed, so the game starts without another
        // completeSetup.
        val byBack = startActivity(GameActivity::class.java).get()
        from = StubLog.size()
        byBack.onBackPressedDispatcher.onBackPressed()
        assertTrue(byBack.isFinishing)
        assertEquals(1, StubLog.since(from, "nativeRequestStop").size)
    }
}
