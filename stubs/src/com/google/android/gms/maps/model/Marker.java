// Stand-in for Google Maps' Marker: one row of the map area (icon turned by its rotation, and
// its title); the map area shows its info window.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private float rotation;
    private BitmapDescriptor icon;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        rotation = options.rotation;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }

    public void setPosition(LatLng latlng) { position = latlng; map.render(); }
    public void setTitle(String text) { title = text; map.render(); }
    public void setSnippet(String text) { snippet = text; map.render(); }
    public void setRotation(float degrees) { rotation = degrees; map.render(); }
    public void setIcon(BitmapDescriptor descriptor) { icon = descriptor; map.render(); }

    public void showInfoWindow() { map.showInfoWindow(this); }
    public void hideInfoWindow() { map.hideInfoWindow(this); }
    public void remove() { map.remove(this); }

    /**
     * The real Marker has no such method. It draws the marker as a list row, and a title that was
     * never set shows as the text "null".
     */
    public View row(Context context, View.OnClickListener tap) {
        LinearLayout row = new LinearLayout(context);
        ImageView image = new ImageView(context);
        if (icon != null) image.setImageBitmap(icon.bitmap);
        image.setRotation(rotation);
        row.addView(image);
        TextView text = new TextView(context);
        text.setText(title + " (" + position + ")");
        row.addView(text);
        row.setOnClickListener(tap);
        return row;
    }
}
