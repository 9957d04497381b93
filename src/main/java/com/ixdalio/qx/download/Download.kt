/*
 * Keeps download records in a SQLite table and tells screens about progress through app
 * broadcasts. init must run first: it binds a Helper to the application context, and every read
 * and write goes through db, which needs that helper. save, updateStatus and query are
 * synchronized on the object, and toItem maps each cursor row back into a DownloadItem. broadcast
 * posts the send to the main looper, so callers on worker threads can use it.
 */
package com.ixdalio.qx.download

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import com.ixdalio.qx.download.entity.DownloadItem

/**
 * The download records, kept in SQLite, and the broadcasts that tell screens a download moved on
 * ([DOWNLOAD_IN_PROGRESS_ACTION]) or ended ([DOWNLOAD_FINISHED_ACTION]).
 */
object Download {

    const val DOWNLOAD_IN_PROGRESS_ACTION = "DOWNLOAD_IN_PROGRESS_ACTION"
    const val DOWNLOAD_FINISHED_ACTION = "DOWNLOAD_FINISHED_ACTION"

    private const val TABLE = "download_item"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until init runs; db dereferences it with !!, so any record call made before init
     * throws.
     */
    private var helper: Helper? = null

    lateinit var context: Context
        private set

    /** Binds the records to the application's database; called by each screen that downloads. */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        // Calling init again with the same application context keeps the existing helper and its
        // database.
        if (helper?.context === app) return
        this.context = app
        helper = Helper(app)
    }

    private val db: SQLiteDatabase
        get() = helper!!.writableDatabase

    /** The downloads listed under [group] (a course) and [type] (a plan). */
    @JvmStatic
    fun getDownloadItemsByGroupAndType(group: String, type: String?): List<DownloadItem> =
        query("course_name = ? and plan_name = ?", arrayOf(group, type ?: ""))

    /** The download named [path], or null. */
    fun find(path: String): DownloadItem? = query("path = ?", arrayOf(path)).firstOrNull()

    /** Stores [item], as a new row when it has no id yet. */
    @Synchronized
    fun save(item: DownloadItem) {
        val values = ContentValues().apply {
            put("title", item.title)
            put("course_code", item.course_code)
            put("course_name", item.course_name)
            put("plan_name", item.plan_name)
            put("url", item.url)
            put("path", item.path)
            put("location", item.location)
            put("picture_url", item.picture_url)
            // A null status is stored as 0.
            put("status", item.status ?: 0)
            put("download_size", item.download_size)
            put("total_size", item.total_size)
            put("type", item.type)
        }
        val id = item.id
        // insert returns the new row id, or -1 when the insert fails. The id is written back to
        // the item, so the next save of the same item updates that row.
        if (id == null) item.id = db.insert(TABLE, null, values)
        else db.update(TABLE, values, "_id = ?", arrayOf(id.toString()))
    }

    /** Sets the status of the download named [path]. */
    @Synchronized
    fun updateStatus(path: String, status: Int) {
        // Changes only the status column of the row with this path; when no row has that path,
        // nothing changes.
        db.update(TABLE, ContentValues().apply { put("status", status) }, "path = ?", arrayOf(path))
    }

    /** Tells the screens, on the main thread. */
    fun broadcast(action: String) {
        // Reading context here throws if init never ran.
        val app = context
        mainHandler.post { app.sendBroadcast(Intent(action)) }
    }

    @Synchronized
    private fun query(where: String, args: Array<String>): List<DownloadItem> {
        // Rows come back ordered by _id, so lists keep insertion order; use closes the cursor even
        // if mapping throws.
        db.query(TABLE, null, where, args, null, null, "_id").use { cursor ->
            val items = ArrayList<DownloadItem>()
            while (cursor.moveToNext()) items.add(cursor.toItem())
            return items
        }
    }

    private fun Cursor.toItem() = DownloadItem().also {
        // getColumnIndexOrThrow makes a missing column fail at once instead of reading index -1.
        fun text(column: String) = getString(getColumnIndexOrThrow(column))
        it.id = getLong(getColumnIndexOrThrow("_id"))
        it.title = text("title")
        it.course_code = text("course_code")
        it.course_name = text("course_name")
        it.plan_name = text("plan_name")
        it.url = text("url")
        it.path = text("path")
        it.location = text("location")
        it.picture_url = text("picture_url")
        it.status = getInt(getColumnIndexOrThrow("status"))
        it.download_size = getLong(getColumnIndexOrThrow("download_size"))
        it.total_size = getLong(getColumnIndexOrThrow("total_size"))
        it.type = getInt(getColumnIndexOrThrow("type"))
    }

    private class Helper(val context: Context) : SQLiteOpenHelper(context, "download.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // path is UNIQUE, so each download folder has at most one row, which matches how find
            // and updateStatus look rows up by path.
            db.execSQL("CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY, title TEXT, course_code TEXT, course_name TEXT, " +
                    "plan_name TEXT, url TEXT, path TEXT UNIQUE, location TEXT, picture_url TEXT, status INTEGER, " +
                    "download_size INTEGER, total_size INTEGER, type INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
