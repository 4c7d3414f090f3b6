/*
 * Implements StoreRows.Sql over one SQLite file, opened or created on construction with
 * write-ahead logging turned off. Queries hand each row to the callback as a list of column
 * strings.
 */
package se.fennotra.app

import android.database.sqlite.SQLiteDatabase
import java.io.File

class AndroidSql(file: File) : StoreRows.Sql {
    private val db: SQLiteDatabase =
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            disableWriteAheadLogging()
        }

    override fun exec(statement: String, vararg args: Any) {
        if (args.isEmpty()) {
            db.execSQL(statement)
        } else {
            db.execSQL(statement, args)
        }
    }

    override fun query(query: String, args: Array<String>, each: (List<String?>) -> Unit) {
        db.rawQuery(query, args).use { cursor ->
            while (cursor.moveToNext()) {
                val row = ArrayList<String?>(cursor.columnCount)
                for (index in 0 until cursor.columnCount) {
                    // A non-text column comes back as its string form, and SQL NULL stays null.
                    row.add(cursor.getString(index))
                }
                each(row)
            }
        }
    }

    override fun transaction(block: () -> Unit) {
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            // If block throws, the transaction ends without being marked successful, so its
            // changes roll back and the exception propagates.
            db.endTransaction()
        }
    }
}
