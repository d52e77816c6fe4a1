/*
 * Imports GPU driver zip archives from a content Uri into app-private storage, lists and deletes
 * them, and unpacks a chosen one into a single active directory before a launch. Import, listing
 * and launch all read metadata through readMetadataFromZip, so the same validity rule applies
 * everywhere, and import and launch also share the minimum-API check. installDriverForLaunch
 * erases the active directory on every call and returns a NativeDriverConfig. When the selection
 * is blank, missing, invalid, too new or fails to unpack, that config has empty driver fields but
 * still carries the hook and redirect paths. Storage directories are created on demand by their
 * getters.
 */
package com.calnetra.android

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object GpuDriverManager {
    /**
     * Imported zips stay under DRIVERS_STORAGE_DIR. Only the launched one is unpacked into
     * ACTIVE_DRIVER_DIR, which installDriverForLaunch wipes each time.
     */
    private const val DRIVERS_STORAGE_DIR = "gpu_drivers"
    private const val ACTIVE_DRIVER_DIR = "gpu_driver"
    private const val FILE_REDIRECT_DIR = "vk_file_redirect"
    private const val META_JSON_FILENAME = "meta.json"

    /**
     * The result of mkdirs is ignored, so a directory that could not be created still comes back
     * as a File; listDrivers copes because a null listFiles result becomes an empty list.
     */
    fun driversStorageDir(context: Context): File {
        return File(context.filesDir, DRIVERS_STORAGE_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    fun activeDriverDir(context: Context): File {
        return File(context.filesDir, ACTIVE_DRIVER_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    @Throws(IOException::class)
    fun fileRedirectDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // filesDir is the fallback. canonicalFile can throw IOException, hence the @Throws.
        val root = context.getExternalFilesDir(null)?.canonicalFile
            ?: context.filesDir.canonicalFile
        return File(root, FILE_REDIRECT_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    fun hookLibDir(context: Context): String {
        // The trailing separator matches the other paths in NativeDriverConfig, which all end in
        // '/'.
        return context.applicationInfo.nativeLibraryDir + "/"
    }

    fun importDriverZip(context: Context, uri: Uri): Result<InstalledDriverInfo> {
        val dir = driversStorageDir(context)
        val displayName = resolveDisplayName(context, uri)
        val zipName = sanitizeZipFilename(displayName)
        // The temp name starts with a dot and ends in .tmp, so listDrivers, which only picks .zip
        // files, never shows a half-copied import.
        val tempFile = File(dir, ".import_${System.currentTimeMillis()}.tmp")
        return runCatching {
            try {
                // A null stream from the resolver becomes an IOException, so runCatching reports
                // it as a failed Result.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output, 65536)
                    }
                } ?: throw IOException("Unable to open driver archive")

                val metadata = readMetadataFromZip(tempFile)
                // Each require throws IllegalArgumentException; the catch below deletes the temp
                // copy and rethrows it into runCatching.
                require(metadata.isValid) { "Invalid driver zip: missing valid meta.json" }
                require(metadata.minApi <= Build.VERSION.SDK_INT) {
                    "Driver requires Android API ${metadata.minApi} (device is ${Build.VERSION.SDK_INT})"
                }
                require(zipContainsLibrary(tempFile, metadata.libraryName)) {
                    "Driver zip does not contain '${metadata.libraryName}'"
                }

                val target = File(dir, zipName)
                // A zip with the same sanitized name is replaced, so importing "driver.zip" twice
                // keeps only the newer copy.
                if (target.exists()) {
                    target.delete()
                }
                // If rename fails, a copy and delete stand in for it.
                if (!tempFile.renameTo(target)) {
                    tempFile.copyTo(target, overwrite = true)
                    tempFile.delete()
                }
                InstalledDriverInfo(
                    zipName = target.name,
                    id = target.name,
                    metadata = metadata,
                    isSelected = false
                )
            } catch (t: Throwable) {
                // This also runs after a failed copy or validation, so no .tmp file is left
                // behind.
                tempFile.delete()
                throw t
            }
        }
    }

    fun listDrivers(context: Context, selectedZipName: String = ""): List<InstalledDriverInfo> {
        val dir = driversStorageDir(context)
        // Only the leaf name is compared, so "x/b.zip" selects "b.zip"; a blank selection marks
        // nothing selected.
        val normalizedSelected = File(selectedZipName).name
        return dir.listFiles { file ->
            file.isFile && file.name.endsWith(".zip", ignoreCase = true)
        }.orEmpty()
            .mapNotNull { file ->
                val metadata = readMetadataFromZip(file)
                // Zips without valid metadata are left on disk but hidden from the list, which is
                // sorted case-insensitively by driver name.
                if (!metadata.isValid) {
                    return@mapNotNull null
                }
                InstalledDriverInfo(
                    zipName = file.name,
                    id = file.name,
                    metadata = metadata,
                    isSelected = normalizedSelected.isNotBlank() && file.name == normalizedSelected
                )
            }
            .sortedBy { it.metadata.name.lowercase() }
    }

    fun installDriverForLaunch(context: Context, selectedZipName: String): NativeDriverConfig {
        val hookDir = hookLibDir(context)
        val activeDir = activeDriverDir(context)
        // The redirect path is resolved before the wipe so every return below can reuse it.
        val fileRedirectPath = fileRedirectDir(context).canonicalPath + "/"
        // Wiping first means files from a previously launched driver never remain, even when no
        // driver is selected.
        activeDir.deleteRecursively()
        activeDir.mkdirs()

        val normalizedName = File(selectedZipName).name
        if (selectedZipName.isBlank() || normalizedName.isBlank()) {
            return NativeDriverConfig(
                hookLibDir = hookDir,
                customDriverDir = "",
                customDriverName = "",
                fileRedirectDir = fileRedirectPath
            )
        }

        val dir = driversStorageDir(context)
        val zipFile = File(dir, normalizedName)
        if (!zipFile.isFile) {
            return NativeDriverConfig(
                hookLibDir = hookDir,
                customDriverDir = "",
                customDriverName = "",
                fileRedirectDir = fileRedirectPath
            )
        }

        val metadata = readMetadataFromZip(zipFile)
        // The same validity and API checks as import run again, so a zip that fails them is
        // ignored rather than loaded.
        if (!metadata.isValid || metadata.minApi > Build.VERSION.SDK_INT) {
            return NativeDriverConfig(
                hookLibDir = hookDir,
                customDriverDir = "",
                customDriverName = "",
                fileRedirectDir = fileRedirectPath
            )
        }

        // Any exception from unzipSecurely, including the SecurityException for an escaping entry,
        // becomes false, and the partial extraction is erased below.
        val unpacked = runCatching { unzipSecurely(zipFile, activeDir) }.getOrDefault(false)
        if (!unpacked) {
            activeDir.deleteRecursively()
            activeDir.mkdirs()
            return NativeDriverConfig(
                hookLibDir = hookDir,
                customDriverDir = "",
                customDriverName = "",
                fileRedirectDir = fileRedirectPath
            )
        }

        // libraryName may include folders, e.g. "lib/libfoo.so" is first looked for at
        // activeDir/lib/libfoo.so.
        val libFile = File(activeDir, metadata.libraryName)
        if (!libFile.isFile) {
            // Allow nested library names by searching for the leaf filename.
            val fallback = activeDir.walkTopDown().firstOrNull {
                // The search matches only the leaf name, mirroring zipContainsLibrary at import;
                // the first match in walk order wins and its parent becomes the driver directory.
                it.isFile && it.name == File(metadata.libraryName).name
            }
            return if (fallback != null) {
                NativeDriverConfig(
                    hookLibDir = hookDir,
                    customDriverDir = fallback.parentFile?.canonicalPath?.plus("/") ?: "",
                    customDriverName = fallback.name,
                    fileRedirectDir = fileRedirectPath
                )
            } else {
                activeDir.deleteRecursively()
                activeDir.mkdirs()
                NativeDriverConfig(
                    hookLibDir = hookDir,
                    customDriverDir = "",
                    customDriverName = "",
                    fileRedirectDir = fileRedirectPath
                )
            }
        }

        // Here customDriverName is the metadata value as written, which may still contain folder
        // parts relative to activeDir.
        return NativeDriverConfig(
            hookLibDir = hookDir,
            customDriverDir = activeDir.canonicalPath + "/",
            customDriverName = metadata.libraryName,
            fileRedirectDir = fileRedirectPath
        )
    }

    fun deleteDriverZip(context: Context, zipName: String): Boolean {
        // Taking the leaf name drops any folder parts; a name like ".." survives this but fails
        // the canonical-parent check below.
        val safe = File(zipName).name
        if (safe.isBlank()) return false
        val dir = driversStorageDir(context)
        val target = File(dir, safe)
        if (target.canonicalFile.parentFile != dir.canonicalFile) {
            return false
        }
        return target.isFile && target.delete()
    }

    private fun readMetadataFromZip(zipFile: File): GpuDriverMetadata {
        // A missing or empty file yields the default metadata, the same value used for an
        // unreadable archive.
        if (!zipFile.isFile || zipFile.length() == 0L) {
            return GpuDriverMetadata()
        }
        try {
            ZipFile(zipFile).use { zip ->
                var jsonFallback: ZipEntry? = null
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory) {
                        continue
                    }
                    val lower = entry.name.lowercase()
                    // meta.json matches case-insensitively at the root or at any depth, and the
                    // first match in entry order is returned at once.
                    if (lower == META_JSON_FILENAME || lower.endsWith("/$META_JSON_FILENAME")) {
                        return zip.getInputStream(entry).use { input ->
                            GpuDriverMetadata.fromStream(input, entry.size)
                        }
                    }
                    // Only the first other .json entry is remembered, and it is used only when no
                    // meta.json exists.
                    if (jsonFallback == null && lower.endsWith(".json")) {
                        jsonFallback = entry
                    }
                }

                jsonFallback?.let { entry ->
                    return zip.getInputStream(entry).use { input ->
                        GpuDriverMetadata.fromStream(input, entry.size)
                    }
                }
            }
        } catch (t: Throwable) {
            // Unreadable archive: treat as having no metadata.
            return GpuDriverMetadata()
        }
        // Reached when the archive holds no .json entry at all.
        return GpuDriverMetadata()
    }

    private fun zipContainsLibrary(zipFile: File, libraryName: String): Boolean {
        // Backslashes are normalized and only leaf names compared, so "lib\\libx.so" matches an
        // entry "drivers/libx.so".
        val targetName = libraryName.replace('\\', '/').substringAfterLast('/')
        if (targetName.isBlank()) {
            return false
        }
        return runCatching {
            ZipFile(zipFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name.replace('\\', '/').substringAfterLast('/')
                    if (!entry.isDirectory && entryName == targetName) {
                        return true
                    }
                }
                false
            }
        }.getOrDefault(false)
    }

    @Throws(IOException::class)
    private fun unzipSecurely(zipFile: File, targetDir: File): Boolean {
        val canonicalTarget = targetDir.canonicalPath
        // The trailing separator stops a sibling such as "gpu_driver2" from passing a startsWith
        // test against "gpu_driver".
        val canonicalPrefix = canonicalTarget.trimEnd(File.separatorChar) + File.separator
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val outFile = File(targetDir, entry.name)
                val outCanonical = outFile.canonicalPath
                // An entry like "../evil.so" resolves outside the target and aborts the whole
                // extraction by throwing.
                if (outCanonical != canonicalTarget && !outCanonical.startsWith(canonicalPrefix)) {
                    throw SecurityException("Blocked Zip-Slip entry: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    continue
                }
                // Parent folders are created because entries can appear without their own
                // directory entries.
                outFile.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    outFile.outputStream().use { output ->
                        input.copyTo(output, 65536)
                    }
                }
            }
        }
        // Only reached after every entry was written; every failure throws instead of returning
        // false.
        return true
    }

    private fun resolveDisplayName(context: Context, uri: Uri): String {
        // Query errors are swallowed so the fallbacks below still run.
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) {
                            val name = cursor.getString(index)
                            if (!name.isNullOrBlank()) return name
                        }
                    }
                }
        }
        // The segment is cut at the last '/', e.g. "primary:Download/x.zip" gives "x.zip".
        uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }?.let { return it }
        return "driver_${System.currentTimeMillis()}.zip"
    }

    private fun sanitizeZipFilename(raw: String): String {
        val name = File(raw).name
        // Path separators, reserved characters and control characters become '_', e.g.
        // "my:drv?.ZIP" becomes "my_drv_.ZIP".
        val sanitized = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
        val candidate = if (sanitized.isBlank()) {
            "driver_${System.currentTimeMillis()}"
        } else {
            sanitized
        }
        // The .zip test ignores case, so "a.ZIP" is kept while "driver" becomes "driver.zip",
        // which keeps it visible to listDrivers.
        return if (candidate.endsWith(".zip", ignoreCase = true)) {
            candidate
        } else {
            "$candidate.zip"
        }
    }
}
