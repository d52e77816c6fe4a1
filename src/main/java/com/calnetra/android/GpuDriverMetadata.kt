package com.calnetra.android

import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Bounded, side-effect-free parser for GPU driver metadata files.
 *
 * Input larger than [MAX_META_SIZE_BYTES] is rejected, and read or parse
 * failures yield an empty (invalid) instance.
 */
data class GpuDriverMetadata(
    val name: String = "",
    val description: String = "",
    val author: String = "",
    val vendor: String = "",
    val driverVersion: String = "",
    val minApi: Int = 0,
    val libraryName: String = ""
) {

    /**
     * Only name and libraryName are required. The other fields may stay empty.
     */
    val isValid: Boolean
        get() = name.isNotBlank() && libraryName.isNotBlank()

    companion object {
        /** Maximum allowed metadata file size (500 KB). */
        private const val MAX_META_SIZE_BYTES: Long = 500_000L

        /**
         * Parse from a Java InputStream with a strict size cap.
         *
         * @param stream  The input stream containing JSON bytes.
         * @param size    The size of the stream in bytes (for early rejection).
         * @return A parsed [GpuDriverMetadata] or empty if rejected.
         */
        fun fromStream(stream: InputStream, size: Long): GpuDriverMetadata {
            // The declared size only allows early rejection. The loop below checks the bytes
            // actually read.
            if (size > MAX_META_SIZE_BYTES) return GpuDriverMetadata()

            return try {
                val buffer = ByteArray(16384)
                val baos = ByteArrayOutputStream()
                var bytesRead: Int
                // read returns -1 at end of stream. A return of 0 also ends the loop.
                while (stream.read(buffer).also { bytesRead = it } > 0) {
                    // With 490,000 bytes buffered, a 16,384-byte read exceeds 500,000 and rejects
                    // the whole file instead of truncating it.
                    if (baos.size() + bytesRead > MAX_META_SIZE_BYTES) {
                        return GpuDriverMetadata()
                    }
                    baos.write(buffer, 0, bytesRead)
                }
                // The full buffer is decoded at once, so UTF-8 sequences split across reads stay
                // intact.
                val raw = baos.toString(Charsets.UTF_8.name())
                fromJsonString(raw)
            } catch (e: IOException) {
                GpuDriverMetadata()
            }
        }

        /**
         * Parse from a File on disk.
         *
         * @param file  A metadata JSON file.
         * @return A parsed [GpuDriverMetadata] or empty if rejected.
         */
        fun fromFile(file: File): GpuDriverMetadata {
            // isFile also rejects directories and missing paths, which length() alone would not.
            if (!file.isFile || file.length() > MAX_META_SIZE_BYTES) {
                return GpuDriverMetadata()
            }
            return try {
                // use closes the stream even when fromStream returns early.
                FileInputStream(file).use { fromStream(it, file.length()) }
            } catch (e: IOException) {
                GpuDriverMetadata()
            }
        }

        /**
         * Parse from a raw JSON string.
         * Returns an empty (invalid) instance on malformed input.
         */
        fun fromJsonString(raw: String): GpuDriverMetadata {
            return try {
                val json = JSONObject(raw)
                // Missing keys take the given defaults, so only input that is not a JSON object
                // throws.
                GpuDriverMetadata(
                    name           = json.optString("name", "").trim(),
                    description    = json.optString("description", "").trim(),
                    author         = json.optString("author", "").trim(),
                    vendor         = json.optString("vendor", "").trim(),
                    driverVersion  = json.optString("driverVersion", "").trim(),
                    minApi         = json.optInt("minApi", 0),
                    libraryName    = json.optString("libraryName", "").trim()
                )
            } catch (e: JSONException) {
                GpuDriverMetadata()
            }
        }
    }
}
