package se.fennotra.app.backup

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The folder a learner would pick: a directory served as a document tree the way the system's
 * documents providers answer DocumentsContract (query, create). Robolectric runs no such provider,
 * and its resolver queries providers in a form DocumentsProvider itself refuses.
 */
class FolderProvider : ContentProvider() {
    private fun file(id: String) = File(context!!.cacheDir, "picked/$id")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE)
        val ids = if (uri.lastPathSegment == "children") file(id).list().orEmpty().map { "$id/$it" } else listOf(id).filter { file(it).exists() }
        return MatrixCursor(columns).apply {
            for (each in ids) {
                val f = file(each)
                addRow(columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> each
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/json"
                        Document.COLUMN_FLAGS -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        else -> null
                    }
                })
            }
        }
    }

    // DocumentsContract.createDocument arrives as this call.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>("uri")!!
        val id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
        file(id).createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "se.fennotra.test.documents"

        /**
         * Registers the provider and answers the tree Uri of its empty folder, as the system picker
         * would. The file [name] in it is read and written through streams given to Robolectric's
         * resolver: closing a provider's ParcelFileDescriptor needs java.io opened to Robolectric.
         */
        fun pick(context: Context, name: String): Uri {
            val dir = File(context.cacheDir, "picked/Backups").apply { deleteRecursively(); mkdirs() }
            Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
            val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Backups")
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "Backups/$name")
            shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(File(dir, name)) }
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(File(dir, name)) }
            return tree
        }
    }
}
