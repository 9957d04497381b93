// Stand-in for Anko's SQLite query helpers (org.jetbrains.anko.db, not served by any registry):
// only the small set this app's database code needs (select / insert / update with whereArgs,
// createTable, dropTable, row parsing into maps).
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Turns a parsed row (column name to value) into a T. */
interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/** Starts a SELECT on [tableName]; no [columns] means all columns. */
fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, arrayOf(*columns))

class SelectQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<String>
) {
    private var where: WhereClause? = null

    /**
     * Sets the WHERE clause. Each {name} in [select] is replaced by the value paired with name
     * in [args]: numbers and booleans (as 1 or 0) are written in as literals, anything else is
     * bound as a ? parameter from its toString(). With no args, [select] is used as it is.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = WhereClause.of(select, args)
        return this
    }

    /** Runs the query and hands the cursor to [f]; the cursor is closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(
            tableName,
            if (columns.isEmpty()) null else columns,
            where?.clause,
            where?.args,
            null, null, null
        )
        return cursor.use { it.f() }
    }
}

/** The only row of the result parsed by [parser], or null for no rows; more than one row throws. */
fun <T : Any> SelectQueryBuilder.parseOpt(parser: MapRowParser<T>): T? = exec { this.parseOpt(parser) }

/** Every row of the result, in order, parsed by [parser]. */
fun <T : Any> SelectQueryBuilder.parseList(parser: MapRowParser<T>): List<T> = exec { this.parseList(parser) }

/** The only row of this cursor parsed by [parser], or null for no rows; more than one row throws. */
fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? {
    check(count <= 1) { "parseOpt expects at most one row, the query returned $count" }
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}

/** Every row of this cursor, from the first, parsed by [parser]. */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val rows = ArrayList<T>(count)
    if (moveToFirst()) {
        do {
            rows.add(parser.parseRow(readRow()))
        } while (moveToNext())
    }
    return rows
}

/** The current row as column name to value: null, Long, Double, String or ByteArray. */
private fun Cursor.readRow(): Map<String, Any?> {
    val row = HashMap<String, Any?>(columnCount)
    for (i in 0 until columnCount) {
        row[getColumnName(i)] = when (getType(i)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> getLong(i)
            Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
            Cursor.FIELD_TYPE_BLOB -> getBlob(i)
            else -> getString(i)
        }
    }
    return row
}

/** Inserts one row; returns its row id, or -1 when SQLite refused it. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

/** Starts an UPDATE of [tableName] setting [values]; finish with exec(). */
fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values.toContentValues())

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: ContentValues
) {
    private var where: WhereClause? = null

    /** Sets the WHERE clause, with {name} placeholders filled as in SelectQueryBuilder.whereArgs. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = WhereClause.of(select, args)
        return this
    }

    /** Runs the update (on every row if no where clause was set); returns the rows changed. */
    fun exec(): Int = db.update(tableName, values, where?.clause, where?.args)
}

/** CREATE TABLE [tableName] with the given column names and types. */
fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val columnList = columns.joinToString(", ") { (name, type) -> "${quoteName(name)} $type" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}${quoteName(tableName)} ($columnList)")
}

/** DROP TABLE [tableName]. */
fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}${quoteName(tableName)}")
}

private fun quoteName(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val cv = ContentValues(size)
    for ((key, value) in this) {
        when (value) {
            null -> cv.putNull(key)
            is String -> cv.put(key, value)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            is Short -> cv.put(key, value)
            is Byte -> cv.put(key, value)
            is Double -> cv.put(key, value)
            is Float -> cv.put(key, value)
            is Boolean -> cv.put(key, value)
            is ByteArray -> cv.put(key, value)
            else -> throw IllegalArgumentException(
                "Column \"$key\" has unsupported value type ${value.javaClass.name}"
            )
        }
    }
    return cv
}

/** A WHERE clause with its ? arguments, built from a {name} template. */
internal class WhereClause private constructor(val clause: String, val args: Array<String>) {
    companion object {
        private val PLACEHOLDER = Regex("\\{([^{}]+)\\}")

        fun of(select: String, args: Array<out Pair<String, Any>>): WhereClause {
            if (args.isEmpty()) return WhereClause(select, emptyArray())
            val values = args.toMap()
            val bound = ArrayList<String>()
            val clause = PLACEHOLDER.replace(select) { match ->
                val key = match.groupValues[1]
                val value = values[key]
                    ?: throw IllegalArgumentException("No value given for {$key} in \"$select\"")
                when (value) {
                    is Boolean -> if (value) "1" else "0"
                    is Int, is Long, is Short, is Byte -> value.toString()
                    is Double -> if (value.isFinite()) value.toString() else { bound.add(value.toString()); "?" }
                    is Float -> if (value.isFinite()) value.toString() else { bound.add(value.toString()); "?" }
                    else -> { bound.add(value.toString()); "?" }
                }
            }
            return WhereClause(clause, bound.toTypedArray())
        }
    }
}
