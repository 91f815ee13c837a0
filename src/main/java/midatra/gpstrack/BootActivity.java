/*
 * Shows one alarm's position on a map. onCreate cancels the notification whose id arrives in extra
 * p1 and inflates xml_alarm. It then marks the point from p2 and p3, titled p5 with snippet p6,
 * opens its info window and zooms the camera to it. p4 is shown in x2; x1 closes the screen, and
 * deco1 switches the map between normal and hybrid, with x3map tracking which one is showing.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class BootActivity extends Activity 
{	
	public TextView x2;
	public ImageView x1, x3;
    public GoogleMap map;
	
	/**
	 * Starts at "normal", the map's default type, and changes only in Listener3.
	 */
	public String x3map = "normal";
	
	
	// STOP NOTIFIKASI
	public void DeSms(int nid)
	{
		NotificationManager mNotificationManager =
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
		// Removes the notification posted with this id; Alarm passes "0".
		mNotificationManager.cancel(nid);
	}
	
	
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
			DeSms(Integer.parseInt(""+extras.getString("p1")));
		}
		
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xml_alarm);
		
        map = ((MapFragment) getFragmentManager()
        		.findFragmentById(R.id.map)).getMap();
        map.addMarker(new MarkerOptions()
            .title(""+extras.getString("p5"))
            .snippet(""+extras.getString("p6"))
            .position(new LatLng(
            		Double.parseDouble(""+extras.getString("p2")),
            		Double.parseDouble(""+extras.getString("p3"))))).showInfoWindow();
        
        // Zoom 14 centred on the same point as the marker.
        map.animateCamera(CameraUpdateFactory.
        		newLatLngZoom(new LatLng(
        				Double.parseDouble(""+extras.getString("p2")),
        				Double.parseDouble(""+extras.getString("p3"))),
        				14f)
        ); 
        
        x1 = (ImageView) findViewById(R.id.x1);
        x1.setOnClickListener(new Listener1());
        
        x2 = (TextView) findViewById(R.id.x2);
        x2.setText(""+extras.getString("p4"));
        
        x3 = (ImageView) findViewById(R.id.deco1);
        x3.setOnClickListener(new Listener3());
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// LISTENERNYA
	public class Listener1 implements View.OnClickListener {
		public void onClick(View v) {
			BootActivity.this.finish();
		}
	}
	
	// CHANGE MAP TYPE
	public class Listener3 implements View.OnClickListener 
	{
		public void onClick(View arg0) {
			// Only two states exist, so each tap flips between them.
			if(x3map.equals("normal"))
			{
				x3map = "hybrid";
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			else if(x3map.equals("hybrid"))
			{
				x3map = "normal";
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}		
	}
}
