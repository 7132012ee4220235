/*
 * Stand-in for Realm's database (io.realm, its 2.x/3.x API as this app calls it). No such Realm is
 * served, and the served one's native core runs only on a device: this keeps the objects in memory.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Realm {

    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    private final RealmConfiguration configuration;
    /** The store this instance was counted in; Robolectric builds receivers before any is set. */
    private final RealmConfiguration opened;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        opened = store();
        if (opened != null) opened.instances++;
    }

    /** The default instance follows the default configuration, one per process on a device. */
    private RealmConfiguration store() {
        return configuration == null ? defaultConfiguration : configuration;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Every instance of one configuration shares that configuration's store. */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public static Realm getDefaultInstance() {
        return new Realm(null);
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /** The instances of this configuration opened and not yet closed. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return configuration.instances;
    }

    /**
     * Releases one reference. On a device a thread's references share one instance, which stays
     * usable while any is open; the app's own keeps it open here.
     */
    public void close() {
        if (opened != null) opened.instances--;
    }

    public String getPath() {
        return new File(context.getFilesDir(), "default.realm").getPath();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store(), clazz);
    }

    /** Committing tells every observer of the store's results. */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        store().commit();
    }

    public void deleteAll() {
        store().tables.clear();
        store().version++;
    }

    /** A new object through its no-argument constructor, each JSON key that names a field set. */
    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JSONObject json) throws JSONException {
        E object;
        try {
            object = clazz.newInstance();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Field field = RealmQuery.field(clazz, key);
                if (field == null) continue;
                Class<?> type = field.getType();
                if (json.isNull(key)) {
                    if (!type.isPrimitive()) field.set(object, null);
                } else if (type == int.class) field.setInt(object, json.getInt(key));
                else if (type == long.class) field.setLong(object, json.getLong(key));
                else if (type == double.class) field.setDouble(object, json.getDouble(key));
                else if (type == boolean.class) field.setBoolean(object, json.getBoolean(key));
                else field.set(object, json.getString(key));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
        store().table(clazz).add(object);
        store().version++;
        return object;
    }

    public <E extends RealmObject> void copyToRealm(Iterable<E> objects) {
        for (E object : objects) store().table(object.getClass()).add(object);
        store().version++;
    }
}
