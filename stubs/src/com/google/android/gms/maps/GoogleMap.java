// Stand-in for Google Maps' GoogleMap (Google Play services can't be had here). It keeps the
// markers, lines, camera, map type and traffic flag, and lists them in a plain area: a line of
// state, the open info window, a row per marker (a tap on one is a tap on the marker) and a row
// per line.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final LinearLayout area;
    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> lines = new ArrayList<Polyline>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int type = MAP_TYPE_NORMAL;
    private boolean traffic;
    private boolean myLocation;
    private Marker shown;
    private View window;
    private OnMarkerClickListener markerClick;
    private OnInfoWindowClickListener windowClick;
    private InfoWindowAdapter adapter;

    GoogleMap(Context context) {
        this.context = context;
        area = new LinearLayout(context);
        area.setOrientation(LinearLayout.VERTICAL);
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        render();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        lines.add(line);
        render();
        return line;
    }

    public void remove(Polyline line) {
        lines.remove(line);
        render();
    }

    public void remove(Marker marker) {
        markers.remove(marker);
        if (shown == marker) {
            shown = null;
            window = null;
        }
        render();
    }

    public void clear() {
        markers.clear();
        lines.clear();
        shown = null;
        window = null;
        render();
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        // The camera moves at once in this stub, so getCameraPosition gives the new target right
        // away; Google Maps animates over time and reports positions along the way.
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        render();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setMapType(int mapType) {
        type = mapType;
        render();
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
        render();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked in this stub; Google Maps throws SecurityException
        // when the permission is missing.
        myLocation = enabled;
    }

    public Location getMyLocation() {
        if (!myLocation) return null;
        // This stub returns the first non-null last known location from the enabled providers,
        // while Google Maps gives the position of its my-location layer.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { windowClick = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) { adapter = infoWindowAdapter; }

    public void showInfoWindow(final Marker marker) {
        View view = adapter == null ? null : adapter.getInfoWindow(marker);
        if (view == null && adapter != null) view = adapter.getInfoContents(marker);
        if (view == null) {
            TextView text = new TextView(context);
            text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
            view = text;
        }
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (windowClick != null) windowClick.onInfoWindowClick(marker);
            }
        });
        shown = marker;
        window = view;
        render();
    }

    public void hideInfoWindow(Marker marker) {
        if (shown != marker) return;
        shown = null;
        window = null;
        render();
    }

    public void render() {
        area.removeAllViews();
        TextView state = new TextView(context);
        state.setText((type == MAP_TYPE_HYBRID ? "Hybrid" : "Normal") + " map, traffic " + (traffic ? "on" : "off")
                + ", at " + target + " zoom " + zoom);
        area.addView(state);
        if (window != null) {
            if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
            area.addView(window);
        }
        for (final Marker marker : markers) {
            area.addView(marker.row(context, new View.OnClickListener() {
                public void onClick(View v) {
                    // When there is no listener, or it returns false, only the info window opens
                    // in this stub; Google Maps also moves the camera to centre the marker.
                    if (markerClick == null || !markerClick.onMarkerClick(marker)) marker.showInfoWindow();
                }
            }));
        }
        for (Polyline line : lines) area.addView(line.row(context));
    }
}
