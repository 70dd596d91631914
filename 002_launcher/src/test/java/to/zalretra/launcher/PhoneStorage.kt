/*
 * The phone's storage for LauncherStart: the system's external storage documents provider over
 * this machine's files, a document's id being the file's absolute path. The picker and the save
 * target hand back its documents, which the app names, reads, writes and deletes as on a phone.
 */
package to.zalretra.launcher

import android.Manifest
import android.content.ContentResolver
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.FileNotFoundException

class PhoneStorage : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?) = rows(projection, File(documentId))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?) =
        rows(projection, *File(parentDocumentId).listFiles().orEmpty())

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun deleteDocument(documentId: String) {
        if (!File(documentId).delete()) throw FileNotFoundException(documentId)
    }

    /** A row for each of [files]: its id, name, size, type and what may be done with it. */
    private fun rows(projection: Array<out String>?, vararg files: File) = MatrixCursor(projection ?: COLUMNS).apply {
        for (file in files) {
            if (!file.exists()) throw FileNotFoundException(file.path)
            newRow().add(Document.COLUMN_DOCUMENT_ID, file.path).add(Document.COLUMN_DISPLAY_NAME, file.name)
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE)
        }
    }

    /**
     * The phone's resolver sends every query to a provider as query arguments; Robolectric's hands
     * one with a selection on as it is, which a documents provider refuses.
     */
    @Implements(ContentResolver::class)
    class Resolver : ShadowContentResolver() {
        @Implementation
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
            val provider = getProvider(uri) ?: return super.query(uri, projection, selection, selectionArgs, sortOrder)
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
        }
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)

        /** The document of the phone's storage that [file] is. */
        fun document(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, file.absolutePath)

        /** The provider as the system declares it: exported, granting and kept to MANAGE_DOCUMENTS. */
        fun info() = ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
    }
}
