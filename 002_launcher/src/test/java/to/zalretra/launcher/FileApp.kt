/*
 * The system's file app for LauncherStart, on the launcher's own documents provider: it opens the
 * provider's root, goes into folders and reads, writes, makes, renames and deletes documents there
 * through the ContentResolver and DocumentsContract, listing the folder again after each change.
 */
package to.zalretra.launcher

import android.content.Context
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import to.zalretra.launcher.files.LauncherDocumentsProvider

class FileApp(context: Context) {
    private val resolver = context.contentResolver
    private val authority = LauncherDocumentsProvider.authority(context)
    /** The folder last listed, and the document id of each name it listed. */
    private var folder = ""
    private val listed = mutableMapOf<String, String>()

    /** Lists the folder [id] as "  lists <name>" lines; the words below act in it. */
    fun list(id: String) {
        folder = id
        listed.clear()
        val children = DocumentsContract.buildChildDocumentsUri(authority, id)
        resolver.query(children, arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_DOCUMENT_ID), null as Bundle?, null)
            ?.use { while (it.moveToNext()) { listed[it.getString(0)] = it.getString(1); println("  lists ${it.getString(0)}") } }
    }

    /** "browse" lists the provider's root, "browse <name>" a folder listed last. */
    fun browse(name: String) {
        if (name.isNotEmpty()) return listed[name]?.let { list(it) } ?: println("refused $name")
        resolver.query(DocumentsContract.buildRootsUri(authority), arrayOf(DocumentsContract.Root.COLUMN_DOCUMENT_ID), null as Bundle?, null)
            ?.use { if (it.moveToFirst()) list(it.getString(0)) }
    }

    /**
     * "read <name>" prints a listed file's text; "edit <name> <text>", "new <name>" (a folder if it
     * ends in "/"), "rename <name> <new>" and "delete <name>" change the folder, which lists again.
     * What the provider refuses, or a name not listed, prints "refused <name>".
     */
    fun act(word: String, rest: String) {
        // A listed name may hold spaces: edit and rename take the longest one their words start with.
        val name = if (word != "edit" && word != "rename") rest
            else listed.keys.filter { rest.startsWith("$it ") }.maxByOrNull { it.length } ?: rest.substringBefore(" ")
        val text = rest.removePrefix(name).removePrefix(" ")
        val done = try {
            val uri = DocumentsContract.buildDocumentUri(authority, if (word == "new") folder else listed.getValue(name))
            when (word) {
                "read" -> resolver.openInputStream(uri)!!.use { println("$name: ${it.reader().readText().trim()}") }
                "edit" -> resolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
                "new" -> DocumentsContract.createDocument(resolver, uri,
                    if (name.endsWith("/")) Document.MIME_TYPE_DIR else "application/octet-stream", name.removeSuffix("/"))
                "rename" -> DocumentsContract.renameDocument(resolver, uri, text)
                else -> DocumentsContract.deleteDocument(resolver, uri).takeIf { it }
            } != null
        } catch (_: Exception) {
            false
        }
        if (!done) println("refused $name")
        if (word != "read") list(folder)
    }
}
