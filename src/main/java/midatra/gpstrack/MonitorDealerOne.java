/*
 * Shows a dealer's fleet of cars on a map, one rotated marker per car, with an info box for the
 * selected car, a left options menu and a right menu that lists the cars and filters them by
 * group, online state or plate text. onCreate parses the car list passed in the launch intent into
 * parallel per-car lists. It then builds the map, the menus and the controls, and starts a
 * one-second ticker. When the ticker reaches the chosen interval, Backstage fetches fresh data
 * over SOAP and swaps the lists in on the UI thread. Search is the one place that turns the
 * selected index into the info box, marker icons, camera move and reset filter lists, so every
 * selection path ends there.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Everything here runs on the UI thread except Backstage.doInBackground, the fuel command tasks
 * and the ticker thread, which touches views only through runOnUiThread.
 */
public class MonitorDealerOne extends Activity
{
	/**
	 * Group-filtered copies of the master lists (set 1), the online subset of set 1 (set 2), the
	 * offline subset (set 3) and the plate-search subset (set 4). Each set's lists stay
	 * index-aligned because every removal is applied to all six at the same index.
	 */
	public ArrayList<String> carplate1,carplate2,carplate3,carplate4;
	public ArrayList<String> status1,status2,status3,status4;
	public ArrayList<String> imei1,imei2,imei3,imei4;
	public ArrayList<String> speed1,speed2,speed3,speed4;
	public ArrayList<String> overspeed1,overspeed2,overspeed3,overspeed4;
	public ArrayList<String> address1,address2,address3,address4;
	
	/**
	 * Master per-car lists, all the same length and indexed by car. Index y in each list and in
	 * marker belongs to the same car, and every rebuild must keep that alignment.
	 */
	public ArrayList<String> carplate=null;
	public ArrayList<String> imei=null;
	public ArrayList<String> status=null;
	public ArrayList<String> date=null;
	public ArrayList<String> lat=null;
	public ArrayList<String> lon=null;
	public ArrayList<String> speed=null;
	public ArrayList<String> overspeed=null;
	public ArrayList<String> direction=null;
	public ArrayList<String> address=null;
	public ArrayList<String> fuel=null;
	public ArrayList<String> moil=null;
	public ArrayList<String> ohm=null;
	public ArrayList<String> group=null;
	
	/**
	 * One map marker per car, at the same index as the master lists. Search assumes marker.size()
	 * equals carplate.size().
	 */
	public ArrayList<Marker> marker=null;
	
	/**
	 * HTML text for the selected car, written by Search and rendered by Box when an info window
	 * opens.
	 */
	public String BoxInfo="";
	/**
	 * Index of the selected car in the master lists. Search requires it to be between 0 and
	 * carplate.size()-1.
	 */
	public int infocount=0;
	public TextView x2;
	public EditText ll_x3;
	public ImageView x1;
	public ImageView x4,x5,x3,x6,x7;
	public GoogleMap map;
	/**
	 * Toggle states for the map-type button ("normal"/"hybrid") and the traffic button
	 * ("no"/"yes").
	 */
	public String x4map="normal";
	public String x5map="no";
	public SlidingMenu menu;
	
	public RadioButton r1,r2,r3;
	
	public RelativeLayout ll_master;
	public ImageView ll_x1,ll_x4;
	public ListView ll_listView;
	
	public String ll_arrchoice,ll_imeichoice;
	
	public Button b1, b2, b3, b4,b5;
	/**
	 * Seconds counted since the last refresh, shown on b1. The ticker resets it to 0 when it
	 * reaches iThread, the refresh interval in seconds (60 at start).
	 */
	public int b1r=0;
	public int geor=0;
	public int iThread=60;
	/**
	 * Ticker thread started in onCreate and interrupted in onDestroy.
	 */
	public Thread t;
	
	public Spinner spinner4;
	/**
	 * Spinner labels and the group values they filter on, index-aligned. Index 0 is always
	 * "Fleet", which means no group filter.
	 */
	public ArrayList<String> slist;
	public ArrayList<String> svalue;
	
	public EditText px2;
    public Button px3,px4;
	/**
	 * Password typed into the fuel popup must equal this value (launch extra "p5") before the cut
	 * and restore buttons appear.
	 */
	public String userpw="";
	
	/**
	 * Turns a "yyyy/MM/dd HH:mm:ss" time into the largest non-zero unit of time elapsed since now.
	 * For example, 3725 seconds ago gives 0 days and 1 hour, so the result is "1 hours". The input
	 * "0" (no data) and any unparsable date return "0".
	 */
	public String DayHMS(String date1){
		String data="0";
		if(!date1.equals("0")){
		SimpleDateFormat ss=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Formats the current time and parses it back with Date(String), which drops milliseconds
		// so both times have whole-second precision.
		String temp1=""+ss.format(new Date());
		try{
			Date date11=new Date(date1); 
			Date date22=new Date(temp1);
			// A future time gives a negative difference. toDays, toHours and toMinutes truncate
			// toward zero, so days, hours and minutes are 0 and seconds is negative, and the chain
			// falls through to "now..".
			long difference=(date22.getTime()-date11.getTime())/1000;
			int days = (int) TimeUnit.SECONDS.toDays(difference);        
		long hours = TimeUnit.SECONDS.toHours(difference) - TimeUnit.DAYS.toHours(days);        
		long minute = TimeUnit.SECONDS.toMinutes(difference) - TimeUnit.DAYS.toMinutes(days) - TimeUnit.HOURS.toMinutes(hours); 
		long second = TimeUnit.SECONDS.toSeconds(difference) - TimeUnit.DAYS.toSeconds(days) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minute); 
		data=(days>0?days+" days":hours>0?hours+" hours":minute>0?minute+" minutes":second>0?second+" seconds":"now..");
		}
		catch(Exception e){
			
		}
		}
		return data;
	}
	
	/**
	 * Shows the car at infocount. mode 0 zooms to level 11 and opens its info window, mode 1 pans
	 * and opens it, mode 2 only pans. It also redraws every marker from the master lists and
	 * resets the right menu to the unfiltered "All" view. Needs at least one car and a marker for
	 * each one.
	 */
	public void Search(int mode){
		x2.setText(""+carplate.get(infocount));
		// Moving and Overspeed cars also show their speed in the State line. Other states show the
		// state alone.
		if((""+status.get(infocount)).equals("Moving") || (""+status.get(infocount)).equals("Overspeed")){
			BoxInfo="<b>"+carplate.get(infocount)+"</b><i> ("+(infocount+1)+" / "+carplate.size()+")</i><br><br>"+
						 "<b>State : </b>"+status.get(infocount)+" ("+speed.get(infocount)+" KM/H)<br>"+
						 "<b>Time : </b>"+date.get(infocount)+" ("+DayHMS(""+date.get(infocount))+")<br>"+
						 "<b>Address : </b>"+address.get(infocount)+"<br>"+
						 "<b>Fuel : </b>"+fuel.get(infocount)+" / "+moil.get(infocount)+" L<br>"+
						 "<b>Resistance : </b>"+ohm.get(infocount)+" \u03a9";
		}
		else{
		BoxInfo="<b>"+carplate.get(infocount)+"</b><i> ("+(infocount+1)+" / "+carplate.size()+")</i><br><br>"+
				 "<b>State : </b>"+status.get(infocount)+"<br>"+
				 "<b>Time : </b>"+date.get(infocount)+" ("+DayHMS(""+date.get(infocount))+")<br>"+
				 "<b>Address : </b>"+address.get(infocount)+"<br>"+
				 "<b>Fuel : </b>"+fuel.get(infocount)+" / "+moil.get(infocount)+" L<br>"+
				 "<b>Resistance : </b>"+ohm.get(infocount)+" \u03a9";
		}
		
		// Refreshes every marker, not just the selected one, so that a Backstage refresh moves all
		// cars and updates their icons.
		for(int y=0;y<carplate.size();y++){
			int intstatus;
			if((""+status.get(y)).equals("Offline"))
			intstatus=R.drawable.caroffline; else if((""+status.get(y)).equals("Moving")) intstatus=R.drawable.carmoving; else if((""+status.get(y)).equals("Overspeed")) intstatus=R.drawable.caroverspeed; else intstatus=R.drawable.car;
			// lat, lon and direction are stored as strings and parsed on each call. A non-numeric
			// value throws NumberFormatException here.
			marker.get(y).setPosition(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))));
			marker.get(y).setTitle(""+carplate.get(y));
			marker.get(y).setRotation(Float.parseFloat(""+direction.get(y)));
			marker.get(y).setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), intstatus), 30, 30, false)));
		}
		if(mode==0){
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),11));
			marker.get(infocount).showInfoWindow();
		}
		else if(mode==1){
			// Keeps the current zoom, unlike mode 0.
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount)))));
			marker.get(infocount).showInfoWindow();
		}
		else if(mode==2){
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount)))));
		}
		
		// Rebuilds set 1 from the full lists, which drops any group filter that was applied
		// before.
		carplate1=new ArrayList<String>(carplate);
		status1=new ArrayList<String>(status);
		imei1=new ArrayList<String>(imei);
		speed1=new ArrayList<String>(speed);
		overspeed1=new ArrayList<String>(overspeed);
		address1=new ArrayList<String>(address);
		
		// Clearing the search box fires its TextWatcher, which for empty text also shows set 1, so
		// the list and ll_arrchoice agree with the reset.
		ll_x3.setText("");
		spinner4.setSelection(0);
		ll_listView.setAdapter(null);
		
		ll_arrchoice="1";
		ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));

		// Checking r1 inside the RadioGroup also clears r2 and r3. The explicit false calls keep
		// that state even if the group were not involved.
		r1.setChecked(true);
		r2.setChecked(false);
		r3.setChecked(false);
	}
	
	/**
	 * Reverse-geocodes a position to its first result's first three address lines joined by
	 * commas. Any failure, including an empty result list (get(0) throws), returns "Unknown
	 * road.". It blocks on lookup, so Backstage calls it only from doInBackground.
	 */
	public String Geo(String latitude,String longitude){
	String add="Unknown road.";
	try{
		Geocoder geocoder;
		List<Address> addresses;
		geocoder = new Geocoder(this, Locale.getDefault());
		addresses =geocoder.getFromLocation(Double.parseDouble(""+latitude),Double.parseDouble(""+longitude), 1);
		String addressInfo = addresses.get(0).getAddressLine(0);
		String addressInfo1 = addresses.get(0).getAddressLine(1);
		String addressInfo2 = addresses.get(0).getAddressLine(2);
		add=addressInfo+", "+addressInfo1+", "+addressInfo2;
		}
		catch (Exception e) {}
		return add;
	}

	/**
	 * Parses the launch data, builds the map, menus and filters, starts the refresh ticker and
	 * finally shows the first car. Search(0) must stay last because it uses the markers, ll_x3,
	 * spinner4, ll_listView and r1, which are all created earlier in this method.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		// Launch extras: "p2" is the flat car list, "p1" the key sent with each refresh and to
		// Alarm, "p3" the dealer name, "p5" the fuel password and "p6" the group pairs.
		ArrayList<String> tempa=getIntent().getExtras().getStringArrayList("p2");
		
		carplate=new ArrayList<String>();
		imei=new ArrayList<String>();
		status=new ArrayList<String>();
		date=new ArrayList<String>();
		lat=new ArrayList<String>();
		lon=new ArrayList<String>();
		speed=new ArrayList<String>();
		overspeed=new ArrayList<String>();
		direction=new ArrayList<String>();
		address=new ArrayList<String>();
		fuel=new ArrayList<String>();
		moil=new ArrayList<String>();
		ohm=new ArrayList<String>();
		group=new ArrayList<String>();
		
		//Each car takes 14 entries; entry 2 is not used here.
		for(int y=0;y<tempa.size();y+=14){
			carplate.add(""+tempa.get(y+0));
			imei.add(""+tempa.get(y+1));
			
			// A time field of "0" means the car never reported. It is marked Offline with date
			// "0", which DayHMS shows as "0".
			if((""+tempa.get(y+3)).equals("0")){
				status.add("Offline");
				date.add("0");
			}
			else{
				
			//Offline after 15 minutes without data, moving from 30 km/h, overspeed at or above the car's limit.
			long diff1=new Date().getTime() - new Date(""+tempa.get(y+3)).getTime();
			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff1);
				// Example: last report 10 minutes ago (600 s, under 900), speed 45 and limit 80
				// gives Moving. Speed 90 gives Overspeed. Speed 20 gives Static. With limit 20,
				// speed 25 is still Static, because the 30 km/h test comes first.
				if(seconds>=900){
				status.add("Offline");
				}
				else{
					if(Integer.parseInt(""+tempa.get(y+6))>=30){
						if(Integer.parseInt(""+tempa.get(y+6))>=Integer.parseInt(""+tempa.get(y+7))){
						status.add("Overspeed");
						}
						else{
						status.add("Moving");
						}
					}
					else{
					status.add("Static");
					}
				}
				// Re-formats the reported time so DayHMS and the info box always get the
				// "yyyy/MM/dd HH:mm:ss" form.
				date.add(""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(""+tempa.get(y+3))));
			}
			lat.add(""+tempa.get(y+4));
			lon.add(""+tempa.get(y+5));
			speed.add(""+tempa.get(y+6));
			overspeed.add(""+tempa.get(y+7));
			direction.add(""+tempa.get(y+8));
			address.add(""+tempa.get(y+9));
			fuel.add(""+tempa.get(y+10));
			moil.add(""+tempa.get(y+11));
			ohm.add(""+tempa.get(y+12));
			group.add(""+tempa.get(y+13));
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xml_monitor);
		// The map fragment must already be in the layout, so setContentView has to run first.
		map=((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		// Finds the clicked marker's index and shows that car. Returning true consumes the event,
		// so the map's default centering and info window are skipped and Search(1) does both.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			public boolean onMarkerClick(Marker v){
				for(int y=0;y<marker.size();y++){
					if(v.equals(marker.get(y))){
						infocount=y;
						Search(1);
					}
				}
				return true;
			}
		});
		// Box supplies the info window contents from BoxInfo. Clicking an open window just closes
		// it.
		map.setInfoWindowAdapter(new Box());
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			public void onInfoWindowClick(Marker arg0) {
				arg0.hideInfoWindow();
			}
		});
		
		x1=(ImageView) findViewById(R.id.x1);
		x1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				menu.showMenu();
			}
		});
		x2=(TextView) findViewById(R.id.x2);
		// Tapping the plate title re-centers on the current car and reopens its info box.
		x2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Search(1);
			}
		});
		x3=(ImageView) findViewById(R.id.x3);
		// Touch sliding is turned off below, so the right car list opens only through this button
		// and the left menu only through x1.
		x3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				menu.showSecondaryMenu();
			}
		});
		x4=(ImageView) findViewById(R.id.deco1);
		x4.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Alternates between normal and hybrid map types on each tap.
				if(x4map.equals("normal")){
					x4map="hybrid";
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				else if(x4map.equals("hybrid")){
					x4map="normal";
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
		x5=(ImageView) findViewById(R.id.deco2);
		x5.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Alternates live traffic on and off and tells the user which state is now active.
				if(x5map.equals("no")){
					x5map="yes";
					map.setTrafficEnabled(true);
					Toast.makeText(MonitorDealerOne.this, "Live conditional traffic is open.", Toast.LENGTH_LONG).show();
				}
				else if(x5map.equals("yes")){
					x5map="no";
					map.setTrafficEnabled(false);
					Toast.makeText(MonitorDealerOne.this, "Live conditional traffic is close.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Steps back one car, wrapping from the first to the last. For example, with 5 cars, index
		// 0 becomes 4.
		x6=(ImageView) findViewById(R.id.monitor3);
		x6.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				infocount-=1;
				if(infocount<0){
					infocount=marker.size()-1;
				}
				Search(1);
			}
		});
		// Steps forward one car, wrapping from the last back to 0.
		x7=(ImageView) findViewById(R.id.monitor4);
		x7.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				infocount+=1;
				if(infocount>=marker.size()){
					infocount=0;
				}
				Search(1);
			}
		});
		
		// Lets the user pick the refresh interval. The new value is compared with b1r on the next
		// tick, so picking 30 while b1r is already 50 triggers a refresh one second later.
		b1=(Button) findViewById(R.id.b1);
		b1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final CharSequence[] items = {"15s", "30s","60s","120s","180s"};
				AlertDialog.Builder builder = new AlertDialog.Builder(MonitorDealerOne.this);
				builder.setTitle("Refresh interval : ");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which==0) iThread=15; else if(which==1) iThread=30; else if(which==2) iThread=60; else if(which==3) iThread=120; else if(which==4) iThread=180;
					}
				});
				builder.show();
			}
		});
		
		// Ticks once a second and does all counting on the UI thread, so b1r, iThread and the
		// views are only touched there. interrupt() during sleep throws InterruptedException,
		// which the catch absorbs, so run returns.
		t = new Thread() {
   	        @Override
   	        public void run() {
   	            try {
   	                while (!isInterrupted()) {
   	                    Thread.sleep(1000);
   	                    runOnUiThread(new Runnable() {
   	                        @Override
   	                        public void run() {
   	                        	b1r+=1;
   	                        	geor+=1;
   	                        	b1.setText(""+b1r+"s");
   	                        	// Starts a new Backstage each time the count reaches the interval.
   	                        	// A refresh that takes longer than the interval can overlap the
   	                        	// next one.
   	                        	if(b1r>=iThread){
   	                        		b1r=0;
   	                        		new Backstage().execute("");
   	                        	}
   	                        }
   	                    });
   	                }
   	            } catch (Exception e) {
   	            }
   	        }
   	    };
   	    t.start();
   	    
   	    b2=(Button) findViewById(R.id.b2);
		// Opens Tracking for the selected car. The receiver reads the eleven values in "p1" by
		// position, so their order here must not change.
		b2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(MonitorDealerOne.this, Tracking.class);
				ArrayList<String> tempa=new ArrayList<String>();
				tempa.add(""+status.get(infocount));
				tempa.add(""+overspeed.get(infocount));
				tempa.add(""+date.get(infocount));
				tempa.add(""+lat.get(infocount));
				tempa.add(""+lon.get(infocount));
				tempa.add(""+speed.get(infocount));
				tempa.add(""+direction.get(infocount));
				tempa.add(""+address.get(infocount));
				tempa.add(""+fuel.get(infocount));
				tempa.add(""+moil.get(infocount));
				tempa.add(""+ohm.get(infocount));
				
			    Bundle b=new Bundle();
		        b.putStringArrayList("p1",tempa);
		        b.putString("p2",""+carplate.get(infocount));
		        b.putString("p3",""+imei.get(infocount));
		        i.putExtras(b);
				startActivity(i);
			}
		});
		b3=(Button) findViewById(R.id.b3);
		// Opens Playback for the selected car. This screen sends the imei as "p1" and the plate as
		// "p2", the opposite of the b2 extras.
		b3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MonitorDealerOne.this, Playback.class);
			    Bundle b=new Bundle();
		        b.putString("p1", ""+imei.get(infocount));
		        b.putString("p2", ""+carplate.get(infocount));
		        i.putExtras(b);
				startActivity(i);
			}
		});
		b4=(Button) findViewById(R.id.b4);
		// Passes on the raw car list and key from this screen's launch intent, not the data from
		// later refreshes.
		b4.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MonitorDealerOne.this, LastDealer.class);
			    Bundle b=new Bundle();
		    	ArrayList<String> tempa=getIntent().getExtras().getStringArrayList("p2");
			    b.putStringArrayList("p1",tempa);
		    	b.putString("p2", ""+getIntent().getExtras().getString("p1"));
		        i.putExtras(b);
				startActivity(i);
			}
		});
		
		// The popup button is created hidden, so Pop is only reachable if b5 is made visible.
		userpw=""+getIntent().getExtras().getString("p5");
		b5=(Button) findViewById(R.id.b5);
		b5.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Pop();
			}
		});
		b5.setVisibility(View.INVISIBLE);

		// Icon choice matches Search: Offline, Moving and Overspeed have their own images and
		// every other state uses the plain car. Anchoring at the center makes the rotation turn
		// the icon about its middle.
		marker=new ArrayList<Marker>();
		for(int y=0;y<carplate.size();y++){
			int intstatus;
			if((""+status.get(y)).equals("Offline"))
			intstatus=R.drawable.caroffline; else if((""+status.get(y)).equals("Moving")) intstatus=R.drawable.carmoving; else if((""+status.get(y)).equals("Overspeed")) intstatus=R.drawable.caroverspeed; else intstatus=R.drawable.car;
			marker.add(map.addMarker(new MarkerOptions()
		     .position(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))))
		     .title(carplate.get(y))
		     .rotation(Float.parseFloat(""+direction.get(y)))
		     .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), intstatus), 30, 30, false)))
		     .anchor(0.5f, 0.5f)));
		}

		// LEFT_RIGHT gives two menus: the options list on the left and the car list (ll_master) on
		// the right. TOUCHMODE_NONE means they are opened only by the buttons.
		menu=new SlidingMenu(this);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setShadowDrawable(R.drawable.deco1);
		menu.setSecondaryShadowDrawable(R.drawable.deco1);
		menu.setBehindOffset(0);
		menu.setShadowWidth(5);
		// Bee scales the menu behind the content as it opens.
		menu.setBehindCanvasTransformer(new Bee());
		
		// Menu rows: index 0 is the welcome header and the rest are actions. The click handler
		// below depends on this order.
		ArrayList<Integer> icons=new ArrayList<Integer>();
		ArrayList<String> labels=new ArrayList<String>();
		icons.add(R.drawable.deco5);
		labels.add("Welcome dealer, "+getIntent().getExtras().getString("p3"));
		icons.add(R.drawable.profile1);
		labels.add("Alarm");
		icons.add(R.drawable.profile2);
		labels.add("Feedback");
		icons.add(R.drawable.profile3);
		labels.add("Logout");
    	
    	ListView option=new ListView(this);
    	option.setScrollingCacheEnabled(false);
    	option.setAnimationCacheEnabled(false);
    	option.setAdapter(new BAOption(icons,labels));
    	// Header row closes the menu. Alarm gets the refresh key ("p1"), Feedback gets the dealer
    	// name ("p3"), and Logout opens Main and finishes this screen.
    	option.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> a,View v,int pos,long id){
				if(pos==0){
					menu.toggle();
				}
				else if(pos==1){
					Intent i = new Intent(MonitorDealerOne.this, Alarm.class);
					Bundle b=new Bundle();
			        b.putString("p1", ""+getIntent().getExtras().getString("p1"));
			        i.putExtras(b);
					startActivity(i);
				}
				else if(pos==2){
					Intent i = new Intent(MonitorDealerOne.this, Feedback.class);
					Bundle b=new Bundle();
			        b.putString("p1", ""+getIntent().getExtras().getString("p3"));
			        i.putExtras(b);
					startActivity(i);
				}
				else if(pos==3){
					Intent i = new Intent(MonitorDealerOne.this, Main.class);
					startActivity(i);
					finish();
				}
			}
		});
    	menu.setMenu(option);

    	// Initial set 1 is the whole fleet, because spinner position 0 applies no group.
    	carplate1=new ArrayList<String>(carplate);
    	status1=new ArrayList<String>(status);
    	imei1=new ArrayList<String>(imei);
    	speed1=new ArrayList<String>(speed);
    	overspeed1=new ArrayList<String>(overspeed);
    	address1=new ArrayList<String>(address);
    	
		RadioGroup radioGroup;
		RelativeLayout.LayoutParams rp;
		LinearLayout.LayoutParams lp;
		
		// The right menu is built in code. Views are placed relative to one another through the
		// ids 1 to 5 set below, so those ids must stay distinct within ll_master.
		ll_master=new RelativeLayout(this);

		ll_master.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		ll_x1 = new ImageView(this); 
        ll_x1.setId(1);
        ll_x1.setBackgroundResource(R.drawable.deco4);
        ll_x1.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	    	 menu.toggle();
	     }
	    });
        rp = new RelativeLayout.LayoutParams(50,50);
        ll_master.addView(ll_x1,rp);

        // Group spinner, created disabled so its selection does not change by touch. Search still
        // resets it to position 0 after each selection.
        spinner4=new Spinner(this);
        spinner4.setId(4);
        spinner4.setEnabled(false);
        slist=new ArrayList<String>();
		svalue=new ArrayList<String>();
		slist.add("Fleet");
		svalue.add("Fleet");
		// "p6" holds label/value pairs. A single pair whose label is "no" means no groups, and any
		// other pair labelled "no" is skipped. For example, ["A","g1","no","x"] adds only "A" with
		// value "g1".
		ArrayList<String> tempa6=getIntent().getExtras().getStringArrayList("p6");
		if(tempa6.size()!=2 || !(""+tempa6.get(0)).equals("no")){
		for(int y=0;y<tempa6.size();y+=2){
			if(!(""+tempa6.get(y+0)).equals("no")){
			slist.add(""+tempa6.get(y+0));
			svalue.add(""+tempa6.get(y+1));
			}
		}
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, slist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(dataAdapter);
		spinner4.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0,View arg1, int position, long arg3){
				// Each selection starts again from the full lists, so group filters never stack.
				carplate1=new ArrayList<String>(carplate);
		    	status1=new ArrayList<String>(status);
		    	imei1=new ArrayList<String>(imei);
		    	speed1=new ArrayList<String>(speed);
		    	overspeed1=new ArrayList<String>(overspeed);
		    	address1=new ArrayList<String>(address);
				
				if(position!=0){
				// Walks backward so that removing index z does not shift the indexes still to be
				// checked. The same pattern is used in the other filters.
				for(int z=group.size()-1;z>=0;z--){
					if(!group.get(z).toString().equals(""+svalue.get(position))){
						carplate1.remove(z);
						status1.remove(z);
						imei1.remove(z);
						speed1.remove(z);
						overspeed1.remove(z);
						address1.remove(z);
					}
				}
				}
			
				// A group change drops any search text and radio choice and shows the new set 1.
				ll_x3.setText("");
				ll_listView.setAdapter(null);

				ll_arrchoice="1";
				ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
		
				r1.setChecked(true);
				r2.setChecked(false);
				r3.setChecked(false);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
                
            }
		});
        rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.setMargins(30, 0, 50, 0);
        rp.addRule(RelativeLayout.RIGHT_OF, 1);
        ll_master.addView(spinner4,rp);
        
		// Search box. AllCaps uppercases typed text, so the contains test below only matches
		// plates stored in capitals.
		ll_x3=new EditText(this);
		ll_x3.setId(3);
		ll_x3.setSingleLine();
		ll_x3.setHint("Input car plate number");
		ll_x3.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.setMargins(30, 0, 50, 0);
		rp.addRule(RelativeLayout.RIGHT_OF, 1);
		rp.addRule(RelativeLayout.BELOW, 4);
		ll_master.addView(ll_x3,rp);
		
		// All/Online/Offline filter. Sets 2 and 3 are derived from set 1, so they respect the
		// group chosen in the spinner.
		radioGroup = new RadioGroup(this); 
		radioGroup.setId(2);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);

		r1= new RadioButton(this);
		r1.setText("All     ");
		r1.setId(101);
		radioGroup.addView(r1,lp);
		
		r2= new RadioButton(this);
		r2.setText("Online     ");
		r2.setId(102);
		radioGroup.addView(r2,lp);
		
		r3= new RadioButton(this);
		r3.setText("Offline    ");
		r3.setId(103);
		radioGroup.addView(r3,lp);
		
		// Checked before the listener is attached, so this first check does not rebuild the list.
		radioGroup.check(101); //Set All radio to be selected at first.
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
	      public void onCheckedChanged(RadioGroup group,int cid){
	    	// Any radio change clears the search text. Its watcher briefly shows set 1 before this
	    	// handler sets the chosen list.
	    	ll_listView.setAdapter(null);
	    	ll_x3.setText("");

	        if(cid==101){ //All
	        	ll_arrchoice="1";
	    		ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
	        }
	        else if(cid==102){ //Online
	        	// Online means any status other than "Offline" (Static, Moving or Overspeed).
	        	ll_arrchoice="2";
	    		carplate2=new ArrayList<String>(carplate1);
		    	status2=new ArrayList<String>(status1);
		    	imei2=new ArrayList<String>(imei1);
		    	speed2=new ArrayList<String>(speed1);
		    	overspeed2=new ArrayList<String>(overspeed1);
		    	address2=new ArrayList<String>(address1);
	    		for(int z=status2.size()-1;z>=0;z--){
	    			if(status2.get(z).toString().equals("Offline")){
	    				carplate2.remove(z);
	    				status2.remove(z);
	    				imei2.remove(z);
	    				speed2.remove(z);
	    				overspeed2.remove(z);
	    				address2.remove(z);
	    			}
	    		}
	    		ll_listView.setAdapter(new BA(carplate2,status2,imei2,speed2,overspeed2,address2));
	        }
	        else if(cid==103){ //Offline
	        	ll_arrchoice="3";
	    		carplate3=new ArrayList<String>(carplate1);
		    	status3=new ArrayList<String>(status1);
		    	imei3=new ArrayList<String>(imei1);
		    	speed3=new ArrayList<String>(speed1);
		    	overspeed3=new ArrayList<String>(overspeed1);
		    	address3=new ArrayList<String>(address1);
	    		for(int z=status3.size()-1;z>=0;z--){
	    			if(!status3.get(z).toString().equals("Offline")){
	    				carplate3.remove(z);
	    				status3.remove(z);
	    				imei3.remove(z);
	    				speed3.remove(z);
	    				overspeed3.remove(z);
	    				address3.remove(z);
	    			}
	    		}
	    		ll_listView.setAdapter(new BA(carplate3,status3,imei3,speed3,overspeed3,address3));
	        }
	      }
	    });
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, 3);
		ll_master.addView(radioGroup,rp);
		
		// Car list in the right menu. It shows whichever set ll_arrchoice names, and its rows come
		// from BA.
		ll_listView=new ListView(this);
		ll_listView.setId(5);
		ll_listView.setScrollingCacheEnabled(false);
    	ll_listView.setAnimationCacheEnabled(false);
		ll_listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> a,View v,int pos,long id){
				// Row positions refer to the set currently shown, so the imei is read from that
				// set and then looked up in the master lists.
				if(ll_arrchoice==("1")){
					ll_imeichoice=""+imei1.get(pos).toString();
				}
				else if(ll_arrchoice==("2")){
					ll_imeichoice=""+imei2.get(pos).toString();
				}
				else if(ll_arrchoice==("3")){
					ll_imeichoice=""+imei3.get(pos).toString();
				}
				else if(ll_arrchoice==("4")){
					ll_imeichoice=""+imei4.get(pos).toString();
				}
				
				// Keeps the last matching index. If nothing matches (the lists were refreshed
				// since the set was built), it falls back to car 0.
				int lltemp=0;
				for(int y=0;y<imei.size();y++){
					if((""+imei.get(y)).equals(""+ll_imeichoice)){
						lltemp=y;
					}
				}
				infocount=lltemp;
				Search(1);
				
				// Closes the right menu so the map and the chosen car's info box are visible.
				menu.toggle();
			}
		});
		ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.BELOW, 2);
		rp.setMargins(0, 20, 0, 20);
		ll_master.addView(ll_listView,rp);
		
		ll_x3.addTextChangedListener(new TextWatcher(){
			public void	onTextChanged(CharSequence s, int start, int before, int count){}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after){}
			// Each edit filters set 1 by plate substring into set 4. Clearing the text shows set 1
			// again and marks it current.
			public void	afterTextChanged(Editable s){
				ll_arrchoice="4";
				ll_listView.setAdapter(null);
				if(!(ll_x3.getText().length()==0)){
					carplate4=new ArrayList<String>(carplate1);
			    	status4=new ArrayList<String>(status1);
			    	imei4=new ArrayList<String>(imei1);
			    	speed4=new ArrayList<String>(speed1);
			    	overspeed4=new ArrayList<String>(overspeed1);
			    	address4=new ArrayList<String>(address1);
					for(int z=carplate4.size()-1;z>=0;z--){
						if(!carplate4.get(z).toString().contains(ll_x3.getText().toString())){
							carplate4.remove(z);
							status4.remove(z);
							imei4.remove(z);
							speed4.remove(z);
							overspeed4.remove(z);
							address4.remove(z);
						}
					}
					ll_listView.setAdapter(new BA(carplate4,status4,imei4,speed4,overspeed4,address4)); //For search.
				}
				else{
					ll_arrchoice="1";
					ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
				}
			}
		});
		
		// Defaults before the first Search; Search(0) sets ll_arrchoice again anyway.
		ll_arrchoice="1";
		ll_imeichoice="";
		menu.setSecondaryMenu(ll_master);

		// Starts BootService with this screen's base context.
		startService(new Intent(getBaseContext(), BootService.class));
		
		Search(0);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		t.interrupt(); //The counting thread ends with the screen.
	}

	/**
	 * Builds a full-width, half-height popup for the selected car, with a close button, a password
	 * field and two fuel command buttons that appear only while the typed password equals userpw.
	 */
	public void Pop(){
		//initiate a Layout for popup window
		RelativeLayout popupLayout = new RelativeLayout(this);
		popupLayout.setBackgroundColor(Color.WHITE);

		//initiate the popup window 
		final PopupWindow w=new PopupWindow(this);
		w.setContentView(popupLayout);

		//define width and height of the popup
		Display display=getWindowManager().getDefaultDisplay();
		// Example on a 1080-pixel-wide screen: xx is 1080 and OFFSET_X is -540, so the popup's
		// left edge is 540 - 540 = 0, at 50 pixels from the top.
		int xx=(int) Math.round(display.getWidth()*1.0);
		int yy=(int) Math.round(display.getHeight()*0.5);
		w.setWidth(xx);
		w.setHeight(yy);
		
		w.setFocusable(true);

		int OFFSET_X=-(int) Math.round(xx*0.5); //popup width * 0.5
		int OFFSET_Y=50;
		// A non-null background lets the focusable popup close on outside touches.
		w.setBackgroundDrawable(new BitmapDrawable());
		w.showAtLocation(popupLayout, Gravity.NO_GRAVITY,display.getWidth()/2+OFFSET_X, OFFSET_Y);

		// cancel button.
		Button cancelButton = new Button(this);
		int xid1=701;
		cancelButton.setId(xid1);
		cancelButton.setText("X");
		cancelButton.setOnClickListener(
				new Button.OnClickListener(){
					public void onClick(View v){
						w.dismiss(); //close window
					}
				});
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		popupLayout.addView(cancelButton,rp);

		TextView deviceText = new TextView(this);
		int xid2=901;
		deviceText.setId(xid2);
		// Names the car that the commands will target. The command tasks read infocount again when
		// they run.
		deviceText.setText("Device : "+carplate.get(infocount));
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.addRule(RelativeLayout.BELOW, xid1);
		popupLayout.addView(deviceText,rp);

		
		px2 = new EditText(this);
		px2.setId(702);
		px2.setHint("Fuel command password");
		px2.setSingleLine(true);
		// Masks the typed characters. The watcher re-checks the whole text after each edit.
		px2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		px2.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				if((""+px2.getText()).equals(userpw)){
					px3.setVisibility(View.VISIBLE);
					px4.setVisibility(View.VISIBLE);
				}
				else{
					px3.setVisibility(View.INVISIBLE);
					px4.setVisibility(View.INVISIBLE);
				}
			}
		});
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.addRule(RelativeLayout.BELOW, xid2);
		popupLayout.addView(px2,rp);
		
		// Sends the cut command for the selected car. The service is given the device's Wi-Fi IPv4
		// address in dotted form, the dealer name ("p3") and the car's imei.
		px3 = new Button(this);
		px3.setId(703);
		px3.setText("Cut fuel");
		px3.setVisibility(View.INVISIBLE);
		px3.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// the command is sent off the UI thread, and its answer shown back on it
				new AsyncTask<String, Integer, String>(){
					// Success means the call returned without throwing. The response body is not
					// read, and any exception, including the 5000 ms timeout, gives the failure
					// text.
					protected String doInBackground(String... params){
						try{
							String NAMESPACE = "http://tempuri.org/";
						    String METHOD_NAME = "AppCutFuel2";
						    String SOAP_ACTION = "http://tempuri.org/AppCutFuel2";
					    	String URL="http://gps.example:1212/webservice.asmx";
					    	SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
					    	WifiManager wm=(WifiManager) MonitorDealerOne.this.getSystemService(WIFI_SERVICE);
					    	String ip=Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
					    	Request.addProperty("p1",ip);
					    	Request.addProperty("p2",getIntent().getExtras().getString("p3"));
					    	Request.addProperty("p3",""+imei.get(infocount)); //imei.
					    	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					    	soapEnvelope.dotNet=true;
					    	soapEnvelope.setOutputSoapObject(Request);
					    	HttpTransportSE aht = new HttpTransportSE(URL, 5000);
					    	aht.call(SOAP_ACTION, soapEnvelope);
					    	return "Cut fuel success.";
						}
						catch(Exception e){
							return "Cannot cut fuel, please try again later.";
						}
					}
					// Runs on the UI thread, so the toast can be shown here.
					protected void onPostExecute(String result){
						Toast.makeText(MonitorDealerOne.this, result, Toast.LENGTH_LONG).show();
					}
				}.execute("");
			}
		});
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.addRule(RelativeLayout.BELOW, 702);
		popupLayout.addView(px3,rp);
		
		// Same request as the cut button, sent to the reset method.
		px4 = new Button(this);
		px4.setId(704);
		px4.setText("Restore fuel");
		px4.setVisibility(View.INVISIBLE);
		px4.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// the command is sent off the UI thread, and its answer shown back on it
				new AsyncTask<String, Integer, String>(){
					protected String doInBackground(String... params){
						try{
							String NAMESPACE = "http://tempuri.org/";
						    String METHOD_NAME = "AppCutReset2";
						    String SOAP_ACTION = "http://tempuri.org/AppCutReset2";
					    	String URL="http://gps.example:1212/webservice.asmx";
					    	SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
					    	WifiManager wm=(WifiManager) MonitorDealerOne.this.getSystemService(WIFI_SERVICE);
					    	String ip=Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
					    	Request.addProperty("p1",ip);
					    	Request.addProperty("p2",getIntent().getExtras().getString("p3"));
					    	Request.addProperty("p3",""+imei.get(infocount)); //imei.
					    	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					    	soapEnvelope.dotNet=true;
					    	soapEnvelope.setOutputSoapObject(Request);
					    	HttpTransportSE aht = new HttpTransportSE(URL, 5000);
					    	aht.call(SOAP_ACTION, soapEnvelope);
					    	return "Restore fuel success.";
						}
						catch(Exception e){
							return "Cannot restore fuel, please try again later.";
						}
					}
					protected void onPostExecute(String result){
						Toast.makeText(MonitorDealerOne.this, result, Toast.LENGTH_LONG).show();
					}
				}.execute("");
			}
		});
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.BELOW, 702);
		rp.addRule(RelativeLayout.RIGHT_OF, 703);
		popupLayout.addView(px4,rp);
	}
	
	/**
	 * Fetches the whole fleet again off the UI thread into temporary lists. The master lists,
	 * markers and views are updated only in onPostExecute, on the UI thread.
	 */
	public class Backstage extends AsyncTask<String, Integer, String>{
		/**
		 * Filled during doInBackground and read only after it finishes. finish counts successful
		 * parses, so 0 means the fetch or parse failed and nothing is changed.
		 */
		public SoapObject soapResponse = null;
		public ArrayList<String> tempcarplate=null;
		public ArrayList<String> tempimei=null;
		public ArrayList<String> tempstatus=null;
		public ArrayList<String> tempdate=null;
		public ArrayList<String> templat=null;
		public ArrayList<String> templon=null;
		public ArrayList<String> tempspeed=null;
		public ArrayList<String> tempoverspeed=null;
		public ArrayList<String> tempdirection=null;
		public ArrayList<String> tempaddress=null;
		public ArrayList<String> tempfuel=null;
		public ArrayList<String> tempmoil=null;
		public ArrayList<String> tempohm=null;
		public ArrayList<String> tempgroup=null;
		public int finish=0;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params){
			// Runs 101 steps of 10 ms (about one second) and makes the service call only at step
			// 10. The progress values are published but not used.
			for (int i=0;i<=100;i++){
				try{
					Thread.sleep(10);
				}
				catch(Exception e) {}
				publishProgress(i);
				try{
					// The key from the launch intent ("p1") selects the dealer's cars. Each car
					// takes 14 properties, laid out the same way as the launch list.
					if(i==10){
						String NAMESPACE = "http://tempuri.org/";
						String URL="http://gps.example:1212/webservice.asmx";
					    String METHOD_NAME = "AppMonitorDealerOne2";
					    String SOAP_ACTION = "http://tempuri.org/AppMonitorDealerOne2";
					    SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
					    Request.addProperty("p1", ""+getIntent().getExtras().getString("p1"));
					    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					    soapEnvelope.dotNet=true;
					    soapEnvelope.setOutputSoapObject(Request);
					    // The call blocks this background thread for up to 180000 ms.
					    HttpTransportSE aht = new HttpTransportSE(URL, 180000); //Timeout 3 minutes.
					    aht.call(SOAP_ACTION, soapEnvelope);
					    soapResponse = (SoapObject)soapEnvelope.getResponse();

					    tempcarplate=new ArrayList<String>();
					    tempimei=new ArrayList<String>();
					    tempstatus=new ArrayList<String>();
					    tempdate=new ArrayList<String>();
					    templat=new ArrayList<String>();
					    templon=new ArrayList<String>();
					    tempspeed=new ArrayList<String>();
					    tempoverspeed=new ArrayList<String>();
					    tempdirection=new ArrayList<String>();
					    tempaddress=new ArrayList<String>();
					    tempfuel=new ArrayList<String>();
					    tempmoil=new ArrayList<String>();
					    tempohm=new ArrayList<String>();
					    tempgroup=new ArrayList<String>();
					    
						// Status rules match onCreate: never reported, or 900 s or more since the
						// last report, is Offline. Then 30 km/h or more at or above the limit is
						// Overspeed, 30 km/h or more below it is Moving, and anything under 30 is
						// Static.
						for(int y=0;y<soapResponse.getPropertyCount();y+=14){
							tempcarplate.add(""+soapResponse.getProperty(y+0));
							tempimei.add(""+soapResponse.getProperty(y+1));
							if((""+soapResponse.getProperty(y+3)).equals("0")){
								tempstatus.add("Offline");
								tempdate.add("0");
							}
							else{
								long diff1=new Date().getTime() - new Date(""+soapResponse.getProperty(y+3)).getTime();
								long seconds = TimeUnit.MILLISECONDS.toSeconds(diff1);
								if(seconds>=900){
								tempstatus.add("Offline");
								}
								else{
									if(Integer.parseInt(""+soapResponse.getProperty(y+6))>=30){
										if(Integer.parseInt(""+soapResponse.getProperty(y+6))>=Integer.parseInt(""+soapResponse.getProperty(y+7))){
										tempstatus.add("Overspeed");
										}
										else{
										tempstatus.add("Moving");
										}
									}
									else{
									tempstatus.add("Static");
									}
								}
								tempdate.add(""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(""+soapResponse.getProperty(y+3))));
							}
							templat.add(""+soapResponse.getProperty(y+4));
							templon.add(""+soapResponse.getProperty(y+5));
							tempspeed.add(""+soapResponse.getProperty(y+6));
							tempoverspeed.add(""+soapResponse.getProperty(y+7));
							tempdirection.add(""+soapResponse.getProperty(y+8));
							// The service's "Unknown road." placeholder is replaced by a device
							// geocoder lookup. Geo returns the same placeholder when that lookup
							// fails too.
							if(!(""+soapResponse.getProperty(y+9)).equals("Unknown road.")){
							tempaddress.add(""+soapResponse.getProperty(y+9));
							}
							else{
							tempaddress.add(""+Geo(""+soapResponse.getProperty(y+4),""+soapResponse.getProperty(y+5)));
							}
							tempfuel.add(""+soapResponse.getProperty(y+10));
							tempmoil.add(""+soapResponse.getProperty(y+11));
							tempohm.add(""+soapResponse.getProperty(y+12));
							tempgroup.add(""+soapResponse.getProperty(y+13));
						}
						// Reached only if no property access or number parse threw. An exception
						// skips it and is absorbed by the catch below.
						finish+=1;
					}
				}
			    catch(Exception e){}
		    }
		    // The result string is not used. onPostExecute checks the field finish instead.
		    return ""+finish;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
		}
		
		/**
		 * Replaces the master lists with new ones instead of clearing them, so sets 1 to 4 and BA
		 * adapters still hold their old copies until Search rebuilds them.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// On failure (finish 0) the previous data stays on screen until the next tick.
			if(finish>=1){

				carplate=new ArrayList<String>();
				imei=new ArrayList<String>();
				status=new ArrayList<String>();
				date=new ArrayList<String>();
				lat=new ArrayList<String>();
				lon=new ArrayList<String>();
				speed=new ArrayList<String>();
				overspeed=new ArrayList<String>();
				direction=new ArrayList<String>();
				address=new ArrayList<String>();
				fuel=new ArrayList<String>();
				moil=new ArrayList<String>();
				ohm=new ArrayList<String>();
				group=new ArrayList<String>();
				for(int y=0;y<tempcarplate.size();y++){
					carplate.add(""+tempcarplate.get(y));
					imei.add(""+tempimei.get(y));
					status.add(""+tempstatus.get(y));
					date.add(""+tempdate.get(y));
					lat.add(""+templat.get(y));
					lon.add(""+templon.get(y));
					speed.add(""+tempspeed.get(y));
					overspeed.add(""+tempoverspeed.get(y));
					direction.add(""+tempdirection.get(y));
					address.add(""+tempaddress.get(y));
					fuel.add(""+tempfuel.get(y));
					moil.add(""+tempmoil.get(y));
					ohm.add(""+tempohm.get(y));
					group.add(""+tempgroup.get(y));
				}
				//One marker a car, however many cars the service now returns.
				while(marker.size()>carplate.size()) marker.remove(marker.size()-1).remove();
				while(marker.size()<carplate.size()) marker.add(map.addMarker(new MarkerOptions().position(new LatLng(0,0)).anchor(0.5f, 0.5f)));
				// Keeps the selection in range when the fleet shrank. For example, with index 7
				// and only 5 cars now, it returns to car 0.
				if(infocount>=carplate.size()) infocount=0;
				// Mode 2 pans to the selected car without opening its info box or changing zoom,
				// so a refresh does not interrupt the user.
				Search(2); //The map shows the cars just loaded.
			}
		}
	}

	/**
	 * Row adapter for the car list. It keeps the six lists it is given without copying, so they
	 * must not be changed while it is set on a ListView.
	 */
	public class BA extends BaseAdapter{
		public ArrayList<String> plates=new ArrayList<String>();
		public ArrayList<String> statuses=new ArrayList<String>();
		public ArrayList<String> imeis=new ArrayList<String>();
		public ArrayList<String> speeds=new ArrayList<String>();
		public ArrayList<String> overspeeds=new ArrayList<String>();
		public ArrayList<String> addresses=new ArrayList<String>();
		
		public RelativeLayout ba_master;
		public ImageView ba_x1;
		public TextView ba_x2;
		public TextView ba_x3;
		
		/**
		 * All six lists must be the same length. getCount uses plates and getView indexes the
		 * others by the same position.
		 */
		public BA(ArrayList<String> plates,ArrayList<String> statuses,ArrayList<String> imeis,ArrayList<String> speeds,ArrayList<String> overspeeds,ArrayList<String> addresses){
			this.plates=plates;
			this.statuses=statuses;
			this.imeis=imeis;
			this.speeds=speeds;
			this.overspeeds=overspeeds;
			this.addresses=addresses;
		}
		public int getCount(){
			return plates.size();
		}
		/**
		 * Item and id are never read. Row clicks map positions through the sets and imei instead.
		 */
		public Object getItem(int position){
			return null;
		}
		public long getItemId(int position){
			return 0;
		}
		/**
		 * Builds a new row on every call and ignores convertView. It shows the status icon, the
		 * "plate (status)" text and the address below it.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			// The ba_ fields are overwritten on every call, so they only refer to the last row
			// built.
			ba_master=new RelativeLayout(MonitorDealerOne.this);
			RelativeLayout.LayoutParams rp;

			ba_x1=new ImageView(MonitorDealerOne.this);
			// Ids 1, 2 and 3 only need to be unique within this row's own layout, since the
			// RIGHT_OF and BELOW rules look them up there.
			int xid=1;
			ba_x1.setId(xid);
			ba_x1.setImageResource(R.drawable.car);
			// Default icon is the plain car, used for Static and any other state.
			if(statuses.get(position).equals("Offline")){
				ba_x1.setImageResource(R.drawable.caroffline);
			}
			else if((""+statuses.get(position)).equals("Moving")){
				ba_x1.setImageResource(R.drawable.carmoving);
			}
			else if((""+statuses.get(position)).equals("Overspeed")){
				ba_x1.setImageResource(R.drawable.caroverspeed);
			}
			rp = new RelativeLayout.LayoutParams(30,30);
			rp.setMargins(15, 5, 0, 0);
			ba_master.addView(ba_x1,rp);
			
			ba_x2=new TextView(MonitorDealerOne.this);
			xid+=1;
			ba_x2.setId(xid);
			ba_x2.setTextSize(15);
			ba_x2.setText(plates.get(position)+" ("+statuses.get(position)+")");
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.RIGHT_OF, xid-1);
			rp.setMargins(15, 5, 0, 0);
			ba_master.addView(ba_x2,rp);
			
			ba_x3=new TextView(MonitorDealerOne.this);
			xid+=1;
			ba_x3.setId(xid);
			ba_x3.setTextColor(Color.BLACK);
			ba_x3.setTextSize(10);
			// An address of "0" is shown as the placeholder text.
			if(addresses.get(position).equals("0")){
				ba_x3.setText("[Unknown road.]");
			}
			else{
				ba_x3.setText("["+addresses.get(position)+"]");
			}
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.RIGHT_OF, (xid-2));
			rp.addRule(RelativeLayout.BELOW, (xid-1));
			rp.setMargins(15, 5, 0, 0);
			ba_master.addView(ba_x3,rp);
			
			return ba_master;
		}
	}
	
	/**
	 * Adapter for the left options menu. icons and labels must be the same length, and getCount
	 * uses icons.
	 */
	public class BAOption extends BaseAdapter{
		public ArrayList<Integer> icons=new ArrayList<Integer>();
		public ArrayList<String> labels=new ArrayList<String>();

		public BAOption(ArrayList<Integer> icons,ArrayList<String> labels){
			this.icons=icons;
			this.labels=labels;
		}
		public int getCount(){
			return icons.size();
		}
		public Object getItem(int position){
			return null;
		}
		public long getItemId(int position){
			return 0;
		}
		/**
		 * Row 0 is the header, with its label at left and a 50-pixel icon at right. Other rows
		 * show a 60-pixel icon at left and their label to its right.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			RelativeLayout listViewLayout=new RelativeLayout(MonitorDealerOne.this);
			RelativeLayout.LayoutParams rp;
			
			ImageView listviewIcon=new ImageView(MonitorDealerOne.this);
			int xid=1;
			listviewIcon.setId(xid);
			listviewIcon.setBackgroundResource(icons.get(position));
			
			if(position==0){
			TextView listviewText=new TextView(MonitorDealerOne.this);
			listviewText.setText(""+labels.get(position));
			listviewText.setTextSize(18);
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.setMargins(10, 0, 0, 0);
			rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rp.addRule(RelativeLayout.CENTER_VERTICAL);
			listviewText.setLayoutParams(rp);
			listViewLayout.addView(listviewText);
			
			rp = new RelativeLayout.LayoutParams(50,50);
			rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
			rp.addRule(RelativeLayout.CENTER_VERTICAL); 
			rp.setMargins(10, 10, 10, 10);
			listviewIcon.setLayoutParams(rp);
			listViewLayout.addView(listviewIcon);
			}
			else{
			// The icon keeps id 1 so the label can be placed RIGHT_OF it.
			rp = new RelativeLayout.LayoutParams(60,60);
			rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
			rp.addRule(RelativeLayout.CENTER_VERTICAL);
			rp.setMargins(10, 10, 10, 10);
			listviewIcon.setLayoutParams(rp);
			listViewLayout.addView(listviewIcon);
			
			TextView listviewText=new TextView(MonitorDealerOne.this);
			xid+=1;
			listviewText.setId(xid);
			listviewText.setText(""+labels.get(position));
			listviewText.setTextSize(15);
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.RIGHT_OF, xid-1);
			rp.addRule(RelativeLayout.CENTER_VERTICAL);
			listviewText.setLayoutParams(rp);
			listViewLayout.addView(listviewText);
			}
			return listViewLayout;
		}
	}
	
	/**
	 * Zooms the menu behind the content in as it opens: percentOpen 0 shrinks it to a point at the
	 * center and 1 draws it full size.
	 */
	public class Bee implements SlidingMenu.CanvasTransformer{
		public void transformCanvas(Canvas canvas,float percentOpen){
			canvas.scale(percentOpen,percentOpen,canvas.getWidth()/2,canvas.getHeight()/2); // X - Y - Animation.
		}
	}
	
	/**
	 * Info window that always shows BoxInfo, whatever marker is passed. It matches the selected
	 * car because Search writes BoxInfo before it calls showInfoWindow.
	 */
	public class Box implements GoogleMap.InfoWindowAdapter{
		/**
		 * Returning null keeps the map's default window frame and asks getInfoContents for the
		 * inside.
		 */
		public View getInfoWindow(Marker arg0){
			return null;
		}

		public View getInfoContents(Marker marker){
			RelativeLayout info=new RelativeLayout(MonitorDealerOne.this);
			RelativeLayout.LayoutParams rp;
			
			TextView title=new TextView(MonitorDealerOne.this);
			title.setId(1);
			// BoxInfo holds b, i and br tags, which fromHtml turns into styled text.
			title.setText(Html.fromHtml(BoxInfo));
			
			Display display=getWindowManager().getDefaultDisplay();
			// Width is 60% of the screen, for example 648 pixels on a 1080-pixel display. Height
			// wraps the text.
			int boxwidth=(int) Math.round(display.getWidth()*0.6);
			rp = new RelativeLayout.LayoutParams(boxwidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
			title.setLayoutParams(rp);
			info.addView(title);
			
			return info;
		}
	}
}
