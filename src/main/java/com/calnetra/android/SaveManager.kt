/*
 * Counts, exports and imports the files under the directory that IsoInstaller.mcRootDir returns.
 * summarizeSaves walks that tree on the caller's thread, while the two ZIP methods switch to
 * Dispatchers.IO and stream through the ContentResolver for a caller-supplied Uri. Both ZIP
 * methods create the root first, store paths relative to it and return how many files they
 * handled. A Uri that yields no stream ends in an IllegalStateException from error().
 */
package com.calnetra.android

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SaveManager {
    fun summarizeSaves(context: Context): SaveSummary {
        val mcRoot = IsoInstaller.mcRootDir(context)
        // A missing root reports zero files and zero bytes without creating the directory, unlike
        // the export and import methods.
        if (!mcRoot.exists()) return SaveSummary(fileCount = 0, totalBytes = 0L)
        val files = mcRoot.walkTopDown().filter { it.isFile }.toList()
        return SaveSummary(
            fileCount = files.size,
            totalBytes = files.sumOf { it.length() }
        )
    }

    suspend fun exportSavesZip(context: Context, destUri: Uri): Int = withContext(Dispatchers.IO) {
        val mcRoot = IsoInstaller.mcRootDir(context).apply { mkdirs() }
        val files = mcRoot.walkTopDown().filter { it.isFile }.toList()
        var added = 0

        context.contentResolver.openOutputStream(destUri)?.use { stream ->
            ZipOutputStream(stream).use { zos ->
                val canonicalRoot = mcRoot.canonicalPath
                // For example, root /r/mc and file /r/mc/saves/w1.dat give the entry name
                // "saves/w1.dat".
                files.forEach { file ->
                    // Entry names are relative to the save root, always using '/' separators
                    val entryName = file.canonicalPath
                        .removePrefix(canonicalRoot)
                        .trimStart(File.separatorChar, '/')
                        .replace(File.separatorChar, '/')
                    // Blank only when a path equals the root itself; such a file is skipped and
                    // not counted.
                    if (entryName.isBlank()) return@forEach

                    zos.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { input ->
                        input.copyTo(zos)
                    }
                    // Closing the entry after the copy lets the next putNextEntry start a fresh
                    // entry.
                    zos.closeEntry()
                    added++
                }
            }
        } ?: error("Cannot open destination ZIP for save export")

        added
    }

    suspend fun importSavesZip(context: Context, srcUri: Uri): Int = withContext(Dispatchers.IO) {
        val mcRoot = IsoInstaller.mcRootDir(context).apply { mkdirs() }
        // The trailing separator stops the prefix check below from accepting a sibling such as mc2
        // whose path merely begins with the root's text.
        val canonicalRoot = mcRoot.canonicalPath + File.separator
        var extracted = 0

        context.contentResolver.openInputStream(srcUri)?.use { stream ->
            ZipInputStream(stream).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // For example, "\saves\a.dat" becomes mc/saves/a.dat rather than an
                        // absolute or backslash-named path.
                        val outFile = File(mcRoot, entry.name.replace('\\', '/').trimStart('/'))
                        val canonicalOut = outFile.canonicalPath
                        // Reject entries that would resolve outside the save root
                        if (!canonicalOut.startsWith(canonicalRoot)) {
                            // This throw ends the whole import, and files already written stay on
                            // disk.
                            throw SecurityException("Blocked unsafe ZIP path: ${entry.name}")
                        }

                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { out ->
                            zis.copyTo(out)
                        }
                        extracted++
                    }
                    // Directory entries create no folders; parent folders are made only when a
                    // file needs them.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        } ?: error("Cannot open source ZIP for save import")

        extracted
    }
}
