package to.zalretra.launcher.files

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Path
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import org.json.JSONObject
import to.zalretra.launcher.R
import java.io.File
import java.io.FileNotFoundException

/**
 * Exposes the launcher's instance game folders and world folders, which live in the app's
 * private data directory, to the system file manager through the Storage Access Framework.
 *
 * docId scheme:
 *
 *   - "root" -- synthetic; one child per instance `game` folder or world `server/world` folder
 *     that exists on disk.
 *   - "<instance prefix>/<instanceUUID>/<relative path...>" -- an instance's game folder subtree.
 *   - "<world prefix>/<worldUUID>/<relative path...>" -- a world folder subtree.
 *
 * Every resolved path is re-checked against its canonical parent, so symlinks and ".." cannot
 * escape the exposed folders. Mutating operations refuse the synthetic root and the
 * instance/world roots.
 */
class LauncherDocumentsProvider : DocumentsProvider() {

    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val ctx = context ?: return MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        val label = ctx.applicationInfo.loadLabel(ctx.packageManager).toString().ifBlank { "Zalretra Launcher" }
        val dataRoot = dataRoot(ctx)
        cursor.newRow().apply {
            add(Root.COLUMN_ROOT_ID, ROOT_ID)
            add(Root.COLUMN_DOCUMENT_ID, ROOT_DOC_ID)
            add(Root.COLUMN_TITLE, label)
            add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD or Root.FLAG_LOCAL_ONLY)
            add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
            add(Root.COLUMN_AVAILABLE_BYTES, dataRoot.usableSpace)
        }
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val ctx = context ?: throw FileNotFoundException()
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        if (documentId == ROOT_DOC_ID) {
            val label = ctx.applicationInfo.loadLabel(ctx.packageManager).toString().ifBlank { "Zalretra Launcher" }
            cursor.newRow().apply {
                add(Document.COLUMN_DOCUMENT_ID, ROOT_DOC_ID)
                add(Document.COLUMN_DISPLAY_NAME, label)
                add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
                add(Document.COLUMN_FLAGS, 0)
                add(Document.COLUMN_LAST_MODIFIED, dataRoot(ctx).lastModified())
                add(Document.COLUMN_SIZE, null)
            }
            return cursor
        }
        val resolved = resolveDocument(ctx, documentId) ?: throw FileNotFoundException()
        includeEntry(cursor, resolved)
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String, projection: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val ctx = context ?: throw FileNotFoundException()
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        if (parentDocumentId == ROOT_DOC_ID) {
            listVirtualEntries(ctx).forEach { includeEntry(cursor, it) }
            return cursor
        }
        val parent = resolveDocument(ctx, parentDocumentId) ?: throw FileNotFoundException()
        if (!parent.file.isDirectory) return cursor
        val parentCanon = parent.file.canonicalFile
        parent.file.listFiles()
            ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
            ?.forEach { child ->
                if (!isSafeChild(parentCanon, child)) return@forEach // skip symlink/.. escaped entries
                val docId = "${parent.docId}/${child.name}"
                includeEntry(cursor, Resolved(docId, child, child.name, virtualRoot = false))
            }
        return cursor
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val ctx = context ?: return false
        if (parentDocumentId == documentId) return resolveOrRoot(ctx, documentId)
        if (parentDocumentId == ROOT_DOC_ID) return resolveDocument(ctx, documentId) != null
        // The prefix match alone is not trusted; both ids must also resolve inside the jail.
        if (!documentId.startsWith("$parentDocumentId/")) return false
        return resolveDocument(ctx, parentDocumentId) != null &&
            resolveDocument(ctx, documentId) != null
    }

    override fun findDocumentPath(parentDocumentId: String?, childDocumentId: String): Path {
        val ctx = context ?: throw FileNotFoundException()
        if (!resolveOrRoot(ctx, childDocumentId)) throw FileNotFoundException()
        val chain = mutableListOf(ROOT_DOC_ID)
        if (childDocumentId != ROOT_DOC_ID) {
            // docId grammar is "<prefix>/<uuid>/<segment>..."; the first two parts together form
            // the instance/world root, every further segment adds one level below it.
            val parts = childDocumentId.split('/')
            if (parts.size < 2) throw FileNotFoundException()
            var accumulated = "${parts[0]}/${parts[1]}"
            chain.add(accumulated)
            for (i in 2 until parts.size) {
                accumulated += "/${parts[i]}"
                chain.add(accumulated)
            }
        }
        // Without a parent the path starts at this provider's root; otherwise it is relative to
        // the parent and carries no root id.
        if (parentDocumentId == null) return Path(ROOT_ID, chain)
        val startIndex = chain.indexOf(parentDocumentId)
        if (startIndex < 0) throw FileNotFoundException()
        return Path(null, chain.subList(startIndex, chain.size))
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val ctx = context ?: throw FileNotFoundException()
        val resolved = resolveDocument(ctx, documentId) ?: throw FileNotFoundException()
        if (resolved.virtualRoot || resolved.file.isDirectory) throw FileNotFoundException()
        return ParcelFileDescriptor.open(resolved.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val ctx = context ?: throw FileNotFoundException()
        if (parentDocumentId == ROOT_DOC_ID) throw FileNotFoundException()
        val parent = resolveDocument(ctx, parentDocumentId) ?: throw FileNotFoundException()
        if (!parent.file.isDirectory) throw FileNotFoundException()
        val parentCanon = parent.file.canonicalFile
        val cleanName = FilesPlugin.cleanName(displayName)
        val child = uniqueChild(parentCanon, cleanName) ?: throw FileNotFoundException()
        val isDir = mimeType == Document.MIME_TYPE_DIR
        val ok = if (isDir) child.mkdir() else child.createNewFile()
        if (!ok || !isSafeChild(parentCanon, child)) throw FileNotFoundException()
        notifyParentChanged(ctx, parentDocumentId)
        return "${parent.docId}/${child.name}"
    }

    override fun deleteDocument(documentId: String) {
        val ctx = context ?: throw FileNotFoundException()
        val resolved = resolveDocument(ctx, documentId) ?: throw FileNotFoundException()
        if (resolved.virtualRoot) throw FileNotFoundException()
        if (!deleteWithoutFollowingLinks(resolved.file)) throw FileNotFoundException()
        notifyParentChanged(ctx, documentId.substringBeforeLast('/', ROOT_DOC_ID))
    }

    override fun removeDocument(documentId: String, parentDocumentId: String) {
        deleteDocument(documentId)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val ctx = context ?: throw FileNotFoundException()
        val resolved = resolveDocument(ctx, documentId) ?: throw FileNotFoundException()
        if (resolved.virtualRoot) throw FileNotFoundException()
        val parentCanon = resolved.file.parentFile?.canonicalFile ?: throw FileNotFoundException()
        val cleanName = FilesPlugin.cleanName(displayName)
        val target = File(parentCanon, cleanName)
        if (target.exists() || !resolved.file.renameTo(target) || !isSafeChild(parentCanon, target)) {
            throw FileNotFoundException()
        }
        val newDocId = documentId.substringBeforeLast('/', ROOT_DOC_ID) + "/" + target.name
        notifyParentChanged(ctx, newDocId.substringBeforeLast('/', ROOT_DOC_ID))
        return newDocId
    }

    // ----- internals -----

    private data class Resolved(
        val docId: String,
        val file: File,
        val displayName: String,
        val virtualRoot: Boolean,
    )

    private fun resolveOrRoot(ctx: Context, docId: String): Boolean =
        docId == ROOT_DOC_ID || resolveDocument(ctx, docId) != null

    private fun resolveDocument(ctx: Context, docId: String): Resolved? {
        val segs = docId.split('/')
        if (segs.size < 2) return null // every document id is at least "<prefix>/<uuid>"
        val folder = segs[0] // PREFIX_INSTANCE or PREFIX_WORLD
        val instanceId = segs[1]
        if (!UUID_RE.matches(instanceId)) return null
        val dataRoot = dataRoot(ctx)
        val (base, displayName) = when (folder) {
            PREFIX_INSTANCE -> {
                val instancesDir = File(dataRoot, "instances")
                val instanceDir = File(instancesDir, instanceId)
                if (!isSafeChild(File(dataRoot, "instances").canonicalFile, instanceDir)) return null
                val instanceCanon = instanceDir.canonicalFile
                val gameDir = safeSubdir(instanceCanon, "game") ?: return null
                val meta = readJsonField(File(instanceDir, "instance.json"), "displayName")
                gameDir to (meta ?: instanceId)
            }
            PREFIX_WORLD -> {
                val worldsDir = File(dataRoot, "worlds")
                val worldDir = File(worldsDir, instanceId)
                if (!isSafeChild(File(dataRoot, "worlds").canonicalFile, worldDir)) return null
                val worldCanon = worldDir.canonicalFile
                val mcDir = safeSubdir(worldCanon, "server/world") ?: return null
                val meta = readJsonField(File(worldDir, "world.json"), "name")
                mcDir to (meta ?: instanceId)
            }
            else -> return null
        }
        // A bare "<prefix>/<uuid>" docId stops here; otherwise walk each remaining segment with
        // the same jail re-check on every level.
        if (segs.size == 2) return Resolved("$folder/$instanceId", base, displayName, virtualRoot = true)
        var cur = base.canonicalFile
        for (i in 2 until segs.size) {
            val segment = segs[i]
            if (!isSafeSegment(segment)) return null
            val next = File(cur, segment)
            if (!next.exists() || !isSafeChild(cur, next)) return null
            cur = next.canonicalFile
        }
        return Resolved(docId, cur, cur.name, virtualRoot = false)
    }

    private fun listVirtualEntries(ctx: Context): List<Resolved> {
        val dataRoot = dataRoot(ctx)
        val out = ArrayList<Resolved>()
        val usedNamesLower = HashMap<String, Int>()
        fun uniqueName(raw: String): String {
            val base = raw.trim().ifEmpty { "Minecraft" }
            val n = (usedNamesLower.getOrDefault(base.lowercase(), 0)) + 1
            usedNamesLower[base.lowercase()] = n
            return if (n == 1) base else "$base ($n)"
        }

        // Display names come from the app's own instance.json / world.json metadata.
        val instancesDir = File(dataRoot, "instances")
        if (instancesDir.isDirectory) {
            val instancesCanon = instancesDir.canonicalFile
            val found = ArrayList<Triple<String, File, String>>()
            instancesDir.listFiles()?.forEach { child ->
                if (!UUID_RE.matches(child.name) || !child.isDirectory) return@forEach
                if (!isSafeChild(instancesCanon, child)) return@forEach
                val childCanon = child.canonicalFile
                // Folders without a "game/" subfolder are not exposed.
                val gameDir = safeSubdir(childCanon, "game") ?: return@forEach
                val meta = readJsonField(File(child, "instance.json"), "displayName")
                found += Triple(child.name, gameDir, meta ?: child.name)
            }
            found.sortBy { it.third.lowercase() }
            for ((id, dir, name) in found) {
                out += Resolved("$PREFIX_INSTANCE/$id", dir, uniqueName(name), virtualRoot = true)
            }
        }
        val worldsDir = File(dataRoot, "worlds")
        if (worldsDir.isDirectory) {
            val worldsCanon = worldsDir.canonicalFile
            val found = ArrayList<Triple<String, File, String>>()
            worldsDir.listFiles()?.forEach { child ->
                if (!UUID_RE.matches(child.name) || !child.isDirectory) return@forEach
                if (!isSafeChild(worldsCanon, child)) return@forEach
                val childCanon = child.canonicalFile
                val mcDir = safeSubdir(childCanon, "server/world") ?: return@forEach
                val meta = readJsonField(File(child, "world.json"), "name")
                found += Triple(child.name, mcDir, meta ?: child.name)
            }
            found.sortBy { it.third.lowercase() }
            for ((id, dir, name) in found) {
                out += Resolved("$PREFIX_WORLD/$id", dir, uniqueName(name), virtualRoot = true)
            }
        }
        return out
    }

    private fun includeEntry(cursor: MatrixCursor, r: Resolved) {
        val isDir = r.file.isDirectory
        val mime = if (isDir) Document.MIME_TYPE_DIR else mimeTypeOf(r.file.name)
        // Instance and world roots only accept new children; they can't be renamed or deleted.
        val flags = when {
            isDir && r.virtualRoot -> Document.FLAG_DIR_SUPPORTS_CREATE
            isDir -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_DELETE
            else -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_DELETE
        }
        cursor.newRow().apply {
            add(Document.COLUMN_DOCUMENT_ID, r.docId)
            add(Document.COLUMN_DISPLAY_NAME, r.displayName)
            add(Document.COLUMN_MIME_TYPE, mime)
            add(Document.COLUMN_FLAGS, flags)
            add(Document.COLUMN_LAST_MODIFIED, r.file.lastModified())
            add(Document.COLUMN_SIZE, if (isDir) null else r.file.length())
        }
    }

    private fun notifyParentChanged(ctx: Context, parentDocId: String) {
        val uri = DocumentsContract.buildChildDocumentsUri(authority(ctx), parentDocId)
        ctx.contentResolver.notifyChange(uri, null)
    }

    companion object {
        private const val ROOT_ID = "zalretra-games"
        const val ROOT_DOC_ID = "root"
        private const val PREFIX_INSTANCE = "instance"
        private const val PREFIX_WORLD = "world"
        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE,
            Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_AVAILABLE_BYTES,
        )
        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
        )
        private val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        private const val MAX_COLLISIONS = 1000
        private const val MAX_META_BYTES = 64 * 1024

        /** Content authority of this provider. */
        fun authority(context: Context): String = "${context.packageName}.documents"

        private fun dataRoot(context: Context): File =
            File(context.applicationInfo.dataDir).canonicalFile

        /** Returns the document id for an on-disk path inside an instance's game folder or a
         * world folder, or null. */
        fun documentIdForPath(context: Context, path: String): String? {
            if (path.isEmpty()) return null
            val dataRoot = dataRoot(context)
            val raw = try {
                File(path).canonicalFile
            } catch (_: Exception) {
                return null
            }
            if (!raw.exists()) return null
            // Try both managed-folder shapes in stable order.
            return matchBase(File(dataRoot, "instances"), "game", PREFIX_INSTANCE, raw)
                ?: matchBase(File(dataRoot, "worlds"), "server/world", PREFIX_WORLD, raw)
        }

        /**
         * Maps [targetCanon] to a docId if it lies inside `<container>/<uuid>/<subpath>`,
         * re-checking every level against the same jail rules as [resolveDocument].
         */
        private fun matchBase(
            container: File, subpath: String, prefix: String, targetCanon: File,
        ): String? {
            if (!container.isDirectory) return null
            val containerCanon = try {
                container.canonicalFile
            } catch (_: Exception) {
                return null
            }
            val containerPrefix = containerCanon.path + File.separator
            if (!targetCanon.path.startsWith(containerPrefix)) return null
            val rest = targetCanon.path.substring(containerPrefix.length)
            val instanceFolder = rest.substringBefore(File.separatorChar)
            if (!UUID_RE.matches(instanceFolder)) return null

            val baseCanon = safeSubdir(File(containerCanon, instanceFolder), subpath)?.canonicalFile ?: return null
            if (targetCanon == baseCanon) return "$prefix/$instanceFolder"
            val subPrefix = baseCanon.path + File.separator
            if (!targetCanon.path.startsWith(subPrefix)) return null
            // Re-walk each segment through the same jail check every other doc id gets, so a "..",
            // an embedded separator, or a planted symlink can't produce an escaped docId.
            val parts = targetCanon.path.substring(subPrefix.length).split(File.separatorChar)
            var cur = baseCanon
            for (seg in parts) {
                if (!isSafeSegment(seg)) return null
                val next = File(cur, seg)
                if (!isSafeChild(cur, next)) return null
                cur = next.canonicalFile
            }
            return "$prefix/$instanceFolder/${parts.joinToString("/")}"
        }

        private fun safeSubdir(parentCanon: File, subpath: String): File? {
            var cur = parentCanon
            for (seg in subpath.split('/')) {
                if (!isSafeSegment(seg)) return null
                val next = File(cur, seg)
                if (!next.isDirectory || !isSafeChild(cur, next)) return null
                cur = next.canonicalFile
            }
            return cur
        }

        private fun isSafeSegment(seg: String): Boolean =
            seg.isNotEmpty() && seg != "." && seg != ".." &&
                !seg.contains('/') && !seg.contains('\\') && !seg.contains('\u0000')

        private fun isSafeChild(parentCanon: File, child: File): Boolean = try {
            // The child's canonical path must be exactly parentCanon/name, which rejects symlinks
            // and ".." leading out of the parent.
            val rebuilt = java.io.File(parentCanon, child.name)
            child.canonicalFile == rebuilt &&
                child.canonicalFile.path.startsWith(parentCanon.path + File.separator)
        } catch (_: Exception) {
            false
        }

        /**
         * Reads one top-level string field from a small JSON metadata file. Returns null on any
         * failure (missing, too large, not valid JSON, field absent or blank).
         */
        private fun readJsonField(file: File, field: String): String? {
            if (!file.isFile || file.length() > MAX_META_BYTES) return null
            return try {
                JSONObject(file.readText(Charsets.UTF_8)).optString(field, "")
                    .trim().takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
        }

        private fun uniqueChild(parentCanon: File, baseName: String): File? {
            val direct = File(parentCanon, baseName)
            if (!direct.exists()) return direct
            val dot = baseName.lastIndexOf('.')
            val hasExt = dot > 0 && baseName.length - dot - 1 in 1..16
            val stem = if (hasExt) baseName.substring(0, dot) else baseName
            val ext = if (hasExt) baseName.substring(dot) else ""
            for (i in 1..MAX_COLLISIONS) {
                val attempt = File(parentCanon, "$stem ($i)$ext")
                if (!attempt.exists()) return attempt
            }
            return null // give up rather than reuse an existing name
        }

        private fun deleteWithoutFollowingLinks(target: File): Boolean {
            val parentCanon = target.parentFile?.canonicalFile ?: return false
            if (!isSafeChild(parentCanon, target)) return false
            if (target.isDirectory) {
                val targetCanon = target.canonicalFile
                target.listFiles()?.forEach { child ->
                    if (isSafeChild(targetCanon, child)) {
                        if (!deleteWithoutFollowingLinks(child)) return false
                    } else if (!child.delete()) {
                        return false
                    }
                }
            }
            return target.delete()
        }

        private fun mimeTypeOf(name: String): String {
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext.isEmpty()) return "application/octet-stream"
            // Minecraft-related extensions that MimeTypeMap may not know are mapped first.
            return when (ext) {
                "json", "mcmeta" -> "application/json"
                "toml", "yaml", "yml", "properties", "txt", "log", "cfg" -> "text/plain"
                "jar" -> "application/java-archive"
                "zip", "mrpack" -> "application/zip"
                "gz" -> "application/gzip"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                    ?: "application/octet-stream"
            }
        }
    }
}
