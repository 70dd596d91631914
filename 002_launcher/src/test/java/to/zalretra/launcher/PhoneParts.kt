/*
 * The parts of the phone that Robolectric lacks, for the launcher's start (LauncherStart): the
 * storage service for the app's data volume, the media store and the installer's answer to a
 * committed session. Each does the phone's work over this machine's files.
 */
package to.zalretra.launcher

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

/** The storage service, for the volume that holds the app's data folder: what it can give is its usable space. */
@Implements(StorageManager::class)
class PhoneStorageManager : ShadowStorageManager() {
    private val data get() = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir).canonicalFile

    @Implementation
    protected fun getUuidForPath(path: File): UUID =
        if (path.canonicalFile.startsWith(data)) StorageManager.UUID_DEFAULT else throw FileNotFoundException("$path is on no volume")

    @Implementation
    protected fun getAllocatableBytes(uuid: UUID): Long = if (uuid == StorageManager.UUID_DEFAULT) data.usableSpace else throw FileNotFoundException("$uuid")

    @Implementation
    protected fun allocateBytes(uuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(uuid)) throw IOException("not enough space for $bytes bytes")
    }
}

/** The installer: a committed session asks the user, through the confirm screen that its status carries. */
@Implements(PackageInstaller.Session::class)
class PhoneInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        super.commit(statusReceiver)
        val id = ReflectionHelpers.getField<Int>(this, "sessionId")
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)), null, null)
    }
}

/**
 * The media store: each row that the app inserts is a file at its relative path and name in the
 * phone's shared storage, and prints as kept once it is published (no longer pending).
 */
class PhoneMedia : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        if (row.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) {
            println("keeps ${name(row)} ${file(uri).length()} bytes")
        }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val gone = file(uri).delete()
        return if (rows.remove(ContentUris.parseId(uri)) != null || gone) 1 else 0
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    private fun name(row: ContentValues) =
        "${row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).trimEnd('/')}/${row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}"

    private fun file(uri: Uri) = File(Environment.getExternalStorageDirectory(), name(rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException("$uri")))
}
