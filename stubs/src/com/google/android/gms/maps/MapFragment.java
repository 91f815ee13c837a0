// Stand-in for Google Maps' MapFragment (a map needs Google Play services, which this host
// lacks): its view is a plain area that lists what the GoogleMap holds.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class MapFragment extends Fragment {
    private GoogleMap map;

    /**
     * Never null here, unlike the real getMap before its view is ready.
     */
    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap(getActivity());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = new ScrollView(getActivity());
        view.addView(getMap().area);
        return view;
    }
}
