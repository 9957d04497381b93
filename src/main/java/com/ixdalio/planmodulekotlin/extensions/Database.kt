/*
 * Opens the plan module's SQLite database through Anko and creates the local progress table from
 * LocalProgressTable's column names on first open. Every Context gets a `database` property that
 * returns one shared helper per application context. The parseOpt extension lets a select query be
 * read with a plain lambda over the column map instead of a MapRowParser object.
 */
package com.ixdalio.planmodulekotlin.extensions

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.SelectQueryBuilder
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.parseOpt as parseOptRow

/** The plan module's database: chapter positions kept on the device. */
class PlanDatabaseOpenHelper private constructor(private val context: Context) :
    ManagedSQLiteOpenHelper(context, "plan_module.db", null, 1) {

    /**
     * Holds the last helper made; getInstance replaces it when it is asked with a different
     * application context.
     */
    companion object {
        private var instance: PlanDatabaseOpenHelper? = null

        /** One helper per application. */
        @Synchronized
        fun getInstance(context: Context): PlanDatabaseOpenHelper {
            // The helper keeps only the application context, so an Activity passed in is not held
            // by it.
            val app = context.applicationContext
            // Reuses the cached helper only when it was built for this same application context
            // (an identity check); otherwise builds a new one and caches it.
            return instance?.takeIf { it.context === app } ?: PlanDatabaseOpenHelper(app).also { instance = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The true flag makes creation if-not-exists, so the call leaves an existing table as it
        // is.
        db.createTable(
            LocalProgressTable.TABLE_NAME, true,
            LocalProgressTable.ID to INTEGER + PRIMARY_KEY,
            LocalProgressTable.PLAN_ID to TEXT,
            LocalProgressTable.COURSE_ID to TEXT,
            LocalProgressTable.CHAPTER_ID to TEXT,
            LocalProgressTable.LOGIN_NAME to TEXT,
            LocalProgressTable.LOCATION to REAL,
            LocalProgressTable.UPLOADED to INTEGER,
            LocalProgressTable.STATUS to TEXT
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/**
 * Each read goes through the synchronized getInstance and gets back the cached helper.
 */
val Context.database: PlanDatabaseOpenHelper
    get() = PlanDatabaseOpenHelper.getInstance(this)

/** The query's only row built by [parser] from its column map, or null for none. */
fun <T : Any> SelectQueryBuilder.parseOpt(parser: (Map<String, Any?>) -> T): T? =
    parseOptRow(object : MapRowParser<T> {
        // Anko's parseOpt returns null for an empty result and throws when the query yields more
        // than one row.
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })
