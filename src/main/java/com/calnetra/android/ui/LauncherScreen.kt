/*
 * Builds the launcher's Compose screen: a title, optional status banners, and cards for setup,
 * playing, graphics, controls, saves, music and GPU drivers, stacked in one scrolling column. Data
 * flows one way. LauncherUiState, the installed driver list and the support flag are only read.
 * Every chip, slider, switch and button reports through a callback and holds no state of its own.
 * Settings edits are sent as transforms that copy one field of whatever LauncherSettings the
 * caller supplies, so a new value shows only after the caller updates uiState and the screen
 * recomposes.
 */
package com.calnetra.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnetra.android.AaModeOption
import com.calnetra.android.AspectRatioOption
import com.calnetra.android.FpsLimitOption
import com.calnetra.android.GraphicsBackendOption
import com.calnetra.android.InstalledDriverInfo
import com.calnetra.android.LauncherSettings
import com.calnetra.android.LauncherUiState
import com.calnetra.android.MotionVectorModeOption
import com.calnetra.android.SgsrModeOption
import com.calnetra.android.ui.components.SnowfallOverlay
import com.calnetra.android.ui.theme.ArcticColors
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The launcher: one scrolling column of sections over the arctic background. It shows only what
 * MainActivity hands it, and every action leaves through a callback; settings change through
 * onSettingsChange with a copy of the current settings.
 */
@Composable
fun LauncherScreen(
    uiState: LauncherUiState,
    installedGpuDrivers: List<InstalledDriverInfo>,
    customAdrenoDriverSupported: Boolean,
    extraBanner: String?,
    onSelectIso: () -> Unit,
    onLaunchGame: () -> Unit,
    onSettingsChange: ((LauncherSettings) -> LauncherSettings) -> Unit,
    onExportSaves: () -> Unit,
    onImportSaves: () -> Unit,
    onSelectMusicFolder: () -> Unit,
    onDismissStatusBanner: () -> Unit,
    onImportGpuDriver: () -> Unit,
    onSelectInstalledGpuDriver: (String) -> Unit,
    onDeleteGpuDriver: (String) -> Unit,
) {
    // This snapshot is used only for display. Every transform below copies the `it` it is handed,
    // not this value, so the result rests on the settings the caller applies it to, not on the
    // settings at the last recomposition.
    val settings = uiState.settings
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Drawn first, so the flakes fall behind the sections.
        SnowfallOverlay(enabled = settings.snowfallEnabled)
        // Modifier order matters. safeDrawingPadding sits outside the scroll, so content scrolls
        // within the inset area. The 16dp padding sits inside the scroll, so the margin scrolls
        // with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("MSAE Launcher", style = MaterialTheme.typography.headlineMedium)
            // Each banner appears only when its text is non-null. Both use the same dismiss
            // callback, so when both are shown, either Dismiss button calls onDismissStatusBanner.
            uiState.statusMessage?.let { StatusBanner(it, onDismissStatusBanner) }
            extraBanner?.let { StatusBanner(it, onDismissStatusBanner) }

            Section("Game setup") {
                val progress = uiState.setupProgress
                Text(
                    if (uiState.setupComplete) "Setup complete" else "Setup incomplete",
                    color = if (uiState.setupComplete) ArcticColors.SuccessIce else ArcticColors.WarnAmber,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Disc image: ${settings.isoDisplayName.ifBlank { "none selected" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The indicator takes a lambda, so fraction is read when the bar draws, not when
                // this Text tree is built.
                if (progress.running) {
                    Text("Step ${progress.stepIndex} of ${progress.totalSteps}")
                    LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
                    Text(progress.message, style = MaterialTheme.typography.bodySmall)
                } else if (progress.message.isNotBlank()) {
                    // The last message of a finished setup, or why it failed.
                    Text(progress.error ?: progress.message, style = MaterialTheme.typography.bodySmall)
                }
                // Disabled while setup runs, so a second ISO cannot be chosen from here until the
                // current install finishes or fails.
                OutlinedButton(onClick = onSelectIso, enabled = !progress.running) { Text("Select ISO") }
            }

            // Play is enabled only when setup is complete. The hint below appears in exactly the
            // cases where this button is disabled.
            Button(
                onClick = onLaunchGame,
                enabled = uiState.setupComplete,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Play")
            }
            if (!uiState.setupComplete) {
                Text("Complete ISO setup to play.", style = MaterialTheme.typography.bodySmall)
            }

            Section("Graphics") {
                // Each ChoiceRow shows every enum entry in declaration order. Tapping one sends a
                // transform that changes only that field and leaves the others as the caller's
                // copy has them.
                ChoiceRow("Backend", GraphicsBackendOption.entries, settings.backend, { it.label }) { choice ->
                    onSettingsChange { it.copy(backend = choice) }
                }
                ChoiceRow("Aspect ratio", AspectRatioOption.entries, settings.aspectRatio, { it.label }) { choice ->
                    onSettingsChange { it.copy(aspectRatio = choice) }
                }
                ChoiceRow("FPS limit", FpsLimitOption.entries, settings.fpsLimit, { it.label }) { choice ->
                    onSettingsChange { it.copy(fpsLimit = choice) }
                }
                ChoiceRow("Anti-aliasing", AaModeOption.entries, settings.aaMode, { it.label }) { choice ->
                    onSettingsChange { it.copy(aaMode = choice) }
                }
                ChoiceRow("Upscaling", SgsrModeOption.entries, settings.sgsrMode, { it.label }) { choice ->
                    onSettingsChange { it.copy(sgsrMode = choice) }
                }
                ChoiceRow("Motion vectors", MotionVectorModeOption.entries, settings.mvMode, { it.label }) { choice ->
                    onSettingsChange { it.copy(mvMode = choice) }
                }
                // The ranges are the ones LauncherConfigStore clamps to on load.
                StepSlider("Resolution scale", settings.resScale, 1..3) { value ->
                    onSettingsChange { it.copy(resScale = value) }
                }
                // A range of 0..4 gives StepSlider 3 interior stops, so five positions, 0 through
                // 4.
                StepSlider("Max frameskip", settings.maxFrameskip, 0..4) { value ->
                    onSettingsChange { it.copy(maxFrameskip = value) }
                }
                // A range of 1..16 gives 14 interior stops, one per whole level from 1 to 16.
                StepSlider("Anisotropic filtering", settings.anisoLevel, 1..16) { value ->
                    onSettingsChange { it.copy(anisoLevel = value) }
                }
                SettingSwitch("Auto frameskip", settings.autoFrameskip) { value ->
                    onSettingsChange { it.copy(autoFrameskip = value) }
                }
                SettingSwitch("HQ reflections", settings.hqReflections) { value ->
                    onSettingsChange { it.copy(hqReflections = value) }
                }
                SettingSwitch("Show FPS HUD", settings.showFpsHud) { value ->
                    onSettingsChange { it.copy(showFpsHud = value) }
                }
            }

            Section("Controls") {
                SettingSwitch("Show touch controls", settings.showTouchControls) { value ->
                    onSettingsChange { it.copy(showTouchControls = value) }
                }
                SettingSwitch("Hide touch controls with a gamepad", settings.hideTouchOnGamepad) { value ->
                    onSettingsChange { it.copy(hideTouchOnGamepad = value) }
                }
                // The opacity is stored as a fraction and shown rounded to a percentage, for
                // example 0.4 shows as 40%.
                Text(
                    "Touch opacity: ${(settings.touchControlsOpacity * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This slider has no steps, so it is continuous, and every drag movement sends a
                // transform. Its lower bound keeps the opacity chosen here at 20% or more.
                Slider(
                    value = settings.touchControlsOpacity,
                    onValueChange = { value -> onSettingsChange { it.copy(touchControlsOpacity = value) } },
                    valueRange = 0.2f..1f,
                )
                SettingSwitch("Rumble", settings.rumbleEnabled) { value ->
                    onSettingsChange { it.copy(rumbleEnabled = value) }
                }
                // The overlay drawn at the top of the screen reads this same setting, so toggling
                // here starts or stops the snow on this screen too.
                SettingSwitch("Snowfall", settings.snowfallEnabled) { value ->
                    onSettingsChange { it.copy(snowfallEnabled = value) }
                }
                Text("Connected controllers", style = MaterialTheme.typography.titleMedium)
                // Each entry is an already formatted string from uiState, shown one line per
                // controller.
                if (uiState.connectedControllers.isEmpty()) {
                    Text("No controller connected", style = MaterialTheme.typography.bodySmall)
                } else {
                    uiState.connectedControllers.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }

            Section("Saves") {
                val summary = uiState.saveSummary
                // Locale.US keeps the decimal point a dot on every device. For example, 3 files of
                // 1536 bytes in total shows as "3 save file(s), 1.5 KB", and an empty save folder
                // shows as "0 save file(s), 0.0 KB".
                Text(
                    "${summary.fileCount} save file(s), " +
                        String.format(Locale.US, "%.1f KB", summary.totalBytes / 1024f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onExportSaves) { Text("Export Saves") }
                    OutlinedButton(onClick = onImportSaves) { Text("Import Saves") }
                }
            }

            Section("Custom music") {
                Text(
                    "Folder: ${settings.customMusicLabel.ifBlank { "none selected" }}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text("${uiState.customMusicLocalCount} local track(s)", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onSelectMusicFolder) { Text("Select Music Folder") }
            }

            Section("GPU drivers") {
                // The support flag changes only this text. Import, Select and Delete stay
                // available either way.
                Text(
                    if (customAdrenoDriverSupported) {
                        "Custom GPU drivers are supported on this device."
                    } else {
                        "Custom GPU drivers are not supported on this device."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // With no drivers, this line replaces the list, and the forEach below draws
                // nothing.
                if (installedGpuDrivers.isEmpty()) {
                    Text("No drivers installed", style = MaterialTheme.typography.bodySmall)
                }
                installedGpuDrivers.forEach { driver ->
                    DriverRow(driver, onSelectInstalledGpuDriver, onDeleteGpuDriver)
                }
                // Picking and copying the ZIP happens behind the callback; the list refreshes only
                // through a new installedGpuDrivers.
                OutlinedButton(onClick = onImportGpuDriver) { Text("Import Driver ZIP") }
            }
        }
    }
}

/**
 * A dismissible card. The message takes the remaining width by weight, so long text wraps instead
 * of pushing Dismiss off the card. Only the start is padded, because the TextButton brings its own
 * padding at the end.
 */
@Composable
private fun StatusBanner(message: String, onDismiss: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = ArcticColors.CardElevated,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onDismiss) { Text("Dismiss", color = ArcticColors.CyanAccent) }
        }
    }
}

/**
 * A titled card. Content runs in ColumnScope, so callers' children stack with 6dp spacing under
 * the title and may use Column-only modifiers.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = ArcticColors.CyanAccent)
            content()
        }
    }
}

/**
 * FilterChip needs the experimental opt-in. A chip is highlighted by equality with selected, so if
 * selected is not in options, no chip is highlighted. The row scrolls sideways when its chips are
 * wider than the card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ChoiceRow(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.bodyMedium)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
            )
        }
    }
}

/** A slider that snaps to the whole numbers of range. */
@Composable
private fun StepSlider(title: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Text("$title: $value", style = MaterialTheme.typography.bodyMedium)
    // Slider's steps counts the stops between the two ends, so last - first - 1 gives one stop per
    // whole number. For 1..3 that is 1 stop, so the positions are 1, 2 and 3. onValueChange rounds
    // the float back to the nearest of these.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        steps = range.last - range.first - 1,
    )
}

@Composable
private fun SettingSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row, label included, the touch target, and passes the opposite of
    // checked to onChange. Because checked comes from the caller, the switch flips only once the
    // caller stores the new value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The row handles the toggle, so the switch itself takes no clicks.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * One installed driver. The entry that isSelected gets a suffix and the success colour. Both
 * buttons identify the driver to the callbacks by its zipName.
 */
@Composable
private fun DriverRow(
    driver: InstalledDriverInfo,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val meta = driver.metadata
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (driver.isSelected) "${meta.name} (selected)" else meta.name,
                style = MaterialTheme.typography.bodyMedium,
                color = if (driver.isSelected) ArcticColors.SuccessIce else Color.Unspecified,
            )
            // The detail line joins the non-blank parts: the version, then the vendor, or the
            // author when the vendor is blank. For example, version "v2", vendor "" and author "x"
            // gives "v2 • x". When all are blank the line is empty.
            Text(
                listOf(meta.driverVersion, meta.vendor.ifBlank { meta.author })
                    .filter { it.isNotBlank() }
                    .joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = { onSelect(driver.zipName) }) { Text("Select") }
        TextButton(onClick = { onDelete(driver.zipName) }) { Text("Delete", color = ArcticColors.ErrorRed) }
    }
}
