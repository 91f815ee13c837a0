// Stand-in for Google Maps' MarkerOptions: what GoogleMap.addMarker makes a marker from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    float rotation;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latlng) { position = latlng; return this; }
    public MarkerOptions title(String text) { title = text; return this; }
    public MarkerOptions snippet(String text) { snippet = text; return this; }
    public MarkerOptions rotation(float degrees) { rotation = degrees; return this; }
    public MarkerOptions icon(BitmapDescriptor descriptor) { icon = descriptor; return this; }
    // The list shows no map surface, so the point of the icon that sits on the position has nothing to move
    public MarkerOptions anchor(float u, float v) { return this; }
}
