/*
 * The files plugin's jobs run from MainActivity through the plugin runtime, the picker's answers
 * coming back as activity results, and the documents provider as the system file app uses it.
 */
package to.zalretra.launcher.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.MainActivity
import to.zalretra.launcher.R
import java.io.File
import java.io.FileNotFoundException
import java.io.ByteArrayOutputStream

/**
 * Each test starts MainActivity, runs a "files" plugin command through activity.plugins.run and
 * compares the outcome string, "resolved " followed by a JSON object.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val data get() = File(app.applicationInfo.dataDir)
    /**
     * Instance game folders sit at instances/<id>/game and world folders at
     * worlds/<id>/server/world, their description files one or two levels above.
     */
    private val game get() = File(data, "instances/$INSTANCE/game")
    private val world get() = File(data, "worlds/$WORLD/server/world")
    private val authority = "to.zalretra.launcher.documents"
    private val resolver get() = app.contentResolver

    @Before
    fun folders() {
        game.mkdirs()
        // The names written here are the ones the documents provider lists for the root: Alpha for
        // the instance, Home for the world.
        File(game.parentFile, "instance.json").writeText("""{"displayName":"Alpha"}""")
        world.mkdirs()
        File(world.parentFile!!.parentFile, "world.json").writeText("""{"name":"Home"}""")
        File(world, "level.dat").writeText("level")
        // The startup initializers run and the documents provider is created before any activity
        // starts, so resolver calls on its authority reach it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        Robolectric.buildContentProvider(LauncherDocumentsProvider::class.java).create()
    }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * answer gives the plugin call's outcome as a string; the !! fails the test when there is
     * none.
     */
    private fun run(activity: MainActivity, command: String, json: String = "{}") =
        answer(activity.plugins.run("files", command, json))!!

    private fun json(outcome: String) = JSONObject(outcome.removePrefix("resolved "))

    /** Runs a command that opens a picker and answers it with [chosen]. */
    private fun chooseWith(activity: MainActivity, command: String, json: String, chosen: Uri): String {
        // The command runs first so the picker is started; its request is then answered with
        // RESULT_OK and the chosen URI, and only then is the outcome read.
        val invoke = activity.plugins.run("files", command, json)
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(chosen))
        return answer(invoke)!!
    }

    /**
     * Ids are relative: "world/<WORLD>/level.dat" names level.dat in that world's server/world
     * folder, as the read in the provider test shows.
     */
    private fun document(id: String) = DocumentsContract.buildDocumentUri(authority, id)

    @Test
    fun pickCopiesTheChosenDocumentAndRefusesOneTooLarge() {
        val activity = start()
        // The chosen document is copied into the cache's picked folder and that copy's path
        // returned.
        val picked = json(chooseWith(activity, "pick", "{}", document("world/$WORLD/level.dat")))
        assertEquals("level", File(picked.getString("path")).readText())
        assertTrue(picked.getString("path").startsWith(File(app.cacheDir, "picked").path))
        // level.dat holds five bytes, over the limit of 2, so the second pick is refused with
        // too_large.
        assertEquals("resolved {\"problem\":\"too_large\"}",
            chooseWith(activity, "pick", """{"limit":2}""", document("world/$WORLD/level.dat")))
    }

    @Test
    fun saveFillsTheChosenDocumentAndForgetDropsOne() {
        val activity = start()
        // save answers with a staging path and a document number; the test writes the staging
        // file, and fill copies it into out.txt.
        val target = DocumentsContract.createDocument(resolver, document("world/$WORLD"), "text/plain", "out.txt")!!
        val saved = json(chooseWith(activity, "save", """{"name":"out.txt"}""", target))
        File(saved.getString("path")).writeText("staged")
        assertEquals("resolved {}", run(activity, "fill", """{"document":${saved.getInt("document")},"path":"${saved.getString("path")}"}"""))
        assertEquals("staged", File(world, "out.txt").readText())
        val dropped = DocumentsContract.createDocument(resolver, document("world/$WORLD"), "text/plain", "drop.txt")!!
        val second = json(chooseWith(activity, "save", "{}", dropped))
        // forget takes the number from a second save and the chosen file is deleted.
        assertEquals("resolved {}", run(activity, "forget", """{"document":${second.getInt("document")}}"""))
        assertFalse(File(world, "drop.txt").exists())
    }

    @Test
    fun storageOpensSettingsAndAllocateReportsFreeSpace() {
        val activity = start()
        // storage opens the system's manage storage screen; allocate answers with a made field and
        // the free bytes.
        assertEquals("resolved {\"opened\":true}", run(activity, "storage"))
        assertEquals(android.os.storage.StorageManager.ACTION_MANAGE_STORAGE, shadowOf(activity).nextStartedActivity.action)
        val allocated = json(run(activity, "allocate", """{"bytes":1024}"""))
        assertTrue(allocated.has("made") && allocated.getLong("free") > 0)
    }

    @Test
    fun placeSweepsOldSharesAndShareOffersThroughTheFileProvider() {
        // A stale share folder: its time is set to zero after the file inside is written, since
        // writing the file would give the folder a new time.
        val old = File(app.cacheDir, "share/old/x.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        old.parentFile!!.setLastModified(0)
        val activity = start()
        // place must sweep the stale folder and return a path for a.txt, which the test then
        // creates itself.
        val placed = json(run(activity, "place", """{"name":"a.txt"}"""))
        assertFalse(old.exists())
        File(placed.getString("path")).apply { parentFile!!.mkdirs(); writeText("shared") }
        assertEquals("resolved {}", run(activity, "share", """{"path":"${placed.getString("path")}","type":"text/plain"}"""))
        // share starts a chooser whose EXTRA_INTENT carries the send intent; its stream must be a
        // FileProvider URI that reads back the shared text.
        @Suppress("DEPRECATION")
        val stream = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("to.zalretra.launcher.fileprovider", stream.authority)
        assertEquals("shared", resolver.openInputStream(stream)!!.reader().readText())
        assertEquals("resolved {\"problem\":\"failed\"}", run(activity, "share", """{"path":"${File(world, "level.dat")}"}"""))
    }

    @Test
    fun galleryStoresAPictureInTheSharedPictures() {
        val picture = File(app.filesDir, "shot.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val written = ByteArrayOutputStream()
        // The stream is tied to row 1 of the primary images collection, so the bytes the app
        // writes to its first inserted row land in written.
        shadowOf(resolver).registerOutputStream(Uri.parse("$collection/1"), written)
        assertEquals("resolved {\"saved\":true}", run(start(), "gallery", """{"path":"$picture","name":"shot.png"}"""))
        val entry = shadowOf(resolver).insertStatements.single().contentValues
        assertEquals("Pictures/Zalretra Launcher", entry.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(listOf<Byte>(1, 2, 3), written.toByteArray().toList())
    }

    @Test
    fun aFileOpenedWithTheAppIsHandedOutOnce() {
        val file = File(app.filesDir, "notes.txt").apply { parentFile!!.mkdirs(); writeText("notes") }
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        var outcome = "resolved {}"
        // opened is polled up to 200 times, 10 ms apart (about two seconds), until it stops
        // answering the empty object.
        for (i in 0 until 200) { outcome = run(activity, "opened"); if (outcome != "resolved {}") break; Thread.sleep(10) }
        assertEquals("notes", File(json(outcome).getString("path")).readText())
        assertEquals("resolved {}", run(activity, "opened"))
    }

    @Test
    fun openFolderOpensAWorldFolderAndRefusesOneOutside() {
        val activity = start()
        // Either opened or fallback passes, but both must start an activity whose data is the
        // world folder's document URI.
        assertTrue(run(activity, "openFolder", """{"path":"$world"}""").matches(Regex(".*\"(opened|fallback)\".*")))
        assertEquals(document("world/$WORLD"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("resolved {\"status\":\"unavailable\"}", run(activity, "openFolder", """{"path":"${app.filesDir}"}"""))
    }

    @Test
    fun documentsProviderListsReadsWritesCreatesRenamesAndDeletes() {
        val activity = start()
        val root = resolver.query(DocumentsContract.buildRootsUri(authority), null, null as android.os.Bundle?, null)!!.apply { moveToFirst() }
        // The root's icon must be the launcher mipmap, and getDrawable shows it resolves.
        val icon = root.getInt(root.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_ICON))
        assertEquals(R.mipmap.ic_launcher, icon)
        assertNotNull(activity.getDrawable(icon))
        val rows = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, "root"), null, null as android.os.Bundle?, null)!!
        // generateSequence ends at the first null, that is once moveToNext has no further row.
        val listed = generateSequence { if (rows.moveToNext()) rows.getString(rows.getColumnIndexOrThrow("document_id")) to rows.getString(rows.getColumnIndexOrThrow("_display_name")) else null }.toList()
        // The root lists the instance before the world, each named from the description file
        // written in folders().
        assertEquals(listOf("instance/$INSTANCE" to "Alpha", "world/$WORLD" to "Home"), listed)
        assertEquals("level", resolver.openInputStream(document("world/$WORLD/level.dat"))!!.reader().readText())
        val made = DocumentsContract.createDocument(resolver, document("instance/$INSTANCE"), "text/plain", "new.txt")!!
        resolver.openOutputStream(made, "wt")!!.use { it.write("written".toByteArray()) }
        assertEquals("written", File(game, "new.txt").readText())
        val renamed = DocumentsContract.renameDocument(resolver, made, "old.txt")!!
        assertTrue(File(game, "old.txt").exists() && !File(game, "new.txt").exists())
        assertTrue(DocumentsContract.deleteDocument(resolver, renamed))
        assertFalse(File(game, "old.txt").exists())
        // Each id must fail with FileNotFoundException: one climbing to the files folder with ..,
        // one whose world part is not a UUID, one naming the world's id as an instance; an open
        // that succeeds throws AssertionError, which the catch lets through.
        for (outside in listOf("world/$WORLD/../../../../files", "world/not-a-uuid", "instance/$WORLD")) {
            try { resolver.openInputStream(document(outside)); throw AssertionError(outside) } catch (_: FileNotFoundException) {}
        }
    }

    /**
     * Fixed UUIDs name the folders and appear in document ids; WORLD also serves as an instance id
     * that has no folder.
     */
    companion object {
        const val INSTANCE = "0b9a3c52-6f1e-4d2a-9c7b-1e2f3a4b5c6d"
        const val WORLD = "7d6c5b4a-3f2e-4d1c-8b0a-9f8e7d6c5b4a"
    }
}
