/*
 * Persists call history in a SQLite table keyed by call id, so writing the same call again
 * replaces its row. upsert and upsertAll keep a previously stored name when the incoming one is
 * blank, then cut the table to the newest 500 rows. Status and name can be patched in place, and
 * list reads rows newest first. All public methods synchronize on the object and share one lazily
 * created helper.
 */
package io.callevan.callcenter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

object CallHistoryStore {
    /**
     * Cap used both to trim the table after inserts and to limit list results.
     */
    private const val MAX_ITEMS = 500
    /**
     * Created on first database access and reused afterwards; only touched from synchronized
     * methods.
     */
    private var helper: Helper? = null

    @Synchronized
    fun upsert(context: Context, item: CallHistoryItem) {
        val db = database(context)
        val values = ContentValues().apply {
            put("call_id", item.bitrixCallId)
            put("direction", item.direction)
            put("phone", item.phone)
            put("status", item.status)
            put("created_at", item.createdAt)
            // CONFLICT_REPLACE rewrites the whole row, so a blank name would erase a stored one;
            // the old name is read first and carried over.
            put("name", item.name.ifBlank { storedName(db, item.bitrixCallId) })
        }
        db.insertWithOnConflict(
            "call_history",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Drops rows beyond the 500 newest by created_at after every insert.
        trim(context)
    }

    @Synchronized
    fun upsertAll(context: Context, items: List<CallHistoryItem>) {
        val db = database(context)
        // One transaction for the batch: if any insert throws, setTransactionSuccessful is skipped
        // and endTransaction rolls every row back.
        db.beginTransaction()
        try {
            items.forEach { item ->
                val values = ContentValues().apply {
                    put("call_id", item.bitrixCallId)
                    put("direction", item.direction)
                    put("phone", item.phone)
                    put("status", item.status)
                    put("created_at", item.createdAt)
                    put("name", item.name.ifBlank { storedName(db, item.bitrixCallId) })
                }
                db.insertWithOnConflict(
                    "call_history",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        trim(context)
    }

    @Synchronized
    fun updateStatus(context: Context, callId: String, status: String) {
        // A blank id is skipped; an unknown id updates zero rows without error.
        if (callId.isBlank()) return
        database(context).update(
            "call_history",
            ContentValues().apply { put("status", status) },
            "call_id = ?",
            arrayOf(callId),
        )
    }

    @Synchronized
    fun updateName(context: Context, callId: String, name: String) {
        // A blank name is ignored so it never overwrites a stored name.
        if (callId.isBlank() || name.isBlank()) return
        database(context).update(
            "call_history",
            ContentValues().apply { put("name", name) },
            "call_id = ?",
            arrayOf(callId),
        )
    }

    @Synchronized
    fun list(context: Context): List<CallHistoryItem> {
        val rows = mutableListOf<CallHistoryItem>()
        // Newest first and capped at MAX_ITEMS, which the created_at index serves.
        database(context).query(
            "call_history",
            arrayOf("call_id", "direction", "phone", "status", "created_at", "name"),
            null,
            null,
            null,
            null,
            "created_at DESC",
            MAX_ITEMS.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += CallHistoryItem(
                    bitrixCallId = cursor.getString(0),
                    direction = cursor.getString(1),
                    phone = cursor.getString(2),
                    status = cursor.getString(3),
                    createdAt = cursor.getLong(4),
                    name = cursor.getString(5).orEmpty(),
                )
            }
        }
        return rows
    }

    private fun trim(context: Context) {
        // Keeps the call ids of the 500 newest rows and deletes the rest; with 503 rows, the 3
        // oldest go.
        database(context).execSQL(
            "DELETE FROM call_history WHERE call_id NOT IN (SELECT call_id FROM call_history ORDER BY created_at DESC LIMIT $MAX_ITEMS)"
        )
    }

    private fun database(context: Context): SQLiteDatabase {
        // Uses the application context so the cached helper does not hold the caller's Context.
        val current = helper ?: Helper(context.applicationContext).also { helper = it }
        return current.writableDatabase
    }

    /**
     * Returns the stored name for callId, or an empty string for a blank id or no matching row.
     */
    private fun storedName(db: SQLiteDatabase, callId: String): String {
        if (callId.isBlank()) return ""
        db.query(
            "call_history",
            arrayOf("name"),
            "call_id = ?",
            arrayOf(callId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
        }
        return ""
    }

    /**
     * Schema version 2; a fresh install gets the name column in onCreate, older installs get it
     * through onUpgrade.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "callcenter24.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE call_history (" +
                    "call_id TEXT PRIMARY KEY, " +
                    "direction TEXT NOT NULL, " +
                    "phone TEXT NOT NULL, " +
                    "status TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "name TEXT NOT NULL DEFAULT ''" +
                    ")"
            )
            db.execSQL("CREATE INDEX call_history_created_at ON call_history(created_at DESC)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                // Adds the name column introduced in version 2; existing rows get the empty-string
                // default.
                db.execSQL("ALTER TABLE call_history ADD COLUMN name TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
