// Stand-in for Google Maps' Polyline: one row of the map area, in the line's colour.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final int color;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
    }

    public void remove() { map.remove(this); }

    /**
     * The real Polyline has no such method; this shows the line as one text row of its points.
     */
    public View row(Context context) {
        TextView text = new TextView(context);
        StringBuilder line = new StringBuilder("Line");
        for (LatLng point : points) line.append(" ").append(point);
        text.setText(line);
        text.setTextColor(color);
        return text;
    }
}
