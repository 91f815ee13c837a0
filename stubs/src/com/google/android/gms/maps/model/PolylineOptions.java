// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000;

    public PolylineOptions add(LatLng... more) { points.addAll(Arrays.asList(more)); return this; }
    // A line is listed as a row of text in its colour, which has no width to set
    public PolylineOptions width(float pixels) { return this; }
    public PolylineOptions color(int argb) { color = argb; return this; }
}
