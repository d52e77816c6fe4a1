package com.calnetra.android

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/**
 * Serves the files under [root] as the system's document pickers would: plain documents as
 * content://AUTHORITY/NAME and folders as document trees (DocumentsContract URIs).
 */
class TestFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.calnetra.android.testfiles"
        lateinit var root: File

        fun uriOf(name: String): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build()

        fun treeUriOf(folder: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder)
    }

    private fun fileOf(uri: Uri): File {
        val segments = uri.pathSegments
        val documentId = when {
            segments[0] != "tree" -> segments.joinToString("/")
            segments.size >= 4 -> segments[3]
            else -> segments[1]
        }
        return File(root, documentId)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val files = if (uri.lastPathSegment == "children") fileOf(uri).listFiles()!!.sorted() else listOf(fileOf(uri))
        return MatrixCursor(columns).apply {
            files.forEach { file ->
                addRow(columns.map { column ->
                    when (column) {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID -> file.relativeTo(root).path
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME -> file.name
                        DocumentsContract.Document.COLUMN_MIME_TYPE ->
                            if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream"
                        DocumentsContract.Document.COLUMN_SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** What every test here starts from: the host prepared over a temporary folder, and its activities closed after. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    @get:Rule
    val temp = TemporaryFolder()

    protected val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpHost() = startHost(temp.root)

    @After
    fun tearDownHost() = closeActivities()
}

/** Runs the main looper for [millis] of the paused clock. */
fun idle(millis: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Lets the main looper and the app's IO work run until [condition] holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(300) {
        if (condition()) return
        idle(50)
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

/** The merged semantics nodes of every Compose view in the activity. */
fun Activity.composeNodes(): List<SemanticsNode> = window.decorView.allViews.filterIsInstance<ViewRootForTest>()
    .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }.toList()

fun SemanticsNode.text(): String =
    config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

fun Activity.hasText(text: String): Boolean = composeNodes().any { text in it.text() }

fun Activity.assertShows(text: String) =
    assertTrue("'$text' not among ${composeNodes().map { it.text() }.filter { it.isNotEmpty() }}", hasText(text))

/** Waits until the screen shows [text]; on a time-out, says what it shows instead. */
fun Activity.awaitText(text: String) {
    runCatching { waitUntil(text) { hasText(text) } }
    assertShows(text)
}

/** The [index]th node that shows exactly [text]. */
fun Activity.node(text: String, index: Int = 0): SemanticsNode =
    composeNodes().filter { it.text() == text }.getOrNull(index) ?: error("No node shows '$text'")

/** Clicks the [index]th enabled node showing [text], as a user's tap would. */
fun Activity.click(text: String, index: Int = 0) {
    val node = node(text, index)
    assertTrue("'$text' is disabled", SemanticsProperties.Disabled !in node.config)
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Answers the picker that the activity started last with [uri], as the system's result would. */
fun ComponentActivity.answerPicker(uri: Uri) {
    val started = shadowOf(this).nextStartedActivityForResult ?: error("No picker was started")
    activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
    idle()
}

/** What reached the native stand-in: the lines of its MSAE_STUB_LOG. */
object StubLog {
    private val file = File(System.getenv("MSAE_STUB_LOG") ?: error("MSAE_STUB_LOG is not set"))

    private fun lines(): List<String> = if (file.exists()) file.readLines() else emptyList()

    fun size(): Int = lines().size

    /** The calls named [call] logged after the first [from] lines. */
    fun since(from: Int, call: String): List<String> = lines().drop(from).filter { it.substringBefore(' ') == call }
}

/** Prepares a test: frames every 16 ms of the paused clock, and the document provider over [root]. */
fun startHost(root: File) {
    // Without a frame delay, the endless snowfall animation keeps the looper busy at one instant.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // The ViewModel factory keeps the first test's Application in a static field; each test has its own.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    // The system points nativeLibraryDir at the app's native libraries; here that is the stand-in's folder.
    RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
    TestFilesProvider.root = root
    Robolectric.setupContentProvider(TestFilesProvider::class.java, TestFilesProvider.AUTHORITY)
}

private val openActivities = mutableListOf<ActivityController<out Activity>>()

/** Starts an activity as the system would, and lets it settle. */
fun <T : Activity> startActivity(type: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(type).setup().also { openActivities += it; idle(200) }

/**
 * Closes what startActivity opened. A frame or task left pending when a test ends would stay
 * scheduled forever for the next one, and Compose would never recompose there.
 */
fun closeActivities() {
    openActivities.forEach { controller ->
        runCatching { controller.pause() }
        runCatching { controller.stop() }
        runCatching { controller.destroy() }
    }
    openActivities.clear()
    idle(500)
}

/** Sets the game up from a disc image as the launcher does, and stores [settings] with the result. */
fun completeSetup(root: File, settings: LauncherSettings = LauncherSettings()): LauncherSettings {
    val context = RuntimeEnvironment.getApplication()
    buildIso(File(root, "game.iso"))
    val result = runBlocking { IsoInstaller.runAutoSetup(context, TestFilesProvider.uriOf("game.iso")) {} }
    val done = settings.copy(
        isoUri = result.isoUri,
        isoDisplayName = result.displayName,
        isoLocalCopyPath = result.localCopyPath,
        useFdStreaming = result.useFdStreaming,
        setupComplete = true,
    )
    LauncherConfigStore(context).save(done)
    return done
}

/** Writes a zip of name to content pairs. */
fun writeZip(file: File, entries: Map<String, String>): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, content) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(content.toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

/**
 * Builds an ISO9660 image with the game's executable, SYSTEM.CNF and an IRX folder, in 2048-byte
 * sectors or raw 2352-byte ones with the user data at [dataOffset]. The image is stretched (sparse)
 * to [length] bytes, since setup wants a local copy over 100,000,000 bytes.
 */
fun buildIso(
    file: File,
    withElf: Boolean = true,
    sectorSize: Int = 2048,
    dataOffset: Int = 0,
    length: Long = 100_000_512L,
): File {
    val elf = ByteArray(1_000_000).also { "\u007FELF".toByteArray().copyInto(it) }
    val cnf = "BOOT2 = cdrom0:\\SCES_555.73;1\nVER = 1.00\n".toByteArray()
    val irx = listOf("IOMANX.IRX" to ByteArray(3000) { 1 }, "SIO2MAN.IRX" to ByteArray(100) { 2 })

    fun record(name: String, extent: Int, size: Int, directory: Boolean): ByteArray {
        val id = name.toByteArray()
        val out = ByteArray((33 + id.size + 1) and 1.inv())
        out[0] = out.size.toByte()
        for (i in 0 until 4) {
            out[2 + i] = (extent shr (8 * i)).toByte(); out[9 - i] = (extent shr (8 * i)).toByte()
            out[10 + i] = (size shr (8 * i)).toByte(); out[17 - i] = (size shr (8 * i)).toByte()
        }
        out[25] = if (directory) 2 else 0
        out[32] = id.size.toByte()
        id.copyInto(out, 33)
        return out
    }

    val irxDir = irx.mapIndexed { i, (name, data) -> record("$name;1", 23 + i, data.size, false) }
        .reduce(ByteArray::plus)
    var rootDir = record("IRX", 21, irxDir.size, true) + record("SYSTEM.CNF;1", 22, cnf.size, false)
    if (withElf) rootDir += record("SCES_555.73;1", 30, elf.size, false)
    val pvd = ByteArray(2048).also {
        it[0] = 1
        "CD001".toByteArray().copyInto(it, 1)
        it[6] = 1
        record("\u0000", 20, rootDir.size, true).copyInto(it, 156)
    }

    RandomAccessFile(file, "rw").use { image ->
        fun put(sector: Int, data: ByteArray) {
            for (offset in data.indices step 2048) {
                image.seek((sector + offset / 2048).toLong() * sectorSize + dataOffset)
                image.write(data, offset, minOf(2048, data.size - offset))
            }
        }
        put(16, pvd)
        put(20, rootDir)
        put(21, irxDir)
        put(22, cnf)
        irx.forEachIndexed { i, (_, data) -> put(23 + i, data) }
        if (withElf) put(30, elf)
        if (length > image.length()) image.setLength(length)
    }
    return file
}
