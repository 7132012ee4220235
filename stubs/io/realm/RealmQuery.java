/*
 * Stand-in for Realm's database (io.realm): a query over the in-memory store. Field names are the
 * models' Java field names, read by reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    final RealmConfiguration store;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<Boolean> wanted = new ArrayList<>();

    RealmQuery(RealmConfiguration store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /**
     * Field names are checked only when rows are read, and never against an empty table, while
     * Realm rejects an unknown field as soon as the condition is added.
     */
    public RealmQuery<E> equalTo(String field, Object value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return condition(field, value, false);
    }

    private RealmQuery<E> condition(String field, Object value, boolean equal) {
        fields.add(field);
        values.add(value);
        wanted.add(equal);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, new String[0], new Sort[0]);
    }

    public E findFirst() {
        List<E> rows = evaluate(new String[0], new Sort[0]);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return findAllSorted(new String[]{field}, new Sort[]{sort});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sorts) {
        return new RealmResults<>(this, fieldNames, sorts);
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate(final String[] sortFields, final Sort[] sorts) {
        List<E> rows = new ArrayList<>();
        for (Object row : store.table(clazz)) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++)
                matches = same(value(row, fields.get(i)), values.get(i)) == wanted.get(i);
            if (matches) rows.add((E) row);
        }
        Collections.sort(rows, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                for (int i = 0; i < sortFields.length; i++) {
                    int order = compareValues(value(a, sortFields[i]), value(b, sortFields[i]));
                    if (order != 0) return sorts[i] == Sort.ASCENDING ? order : -order;
                }
                return 0;
            }
        });
        return rows;
    }

    private static boolean same(Object a, Object b) {
        // Numbers of any type match by double value, so 5 equals 5L, and a value of another type
        // simply fails to match where Realm would throw.
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    private static Object value(Object row, String name) {
        Field field = field(row.getClass(), name);
        if (field == null) throw new IllegalArgumentException("No field " + name + " in " + row.getClass());
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
