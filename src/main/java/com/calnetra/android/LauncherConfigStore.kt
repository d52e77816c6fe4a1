/*
 * Persists launcher settings in a private SharedPreferences file and rebuilds them on demand. load
 * reads each key, falls back to a default when a key is absent, and clamps numeric values into
 * fixed ranges. save writes every field back under the same keys in one batched edit. Enum fields
 * are stored by constant name and parsed back through enumOrDefault, so the key strings and enum
 * names must stay in step between the two methods.
 */
package com.calnetra.android

import android.content.Context
import android.content.SharedPreferences

class LauncherConfigStore(context: Context) {
    /**
     * Changing this file name or a key string below leaves earlier saved values unread, so load
     * returns defaults for them.
     */
    private val prefs = context.getSharedPreferences("msae_launcher_prefs", Context.MODE_PRIVATE)

    fun load(): LauncherSettings {
        val rawBackend = prefs.getString("backend", null)
        // A stored "VULKAN_STUB" maps to VULKAN here, and enumOrDefault checks the same string as
        // well; any other unknown or missing name yields OPENGLES.
        val loadedBackend = when (rawBackend) {
            "VULKAN_STUB" -> GraphicsBackendOption.VULKAN
            else -> enumOrDefault(rawBackend, GraphicsBackendOption.OPENGLES)
        }
        // Clamping happens only on load: a stored res_scale of 5 loads as 3, an aniso_level of 0
        // loads as 1, and a touch_opacity of 0.1 loads as 0.2. The ?: "" on string reads turns a
        // null from getString into an empty string.
        return LauncherSettings(
            backend = loadedBackend,
            resScale = prefs.getInt("res_scale", 1).coerceIn(1, 3),
            aspectRatio = enumOrDefault(prefs.getString("aspect_ratio", null), AspectRatioOption.AUTO),
            fpsLimit = enumOrDefault(prefs.getString("fps_limit", null), FpsLimitOption.FPS_60),
            autoFrameskip = prefs.getBoolean("auto_frameskip_v3", true),
            maxFrameskip = prefs.getInt("max_frameskip", 2).coerceIn(0, 4),
            aaMode = enumOrDefault(prefs.getString("aa_mode", null), AaModeOption.OFF),
            sgsrMode = enumOrDefault(prefs.getString("sgsr_mode", null), SgsrModeOption.OFF),
            anisoLevel = prefs.getInt("aniso_level", 4).coerceIn(1, 16),
            hqReflections = prefs.getBoolean("hq_reflections", true),
            mvMode = enumOrDefault(prefs.getString("mv_mode", null), MotionVectorModeOption.OFF),
            selectedGpuDriverZip = prefs.getString("selected_gpu_driver_zip", "") ?: "",
            showTouchControls = prefs.getBoolean("show_touch_controls", true),
            hideTouchOnGamepad = prefs.getBoolean("hide_touch_on_gamepad", true),
            touchControlsOpacity = prefs.getFloat("touch_opacity", 0.65f).coerceIn(0.2f, 1.0f),
            showFpsHud = prefs.getBoolean("show_fps_hud", true),
            rumbleEnabled = prefs.getBoolean("rumble_enabled", true),
            snowfallEnabled = prefs.getBoolean("snowfall_enabled", true),
            isoUri = prefs.getString("iso_uri", "") ?: "",
            isoDisplayName = prefs.getString("iso_display_name", "") ?: "",
            isoLocalCopyPath = prefs.getString("iso_local_copy_path", "") ?: "",
            useFdStreaming = prefs.getBoolean("use_fd_streaming", true),
            setupComplete = prefs.getBoolean("setup_complete", false),
            customMusicUri = prefs.getString("custom_music_uri", "") ?: "",
            customMusicLabel = prefs.getString("custom_music_label", "") ?: ""
        )
    }

    fun save(settings: LauncherSettings) {
        // save writes values as given, without clamping, and apply updates the in-memory
        // preferences at once while writing to disk in the background.
        prefs.edit()
            .putString("backend", settings.backend.name)
            .putInt("res_scale", settings.resScale)
            .putString("aspect_ratio", settings.aspectRatio.name)
            .putString("fps_limit", settings.fpsLimit.name)
            .putBoolean("auto_frameskip_v3", settings.autoFrameskip)
            .putInt("max_frameskip", settings.maxFrameskip)
            .putString("aa_mode", settings.aaMode.name)
            .putString("sgsr_mode", settings.sgsrMode.name)
            .putInt("aniso_level", settings.anisoLevel)
            .putBoolean("hq_reflections", settings.hqReflections)
            .putString("mv_mode", settings.mvMode.name)
            .putString("selected_gpu_driver_zip", settings.selectedGpuDriverZip)
            .putBoolean("show_touch_controls", settings.showTouchControls)
            .putBoolean("hide_touch_on_gamepad", settings.hideTouchOnGamepad)
            .putFloat("touch_opacity", settings.touchControlsOpacity)
            .putBoolean("show_fps_hud", settings.showFpsHud)
            .putBoolean("rumble_enabled", settings.rumbleEnabled)
            .putBoolean("snowfall_enabled", settings.snowfallEnabled)
            .putString("iso_uri", settings.isoUri)
            .putString("iso_display_name", settings.isoDisplayName)
            .putString("iso_local_copy_path", settings.isoLocalCopyPath)
            .putBoolean("use_fd_streaming", settings.useFdStreaming)
            .putBoolean("setup_complete", settings.setupComplete)
            .putString("custom_music_uri", settings.customMusicUri)
            .putString("custom_music_label", settings.customMusicLabel)
            .apply()
    }

    /**
     * The function is inline so that T can be reified, which lets it call enumValueOf and compare
     * T::class at runtime.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(name: String?, fallback: T): T {
        // A null, empty or whitespace-only name returns the fallback without parsing.
        if (name.isNullOrBlank()) {
            return fallback
        }
        // The stored value "VULKAN_STUB" stands for the Vulkan backend.
        if (T::class == GraphicsBackendOption::class && name == "VULKAN_STUB") {
            // The cast holds because T was just compared to GraphicsBackendOption.
            @Suppress("UNCHECKED_CAST")
            return GraphicsBackendOption.VULKAN as T
        }
        // enumValueOf throws for a name with no matching constant; catching it returns the
        // fallback, so a stored "FPS_90" with no such constant loads as the given default.
        return try {
            enumValueOf<T>(name)
        } catch (_: Throwable) {
            fallback
        }
    }
}
