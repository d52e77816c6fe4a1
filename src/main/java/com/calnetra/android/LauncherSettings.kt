package com.calnetra.android

/**
 * User-facing launcher state mapped onto the native emulator environment.
 */
data class LauncherSettings(
    val backend: GraphicsBackendOption = GraphicsBackendOption.OPENGLES,
    /** Clamped to 1..3 when passed to the native side. */
    val resScale: Int = 1,
    val aspectRatio: AspectRatioOption = AspectRatioOption.AUTO,
    val fpsLimit: FpsLimitOption = FpsLimitOption.FPS_60,
    val autoFrameskip: Boolean = true,
    val maxFrameskip: Int = 2,
    val aaMode: AaModeOption = AaModeOption.OFF,
    val sgsrMode: SgsrModeOption = SgsrModeOption.OFF,
    val anisoLevel: Int = 4,
    val hqReflections: Boolean = true,
    val mvMode: MotionVectorModeOption = MotionVectorModeOption.OFF,
    val selectedGpuDriverZip: String = "",
    val showTouchControls: Boolean = true,
    val hideTouchOnGamepad: Boolean = true,
    /** Opacity for the touch buttons. */
    val touchControlsOpacity: Float = 0.65f,
    val showFpsHud: Boolean = true,
    val rumbleEnabled: Boolean = true,
    val snowfallEnabled: Boolean = true,
    val isoUri: String = "",
    val isoDisplayName: String = "",
    val isoLocalCopyPath: String = "",
    val useFdStreaming: Boolean = true,
    val setupComplete: Boolean = false,
    /** Custom audio file for the soundtrack (empty when none is chosen). */
    val customMusicUri: String = "",
    val customMusicLabel: String = ""
) {
    /**
     * Flattened environment as parallel arrays of names and values.
     */
    fun toNativeEnvMap(vkCachePath: String = ""): Pair<Array<String>, Array<String>> {
        // Out-of-range settings are clamped here rather than rejected, so anisoLevel 32 is sent as
        // "16" and maxFrameskip -1 as "0". The enhancement flag tests the raw values, so resScale
        // 0 with anisoLevel 1 still yields "0". The FPS limit is written under two names with the
        // same value. An empty vkCachePath is still emitted, with an empty value.
        val pairs = listOf(
            "MSAE_GS_BACKEND" to backend.envValue,
            "MSAE_RES_SCALE" to resScale.coerceIn(1, 3).toString(),
            "MSAE_ASPECT" to aspectRatio.envValue,
            "MSAE_MAX_FPS" to fpsLimit.envValue,
            "MSAE_FPS_LIMIT" to fpsLimit.envValue,
            "MSAE_AUTO_FRAMESKIP" to if (autoFrameskip) "1" else "0",
            "MSAE_MAX_FRAMESKIP" to maxFrameskip.coerceIn(0, 4).toString(),
            "MSAE_AA_MODE" to aaMode.envValue,
            "MSAE_SGSR_MODE" to sgsrMode.envValue,
            "MSAE_ANISO" to anisoLevel.coerceIn(1, 16).toString(),
            "MSAE_DYNAMIC_SHADOWS" to "0",
            "MSAE_HQ_REFLECTIONS" to if (hqReflections) "1" else "0",
            "MSAE_MV_MODE" to mvMode.envValue,
            "MSAE_VK_CACHE_PATH" to vkCachePath,
            // Enhancements are off only when both scale and anisotropy are at their minimum.
            "MSAE_GFX_ENHANCE" to if (resScale <= 1 && anisoLevel <= 1) "0" else "1",
            "MSAE_DECOMP_ALL" to "1",
            "MSAE_ASYNC_VIF1" to "1",
            "MSAE_VU1_HLE_KERNEL" to "1",
            "MSAE_VU1_HLE_CARD2" to "1",
            "MSAE_GPU_VU1_HLE" to "1",
            "MSAE_VRAM_RESIDENCY" to "0",
            "MSAE_MULTISTREAM_HLE" to "0"
        )
        // Both arrays are mapped from the same list, so index i of names always matches index i of
        // values. Any repeated name would be kept as a separate entry.
        val names = pairs.map { it.first }.toTypedArray()
        val values = pairs.map { it.second }.toTypedArray()
        return names to values
    }
}
