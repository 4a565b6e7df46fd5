/*
 * Binds a Long or a String to a statement parameter at an index.
 */
package app.db;

public interface ParamBinder {
    void bindLong(int index, Long value);

    void bindString(int index, String value);
}
