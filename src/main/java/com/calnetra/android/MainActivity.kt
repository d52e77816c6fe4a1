/*
 * Hosts the launcher screen: it collects the view model's state into Compose, connects system
 * document pickers to view-model actions, and keeps a local list of installed GPU drivers plus an
 * Adreno custom-driver support flag. Driver import, selection and deletion do their file work on
 * the IO dispatcher, then return to Main to update settings and call refreshVulkanDriverState.
 * That helper relists the drivers, probes native support and hands both results to a callback that
 * writes the Compose state. Status text comes from the view model, while extraBanner holds a local
 * message that is cleared together with the view model's banner on dismiss.
 */
package com.calnetra.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calnetra.android.ui.LauncherScreen
import com.calnetra.android.ui.theme.MsaeArcticTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so it survives configuration changes
     * while the remembered Compose values below do not.
     */
    private val viewModel: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MsaeArcticTheme {
                val uiState by viewModel.uiState.collectAsState()
                val scope = rememberCoroutineScope()
                // These values live only in this composition and are filled solely by
                // refreshVulkanDriverState callbacks, so they start empty and false until the
                // first refresh completes.
                var installedGpuDrivers by remember { mutableStateOf<List<InstalledDriverInfo>>(emptyList()) }
                var customAdrenoDriverSupported by remember { mutableStateOf(false) }
                var extraBanner by remember { mutableStateOf<String?>(null) }

                // Keyed on the selected zip, this effect runs on first composition and again
                // whenever that setting changes. Explicit selection and import also refresh
                // directly, so one change can produce two refreshes.
                LaunchedEffect(uiState.settings.selectedGpuDriverZip) {
                    refreshVulkanDriverState(
                        scope = scope,
                        uiState = uiState,
                        onDriversLoaded = { drivers, supported ->
                            installedGpuDrivers = drivers
                            customAdrenoDriverSupported = supported
                        }
                    )
                }

                val openDocumentLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocument()
                ) { uri ->
                    if (uri != null) {
                        // A cancelled picker returns a null uri, so nothing is forwarded to the
                        // view model.
                        viewModel.handleIsoSelected(uri)
                    }
                }

                // The "application/zip" type and the suggested name passed at launch shape the
                // file the user creates.
                val exportSavesLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.CreateDocument("application/zip")
                ) { uri ->
                    if (uri != null) {
                        viewModel.exportSaves(uri)
                    }
                }

                val importSavesLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocument()
                ) { uri ->
                    if (uri != null) {
                        viewModel.importSaves(uri)
                    }
                }

                val musicFolderLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocumentTree()
                ) { uri ->
                    if (uri != null) {
                        viewModel.syncCustomMusicFolder(uri)
                    }
                }

                val gpuDriverFileLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocument()
                ) { uri ->
                    if (uri != null) {
                        // Only the import itself runs on IO. Result handling switches to Main
                        // because it updates view-model settings and Compose state.
                        scope.launch(Dispatchers.IO) {
                            val result = GpuDriverManager.importDriverZip(this@MainActivity, uri)
                            withContext(Dispatchers.Main) {
                                result.onSuccess { imported ->
                                    viewModel.updateSettings { it.copy(selectedGpuDriverZip = imported.zipName) }
                                    // The new name is passed explicitly because the captured
                                    // uiState still reflects the selection from before this
                                    // import.
                                    refreshVulkanDriverState(
                                        scope = scope,
                                        uiState = uiState,
                                        selectedZipOverride = imported.zipName,
                                        onDriversLoaded = { drivers, supported ->
                                            installedGpuDrivers = drivers
                                            customAdrenoDriverSupported = supported
                                        }
                                    )
                                    // trim drops the trailing space when driverVersion is empty.
                                    // For example, name "X" with a blank version gives "Imported
                                    // GPU driver: X".
                                    extraBanner = "Imported GPU driver: ${imported.metadata.name} ${imported.metadata.driverVersion}".trim()
                                }.onFailure { throwable ->
                                    extraBanner = "GPU driver import failed: ${throwable.message}"
                                }
                            }
                        }
                    }
                }

                LauncherScreen(
                    uiState = uiState,
                    installedGpuDrivers = installedGpuDrivers,
                    customAdrenoDriverSupported = customAdrenoDriverSupported,
                    extraBanner = extraBanner,
                    onSelectIso = { openDocumentLauncher.launch(arrayOf("*/*")) },
                    onLaunchGame = {
                        val intent = Intent(this@MainActivity, GameActivity::class.java)
                        startActivity(intent)
                    },
                    onSettingsChange = viewModel::updateSettings,
                    onExportSaves = { exportSavesLauncher.launch("msae_mc0_backup.zip") },
                    onImportSaves = { importSavesLauncher.launch(arrayOf("application/zip", "*/*")) },
                    onSelectMusicFolder = { musicFolderLauncher.launch(null) },
                    onDismissStatusBanner = {
                        viewModel.clearStatusBanner()
                        extraBanner = null
                    },
                    onImportGpuDriver = { gpuDriverFileLauncher.launch(arrayOf("application/zip", "*/*")) },
                    onSelectInstalledGpuDriver = { zipName ->
                        viewModel.updateSettings { it.copy(selectedGpuDriverZip = zipName) }
                        refreshVulkanDriverState(
                            scope = scope,
                            uiState = uiState,
                            selectedZipOverride = zipName,
                            onDriversLoaded = { drivers, supported ->
                                installedGpuDrivers = drivers
                                customAdrenoDriverSupported = supported
                            }
                        )
                    },
                    onDeleteGpuDriver = { zipName ->
                        scope.launch(Dispatchers.IO) {
                            val deleted = GpuDriverManager.deleteDriverZip(this@MainActivity, zipName)
                            withContext(Dispatchers.Main) {
                                // This compares against the uiState captured when the callback was
                                // built, not the value re-read after the deletion.
                                val wasSelected = uiState.settings.selectedGpuDriverZip == zipName
                                if (wasSelected) {
                                    // An empty name clears the selection, so a deleted driver is
                                    // not left selected.
                                    viewModel.updateSettings { it.copy(selectedGpuDriverZip = "") }
                                }
                                // If the deleted driver was not selected, the current selection is
                                // passed through unchanged. The list is refreshed whether or not
                                // the delete succeeded.
                                refreshVulkanDriverState(
                                    scope = scope,
                                    uiState = uiState,
                                    selectedZipOverride = if (wasSelected) "" else uiState.settings.selectedGpuDriverZip,
                                    onDriversLoaded = { drivers, supported ->
                                        installedGpuDrivers = drivers
                                        customAdrenoDriverSupported = supported
                                    }
                                )
                                // A banner appears only when deleteDriverZip reports true. A
                                // failed delete stays silent apart from the refresh.
                                if (deleted) {
                                    extraBanner = "Removed GPU driver '$zipName'."
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * selectedZipOverride defaults to the selection in the given uiState. Callers that have just
     * changed the setting pass the new value, because their uiState snapshot lags behind
     * updateSettings.
     */
    private fun refreshVulkanDriverState(
        scope: CoroutineScope,
        uiState: LauncherUiState,
        selectedZipOverride: String = uiState.settings.selectedGpuDriverZip,
        onDriversLoaded: (List<InstalledDriverInfo>, Boolean) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // The listing receives the chosen zip name, so the returned entries can reflect which
            // driver is selected.
            val drivers = GpuDriverManager.listDrivers(this@MainActivity, selectedZipOverride)
            // Probe custom Adreno driver support; any failure counts as unsupported.
            val supported = runCatching {
                NativeBridge.nativeIsAdrenoCustomDriverSupported()
            }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                // The callback runs on Main because every caller assigns Compose state inside it.
                onDriversLoaded(drivers, supported)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the activity returns to the foreground, including after GameActivity
        // closes, so the view model can reload any state that changed meanwhile.
        viewModel.refreshAllState()
    }
}
