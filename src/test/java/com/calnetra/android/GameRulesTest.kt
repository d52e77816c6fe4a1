/*
 * Checks the rules the game screen relies on, mostly below the activity. These cover how settings
 * become the native environment, how a selected driver ZIP is installed for launch, how gamepads
 * map to ports with a dead zone and digital triggers, and how the touch pad encodes its state.
 * Expectations are written as environment entries or as StubLog lines, in the exact format the
 * native calls log.
 */
package com.calnetra.android

import android.view.KeyEvent
import android.view.MotionEvent
import com.calnetra.android.ui.TouchControlsView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the game screen's jobs rest on. */
class GameRulesTest : HostTest() {
    /**
     * toNativeEnvMap returns a pair of name and value lists aligned by index. Zipping them gives a
     * map, with "/cache" as the cache path.
     */
    private fun LauncherSettings.env(): Map<String, String> =
        toNativeEnvMap("/cache").let { (names, values) -> names.zip(values).toMap() }

    @Test
    fun nativeEnvironmentClampsTheSettingsAndWritesTheirValues() {
        // Each value lies outside its range. resScale 0 is raised to 1, maxFrameskip 9 is lowered
        // to 4, and anisoLevel 32 is lowered to 16. UNCAPPED writes 0 to both FPS keys.
        val env = LauncherSettings(
            resScale = 0, maxFrameskip = 9, anisoLevel = 32, fpsLimit = FpsLimitOption.UNCAPPED,
            autoFrameskip = false, aspectRatio = AspectRatioOption.CLASSIC_4_3,
        ).env()
        assertEquals("1", env["MSAE_RES_SCALE"])
        assertEquals("4", env["MSAE_MAX_FRAMESKIP"])
        assertEquals("16", env["MSAE_ANISO"])
        assertEquals("0", env["MSAE_MAX_FPS"])
        assertEquals("0", env["MSAE_FPS_LIMIT"])
        assertEquals("0", env["MSAE_AUTO_FRAMESKIP"])
        assertEquals("4:3", env["MSAE_ASPECT"])
        assertEquals("/cache", env["MSAE_VK_CACHE_PATH"])
        // Enhancements count from the raw values: off only when scale and anisotropy are minimal.
        assertEquals("1", env["MSAE_GFX_ENHANCE"])
        // With a raw resScale of 0 and anisotropy 1, enhancements are off even though the written
        // scale is clamped to 1.
        assertEquals("0", LauncherSettings(resScale = 0, anisoLevel = 1).env()["MSAE_GFX_ENHANCE"])
        // Without a cache path argument, the entry is still written, with an empty value.
        assertEquals("", LauncherSettings().toNativeEnvMap().let { (names, values) -> values[names.indexOf("MSAE_VK_CACHE_PATH")] })
    }

    @Test
    fun driverInstallForLaunchHandlesNoneMissingAndNestedLibraries() {
        // An empty zip name means no custom driver, yet hookLibDir is still a directory path
        // ending in "/".
        val none = GpuDriverManager.installDriverForLaunch(context, "")
        assertEquals("" to "", none.customDriverDir to none.customDriverName)
        assertTrue(none.hookLibDir.endsWith("/"))
        // A selected ZIP that no longer exists falls back to no driver instead of failing the
        // launch.
        val missing = GpuDriverManager.installDriverForLaunch(context, "gone.zip")
        assertEquals("" to "", missing.customDriverDir to missing.customDriverName)

        writeZip(File(temp.root, "nested.zip"), mapOf(
            "meta.json" to """{"name":"Nested","libraryName":"libvulkan_nested.so"}""",
            "drivers/lib/libvulkan_nested.so" to "ELF",
        ))
        val zipName = GpuDriverManager.importDriverZip(context, TestFilesProvider.uriOf("nested.zip")).getOrThrow().zipName
        val nested = GpuDriverManager.installDriverForLaunch(context, zipName)
        // The library sits in subfolders, so the driver directory is the folder holding it inside
        // gpu_driver, with a trailing slash.
        assertEquals(File(context.filesDir, "gpu_driver/drivers/lib").canonicalPath + "/", nested.customDriverDir)
        assertEquals("libvulkan_nested.so", nested.customDriverName)
    }

    @Test
    fun gamepadMappingHasADeadZoneAPortPerControllerAndDigitalTriggers() {
        val first = connectGamepad(7)
        val second = connectGamepad(8)
        completeSetup(temp.root)
        val activity = startActivity(GameActivity::class.java).get()
        val from = StubLog.size()

        // On the first pad, AXIS_Y at -1 gives ly=1, and HAT_Y at 1 clears 0x0040, which yields
        // 0xFFBF.
        activity.dispatchGenericMotionEvent(gamepadAxes(first, MotionEvent.AXIS_X to -0.07f, MotionEvent.AXIS_Y to -1f, MotionEvent.AXIS_HAT_Y to 1f))
        activity.dispatchKeyEvent(gamepadKey(second, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2))
        // Releasing L2 restores both its bit and the analog byte, because the digital trigger
        // drives both.
        activity.dispatchKeyEvent(gamepadKey(second, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2))
        // BUTTON_MODE maps to nothing. The activity does not consume it and logs no state, which
        // is why only three lines follow.
        assertFalse(activity.dispatchKeyEvent(gamepadKey(first, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)))

        assertEquals(
            listOf(
                // Inside the dead zone the stick stays centred; Down is held from the hat.
                "nativeSetGamepadState port=0 connected=1 buttons=0xFFBF lx=128 ly=1 rx=128 ry=128 l2=0 r2=0",
                "nativeSetGamepadState port=1 connected=1 buttons=0xFEFF lx=128 ly=128 rx=128 ry=128 l2=255 r2=0",
                "nativeSetGamepadState port=1 connected=1 buttons=0xFFFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
            ),
            StubLog.since(from, "nativeSetGamepadState"),
        )
    }

    @Test
    fun touchPadSendsAnActiveLowMaskAndStickBytes() {
        // Laid out at 800x400 without an activity, so the positions below depend only on density.
        val view = TouchControlsView(context).apply { layout(0, 0, 800, 400) }
        val d = view.resources.displayMetrics.density
        val cross = 800 - 18f * d - 94f * d to 400 - 18f * d - 36f * d
        val circle = 800 - 18f * d - 44f * d to 400 - 18f * d - 86f * d
        val l2 = 18f * d + 10f to 62f * d + 10f
        val stick = 18f * d + 84f * d to 400 - 18f * d - 56f * d
        val from = StubLog.size()

        view.touch(MotionEvent.ACTION_DOWN, cross)
        // Each POINTER_DOWN adds one finger while the earlier ones stay down. Circle clears
        // 0x2000, which yields 0x9FFF.
        view.touch(MotionEvent.ACTION_POINTER_DOWN, cross, circle, index = 1)
        view.touch(MotionEvent.ACTION_POINTER_DOWN, cross, circle, l2, index = 2)
        // A finger on the stick's centre changes nothing, so the fourth line repeats the third.
        view.touch(MotionEvent.ACTION_POINTER_DOWN, cross, circle, l2, stick, index = 3)
        // Far beyond the rim, up and to the left: the knob stops on the rim.
        view.touch(MotionEvent.ACTION_MOVE, cross, circle, l2, stick.first - 400f to stick.second - 400f)
        // CANCEL releases everything at once, including buttons still held, and marks the pad
        // inactive.
        view.touch(MotionEvent.ACTION_CANCEL, cross, circle, l2, stick)

        assertEquals(
            listOf(
                "active=1 buttons=0xBFFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
                "active=1 buttons=0x9FFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
                "active=1 buttons=0x9EFF lx=128 ly=128 rx=128 ry=128 l2=255 r2=0",
                "active=1 buttons=0x9EFF lx=128 ly=128 rx=128 ry=128 l2=255 r2=0",
                "active=1 buttons=0x9EFF lx=38 ly=38 rx=128 ry=128 l2=255 r2=0",
                "active=0 buttons=0xFFFF lx=128 ly=128 rx=128 ry=128 l2=0 r2=0",
            ),
            StubLog.since(from, "nativeSetTouchPadState").map { it.substringAfter(' ') },
        )
    }
}
