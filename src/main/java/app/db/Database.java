/*
 * Declares the driver operations a database offers: preparing queries, running raw SQL, opening
 * transactions, and inserting or updating through a parameter binder.
 * DefaultImpls.updateWithDefaults turns a default-argument bit mask into a plain update call.
 */
package app.db;

import app.cash.sqldelight.Transacter;
import app.cash.sqldelight.db.QueryResult;

import kotlin.jvm.functions.Function1;

import java.io.Closeable;

public interface Database extends Closeable {
    QueryResult prepareQuery();

    void execSql(String... sql);

    Transacter.Transaction beginTransaction();

    QueryResult insert(Integer id, String sql, Function1 mapper, int flags, Function1 binder);

    QueryResult update(Integer id, String sql, int flags, Function1 binder);

    abstract class DefaultImpls {
        public static QueryResult updateWithDefaults(
                Database receiver,
                Integer id,
                String sql,
                int flags,
                Function1 binder,
                int defaultMask,
                Object defaultArg
        ) {
            // A non-null trailing argument marks a super call with defaults, which is rejected.
            if (defaultArg != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: execute"
                );
            } else {
                // Bit value 8 flags the binder as omitted, so it takes its default of null before
                // update is called.
                if ((defaultMask & 8) != 0) {
                    binder = null;
                }

                return receiver.update(id, sql, flags, binder);
            }
        }
    }
}
