// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    float width = 10;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... more) { points.addAll(Arrays.asList(more)); return this; }
    public PolylineOptions width(float pixels) { width = pixels; return this; }
    public PolylineOptions color(int argb) { color = argb; return this; }
}
