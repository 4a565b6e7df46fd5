package app.db;

/**
 * Reads rows one at a time, with columns chosen by index.
 */
public interface DbCursor {
    DbResult next();

    String getString(int index);

    Long getLong(int index);
}
