/*
 * Tests the launcher's rules directly, without the screen. The rules are ISO9660 reading, save-zip
 * import, clamping of stored settings, limits on driver metadata and naming of imported driver
 * zips. Each test builds its input under the temporary folder from HostTest, using buildIso or
 * writeZip. Files are served through TestFilesProvider where the code under test expects a content
 * URI.
 */
package com.calnetra.android

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the launcher's jobs rest on. */
class LauncherRulesTest : HostTest() {
    @Test
    fun isoReaderReadsCookedAndRawSectorLayoutsAndRefusesOtherFiles() {
        // Covers the 2048-byte layout and raw 2352-byte sectors with the user data 16 or 24 bytes
        // in. buildIso places each 2048-byte chunk at sector * sectorSize + offset.
        for ((sectorSize, offset) in listOf(2048 to 0, 2352 to 0x10, 2352 to 0x18)) {
            // With length = 0 the image is not stretched, so it ends after the last sector
            // written.
            val image = buildIso(File(temp.root, "$sectorSize-$offset.iso"), sectorSize = sectorSize, dataOffset = offset, length = 0)
            RandomAccessFile(image, "r").channel.use { channel ->
                val reader = Iso9660Reader(channel, channel.size())
                val files = reader.findAllFiles().associateBy { it.fullPath }
                // Paths are joined to their folder with '/' and lose the ";1" version suffix that
                // buildIso writes on each file record.
                assertEquals(setOf("IRX/IOMANX.IRX", "IRX/SIO2MAN.IRX", "SYSTEM.CNF", "SCES_555.73"), files.keys)
                assertTrue(reader.readEntryText(files.getValue("SYSTEM.CNF")).startsWith("BOOT2 = cdrom0:\\SCES_555.73;1"))
                val irx = File(temp.root, "IOMANX.IRX")
                reader.extractEntryToFile(files.getValue("IRX/IOMANX.IRX"), irx)
                // 3000 bytes spans two sectors (2048 + 952), so the extract must cross a sector
                // boundary in every layout.
                assertEquals(3000L, irx.length())
            }
        }
        // At 40,000 bytes the file reaches past sector 16's descriptor in all three layouts; raw
        // sectors need at most 16 * 2352 + 24 + 2048 = 39,704. The refusal therefore rests on
        // content, not on size.
        val notAnImage = File(temp.root, "notes.iso").apply { writeBytes(ByteArray(40_000)) }
        RandomAccessFile(notAnImage, "r").channel.use { channel ->
            val error = runCatching { Iso9660Reader(channel, channel.size()) }.exceptionOrNull()
            assertEquals("Selected file is not a valid PS2 ISO9660 image", error?.message)
        }
    }

    @Test
    fun saveImportRefusesPathsOutsideTheSaveFolder() {
        // "../../escape.txt" would resolve two folders above the save root.
        writeZip(File(temp.root, "evil.zip"), mapOf("ok.bin" to "ok", "../../escape.txt" to "x"))
        val error = runCatching {
            runBlocking { SaveManager.importSavesZip(context, TestFilesProvider.uriOf("evil.zip")) }
        }.exceptionOrNull()
        // One bad entry fails the whole import with SecurityException.
        assertTrue(error is SecurityException)
        // Only this one location is checked for the escaped entry.
        assertFalse(File(context.filesDir, "escape.txt").exists())

        // Leading slashes and backslashes resolve under the save root.
        writeZip(File(temp.root, "odd.zip"), mapOf("/abs.bin" to "a", "dir\\win.bin" to "w"))
        // Both entries are counted as imported.
        assertEquals(2, runBlocking { SaveManager.importSavesZip(context, TestFilesProvider.uriOf("odd.zip")) })
        // The backslash acts as a folder separator.
        assertTrue(File(IsoInstaller.mcRootDir(context), "dir/win.bin").isFile)
    }

    @Test
    fun storeClampsOnLoadAndReadsTheVulkanStubName() {
        // Every stored value lies outside what load accepts.
        context.getSharedPreferences("msae_launcher_prefs", 0).edit()
            .putString("backend", "VULKAN_STUB")
            .putInt("res_scale", 5)
            .putInt("max_frameskip", -1)
            .putInt("aniso_level", 64)
            .putFloat("touch_opacity", 0.1f)
            .putString("aspect_ratio", "WIDE")
            .commit()
        // Each value below is the clamp or fallback that load applies. 5 becomes 3, -1 becomes 0,
        // 64 becomes 16 and 0.1 becomes 0.2. The unknown ratio "WIDE" falls back to AUTO, and
        // "VULKAN_STUB" is read as VULKAN.
        val settings = LauncherConfigStore(context).load()
        assertEquals(GraphicsBackendOption.VULKAN, settings.backend)
        assertEquals(3, settings.resScale)
        assertEquals(0, settings.maxFrameskip)
        assertEquals(16, settings.anisoLevel)
        assertEquals(0.2f, settings.touchControlsOpacity)
        assertEquals(AspectRatioOption.AUTO, settings.aspectRatio)
    }

    @Test
    fun driverMetadataIsCappedInSize() {
        val meta = """{"name":"Turnip","libraryName":"libvulkan_freedreno.so"}"""
        // A declared size equal to the JSON's length is accepted.
        assertTrue(GpuDriverMetadata.fromStream(meta.byteInputStream(), meta.length.toLong()).isValid)
        // Refused by its declared size, and by the bytes actually read when the size is unknown.
        assertFalse(GpuDriverMetadata.fromStream(meta.byteInputStream(), 500_001L).isValid)
        // dropLast(1) removes the closing brace so a description of 500,000 characters can be
        // added. The result is still valid JSON.
        val padded = meta.dropLast(1) + ""","description":"${"x".repeat(500_000)}"}"""
        assertFalse(GpuDriverMetadata.fromStream(padded.byteInputStream(), -1L).isValid)
        // Text that does not parse yields invalid metadata.
        assertFalse(GpuDriverMetadata.fromJsonString("not json").isValid)
    }

    @Test
    fun importedDriverNamesAreMadeSafe() {
        // libraryName names the zip's other entry.
        val meta = mapOf("meta.json" to """{"name":"T","libraryName":"libvk.so"}""", "libvk.so" to "ELF")
        writeZip(File(temp.root, "my:driver?.zip"), meta)
        writeZip(File(temp.root, "turnip v2"), meta)
        val stored = listOf("my:driver?.zip", "turnip v2").map {
            GpuDriverManager.importDriverZip(context, TestFilesProvider.uriOf(it)).getOrThrow().zipName
        }
        // ':' and '?' become '_'. The space is kept, and ".zip" is added when the name lacks it.
        assertEquals(listOf("my_driver_.zip", "turnip v2.zip"), stored)
        assertTrue(File(GpuDriverManager.driversStorageDir(context), "my_driver_.zip").isFile)
    }
}
