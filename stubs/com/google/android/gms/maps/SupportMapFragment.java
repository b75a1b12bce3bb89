package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's map library (see GoogleMap): the fragment whose view is the map. The map is
 * made with the fragment's view and goes with it.
 */
public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) {
            ready(callback);
        }
        waiting.clear();
        return map.view;
    }

    @Override
    public void onDestroyView() {
        map.destroy();
        map = null;
        super.onDestroyView();
    }

    /** Called on the main thread; the callback gets the map there, once the fragment's view is made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            ready(callback);
        }
    }

    private void ready(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        handler.post(() -> {
            if (map == ready) {
                callback.onMapReady(ready);
            }
        });
    }
}
