/*
 * Keeps the launcher screen's state in one StateFlow and runs the actions that change it: loading
 * settings, ISO setup, save ZIP export and import, and copying a custom music folder into app
 * storage. Each settings change is written through LauncherConfigStore, and setupComplete is
 * recomputed with IsoInstaller.isGameDataValid, so the stored flag alone never marks setup as
 * done. Longer actions run in viewModelScope and report their outcome through statusMessage.
 * Several of them end by calling refreshAllState, which reloads settings, saves, music and
 * controllers from disk.
 */
package com.calnetra.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.view.InputDevice
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val store = LauncherConfigStore(application)

    private val _uiState = MutableStateFlow(LauncherUiState())
    val uiState: StateFlow<LauncherUiState> = _uiState.asStateFlow()

    /**
     * Until this first refresh finishes on the IO dispatcher, observers see a default
     * LauncherUiState.
     */
    init {
        refreshAllState()
    }

    fun refreshAllState() {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val settings = store.load()
            // Both the stored flag and valid game data are required, so a flag left true after the
            // game files are gone still reads as not complete.
            val setupComplete = settings.setupComplete && IsoInstaller.isGameDataValid(ctx, settings)
            val saveSummary = SaveManager.summarizeSaves(ctx)
            val localMusic = countLocalCustomMusic(ctx)
            val controllers = detectConnectedControllers(ctx)
            // Only these five fields are replaced, so a setupProgress or statusMessage set
            // elsewhere survives a refresh.
            _uiState.update {
                it.copy(
                    settings = settings,
                    setupComplete = setupComplete,
                    saveSummary = saveSummary,
                    customMusicLocalCount = localMusic,
                    connectedControllers = controllers
                )
            }
        }
    }

    /**
     * The transform gets the latest settings. MutableStateFlow.update may run its block again if
     * another update races it, so save and the validity check can repeat with the retried value.
     */
    fun updateSettings(transform: (LauncherSettings) -> LauncherSettings) {
        _uiState.update { state ->
            val nextSettings = transform(state.settings)
            store.save(nextSettings)
            val setupComplete = nextSettings.setupComplete && IsoInstaller.isGameDataValid(getApplication(), nextSettings)
            state.copy(settings = nextSettings, setupComplete = setupComplete)
        }
    }

    fun handleIsoSelected(uri: Uri) {
        // A selection made while setupProgress.running is true is ignored.
        if (_uiState.value.setupProgress.running) {
            return
        }
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            runCatching {
                IsoInstaller.runAutoSetup(ctx, uri) { progress ->
                    _uiState.update { it.copy(setupProgress = progress) }
                }
            }.onSuccess { result ->
                updateSettings { settings ->
                    settings.copy(
                        isoUri = result.isoUri,
                        isoDisplayName = result.displayName,
                        isoLocalCopyPath = result.localCopyPath,
                        useFdStreaming = result.useFdStreaming,
                        setupComplete = true
                    )
                }
                // statusMessage is set after this call because refreshAllState never touches that
                // field, so the message is not cleared by the reload.
                refreshAllState()
                _uiState.update {
                    it.copy(
                        statusMessage = "Setup complete: ${result.displayName} (${result.extractedIrxCount} IRX modules)"
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    // Resetting running to false here lets handleIsoSelected accept a new ISO
                    // after a failure.
                    it.copy(
                        statusMessage = "ISO setup failed: ${throwable.message}",
                        setupProgress = IsoSetupProgress(running = false, message = throwable.message ?: "ISO setup failed")
                    )
                }
            }
        }
    }

    fun exportSaves(uri: Uri) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            runCatching {
                SaveManager.exportSavesZip(ctx, uri)
            }.onSuccess { count ->
                _uiState.update { it.copy(statusMessage = "Exported $count save file(s) to ZIP.") }
            }.onFailure { throwable ->
                _uiState.update { it.copy(statusMessage = "Save export failed: ${throwable.message}") }
            }
        }
    }

    fun importSaves(uri: Uri) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            runCatching {
                SaveManager.importSavesZip(ctx, uri)
            }.onSuccess { count ->
                refreshAllState()
                // The refresh recomputes saveSummary so the imported files show up in the UI.
                _uiState.update { it.copy(statusMessage = "Imported $count save file(s) into mc0.") }
            }.onFailure { throwable ->
                _uiState.update { it.copy(statusMessage = "Save import failed: ${throwable.message}") }
            }
        }
    }

    fun syncCustomMusicFolder(treeUri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            runCatching {
                // A persisted read grant lets the tree Uri saved in settings be opened again
                // later. If taking it fails, the error is ignored and the sync still runs.
                ctx.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            val root = DocumentFile.fromTreeUri(ctx, treeUri)
            if (root == null || !root.isDirectory) {
                _uiState.update { it.copy(statusMessage = "Selected folder could not be read.") }
                return@launch
            }

            // The local copy is replaced by the folder's current contents.
            val targetDir = IsoInstaller.customMusicDir(ctx)
            targetDir.mkdirs()
            // Only direct entries are deleted. If listFiles returns null, nothing is removed.
            targetDir.listFiles()?.forEach { it.delete() }

            var copied = 0
            val allowedExtensions = setOf("wav", "mp3", "ogg", "flac", "m4a", "aac")
            root.listFiles().forEach { file ->
                val name = file.name ?: return@forEach
                // For example, "Song.MP3" gives "mp3" and is accepted. "README" has no dot, so it
                // gives "" and is rejected.
                val extension = name.substringAfterLast('.', "").lowercase()
                if (!file.isFile || extension !in allowedExtensions) {
                    return@forEach
                }
                val outputFile = File(targetDir, name)
                // A file that can't be read or written is skipped, and only copied files count.
                runCatching {
                    // If openInputStream returns null, the result is null: the track is not
                    // counted, and no output file is created because the output stream is opened
                    // only inside the block.
                    ctx.contentResolver.openInputStream(file.uri)?.use { input ->
                        outputFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }.onSuccess { if (it != null) copied += 1 }.onFailure { outputFile.delete() }
            }

            val folderName = root.name ?: "Custom Music"
            // The settings write and the state update run on the main dispatcher. This means
            // store.save inside updateSettings runs there too.
            withContext(Dispatchers.Main) {
                updateSettings {
                    it.copy(
                        customMusicUri = treeUri.toString(),
                        customMusicLabel = folderName
                    )
                }
                // The count comes from tracks copied in this run rather than from listing the
                // directory again.
                _uiState.update {
                    it.copy(
                        customMusicLocalCount = copied,
                        statusMessage = "Synced $copied track(s) from '$folderName'."
                    )
                }
            }
        }
    }

    fun clearStatusBanner() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    private fun countLocalCustomMusic(context: Context): Int {
        val dir = IsoInstaller.customMusicDir(context)
        if (!dir.isDirectory) {
            return 0
        }
        // Only regular files are counted, so subfolders are ignored. An unreadable directory gives
        // 0.
        return dir.listFiles()?.count { it.isFile } ?: 0
    }

    private fun detectConnectedControllers(context: Context): List<String> {
        val manager = context.getSystemService(Context.INPUT_SERVICE) as? InputManager ?: return emptyList()
        // A device is kept when its sources contain all the gamepad bits or all the joystick bits.
        // Virtual devices are dropped, and an unnamed device is labelled with its id. Because of
        // distinct, two identical pads sharing a name appear as one entry.
        return manager.inputDeviceIds.asList()
            .mapNotNull { id -> manager.getInputDevice(id) }
            .filter { device ->
                (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            }
            .filterNot { it.isVirtual }
            .map { it.name ?: "Controller #${it.id}" }
            .distinct()
    }
}
