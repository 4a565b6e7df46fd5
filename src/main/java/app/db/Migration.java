package app.db;

/**
 * Creates a schema and upgrades it between numbered versions.
 */
public interface Migration {
    long getVersion();

    DbResult onCreate(Database database);

    DbResult migrate(
            Database database,
            long oldVersion,
            long newVersion,
            MigrationStep... steps
    );
}
