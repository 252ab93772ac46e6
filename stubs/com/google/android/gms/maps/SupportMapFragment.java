package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps Android API's SupportMapFragment: the fragment declared in layouts
 * as com.google.android.gms.maps.SupportMapFragment. Its view is a plain light panel, and getMap
 * gives the fragment's one GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    /**
     * Never null here, while the Maps API gives null until the fragment's view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
