/*
 * Drives the main screen: each refresh connects or reconnects a Google API client, and each
 * connection ends in one call to handleNewLocation. A single high-accuracy fix is requested when
 * location permission and GPS are both flagged on; otherwise, or when the connection fails, the
 * last location stored in SharedPreferences is used. Every location that arrives is saved back to
 * those preferences before use. The chosen location is passed to the events API, and the view's
 * badges are set from its boolean result.
 */
package pl.brimevik;

import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.realm.Realm;

import pl.brimevik.models.EventsServiceApi;

class MainPresenter implements MainContract.UserActionsListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = MainPresenter.class.getSimpleName();
    private static final String LATITUDE_KEY = "lat";
    private static final String LONGITUDE_KEY = "lng";

    private final MainContract.View mMainActivityView;
    private final EventsServiceApi.Api eventsServiceApi;
    private final GoogleApiClient mGoogleApiClient;
    private final Realm realm;
    private final SharedPreferences sharedPreferences;
    private final VolleySingleton volleySingleton;
    /**
     * Updated by getFreshData(boolean), so a later connection uses the new GPS state.
     */
    private boolean isGpsOn;
    private final ConnectivityManager connectivityManager;
    /**
     * The constructor always overwrites this; setLocationPermissionsAvailable changes it later.
     */
    private boolean locationPermissionsGranted = true;

    MainPresenter(@NonNull final MainContract.View mainActivityView,
                  @NonNull final EventsServiceApi.Api eventsServiceApi,
                  @NonNull final GoogleApiClient.Builder mGoogleApiClientBuilder,
                  @NonNull final Realm realm,
                  @NonNull final SharedPreferences sharedPreferences,
                  @NonNull final VolleySingleton volleySingleton,
                  @NonNull final ConnectivityManager connectivityManager,
                  final boolean locationPermissionsGranted,
                  final boolean isGpsOn) {
        mMainActivityView = mainActivityView;
        this.eventsServiceApi = eventsServiceApi;
        // The callbacks and the location API must be added before build(), so this presenter
        // receives onConnected and onConnectionFailed for the client it owns.
        this.mGoogleApiClient = mGoogleApiClientBuilder
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        this.realm = realm;
        this.sharedPreferences = sharedPreferences;
        this.volleySingleton = volleySingleton;
        this.connectivityManager = connectivityManager;
        this.locationPermissionsGranted = locationPermissionsGranted;
        this.isGpsOn = isGpsOn;
    }

    @Override
    public void getFreshData() {
        connectOrReconnectGoogleApi();
    }

    @Override
    public void getFreshData(final boolean gpsStatus) {
        // The flag is set before connecting so that onConnected, which reads it, sees the new
        // value.
        isGpsOn = gpsStatus;
        connectOrReconnectGoogleApi();
    }

    @Override
    public void disconnectLocationApiClient() {
        mGoogleApiClient.disconnect();
    }

    @Override
    public void setLocationPermissionsAvailable(final boolean locationGranted) {
        locationPermissionsGranted = locationGranted;
    }

    @Override
    public void onConnected(@Nullable final Bundle bundle) {
        // The badge only informs the user; the flow still goes on and fetches events using the
        // stored location.
        if (!locationPermissionsGranted) mMainActivityView.showNoPermissionsBadge();
        // setNumUpdates(1) limits the request to one fix, so onLocationChanged runs at most once
        // per request.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(1 * 1000)
                .setNumUpdates(1);
        if (locationPermissionsGranted) {
            if (isGpsOn) LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            else handleNewLocation(null);
        } else handleNewLocation(null);
    }

    /**
     * Nothing is fetched here, and no stored location is used when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(final int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
        // A failed connection still yields data: the stored location is used, and the screen is
        // not left empty.
        Log.d(TAG, String.format("API client connection problem: %s", connectionResult.toString()));
        handleNewLocation(null);
    }

    @Override
    public void changeView(final MenuItem item) {
        if (item.getItemId() == R.id.menu_list) mMainActivityView.showList();
        else if (item.getItemId() == R.id.menu_map) mMainActivityView.showMap();
    }

    /**
     * A connected client is reconnected rather than left alone, so onConnected runs again and a
     * new one-shot request is made on every refresh.
     */
    private void connectOrReconnectGoogleApi() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) mGoogleApiClient.connect();
            else mGoogleApiClient.reconnect();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // If the client disconnected after the request, the fix is dropped and the whole connect
        // cycle restarts.
        if (mGoogleApiClient.isConnected()) handleNewLocation(location);
        else getFreshData();
    }

    /**
     * A null location means "use the stored one". With nothing saved yet, that is the WARSAW
     * constants from PartyMap.
     */
    private void handleNewLocation(@Nullable final Location location) {
        Location locationFinal;
        if (location != null) {
            saveLocationToSharedPreferences(sharedPreferences, location);
            locationFinal = location;
        } else locationFinal = getLastKnownLocationFromMemory(sharedPreferences);
        Log.d(TAG, String.format("Location: %s", locationFinal.toString()));
        // A false result is treated as having no network and shows the badge. A true result only
        // means the request was started, over a network, so the badges go.
        if (eventsServiceApi.getAllEvents(realm, connectivityManager, volleySingleton, locationFinal)) {
            Log.d(TAG, "New data provided");
            mMainActivityView.hideInternetBadges();
        } else {
            Log.d(TAG, "No internet connection");
            mMainActivityView.showNoInternetBadge();
        }
        // Updates are removed after each fetch, but only while the client is still connected,
        // since the call needs a connected client.
        if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
    }

    private void saveLocationToSharedPreferences(@NonNull final SharedPreferences sharedPreferences,
                                                 final Location mLastLocation) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences has no double type, so each coordinate is stored as its raw IEEE bits;
        // longBitsToDouble in getLastKnownLocationFromMemory restores the exact value.
        editor.putLong(LATITUDE_KEY, Double.doubleToLongBits(mLastLocation.getLatitude()));
        editor.putLong(LONGITUDE_KEY, Double.doubleToLongBits(mLastLocation.getLongitude()));
        // apply() writes asynchronously, but a read in the same process right after it already
        // sees the new values.
        editor.apply();
        Log.d(TAG, "SP saved value: " + String.valueOf(Double.doubleToLongBits(mLastLocation.getLatitude())));
        Log.d(TAG, "SP saved value: " + String.valueOf(Double.doubleToLongBits(mLastLocation.getLongitude())));
    }

    private Location getLastKnownLocationFromMemory(@NonNull final SharedPreferences sharedPreferences) {
        Location currentLocation = new Location("");
        // Each coordinate falls back to its PartyMap constant on its own if its key is missing, so
        // a fresh install loads the WARSAW point.
        Double latitude = Double.longBitsToDouble(sharedPreferences.getLong(LATITUDE_KEY,
                Double.doubleToLongBits(PartyMap.WARSAW_LATITUDE)));
        Double longitude = Double.longBitsToDouble(sharedPreferences.getLong(LONGITUDE_KEY,
                Double.doubleToLongBits(PartyMap.WARSAW_LONGITUDE)));
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);
        // The preferences are read again here only for logging, so these lines print the raw long
        // bits, not degrees.
        Log.d(TAG, "SP loaded value: " + String.valueOf(sharedPreferences.getLong(LATITUDE_KEY,
                Double.doubleToLongBits(PartyMap.WARSAW_LATITUDE))));
        Log.d(TAG, "SP loaded value: " + String.valueOf(sharedPreferences.getLong(LONGITUDE_KEY,
                Double.doubleToLongBits(PartyMap.WARSAW_LONGITUDE))));
        return currentLocation;
    }
}
