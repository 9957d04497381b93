// Stand-in for Anko's SQLite column types (org.jetbrains.anko.db, not served by any registry):
// only the small set a plain table definition needs (INTEGER, REAL, TEXT, PRIMARY_KEY, +).
package org.jetbrains.anko.db

/** A column type as written in CREATE TABLE, e.g. "INTEGER PRIMARY KEY". */
class SqlType internal constructor(private val definition: String) {
    /** This type followed by [modifier], e.g. INTEGER + PRIMARY_KEY. */
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$definition ${modifier.text}")

    override fun toString(): String = definition
}

/** A column constraint written after the type. */
class SqlTypeModifier internal constructor(internal val text: String)

val INTEGER: SqlType = SqlType("INTEGER")
val REAL: SqlType = SqlType("REAL")
val TEXT: SqlType = SqlType("TEXT")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifier("PRIMARY KEY")
