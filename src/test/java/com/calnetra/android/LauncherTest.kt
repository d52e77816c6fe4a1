/*
 * Drives each launcher job end to end: MainActivity starts, the test clicks Compose nodes by their
 * text and answers the system pickers with TestFilesProvider URIs. Checks then cover the screen's
 * text, the stored settings and the files written. Work that runs off the main thread is awaited
 * with awaitText or waitUntil, not asserted at once. Actions that open a picker must be followed
 * by answerPicker before the result appears.
 */
package com.calnetra.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The launcher's jobs, each from MainActivity through the screen, as the app joins them. */
class LauncherTest : HostTest() {
    /**
     * A new store on each access, so every load reads what was last written.
     */
    private val store get() = LauncherConfigStore(context)

    private fun launch(): MainActivity = startActivity(MainActivity::class.java).get()

    /**
     * The meta.json libraryName matches the zip's library entry. With meta = false, the zip holds
     * the library alone.
     */
    private fun driverZip(name: String, driverName: String, meta: Boolean = true): File {
        val entries = mutableMapOf("libvulkan_test.so" to "\u007FELF")
        if (meta) entries["meta.json"] = """{"name":"$driverName","driverVersion":"24.1","vendor":"Mesa","libraryName":"libvulkan_test.so"}"""
        return writeZip(File(temp.root, name), entries)
    }

    /**
     * From empty folders and default settings.
     */
    @Test
    fun startShowsTheLauncherScreen() {
        val activity = launch()
        activity.awaitText("No controller connected")
        activity.assertShows("Setup incomplete")
        activity.assertShows("0 save file(s)")
        activity.assertShows("0 local track(s)")
        activity.assertShows("Custom GPU drivers are not supported on this device.")
    }

    @Test
    fun isoSetupWithAGoodImageCompletes() {
        // The default length of 100,000,512 bytes is over the 100,000,000 limit in buildIso's doc,
        // so setup keeps a local copy.
        buildIso(File(temp.root, "game.iso"))
        val activity = launch()
        activity.click("Select ISO")
        activity.answerPicker(TestFilesProvider.uriOf("game.iso"))
        // "2 IRX modules" counts the two files that buildIso writes into IRX.
        activity.awaitText("Setup complete: game.iso (2 IRX modules)")
        activity.awaitText("Disc image: game.iso")
        activity.assertShows("Ready to race!")
        val settings = store.load()
        assertTrue(settings.setupComplete)
        assertTrue(IsoInstaller.isGameDataValid(context, settings))
        assertTrue(File(IsoInstaller.gameDataDir(context), "IRX/SIO2MAN.IRX").isFile)
    }

    @Test
    fun isoSetupWithoutTheExecutableFails() {
        // SYSTEM.CNF still names SCES_555.73, but that file is absent from the disc.
        buildIso(File(temp.root, "other.iso"), withElf = false)
        val activity = launch()
        activity.click("Select ISO")
        activity.answerPicker(TestFilesProvider.uriOf("other.iso"))
        activity.awaitText("ISO setup failed: Invalid disc: SCES_555.73")
        assertFalse(store.load().setupComplete)
        // A failed setup accepts a new image.
        activity.click("Select ISO")
    }

    @Test
    fun settingsChangedOnTheScreenSurviveARestart() {
        // The controller is kept so this first activity can be torn down as a restart would be.
        val controller = startActivity(MainActivity::class.java)
        controller.get().click("Vulkan (Hardware)")
        controller.get().click("Show FPS HUD")
        // The first node with SetProgress is taken as the resolution slider, and the test sets it
        // to 3.
        controller.get().composeNodes().first { SemanticsActions.SetProgress in it.config }
            .config[SemanticsActions.SetProgress].action!!.invoke(3f)
        // Lets the change be handled before the activity is destroyed.
        idle()
        controller.pause().stop().destroy()

        val activity = launch()
        activity.awaitText("Resolution scale: 3")
        assertEquals(true, activity.node("Vulkan (Hardware)").config[SemanticsProperties.Selected])
        // One click turned the HUD Off, so its default is On.
        assertEquals(ToggleableState.Off, activity.node("Show FPS HUD").config[SemanticsProperties.ToggleableState])
        val settings = store.load()
        assertEquals(GraphicsBackendOption.VULKAN, settings.backend)
        assertFalse(settings.showFpsHud)
    }

    @Test
    fun savesExportToAZipAndImportBack() {
        val saves = IsoInstaller.mcRootDir(context).apply { mkdirs() }
        File(saves, "BESLES-00001/data.bin").apply { parentFile!!.mkdirs() }.writeText("lap times")
        File(saves, "icon.sys").writeText("icon")
        val activity = launch()
        // Files in a subfolder are counted as well: 2 in all.
        activity.awaitText("2 save file(s)")

        activity.click("Export Saves")
        activity.answerPicker(TestFilesProvider.uriOf("backup.zip"))
        activity.awaitText("Exported 2 save file(s) to ZIP.")

        // Import must restore the deleted files from the exported zip.
        saves.deleteRecursively()
        activity.click("Import Saves")
        activity.answerPicker(TestFilesProvider.uriOf("backup.zip"))
        activity.awaitText("Imported 2 save file(s) into mc0.")
        assertEquals("lap times", File(saves, "BESLES-00001/data.bin").readText())
        activity.awaitText("2 save file(s)")
    }

    @Test
    fun musicFolderSyncCopiesOnlyAudioFiles() {
        val folder = File(temp.root, "music").apply { mkdirs() }
        // Only .mp3 and .OGG count, so the extension test ignores case. The .txt file and the
        // extensionless "cover" are not copied.
        listOf("track.mp3", "theme.OGG", "notes.txt", "cover").forEach { File(folder, it).writeText(it) }
        // A track whose file is gone can't be read; it is skipped and not counted.
        Files.createSymbolicLink(File(folder, "lost.flac").toPath(), File(folder, "gone.flac").toPath())
        val activity = launch()
        activity.click("Select Music Folder")
        activity.answerPicker(TestFilesProvider.treeUriOf("music"))
        activity.awaitText("Synced 2 track(s) from 'music'.")
        // The copies keep their original names.
        assertEquals(setOf("track.mp3", "theme.OGG"), IsoInstaller.customMusicDir(context).list()!!.toSet())
        activity.assertShows("2 local track(s)")
        activity.assertShows("Folder: music")
    }

    @Test
    fun driverImportTakesAValidZipAndRefusesOneWithoutMeta() {
        driverZip("adreno.zip", "Turnip")
        driverZip("plain.zip", "Plain", meta = false)
        val activity = launch()
        activity.click("Import Driver ZIP")
        activity.answerPicker(TestFilesProvider.uriOf("adreno.zip"))
        activity.awaitText("Imported GPU driver: Turnip 24.1")
        activity.awaitText("Turnip (selected)")
        activity.assertShows("24.1 • Mesa")
        // The selection is stored by zip name, not by driver name.
        assertEquals("adreno.zip", store.load().selectedGpuDriverZip)

        activity.click("Import Driver ZIP")
        activity.answerPicker(TestFilesProvider.uriOf("plain.zip"))
        activity.awaitText("GPU driver import failed: Invalid driver zip: missing valid meta.json")
        // A refused zip leaves nothing in driver storage.
        assertFalse(File(GpuDriverManager.driversStorageDir(context), "plain.zip").exists())
    }

    @Test
    fun installedDriversAreSelectedAndDeleted() {
        // Installed directly, without the UI, before the activity starts.
        GpuDriverManager.importDriverZip(context, TestFilesProvider.uriOf(driverZip("alpha.zip", "Alpha").name)).getOrThrow()
        GpuDriverManager.importDriverZip(context, TestFilesProvider.uriOf(driverZip("beta.zip", "Beta").name)).getOrThrow()
        val activity = launch()
        // Beta's appearance shows the driver list has loaded.
        activity.awaitText("Beta")

        // Index 0 is Alpha's button, as the stored selection below confirms.
        activity.click("Select", index = 0)
        activity.awaitText("Alpha (selected)")
        assertEquals("alpha.zip", store.load().selectedGpuDriverZip)

        activity.click("Delete", index = 0)
        activity.awaitText("Removed GPU driver 'alpha.zip'.")
        waitUntil("the refreshed list") { !activity.hasText("Alpha") }
        // Deleting the selected driver clears the selection to an empty name.
        assertEquals("", store.load().selectedGpuDriverZip)
        assertFalse(File(GpuDriverManager.driversStorageDir(context), "alpha.zip").exists())
    }

    @Test
    fun bannerDismissesAndStateRefreshesOnResume() {
        val controller = startActivity(MainActivity::class.java)
        val activity = controller.get()
        // Export succeeds with no saves and reports 0.
        activity.click("Export Saves")
        activity.answerPicker(TestFilesProvider.uriOf("empty.zip"))
        activity.awaitText("Exported 0 save file(s) to ZIP.")
        activity.click("Dismiss")
        assertFalse(activity.hasText("Exported"))

        // The file is written behind the screen's back, so only pause and resume can update the
        // count.
        File(IsoInstaller.mcRootDir(context), "new.bin").writeText("save")
        controller.pause().resume()
        activity.awaitText("1 save file(s)")
    }

    @Test
    fun playOpensTheGameOnlyWhenSetupIsComplete() {
        // Launched before setup, so its Play node is disabled.
        val incomplete = launch()
        incomplete.assertShows("Complete ISO setup to play.")
        assertTrue(SemanticsProperties.Disabled in incomplete.node("Play").config)

        completeSetup(temp.root)
        val activity = launch()
        activity.awaitText("Setup complete")
        activity.click("Play")
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The first activity, with setup incomplete, started nothing.
        assertNull(shadowOf(incomplete).nextStartedActivity)
    }
}
