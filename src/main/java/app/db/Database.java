package app.db;

import Q3.l_2;

import java.io.Closeable;

/**
 * A closeable database that runs SQL and works through binder and mapper callbacks.
 */
public interface Database extends Closeable {
    DbResult prepareQuery();

    void execSql(String... sql);

    G0.f_2.b_2 beginTransaction();

    DbResult insert(Integer id, String sql, l_2 mapper, int flags, l_2 binder);

    DbResult update(Integer id, String sql, int flags, l_2 binder);

    abstract class DefaultImpls {
        /**
         * Supplies the default for an omitted argument when update is called without every
         * argument.
         */
        public static DbResult updateWithDefaults(
                Database receiver,
                Integer id,
                String sql,
                int flags,
                l_2 binder,
                int defaultMask,
                Object defaultArg
        ) {
            // A non-null last argument always throws instead of applying defaults.
            if (defaultArg != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: execute"
                );
            } else {
                // Bit 8 of the mask marks the binder as omitted, and its default is null.
                if ((defaultMask & 8) != 0) {
                    binder = null;
                }

                return receiver.update(id, sql, flags, binder);
            }
        }
    }
}
