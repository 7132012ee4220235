/*
 * Stand-in for Realm's database (io.realm): a configuration holds its in-memory store.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmConfiguration {

    final Map<Class<?>, List<Object>> tables = new HashMap<>();
    final List<Runnable> listeners = new ArrayList<>();
    /** Raised on every change of the rows, so results know to read the store again. */
    long version;
    int instances;

    List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) tables.put(clazz, table = new ArrayList<>());
        return table;
    }

    void commit() {
        version++;
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    public static class Builder {
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
