/*
 * Reads result rows one at a time: next() advances, and the getters read columns by index.
 */
package app.db;

import app.cash.sqldelight.db.QueryResult;

public interface DbCursor {
    QueryResult<Boolean> next();

    String getString(int index);

    Long getLong(int index);
}
