/*
 * Prepares app-private folders for extracted game files, saves and custom music, and fills them
 * from a disc image the user selected. runAutoSetup first tests whether the document provider
 * allows positioned reads. If it does not, the image is copied locally. Setup then reads whichever
 * source was chosen, checks the executable and SYSTEM.CNF inside it, and extracts both along with
 * the IRX folder. isGameDataValid later checks those files and the image source stored in
 * LauncherSettings again, and resolveCdImageArg turns the same settings into the disc-image
 * argument.
 */
package com.calnetra.android

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IsoInstaller {
    /**
     * Searched for at the image root, used as the extracted file name, and required to appear in
     * SYSTEM.CNF.
     */
    private const val REQUIRED_ELF = "SCES_555.73"

    fun gameDataDir(context: Context): File = File(context.filesDir, "game_data")

    fun mcRootDir(context: Context): File = File(context.filesDir, "saves/mc0")

    fun customMusicDir(context: Context): File = File(context.filesDir, "custom_music")

    fun elfFile(context: Context): File = File(gameDataDir(context), REQUIRED_ELF)

    /**
     * True only when the extracted executable, SYSTEM.CNF and the IRX directory all exist and the
     * recorded image source is still reachable: either a streaming URI that passes
     * canOpenSeekableFd or a sufficiently large local copy.
     */
    fun isGameDataValid(context: Context, settings: LauncherSettings): Boolean {
        val elf = elfFile(context)
        val systemCnf = File(gameDataDir(context), "SYSTEM.CNF")
        val irxDir = File(gameDataDir(context), "IRX")

        // The 1,000,000-byte floor rejects empty or truncated extractions.
        if (!elf.isFile || elf.length() < 1_000_000L) return false
        if (!systemCnf.isFile || !irxDir.isDirectory) return false

        if (settings.useFdStreaming) {
            if (settings.isoUri.isBlank()) return false
            return canOpenSeekableFd(context, Uri.parse(settings.isoUri))
        }

        val localIso = File(settings.isoLocalCopyPath)
        // A local copy must exceed 100,000,000 bytes, so a partially copied image counts as
        // missing.
        return localIso.isFile && localIso.length() > 100_000_000L
    }

    fun resolveCdImageArg(context: Context, settings: LauncherSettings): Pair<String, ParcelFileDescriptor?> {
        // Uses the URI whenever no local copy path is recorded, even with streaming turned off.
        return if (settings.useFdStreaming || settings.isoLocalCopyPath.isBlank()) {
            val uri = Uri.parse(settings.isoUri)
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                ?: error("Cannot reopen ISO document URI; re-select the ISO in Setup.")
            "fd://${pfd.fd}" to pfd
        } else {
            settings.isoLocalCopyPath to null
        }
    }

    // A provider is usable for streaming only if its descriptor supports fstat and positional reads.
    private fun canOpenSeekableFd(context: Context, uri: Uri): Boolean {
        // Any exception from opening, fstat or pread yields false instead of propagating.
        return runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val stat = Os.fstat(pfd.fileDescriptor)
                // Images under 65536 bytes are refused, since the probe below reads at offset
                // 32768.
                if (stat.st_size < 65536) return false
                val testBuf = ByteArray(16)
                // pread ignores the stream position, so a non-seekable descriptor such as a pipe
                // throws here and the probe reports false.
                val n = Os.pread(pfd.fileDescriptor, testBuf, 0, testBuf.size, 32768L)
                n > 0
            } == true
        }.getOrDefault(false)
    }

    /**
     * Runs on the IO dispatcher, so onProgress is called off the main thread, with steps 1 to 4
     * and fractions rising from 0.12 to 1. Invalid discs end the call with an exception instead of
     * a result.
     */
    suspend fun runAutoSetup(
        context: Context,
        uri: Uri,
        onProgress: (IsoSetupProgress) -> Unit
    ): IsoSetupResult = withContext(Dispatchers.IO) {
        onProgress(IsoSetupProgress(running = true, stepIndex = 1, fraction = 0.12f, message = "Securing ISO permission and verifying PAL $REQUIRED_ELF..."))
        // Persisting the grant is best-effort; a failure is ignored and setup continues under the
        // current grant.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val displayName = queryDisplayName(context, uri)
        val gameDir = gameDataDir(context)
        gameDir.mkdirs()

        // This probe decides the storage mode recorded in the result: seekable sources are read in
        // place, others are copied.
        val seekable = canOpenSeekableFd(context, uri)
        val localIsoPath: String
        if (!seekable) {
            onProgress(IsoSetupProgress(running = true, stepIndex = 2, fraction = 0.25f, message = "Document provider is non-seekable; copying ISO locally..."))
            val copyTarget = File(gameDir, "disc.iso")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copyTarget).use { output ->
                    val buf = ByteArray(1024 * 1024)
                    var read: Int
                    // Copies in 1 MiB chunks; the sync pushes the data to storage before it is
                    // parsed and later size-checked.
                    while (input.read(buf).also { read = it } > 0) output.write(buf, 0, read)
                    output.fd.sync()
                }
            } ?: error("Unable to read selected ISO file")
            localIsoPath = copyTarget.absolutePath
        } else {
            val existingCopy = File(gameDir, "disc.iso")
            // Removes a copy left by an earlier non-seekable setup; the empty localIsoPath makes
            // resolveCdImageArg use the URI.
            if (existingCopy.exists()) existingCopy.delete()
            localIsoPath = ""
        }

        val pfdForParse = if (seekable) {
            context.contentResolver.openFileDescriptor(uri, "r")
                ?: error("Cannot open selected ISO file descriptor")
        } else {
            ParcelFileDescriptor.open(File(localIsoPath), ParcelFileDescriptor.MODE_READ_ONLY)
        }

        var irxCount = 0
        // use closes the descriptor and channel even when a validation error is thrown inside.
        pfdForParse.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                val reader = Iso9660Reader(ch, ch.size())
                val entries = reader.findAllFiles()

                val elfEntry = entries.firstOrNull { it.fullPath.equals(REQUIRED_ELF, true) }
                    ?: throw IllegalArgumentException("Invalid disc: $REQUIRED_ELF (MotorStorm Arctic Edge PAL) not found inside ISO.")

                val cnfEntry = entries.firstOrNull { it.fullPath.equals("SYSTEM.CNF", true) }
                    ?: throw IllegalArgumentException("Invalid PS2 disc: SYSTEM.CNF not found inside ISO.")
                val cnfText = reader.readEntryText(cnfEntry)
                // Confirms the disc boots this executable rather than merely containing it.
                if (!cnfText.contains(REQUIRED_ELF, true)) {
                    throw IllegalArgumentException("SYSTEM.CNF does not boot $REQUIRED_ELF. Please select the Europe/Australia PAL ISO.")
                }

                onProgress(IsoSetupProgress(running = true, stepIndex = 2, fraction = 0.55f, message = "Extracting $REQUIRED_ELF, SYSTEM.CNF, and IRX modules..."))
                reader.extractEntryToFile(elfEntry, File(gameDir, REQUIRED_ELF))
                reader.extractEntryToFile(cnfEntry, File(gameDir, "SYSTEM.CNF"))

                val irxEntries = entries.filter { it.fullPath.startsWith("IRX/", true) }
                val irxRoot = File(gameDir, "IRX").canonicalFile
                irxEntries.forEachIndexed { idx, entry ->
                    val relName = entry.fullPath.substringAfter('/')
                    val target = File(gameDir, "IRX/$relName")
                    // Entries that resolve outside IRX, for example through "..", are skipped
                    // without being counted.
                    if (!isInsideDir(irxRoot, target)) return@forEachIndexed
                    reader.extractEntryToFile(entry, target)
                    irxCount++
                    val frac = (idx + 1).toFloat() / irxEntries.size.coerceAtLeast(1) * 0.3f + 0.55f
                    onProgress(IsoSetupProgress(running = true, stepIndex = 2, fraction = frac, message = "Extracting IRX/$relName (${idx + 1}/${irxEntries.size})..."))
                }
            }
        }

        onProgress(IsoSetupProgress(running = true, stepIndex = 3, fraction = 0.9f, message =
            if (seekable) "Configured zero-copy pread ISO streaming for FE.PAK / MAIN.PAK..."
            else "Configured local ISO streaming for FE.PAK / MAIN.PAK..."))

        mcRootDir(context).mkdirs()
        customMusicDir(context).mkdirs()

        // The extracted executable must start with the ELF magic "\u007FELF".
        val elf = elfFile(context)
        val elfHeader = ByteArray(4)
        // If the file is shorter than 4 bytes, the unread bytes stay zero and the magic check
        // fails.
        FileInputStream(elf).use { it.read(elfHeader) }
        if (elfHeader[0] != 0x7F.toByte() || elfHeader[1] != 'E'.code.toByte() ||
            elfHeader[2] != 'L'.code.toByte() || elfHeader[3] != 'F'.code.toByte()) {
            throw IllegalStateException("Extracted $REQUIRED_ELF failed ELF header verification")
        }

        onProgress(IsoSetupProgress(running = false, stepIndex = 4, fraction = 1f,
            message = "Ready to race! Extracted $REQUIRED_ELF + $irxCount IRX modules."))

        // localIsoPath is empty when the source is streamed, matching what isGameDataValid and
        // resolveCdImageArg expect.
        IsoSetupResult(
            uri.toString(),
            displayName,
            seekable,
            localIsoPath,
            irxCount
        )
    }

    /**
     * Both paths are canonicalized so ".." and symlinks are resolved before comparing; a target
     * equal to the base itself is rejected.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val targetPath = target.canonicalFile.toPath()
        val basePath = baseDir.canonicalFile.toPath()
        return targetPath != basePath && targetPath.startsWith(basePath)
    }

    private fun queryDisplayName(context: Context, uri: Uri): String {
        val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val name = it.getString(0)
                if (!name.isNullOrBlank()) return name
            }
        }
        // Falls back to the URI's last path segment, then to a fixed name, when the provider gives
        // no usable display name.
        return uri.lastPathSegment ?: "MotorStorm Arctic Edge.iso"
    }
}
