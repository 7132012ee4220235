/*
 * Stand-in for Play services' GoogleApiClient (Play services is a program on the device): it
 * always connects, and reports onConnected on the main looper a moment later, as the real one
 * does once it has reached Play services; by then the activity has drawn its first frame.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private static final long CONNECT_DELAY_MS = 100;

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** This client never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connection;
    private boolean connected;

    private GoogleApiClient(Context context, final ConnectionCallbacks callbacks) {
        this.context = context;
        connection = new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        };
    }

    public Context getContext() {
        return context;
    }

    /** A connect while one is under way or done does nothing. */
    public void connect() {
        if (!connected && !handler.hasCallbacks(connection)) handler.postDelayed(connection, CONNECT_DELAY_MS);
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacks(connection);
    }
}
