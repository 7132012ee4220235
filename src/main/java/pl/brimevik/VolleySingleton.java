/*
 * Holds one process-wide Volley RequestQueue, built lazily by the first getInstance call from the
 * caller's application context, so no Activity is kept alive by it. Later calls return that same
 * instance and ignore their context.
 */
package pl.brimevik;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) sInstance = new VolleySingleton(context);
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
