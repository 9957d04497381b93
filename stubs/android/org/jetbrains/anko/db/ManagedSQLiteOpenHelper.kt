// Stand-in for Anko's ManagedSQLiteOpenHelper (org.jetbrains.anko.db, not served by any registry):
// only the members this app needs (the constructor and use { }).
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A SQLiteOpenHelper whose database is opened by [use] and closed again when the last running
 * use block ends, so callers never close it themselves. Nested and concurrent use blocks share
 * one open database.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openUses = 0

    @Synchronized
    private fun openForUse(): SQLiteDatabase {
        val db = writableDatabase
        openUses++
        return db
    }

    @Synchronized
    private fun endUse() {
        openUses--
        if (openUses == 0) close()
    }

    /** Runs [f] on the writable database and returns its result; SQLite errors propagate. */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = openForUse()
        try {
            return db.f()
        } finally {
            endUse()
        }
    }
}
