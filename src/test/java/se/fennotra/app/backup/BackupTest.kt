/*
 * Checks the JSON answers of the bridge's backup calls. With no folder, backupNow fails with the
 * no-folder string; with a stub folder it writes fennotra-backup.json, plain or sealed according
 * to the stored backupPassphrase, and backupRead opens it again.
 */
package se.fennotra.app.backup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.fennotra.app.R
import se.fennotra.app.registeredAppBridge
import se.fennotra.stubs.DocumentStorage

/** J30: backups through the registered AppBridge into the folder MainActivity hands to Backup.setFolder. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bridge = registeredAppBridge()

    @Test
    fun withoutAFolderNothingIsWritten() {
        // Forgets any folder an earlier test set, so the answer must be the no-folder error.
        bridge.backupForget()
        val answer = JSONObject(bridge.backupNow())
        assertFalse(answer.getBoolean("ok"))
        assertEquals(app.getString(R.string.backup_no_folder), answer.getString("error"))
    }

    @Test
    fun aBackupReadsBackPlainAndSealed() {
        DocumentStorage.install()
        Backup.setFolder(app, DocumentStorage.tree("Backups"))
        // An empty passphrase value gives a plain file whose items read back as they were stored.
        bridge.setItems("""{"goals:sv":{"resetHour":4},"backupPassphrase":{"value":""}}""")
        assertTrue(JSONObject(bridge.backupNow()).getBoolean("ok"))
        val plain = JSONObject(bridge.backupRead())
        assertFalse(plain.getBoolean("sealed"))
        assertEquals(4, plain.getJSONObject("items").getJSONObject("goals:sv").getInt("resetHour"))

        bridge.setItems("""{"backupPassphrase":{"value":"a long passphrase"}}""")
        assertTrue(JSONObject(bridge.backupNow()).getBoolean("sealed"))
        val file = DocumentStorage.file("Backups/fennotra-backup.json").readText()
        // Sealed, the stored values do not appear in the file's text, yet backupRead with the same
        // passphrase still returns them.
        assertFalse(file.contains("resetHour"))
        val opened = JSONObject(bridge.backupRead())
        assertTrue(opened.getBoolean("sealed"))
        assertEquals(4, opened.getJSONObject("items").getJSONObject("goals:sv").getInt("resetHour"))

        // Under another passphrase the sealed file does not open.
        bridge.setItems("""{"backupPassphrase":{"value":"another one"}}""")
        assertEquals(app.getString(R.string.backup_file_not_opened), JSONObject(bridge.backupRead()).getString("error"))
    }
}
