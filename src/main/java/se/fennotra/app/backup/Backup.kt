package se.fennotra.app.backup

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import se.fennotra.app.Drawers
import se.fennotra.app.NativeStore
import se.fennotra.app.R
import se.fennotra.app.UiLanguage
import se.fennotra.app.sync.SettingsSync

/**
 * Log tag; private, so visible only inside this file.
 */
private const val TAG = "fennotra"

/**
 * Backups of the store into the folder the learner picked (a document-tree grant that
 * MainActivity hands to [setFolder]): one JSON file, rewritten on each backup and sealed by
 * [Seal] under the store's backupPassphrase when one is set. Answers are JSON: ok, or ok false
 * with the error to show.
 */
object Backup {
    private const val FILE = "fennotra-backup.json"
    private const val KIND = "fennotra-backup"
    private const val PREFS = "shell"
    private const val FOLDER = "backupFolder"
    private const val AT = "backupAt"
    // After a change the store is backed up once this long has passed; later changes ride along.
    private const val QUIET_MS = 5 * 60_000L
    private const val GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    private val writer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "fennotra-backup").apply { isDaemon = true }
    }
    @Volatile private var queued = false

    /** Backs the store up a while after it changes, once a folder has been picked. */
    fun install(app: Application) {
        NativeStore.of(app).onWrite = {
            if (!queued && folder(app) != null) {
                queued = true
                writer.schedule({ queued = false; write(app) }, QUIET_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Keeps the picked folder, and its grant across restarts, in place of any earlier one. */
    fun setFolder(context: Context, uri: Uri) {
        val resolver = context.contentResolver
        folder(context)?.takeIf { it != uri }?.let { runCatching { resolver.releasePersistableUriPermission(it, GRANT) } }
        // Without a persistable grant the folder still serves until the app stops.
        runCatching { resolver.takePersistableUriPermission(uri, GRANT) }
            .onFailure { Log.w(TAG, "backup folder grant not kept", it) }
        prefs(context).edit().putString(FOLDER, uri.toString()).remove(AT).apply()
    }

    /** Lets the folder and its grant go. */
    fun forgetFolder(context: Context) {
        folder(context)?.let { runCatching { context.contentResolver.releasePersistableUriPermission(it, GRANT) } }
        prefs(context).edit().remove(FOLDER).remove(AT).apply()
    }

    /** The folder's name (null when none is picked), the last backup's time and whether backups are sealed. */
    fun info(context: Context): JSONObject {
        val json = JSONObject().put("picked", folder(context) != null)
            .put("at", prefs(context).getLong(AT, 0L)).put("sealed", passphrase(context) != null)
        openFolder(context).fold({ json.put("folder", it.name ?: JSONObject.NULL) }, {
            json.put("folder", JSONObject.NULL)
            if (folder(context) != null) json.put("error", it.message)
        })
        return json
    }

    /** Writes the store, safety rows left out, into the folder's backup file. */
    @Synchronized
    fun write(context: Context): JSONObject {
        val dir = openFolder(context).getOrElse { return failed(it.message) }
        val at = System.currentTimeMillis()
        val items = JSONObject(NativeStore.of(context).getText(null))
        items.keys().asSequence().filter(Drawers::isSafetyKey).toList().forEach { items.remove(it) }
        val plain = JSONObject().put("kind", KIND).put("v", 1).put("at", at).put("items", items).toString()
        val passphrase = passphrase(context)
        val bytes = (passphrase?.let { Seal.seal(plain, it).toString() } ?: plain).toByteArray(Charsets.UTF_8)
        val file = dir.findFile(FILE) ?: dir.createFile("application/json", FILE)
            ?: return failed(context, R.string.backup_file_not_created)
        // "wt" truncates, so a shorter backup leaves nothing of the last one behind.
        val out = runCatching { context.contentResolver.openOutputStream(file.uri, "wt") }.getOrNull()
            ?: return failed(context, R.string.backup_file_not_opened)
        runCatching { out.use { it.write(bytes) } }.onFailure {
            Log.w(TAG, "backup not written", it)
            return failed(context, R.string.backup_not_written)
        }
        prefs(context).edit().putLong(AT, at).apply()
        return JSONObject().put("ok", true).put("at", at).put("sealed", passphrase != null).put("bytes", bytes.size)
    }

    /** The backup in the folder, opened under the passphrase when it was sealed: kind, v, at and items. */
    fun readAll(context: Context): JSONObject {
        val dir = openFolder(context).getOrElse { return failed(it.message) }
        val file = dir.findFile(FILE)?.takeIf { it.isFile } ?: return failed(context, R.string.backup_file_not_opened)
        return runCatching {
            val text = context.contentResolver.openInputStream(file.uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = JSONObject(text)
            // A sealed file carries the KDF's name; a plain one is the backup itself.
            val sealed = json.has("kdf")
            val backup = if (!sealed) json else JSONObject(Seal.open(json, passphrase(context) ?: error("no passphrase")))
            require(backup.optString("kind") == KIND) { "not a backup" }
            backup.put("ok", true).put("sealed", sealed)
        }.getOrElse {
            Log.w(TAG, "backup not read", it)
            failed(context, R.string.backup_file_not_opened)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun folder(context: Context): Uri? = prefs(context).getString(FOLDER, null)?.let(Uri::parse)

    /** The picked folder, or a failure whose message tells why there is none to use. */
    private fun openFolder(context: Context): Result<DocumentFile> {
        val strings = UiLanguage.strings(context)
        val uri = folder(context) ?: return Result.failure(Exception(strings.getString(R.string.backup_no_folder)))
        // A folder whose grant is gone or that was removed no longer reads as a directory.
        val dir = runCatching { DocumentFile.fromTreeUri(context, uri) }.getOrNull()?.takeIf { it.isDirectory }
        return dir?.let { Result.success(it) } ?: Result.failure(Exception(strings.getString(R.string.backup_folder_unopened)))
    }

    private fun passphrase(context: Context): String? =
        NativeStore.of(context).get(listOf(SettingsSync.PASSPHRASE_KEY)).optJSONObject(SettingsSync.PASSPHRASE_KEY)
            ?.optString("value")?.takeIf { it.isNotEmpty() }

    private fun failed(context: Context, error: Int) = failed(UiLanguage.strings(context).getString(error))

    private fun failed(error: String?) = JSONObject().put("ok", false).put("error", error ?: "")
}
