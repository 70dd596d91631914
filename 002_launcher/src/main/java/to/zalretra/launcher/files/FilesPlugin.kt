package to.zalretra.launcher.files

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.WebView

import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * File import, export, sharing, gallery saving and free space for Android.
 *
 * Documents chosen in the system pickers are copied into `cacheDir`, so
 * callers only ever get plain paths there. Documents created for saving are
 * filled from a staged file in `cacheDir` as well.
 */
@TauriPlugin
class FilesPlugin(private val activity: Activity) : Plugin(activity) {
    // Documents waiting to be filled, keyed by a number the caller keeps.
    // Each one is either filled or forgotten.
    private val documents = ConcurrentHashMap<Int, Uri>()
    /**
     * Hands out document numbers 1, 2, 3 and so on through getAndIncrement, so two saves never
     * share a number. The caller passes the number back to fill or forget.
     */
    private val numbers = AtomicInteger(1)

    /**
     * Cleans the cache folders on a background thread when the plugin loads. The documents map
     * starts empty in each instance, so files staged under picked and saving by an earlier
     * instance have no live number and are removed whole.
     */
    override fun load(webView: WebView) {
        super.load(webView)
        val cache = activity.applicationContext.cacheDir
        Thread {
            File(cache, PICKED).deleteRecursively()
            File(cache, SAVING).deleteRecursively()
            // A file still offered to the caller is kept whatever its age.
            val overdue = System.currentTimeMillis() - SHARED_FOR_MS
            // The held path is read under the lock and compared by prefix with a separator. For
            // example, cache/opened/abc is spared while cache/opened/abc/photo.png is held. Every
            // other entry goes once its lastModified is more than 3,600,000 ms old.
            synchronized(lock) { opened?.first }.let { held ->
                File(cache, OPENED).listFiles()
                    ?.forEach { if ((held == null || !held.startsWith(it.absolutePath + File.separator)) && it.lastModified() < overdue) it.deleteRecursively() }
            }
            // Old shared files are cleared as well.
            sweepShared(activity.applicationContext)
        }.start()
    }

    /**
     * Opens the system document picker. The chosen document arrives in `picked`.
     */
    @Command
    fun pick(invoke: Invoke) {
        val wanted = invoke.parseArgs(PickArgs::class.java).types
        val types = wanted
            .filter { TYPE.matches(it) }
            .take(8)
            .ifEmpty { listOf("*/*") }
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (types.size == 1) types[0] else "*/*"
            if (types.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray<String>())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        // The third argument names the @ActivityCallback method to call back, and PICKED equals
        // the method name `picked`.
        startActivityForResult(invoke, picker, PICKED)
    }

    @ActivityCallback
    fun picked(invoke: Invoke, result: ActivityResult) {
        val chosen = result.data?.data
        // A cancelled picker resolves with an empty object, carrying neither a path nor a problem.
        if (result.resultCode != Activity.RESULT_OK || chosen == null) {
            invoke.resolve(JSObject())
            return
        }
        // The size limit is read from the same arguments the original pick call received.
        val limit = invoke.parseArgs(PickArgs::class.java).limit
        // The copy can be large, so it runs off the calling thread and resolves from there.
        Thread {
            try {
                // copyIn returns either path and name under cacheDir/picked, or a problem.
                invoke.resolve(copyIn(activity.applicationContext, chosen, limit))
            } catch (e: Exception) {
                // Any other failure while copying is reported as unreadable.
                invoke.resolve(JSObject().put("problem", "unreadable"))
            }
        }.start()
    }

    @Command
    fun save(invoke: Invoke) {
        val asked = invoke.parseArgs(SaveArgs::class.java)
        // Only a well-formed type from the caller is passed on.
        val choose = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The same TYPE check as in pick, falling back to a generic binary type.
            type = if (TYPE.matches(asked.type)) asked.type else "application/octet-stream"
            // The suggested title is cleaned to one path component before the picker sees it.
            putExtra(Intent.EXTRA_TITLE, cleanName(asked.name))
        }
        // "saved" names the callback method below.
        startActivityForResult(invoke, choose, "saved")
    }

    @ActivityCallback
    fun saved(invoke: Invoke, result: ActivityResult) {
        val target = result.data?.data
        // A cancel resolves with an empty object and registers no number.
        if (result.resultCode != Activity.RESULT_OK || target == null) {
            invoke.resolve(JSObject())
            return
        }
        val context = activity.applicationContext
        val number = numbers.getAndIncrement()
        // The document is registered before the staging folder is made, so the failure path below
        // can remove it and delete the empty document through forgetDocument.
        documents[number] = target
        // Each save stages in its own random folder: cacheDir/saving/<uuid>/<name>. That depth is
        // the one ownFile later demands.
        val work = File(File(context.cacheDir, SAVING), UUID.randomUUID().toString())
        if (!work.mkdirs()) {
            forgetDocument(context, number)
            invoke.resolve(JSObject().put("problem", "no_space"))
            return
        }
        // The name offered to the picker is only a suggestion; the provider
        // answers to what the document is called now.
        val name = cleanName(displayName(context, target) ?: invoke.parseArgs(SaveArgs::class.java).name)
        // The staging file is not created here. The caller writes to the path and then calls fill
        // with the same document number and path.
        invoke.resolve(JSObject()
            .put("document", number)
            .put("path", File(work, name).absolutePath)
            .put("name", name))
    }

    @Command
    fun fill(invoke: Invoke) {
        val asked = invoke.parseArgs(FillArgs::class.java)
        val context = activity.applicationContext
        // Removing the number first means a document can be filled only once, and fill and forget
        // exclude each other. Whichever removes it first acts.
        val target = documents.remove(asked.document)
        // Only a file this plugin handed out for saving is accepted.
        val from = ownFile(context, asked.path, SAVING)
        // If the number is valid but the path is not, the document is deleted, since nothing would
        // ever be written to it.
        if (target == null || from == null) {
            target?.let { deleteDocument(context, it) }
            invoke.resolve(JSObject().put("problem", "failed"))
            return
        }
        Thread {
            try {
                // Mode "wt" opens the document for writing and truncates whatever it held.
                activity.applicationContext.contentResolver
                    .openOutputStream(target, "wt")
                    ?.use { out -> FileInputStream(from).use { it.copyTo(out, BUFFER) } }
                    ?: throw IOException()
                invoke.resolve(JSObject())
            } catch (e: IOException) {
                // The picker hands over an empty document before anyone has
                // written a byte of it: a write that ends here was never filled.
                deleteDocument(context, target)
                // ENOSPC in the message or its cause becomes no_space; any other I/O failure
                // becomes unreadable.
                invoke.resolve(JSObject().put("problem", if (full(e)) "no_space" else "unreadable"))
            } catch (_: Exception) {
                deleteDocument(context, target)
                invoke.resolve(JSObject().put("problem", "unreadable"))
            } finally {
                // Runs on every outcome and removes the staging uuid folder together with its
                // file.
                from.parentFile?.deleteRecursively()
            }
        }.start()
    }

    /**
     * Lets the caller abandon a save it will not fill. The empty document is deleted.
     */
    @Command
    fun forget(invoke: Invoke) {
        val target = invoke.parseArgs(ForgetArgs::class.java)
        val context = activity.applicationContext
        // An unknown or already used number does nothing.
        forgetDocument(context, target.document)
        invoke.resolve(JSObject())
    }

    @Command
    fun allocate(invoke: Invoke) {
        // The number of bytes the caller asks to reserve.
        val wanted = invoke.parseArgs(AllocateArgs::class.java).bytes
        val context = activity.applicationContext
        // Off the main thread: allocating may take a while.
        Thread {
            // Space is reserved on the volume holding the app's files.
            val target = context.filesDir
            val reply = JSObject()
            try {
                val manager = context.getSystemService(StorageManager::class.java)
                // The UUID of the volume holding filesDir, which the reservation calls below need.
                val device = manager.getUuidForPath(target)
                // The request is clamped to 0..64 GiB. A 100 GiB request becomes 68,719,476,736
                // bytes, and zero or a negative request skips allocation and reports made false.
                val ours = wanted.coerceIn(0L, MAX_ALLOCATE)
                // Checked first rather than relying on allocateBytes to fail.
                if (ours > 0 && manager.getAllocatableBytes(device) >= ours) {
                    // Reserves the bytes on that volume.
                    manager.allocateBytes(device, ours)
                    reply.put("made", true)
                } else {
                    reply.put("made", false)
                }
            } catch (_: Exception) {
                // Any exception from the storage calls reports made false but still returns free
                // space.
                reply.put("made", false)
            }
            // Free space is measured after the reservation.
            reply.put("free", target.usableSpace)
            // The reply always carries made and free.
            invoke.resolve(reply)
        }.start()
    }

    @Command
    fun storage(invoke: Invoke) {
        // Tried in order; `opened` reports whether any of them started.
        val tries = listOf(
            Intent(StorageManager.ACTION_MANAGE_STORAGE),
            Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
        )
        // Intents are started on the UI thread, and the command resolves from there.
        activity.runOnUiThread {
            // `any` stops at the first start that does not throw, so the second intent is tried
            // only if the first one fails.
            val opened = tries.any {
                try {
                    // The flag is added to each intent before it is started.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(it)
                    true
                } catch (_: Exception) {
                    false
                }
            }
            // opened is false only when both intents threw.
            invoke.resolve(JSObject().put("opened", opened))
        }
    }

    /**
     * Reserves a fresh folder under cacheDir/share and returns a path there for the caller to
     * write. share later accepts only files at that depth.
     */
    @Command
    fun place(invoke: Invoke) {
        val asked = invoke.parseArgs(PlaceArgs::class.java)
        val context = activity.applicationContext
        // Leftovers from earlier shares, once they are old enough.
        sweepShared(context)
        val dir = File(File(context.cacheDir, SHARE), UUID.randomUUID().toString())
        val name = cleanName(asked.name)
        // A folder that cannot be made is reported as no_space.
        if (!dir.mkdirs()) {
            invoke.resolve(JSObject().put("problem", "no_space"))
            return
        }
        // Only the path is returned; the file itself is not created.
        invoke.resolve(JSObject().put("path", File(dir, name).absolutePath).put("name", name))
    }

    @Command
    fun share(invoke: Invoke) {
        val asked = invoke.parseArgs(ShareArgs::class.java)
        val context = activity.applicationContext
        // Only a file placed by this plugin for sharing may be handed out.
        val from = ownFile(context, asked.path, SHARE)
        // Any path outside cacheDir/share/<uuid>/, or one that is not a regular file, is refused.
        if (from == null) {
            invoke.resolve(JSObject().put("problem", "failed"))
            return
        }
        try {
            // The authority is the package name plus ".fileprovider". FileProvider throws
            // IllegalArgumentException for a file outside its configured paths, and the catch
            // below turns that into failed.
            val handle = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", from)
            val share = Intent(Intent.ACTION_SEND).apply {
                // The share type is checked against TYPE, as in save.
                type = if (TYPE.matches(asked.type)) asked.type else "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, handle)
                // The URI travels both as an extra and as clip data, with the
                // read grant on the intent.
                clipData = ClipData.newRawUri(from.name, handle)
                // The read grant is set on the share intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser is created with no title.
            val chooser = Intent.createChooser(share, null)
            // The chooser carries the read grant as well.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The command resolves right after posting the start, so success means the chooser was
            // requested, not that anything was shared.
            activity.runOnUiThread { activity.startActivity(chooser) }
            invoke.resolve(JSObject())
        } catch (e: Exception) {
            // The file could not be offered.
            invoke.resolve(JSObject().put("problem", "failed"))
        }
    }

    /**
     * Saves a PNG from app storage into the shared Pictures collection.
     */
    @Command
    fun gallery(invoke: Invoke) {
        val asked = invoke.parseArgs(GalleryArgs::class.java)
        val context = activity.applicationContext
        // Before API 29 MediaStore cannot take the image without a storage
        // permission, so the caller is told to share it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Answers with share true and not a problem, leaving the caller to fall back to
            // sharing.
            invoke.resolve(JSObject().put("share", true))
            return
        }
        // The source may lie anywhere inside the app's data directory, but it must be a regular
        // file.
        val from = appFile(context, asked.path)
        // Only .png files are taken, which matches the image/png MIME type written below.
        if (from == null || !from.name.endsWith(".png", ignoreCase = true)) {
            invoke.resolve(JSObject().put("problem", "failed"))
            return
        }
        Thread {
            val app = activity.applicationContext
            val resolver = app.contentResolver
            // The app label, cleaned, becomes the subfolder: Pictures/<label>.
            val label = app.applicationInfo.loadLabel(app.packageManager).toString()
            val entry = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, cleanName(asked.name))
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/${cleanName(label)}")
                // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // Declared outside the try so the catch can delete a half-written entry.
            var target: Uri? = null
            try {
                // Inserts a row on the primary external volume. A null row counts as an I/O
                // failure.
                target = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), entry)
                    ?: throw IOException()
                resolver.openOutputStream(target)?.use { out ->
                    FileInputStream(from).use { it.copyTo(out, BUFFER) }
                } ?: throw IOException()
                // The values are cleared so the update changes only IS_PENDING.
                entry.clear()
                entry.put(MediaStore.Images.Media.IS_PENDING, 0)
                // Setting IS_PENDING to 0 publishes the finished image.
                resolver.update(target, entry, null, null)
                invoke.resolve(JSObject().put("saved", true))
            } catch (e: Exception) {
                // A partly written row is removed, and errors while deleting it are ignored.
                target?.let { try { resolver.delete(it, null, null) } catch (_: Exception) {} }
                // Only an IOException carrying ENOSPC maps to no_space. Every other failure is
                // unreadable.
                invoke.resolve(JSObject().put("problem", if (e is IOException && full(e)) "no_space" else "unreadable"))
            }
        }.start()
    }

    /**
     * Collects and clears the launch file. A second call, or a call with nothing noted, resolves
     * with an empty object.
     */
    @Command
    fun opened(invoke: Invoke) {
        val (path, problem) = takeOpened()
        invoke.resolve(JSObject().apply {
            path?.let { put("path", it) }
            problem?.let { put("problem", it) }
        })
    }

    @Command
    fun openFolder(invoke: Invoke) {
        val asked = invoke.parseArgs(OpenFolderArgs::class.java)
        val context = activity.applicationContext
        // No document id means the folder cannot be opened.
        val document = LauncherDocumentsProvider.documentIdForPath(context, asked.path)
        // No document id for the path resolves with status unavailable.
        if (document == null) {
            invoke.resolve(JSObject().put("status", "unavailable"))
            return
        }
        // The folder URI is built from the provider's authority and that id.
        val uri = DocumentsContract.buildDocumentUri(
            LauncherDocumentsProvider.authority(context), document
        )
        // Starting activities runs on the UI thread, and the command resolves from there.
        activity.runOnUiThread {
            // The system's own folder app first, then the known DocumentsUI
            // packages.
            val candidates = listOfNotNull(
                systemFolderApp(context, uri),
                "com.google.android.documentsui",
                "com.android.documentsui",
            ).distinct()
            // The command resolves inside the loop on the first app that starts. `any` then stops,
            // so it resolves only once.
            val started = candidates.any { app ->
                try {
                    // Each candidate gets a view intent pinned to its package, with read and write
                    // grants.
                    activity.startActivity(buildIntent(
                        uri,
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        app
                    ))
                    invoke.resolve(JSObject().put("status", "opened"))
                    true
                } catch (_: Exception) {
                    false
                }
            }
            // When no candidate starts, the command resolves with status fallback for the caller
            // to handle.
            if (!started) {
                invoke.resolve(JSObject().put("status", "fallback"))
            }
        }
    }

    /**
     * Builds a directory view intent for one package.
     */
    private fun buildIntent(uri: Uri, flags: Int, app: String): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
            addFlags(flags)
            // setPackage limits the intent to that one app.
            setPackage(app)
        }

    /**
     * The package that fulfils directory views when it is a system app other
     * than the framework and this app, or null.
     */
    private fun systemFolderApp(context: Context, uri: Uri): String? {
        // The same directory view, with no package set, is used to ask which activity would handle
        // it.
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
        }
        // When several apps match, the resolved activity can be the framework's chooser, whose
        // package is "android". That package is rejected below.
        val resolved = context.packageManager.resolveActivity(view, 0)?.activityInfo ?: return null
        // Only a system app is named here.
        if (resolved.applicationInfo.flags and
            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
        ) {
            // An app without a system flag is not named.
            return null
        }
        // Neither the framework nor this app is returned.
        if (resolved.packageName == "android" || resolved.packageName == context.packageName) {
            return null
        }
        return resolved.packageName
    }

    /**
     * Removes a number and deletes its document. If fill already removed it, nothing happens.
     */
    private fun forgetDocument(context: Context, number: Int) {
        val held = documents.remove(number) ?: return
        deleteDocument(context, held)
    }

    // Best effort; failures are ignored.
    private fun deleteDocument(context: Context, held: Uri) {
        try {
            // Deletes the empty document that the create picker made.
            DocumentsContract.deleteDocument(context.contentResolver, held)
        } catch (_: Exception) {}
    }

    /**
     * Constants and helpers, some of them public for use outside this class.
     */
    companion object {
        /**
         * A 65,536-byte copy buffer.
         */
        private const val BUFFER = 64 * 1024

        // Upper bound on a single allocation request.
        private const val MAX_ALLOCATE = 64L shl 30
        /**
         * Folder names under cacheDir. PICKED is also the name of the pick callback method.
         */
        const val PICKED = "picked"
        const val SAVING = "saving"
        const val SHARE = "share"
        const val OPENED = "opened"

        // Free space kept in reserve when copying a file in.
        private const val SPARE = 64L shl 20

        // Bytes copied between free space checks.
        private const val ROOM_STEP = 16L shl 20

        // Bytes copied between progress reports.
        private const val PROGRESS_STEP = 256L shl 10

        // Age after which shared and opened files are swept.
        private const val SHARED_FOR_MS = 60L * 60_000
        /**
         * A type is 1–20 lowercase letters or *, then a slash, then 1–60 lowercase letters,
         * digits, or any of . + * -. "image/png" passes; "Image/PNG" and "text/plain;
         * charset=utf-8" fail.
         */
        private val TYPE = Regex("^[a-z*]{1,20}/[a-z0-9.+*-]{1,60}$")

        /**
         * The file the app was launched with, as a path or a problem, held
         * until the caller collects it. Guarded by [lock].
         */
        private var opened: Pair<String?, String?>? = null
        /**
         * Guards reads and writes of `opened` from any thread.
         */
        private val lock = Any()

        /**
         * Turns any name into a single safe path component: keeps the part
         * after the last slash, drops control, direction and reserved
         * characters and leading dots or spaces, and shortens it to 120 code
         * points while keeping a short extension.
         */
        fun cleanName(name: String): String {
            // Only the part after the last / or \ survives. "a/b\\c.txt" becomes "c.txt", and
            // "../../" becomes empty.
            val kept = name.substringAfterLast('/').substringAfterLast('\\')
                .filter { !it.isISOControl() && !it.isDirection() && it !in ":*?\"<>|" }
            // Leading dots and whitespace are stripped, then trailing whitespace: "  ..notes.txt "
            // becomes "notes.txt".
            val trimmed = kept.trimStart { it == '.' || it.isWhitespace() }.trim()
            // Short names return as they are, and an empty result becomes "file".
            if (trimmed.codePointCount(0, trimmed.length) <= 120) return trimmed.ifEmpty { "file" }
            val dot = trimmed.lastIndexOf('.')
            // An extension counts only when it sits after the first character and is 1–16
            // characters long, dot included in what is kept.
            val ext = if (dot > 0 && trimmed.length - dot - 1 in 1..16) trimmed.substring(dot) else ""
            val head = if (ext.isNotEmpty()) trimmed.substring(0, dot) else trimmed
            // For a 200-character name ending in ".pdf", the head is cut to 116 code points and
            // ".pdf" is appended, making 120.
            return takeCodePoints(head, 120 - ext.length) + ext
        }

        /**
         * Cuts by code points so a surrogate pair is never split. minOf keeps the count within the
         * text.
         */
        private fun takeCodePoints(text: String, count: Int): String =
            text.substring(0, text.offsetByCodePoints(0, minOf(count, text.codePointCount(0, text.length))))

        /**
         * Covers the left-to-right, right-to-left and Arabic letter marks, the U+202A–U+202E
         * embeddings and overrides, and the U+2066–U+2069 isolates.
         */
        private fun Char.isDirection() = this == '\u200e' || this == '\u200f' || this == '\u061c' ||
            this in '\u202a'..'\u202e' || this in '\u2066'..'\u2069'

        /**
         * Null when the query fails, returns no row, or the column is null.
         */
        fun displayName(context: Context, uri: Uri): String? = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
        } catch (e: Exception) { null }

        /**
         * -1 stands for an unknown size: no row, a null column or a failed query.
         */
        private fun sizeOf(context: Context, uri: Uri): Long = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L } ?: -1L
        } catch (e: Exception) { -1L }

        /**
         * TooLarge and NoRoom subclass IOException, so copyIn catches them before the general
         * IOException.
         */
        class TooLarge : IOException()

        class NoRoom : IOException()

        /**
         * Copies a document into a fresh folder under [folder] in the cache,
         * enforcing [limit] (zero or negative disables the cap) and reporting
         * progress through [onProgress]. The cap is checked against what
         * arrives, not only against the size the provider reports.
         */
        fun copyIn(
            context: Context,
            uri: Uri,
            limit: Long,
            folder: String = PICKED,
            onProgress: ((Long, Long) -> Unit)? = null
        ): JSObject {
            /**
             * This may be -1 when the provider does not report a size.
             */
            val size = sizeOf(context, uri)
            /**
             * A known size over the limit is refused before the stream opens. With a 10 MB limit,
             * a 12 MB document returns too_large at once.
             */
            if (limit > 0 && size > limit) return JSObject().put("problem", "too_large")
            val cache = context.cacheDir
            // A known size is checked up front against free space with room
            // to spare; an unknown size is checked during the copy instead.
            if (size >= 0 && cache.usableSpace < size + SPARE) {
                // The volume has to hold the file plus SPARE, for example a 5 MB file needs 5 MB +
                // 64 MiB free.
                return JSObject().put("problem", "no_space")
            }
            /**
             * Each copy gets its own random folder, so two documents with the same name never
             * collide.
             */
            val dir = File(File(cache, folder), UUID.randomUUID().toString())
            /**
             * A document with no reported name is stored as "file".
             */
            val name = cleanName(displayName(context, uri) ?: "file")
            val target = File(dir, name)
            /**
             * A folder that cannot be made is reported as no_space.
             */
            if (!dir.mkdirs()) return JSObject().put("problem", "no_space")
            /**
             * Long.MAX_VALUE stands for no cap.
             */
            val cap = if (limit > 0) limit else Long.MAX_VALUE
            try {
                // The first report is 0 against the reported size, which can be -1.
                onProgress?.invoke(0, size)
                // A null stream becomes an IOException, which deletes the folder below.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    copyBounded(input, target, cap, size, onProgress, cache)
                } ?: throw IOException()
                // On success, the folder and file stay in the cache for the caller.
                return JSObject().put("path", target.absolutePath).put("name", target.name)
            } catch (e: NoRoom) {
                // Each failure deletes the partial folder before returning its problem.
                dir.deleteRecursively()
                return JSObject().put("problem", "no_space")
            } catch (e: TooLarge) {
                dir.deleteRecursively()
                return JSObject().put("problem", "too_large")
            } catch (e: IOException) {
                dir.deleteRecursively()
                return JSObject().put("problem", if (full(e)) "no_space" else "unreadable")
            } catch (e: SecurityException) {
                dir.deleteRecursively()
                // A denied read maps to unreadable.
                return JSObject().put("problem", "unreadable")
            }
        }

        /**
         * Copies [input] into [target] and returns the bytes copied. Throws
         * [TooLarge] once more than [limit] bytes arrive and [NoRoom] when the
         * volume holding [room] runs low on space.
         */
        internal fun copyBounded(input: InputStream, target: File, limit: Long, totalHint: Long = -1, onProgress: ((Long, Long) -> Unit)? = null, room: File? = null): Long {
            val buffer = ByteArray(BUFFER)
            var written = 0L
            // Counts at the last progress report and at the last free-space check.
            var reported = 0L
            var roomChecked = 0L
            target.outputStream().use { out ->
                while (true) {
                    // read returns a negative count at end of stream.
                    val n = input.read(buffer)
                    if (n < 0) {
                        // The final count always goes out, whatever the
                        // throttle last let through.
                        if (onProgress != null && written != reported) onProgress(written, totalHint)
                        break
                    }
                    written += n
                    // Checked before writing, so the chunk that crosses the cap never reaches
                    // disk. With a cap of 100,000, the second 65,536-byte read brings the count to
                    // 131,072 and throws, leaving 65,536 bytes written.
                    if (written > limit) throw TooLarge()
                    // Free space is checked again every ROOM_STEP bytes.
                    if (room != null && written - roomChecked >= ROOM_STEP) {
                        // With 64 KiB reads this runs about every 256 full reads. Less than 64 MiB
                        // free throws NoRoom.
                        if (room.usableSpace < SPARE) throw NoRoom()
                        roomChecked = written
                    }
                    out.write(buffer, 0, n)
                    // Reports come about every 256 KiB, which is four full buffers.
                    if (onProgress != null && written - reported >= PROGRESS_STEP) {
                        onProgress(written, totalHint)
                        reported = written
                    }
                }
            }
            // Returns the total number of bytes copied.
            return written
        }

        // ENOSPC arrives either in the exception itself or in its cause.
        private fun full(e: IOException): Boolean =
            (e.message ?: "").contains("ENOSPC") || (e.cause?.message ?: "").contains("ENOSPC")

        /**
         * canonicalFile resolves ".." and symlinks before the depth check. cache/saving/abc/x.png
         * is accepted, while cache/saving/x.png and cache/saving/abc/../../picked/y/x.png (which
         * resolves to picked) are rejected.
         */
        fun ownFile(context: Context, path: String, folder: String): File? {
            val cache = File(context.cacheDir, folder).canonicalFile
            val from = File(path).canonicalFile
            // The file must exist as a regular file.
            return from.takeIf { from.parentFile?.parentFile == cache && from.isFile }
        }

        /** Stores the result of a launch with a file until it is collected. */
        fun noteOpened(path: String?, problem: String?) {
            // The previous file, if any, is discarded in favour of the new one.
            val handout = path?.takeIf { it.isNotEmpty() }
            synchronized(lock) {
                // Deletes the whole folder that held the previous file, not just the file.
                opened?.first?.let { File(it).parentFile?.deleteRecursively() }
                // Holds either a path with no problem, or no path with a problem. noteOpened(null,
                // "") stores (null, "unreadable").
                opened = handout to if (handout == null) {
                    problem?.takeIf { it.isNotEmpty() } ?: "unreadable"
                } else null
            }
        }

        /**
         * Reads and clears in one locked step, so each note is handed out at most once.
         */
        private fun takeOpened(): Pair<String?, String?> = synchronized(lock) {
            (opened ?: (null to null)).also { opened = null }
        }

        /** Deletes shared files older than [SHARED_FOR_MS]. */
        fun sweepShared(context: Context) {
            val overdue = System.currentTimeMillis() - SHARED_FOR_MS
            // A missing share folder lists as null, and nothing is deleted.
            File(context.cacheDir, SHARE).listFiles()
                ?.forEach { if (it.lastModified() < overdue) it.deleteRecursively() }
        }

        /** A regular file inside the app's data directory, or null. */
        fun appFile(context: Context, path: String): File? {
            // dataDir is canonicalised the same way as the path, so the prefix test compares like
            // with like.
            val store = File(context.applicationInfo.dataDir).canonicalFile
            val file = File(path).canonicalFile
            // The separator in the prefix stops a sibling such as "<dataDir>x" from matching.
            return file.takeIf { it.isFile && it.path.startsWith(store.path + File.separator) }
        }
    }
}
