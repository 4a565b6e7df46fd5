/*
 * Creates a schema in a database and migrates it between versions. migrate takes the old and new
 * versions plus callbacks to run after given versions.
 */
package app.db;

import app.cash.sqldelight.db.AfterVersion;
import app.cash.sqldelight.db.QueryResult;

public interface Migration {
    long getVersion();

    QueryResult onCreate(Database database);

    QueryResult migrate(
            Database database,
            long oldVersion,
            long newVersion,
            AfterVersion... steps
    );
}
