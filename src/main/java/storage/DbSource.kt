/*
 * Opens the program's SQLite database once and serves location JSON by id. database() makes the
 * single Database; LocationQueries reads and writes rows; transaction() groups writes and runs
 * queued actions once the outcome is known.
 */
package storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.system.SystemContext

/**
 * The program's SQLite database (android.database.sqlite): the stored location infos, as JSON by
 * location id. Values go to SQL as parameters.
 */
object DbSource {
    private var database: Database? = null

    /**
     * Locked so two first callers can't each open a helper and keep different Database objects.
     */
    @Synchronized
    fun database(): Database {
        return database ?: Database(Helper(SystemContext.requireInstance().appContext).writableDatabase).also { database = it }
    }

    private class Helper(context: android.content.Context) : SQLiteOpenHelper(context, "yo.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The id primary key lets insertOrReplace overwrite a location's earlier row.
            db.execSQL("CREATE TABLE location (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    class Database(private val db: SQLiteDatabase) {
        val locationQueries = LocationQueries(db)

        /**
         * Runs [body] in one transaction; a throw rolls it back. The [Transaction]'s afterCommit and
         * afterRollback actions run once the outcome is known, then the throw goes on.
         */
        fun transaction(body: Transaction.() -> Unit) {
            val t = Transaction()
            db.beginTransaction()
            // Becomes true only after setTransactionSuccessful; if body throws, it stays false,
            // endTransaction rolls back, rollback actions run, and the throw continues.
            var committed = false
            try {
                t.body()
                db.setTransactionSuccessful()
                committed = true
            } finally {
                db.endTransaction()
                // Runs after endTransaction, so actions are outside the transaction.
                if (committed) t.commitActions.forEach { it() } else t.rollbackActions.forEach { it() }
            }
        }
    }

    class Transaction {
        internal val commitActions = ArrayList<() -> Unit>()
        internal val rollbackActions = ArrayList<() -> Unit>()

        fun afterCommit(action: () -> Unit) {
            commitActions.add(action)
        }

        fun afterRollback(action: () -> Unit) {
            rollbackActions.add(action)
        }
    }

    class DbLocation(val id: String, val json: String)

    class Query<T>(private val run: () -> T?) {
        /**
         * Runs the query again on each call; no result is kept.
         */
        fun executeAsOneOrNull(): T? = run()
    }

    class LocationQueries(private val db: SQLiteDatabase) {
        /**
         * Reads only the first row; null when no row has this id.
         */
        fun selectById(id: String): Query<DbLocation> = Query {
            db.rawQuery("SELECT id, json FROM location WHERE id = ?", arrayOf(id)).use { c ->
                if (c.moveToFirst()) DbLocation(c.getString(0), c.getString(1)) else null
            }
        }

        fun insertOrReplace(id: String, json: String) {
            val values = ContentValues()
            values.put("id", id)
            values.put("json", json)
            // CONFLICT_REPLACE drops an existing row with this id before inserting.
            db.insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
