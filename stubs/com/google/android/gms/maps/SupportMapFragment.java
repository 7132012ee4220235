/*
 * Stand-in for Google Maps' SupportMapFragment (a map renderer; no support-library Maps is
 * served): a plain view, and one GoogleMap that keeps markers and camera but draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFFE8F0D8);
        return view;
    }

    /** Hands the map over later, on the main looper, as the real one does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
