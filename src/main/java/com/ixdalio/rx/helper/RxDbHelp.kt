/*
 * Stores play records in one SQLite table whose unique key is courseId, packageId, chapterId and
 * sectionId. save inserts a row, and the ON CONFLICT REPLACE clause removes any row with the same
 * key, so the new row gets a fresh rowid. Lookups sort by rowid descending and take one row, so
 * getRecordById returns the section saved most recently for a course. getHelper gives out one
 * shared helper per application context.
 */
package com.ixdalio.rx.helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixdalio.rx.entity.CourseRecord

/**
 * The app's SQLite database: one record per course, package, chapter and section. Saving a
 * record replaces the one with the same key, so the last saved record of a course is its newest
 * row.
 */
class RxDbHelp private constructor(private val app: Context) : SQLiteOpenHelper(app, "rx.db", null, 1) {

    companion object {
        private const val TABLE = "course_record"

        @Volatile
        private var instance: RxDbHelp? = null

        /** The one helper of the running application. */
        fun getHelper(context: Context): RxDbHelp = synchronized(this) {
            // The cached helper is reused only when it was built on this same application context;
            // otherwise a new one is built and cached. The lock keeps two threads from building
            // two helpers at once.
            instance?.takeIf { it.app === context.applicationContext }
                ?: RxDbHelp(context.applicationContext).also { instance = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // This runs only when the database file is first created. Column names match
        // CourseRecord's field names, and both save and read use those names.
        db.execSQL(
            "CREATE TABLE $TABLE (courseId TEXT NOT NULL, courseName TEXT, courseLogo TEXT, " +
                "packageId TEXT NOT NULL, chapterId TEXT NOT NULL, sectionId TEXT NOT NULL, courseLength TEXT, " +
                "playPosition REAL, playProgress TEXT, create_time TEXT, " +
                "UNIQUE (courseId, packageId, chapterId, sectionId) ON CONFLICT REPLACE)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun save(record: CourseRecord) {
        val values = ContentValues().apply {
            put("courseId", record.courseId)
            put("courseName", record.courseName)
            put("courseLogo", record.courseLogo)
            put("packageId", record.packageId)
            put("chapterId", record.chapterId)
            put("sectionId", record.sectionId)
            put("courseLength", record.courseLength)
            // playPosition is stored in a REAL column so fractional seconds are kept.
            put("playPosition", record.playPosition)
            put("playProgress", record.playProgress)
            put("create_time", record.create_time)
        }
        // Because of the REPLACE clause, inserting an existing key deletes the old row and adds a
        // new one. The record therefore moves to the top of the rowid order that query reads.
        writableDatabase.insert(TABLE, null, values)
    }

    /** The record of one section of a course, or null. */
    fun getCourseRecordByCourseIdChapterIdSectionId(courseId: String, chapterId: String, sectionId: String,
                                                     packageId: String): CourseRecord? =
        query("courseId = ? AND chapterId = ? AND sectionId = ? AND packageId = ?",
            arrayOf(courseId, chapterId, sectionId, packageId))

    /** The course's last saved record, or null. */
    fun getRecordById(courseId: String, packageId: String): CourseRecord? =
        query("courseId = ? AND packageId = ?", arrayOf(courseId, packageId))

    fun clear() {
        // Deletes every row but keeps the table.
        writableDatabase.delete(TABLE, null, null)
    }

    /**
     * Values are bound to the ? placeholders rather than written into the SQL. Ordering by "rowid
     * DESC" with limit "1" picks the newest matching row, and use closes the cursor even if
     * reading throws.
     */
    private fun query(where: String, args: Array<String>): CourseRecord? =
        readableDatabase.query(TABLE, null, where, args, null, null, "rowid DESC", "1").use { cursor ->
            if (cursor.moveToFirst()) read(cursor) else null
        }

    private fun read(cursor: Cursor) = CourseRecord().apply {
        courseId = cursor.getString(cursor.getColumnIndexOrThrow("courseId"))
        // Optional columns fall back to "" when NULL; the key columns are NOT NULL and are read
        // directly.
        courseName = cursor.getString(cursor.getColumnIndexOrThrow("courseName")) ?: ""
        courseLogo = cursor.getString(cursor.getColumnIndexOrThrow("courseLogo")) ?: ""
        packageId = cursor.getString(cursor.getColumnIndexOrThrow("packageId"))
        chapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"))
        sectionId = cursor.getString(cursor.getColumnIndexOrThrow("sectionId"))
        courseLength = cursor.getString(cursor.getColumnIndexOrThrow("courseLength")) ?: ""
        playPosition = cursor.getFloat(cursor.getColumnIndexOrThrow("playPosition"))
        playProgress = cursor.getString(cursor.getColumnIndexOrThrow("playProgress")) ?: ""
        create_time = cursor.getString(cursor.getColumnIndexOrThrow("create_time")) ?: ""
    }
}
