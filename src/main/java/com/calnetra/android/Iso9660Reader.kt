/*
 * Reads an ISO9660 disc image through a FileChannel. It first works out whether sectors are plain
 * 2048-byte blocks or 2352-byte raw sectors with a header, then checks the primary volume
 * descriptor at sector 16 to find the root directory. Every read goes through readSector, which
 * maps a logical 2048-byte sector to its byte position in the image. listDirectory parses one
 * directory into IsoEntry values, findAllFiles walks the tree depth-first from the root, and the
 * last two methods stream a file's consecutive sectors.
 */
package com.calnetra.android

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets

class Iso9660Reader(
    private val channel: FileChannel,
    private val fileSize: Long,
) {
    /**
     * Bytes per physical sector in the image, taken from the first matching detectLayout
     * candidate.
     */
    private val sectorSize: Int
    /**
     * Bytes skipped at the start of each physical sector before its 2048 bytes of user data.
     */
    private val dataOffset: Int
    /**
     * Root directory location and byte length, decoded from the descriptor's root record and used
     * as listDirectory's defaults.
     */
    private val rootExtent: Long
    private val rootSize: Long

    init {
        // Both layout fields must be set here, before readSector is first called on the next step.
        val (detectedSectorSize, detectedDataOffset) = detectLayout()
        sectorSize = detectedSectorSize
        dataOffset = detectedDataOffset

        val pvd = readSector(16)
        require(pvd[0].toInt() == 1 && pvd[1].toInt() == 'C'.code && pvd[2].toInt() == 'D'.code && pvd[3].toInt() == '0'.code && pvd[4].toInt() == '0'.code && pvd[5].toInt() == '1'.code) {
            "Not a valid ISO9660 Primary Volume Descriptor"
        }

        // The root record starts at descriptor byte 156 and its first byte is its own length; 34
        // is the smallest valid record, one with a one-byte name.
        val rootRecordLen = pvd[156].toInt() and 0xFF
        require(rootRecordLen >= 34) { "Invalid ISO9660 root directory record" }
        // slice makes index 0 the start of the record, and little-endian order reads the
        // little-endian copy of each both-endian field; masking keeps the 32-bit values unsigned.
        val root = ByteBuffer.wrap(pvd, 156, rootRecordLen).slice().order(ByteOrder.LITTLE_ENDIAN)
        rootExtent = root.getInt(2).toLong() and 0xFFFF_FFFFL
        rootSize = root.getInt(10).toLong() and 0xFFFF_FFFFL
    }

    private fun detectLayout(): Pair<Int, Int> {
        val candidates = listOf(
            2048 to 0,
            2352 to 0x10,
            2352 to 0x18,
        )
        val sig = ByteBuffer.allocate(6)
        for ((sectorSize, sectorOffset) in candidates) {
            // For example, 2352 with 0x18 checks bytes from 2352*16+24+1 = 37657, while 2048 with
            // 0 checks from 32769.
            val offset = sectorSize * 16L + sectorOffset + 1L // skip the descriptor type byte
            if (offset + 6 > fileSize) continue
            sig.clear()
            var readBytes = 0
            // A positional read may return fewer bytes than asked, so it loops until the buffer is
            // full or no bytes arrive.
            while (sig.hasRemaining()) {
                val n = channel.read(sig, offset + readBytes)
                if (n <= 0) break
                readBytes += n
            }
            // The six bytes are the standard identifier plus version byte 1; the first matching
            // candidate wins, and if none matches an exception is thrown.
            if (readBytes == 6 && String(sig.array(), StandardCharsets.US_ASCII) == "CD001\u0001") {
                return sectorSize to sectorOffset
            }
        }
        throw IllegalArgumentException("Selected file is not a valid PS2 ISO9660 image")
    }

    /**
     * Always returns exactly 2048 bytes, or throws if the image ends early.
     */
    private fun readSector(sector: Long): ByteArray {
        val out = ByteArray(2048)
        val buf = ByteBuffer.wrap(out)
        val pos = sector * sectorSize + dataOffset
        var bytesReadTotal = 0
        while (buf.hasRemaining()) {
            val read = channel.read(buf, pos + bytesReadTotal)
            if (read <= 0) break
            bytesReadTotal += read
        }
        if (bytesReadTotal < 2048) {
            throw IllegalStateException("Unexpected EOF while reading ISO sector $sector")
        }
        return out
    }

    fun listDirectory(
        extentSector: Long = rootExtent,
        dataLength: Long = rootSize,
        prefix: String = "",
    ): List<IsoEntry> {
        val maxDirBytes = 32L * 1024L * 1024L
        // Bounding the size to 1 byte through 32 MiB caps the buffer allocated below.
        require(dataLength in 1..maxDirBytes) { "Invalid ISO9660 directory size: $dataLength bytes" }
        // For example, dataLength 4100 gives 3 sectors and a 6144-byte buffer, but parsing stops
        // at limit 4100.
        val sectors = ((dataLength + 2047L) / 2048L).toInt().coerceAtLeast(1)
        val raw = ByteArray(sectors * 2048)
        var dst = 0
        for (i in 0 until sectors) {
            val sec = readSector(extentSector + i)
            sec.copyInto(raw, dst, 0, 2048)
            dst += 2048
        }

        val entries = mutableListOf<IsoEntry>()
        var off = 0
        val limit = raw.size.coerceAtMost(dataLength.toInt())
        while (off + 34 <= limit) {
            val recLen = raw[off].toInt() and 0xFF
            // Records never cross a sector boundary, so a zero length byte is padding and parsing
            // jumps to the next boundary, for example from 1000 to 2048.
            if (recLen == 0) {
                val nextSector = ((off / 2048) + 1) * 2048
                if (nextSector < limit) {
                    off = nextSector
                    continue
                }
                break
            }
            // A record that overruns the directory or is too short ends parsing, and the entries
            // found so far are returned.
            if (off + recLen > limit || recLen < 34) break

            val bb = ByteBuffer.wrap(raw, off, recLen).slice().order(ByteOrder.LITTLE_ENDIAN)
            val extent = bb.getInt(2).toLong() and 0xFFFF_FFFFL
            val len = bb.getInt(10).toLong() and 0xFFFF_FFFFL
            val flags = raw[off + 25].toInt() and 0xFF
            val nameLen = raw[off + 32].toInt() and 0xFF
            // Records whose name would not fit inside the record are skipped.
            if (nameLen <= 0 || off + 33 + nameLen > off + recLen) {
                off += recLen
                continue
            }
            // One-byte names 0 and 1 are the self and parent records, which are left out of the
            // result.
            val specialDot = nameLen == 1 && (raw[off + 33].toInt() == 0 || raw[off + 33].toInt() == 1)
            if (!specialDot) {
                var name = String(raw, off + 33, nameLen, StandardCharsets.US_ASCII)
                val semi = name.indexOf(';')
                // Drops the version suffix, so a name such as FILE.TXT;1 becomes FILE.TXT.
                if (semi >= 0) name = name.substring(0, semi)
                val full = if (prefix.isEmpty()) name else "$prefix/$name"
                entries += IsoEntry(
                    fullPath = full,
                    name = name,
                    extentSector = extent,
                    dataLength = len,
                    isDirectory = (flags and 0x02) != 0,
                )
            }
            off += recLen
        }
        return entries
    }

    /**
     * A stack of iterators gives a depth-first walk, because each subdirectory's entries are
     * handled before the rest of its parent. The visited set of extent sectors stops a directory
     * from being listed twice. Only non-directory entries are returned.
     */
    fun findAllFiles(): List<IsoEntry> {
        val out = mutableListOf<IsoEntry>()
        val visited = HashSet<Long>()
        val pending = ArrayDeque<Iterator<IsoEntry>>()
        visited.add(rootExtent)
        pending.addLast(listDirectory(rootExtent, rootSize, "").iterator())
        while (pending.isNotEmpty()) {
            val dirEntries = pending.last()
            if (!dirEntries.hasNext()) {
                pending.removeLast()
                continue
            }
            val e = dirEntries.next()
            if (e.isDirectory) {
                if (visited.add(e.extentSector)) {
                    pending.addLast(listDirectory(e.extentSector, e.dataLength, e.fullPath).iterator())
                }
            } else {
                out += e
            }
        }
        return out
    }

    fun readEntryText(entry: IsoEntry, maxBytes: Int = 64 * 1024): String {
        // At most maxBytes are read, 64 KiB by default, and a zero-length entry yields an empty
        // string.
        val toRead = entry.dataLength.coerceAtMost(maxBytes.toLong()).toInt()
        val out = ByteArray(toRead)
        var produced = 0
        var sector = entry.extentSector
        while (produced < toRead) {
            val sec = readSector(sector++)
            // The last sector may be only partly copied.
            val take = (toRead - produced).coerceAtMost(2048)
            sec.copyInto(out, produced, 0, take)
            produced += take
        }
        return String(out, StandardCharsets.UTF_8)
    }

    /**
     * Overwrites destFile with exactly dataLength bytes taken from consecutive sectors, creating
     * any missing parent directories first.
     */
    fun extractEntryToFile(entry: IsoEntry, destFile: File) {
        destFile.parentFile?.mkdirs()
        FileOutputStream(destFile).use { os ->
            var remaining = entry.dataLength
            var sector = entry.extentSector
            while (remaining > 0) {
                val sec = readSector(sector++)
                val take = remaining.coerceAtMost(2048).toInt()
                os.write(sec, 0, take)
                remaining -= take
            }
            // Flushes the written bytes to the storage device before the stream closes.
            os.fd.sync()
        }
    }
}
