/*
 * Immutable snapshot of the launcher screen. Every field has a default, so LauncherUiState()
 * starts with setup incomplete, no controllers and no status message.
 */
package com.calnetra.android

data class LauncherUiState(
    val settings: LauncherSettings = LauncherSettings(),
    val setupComplete: Boolean = false,
    val setupProgress: IsoSetupProgress = IsoSetupProgress(),
    val saveSummary: SaveSummary = SaveSummary(0, 0L),
    val customMusicLocalCount: Int = 0,
    val connectedControllers: List<String> = emptyList(),
    val statusMessage: String? = null,
)
