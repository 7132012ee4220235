/*
 * Contract between the loader and its caller. Api starts a download and stores its result, and
 * Callback reports back with the position that was used.
 */
package pl.brimevik.models;

import android.location.Location;
import android.net.ConnectivityManager;

import io.realm.Realm;

import org.json.JSONArray;

import pl.brimevik.VolleySingleton;

public interface EventsServiceApi {

    interface Callback {
        void onFinishedLoading(double latitude, double longitude);
        /**
         * Sent on a request error instead of onFinishedLoading.
         */
        void onConnectionErrorOccurred();
    }

    interface Api {
        /**
         * Returns false when there is no network. The implementation then calls onFinishedLoading
         * at once.
         */
        boolean getAllEvents(Realm realm, ConnectivityManager manager, VolleySingleton instance,
                             Location position);
        void onLoaded(Realm realm, JSONArray response, double latitude, double longitude);
    }

}
