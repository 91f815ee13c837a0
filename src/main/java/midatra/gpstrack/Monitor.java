/*
 * Shows a fleet of tracked cars on a map, with one rotated, status-coloured marker per car, and
 * keeps them current by polling a SOAP web service. Car data lives in parallel string lists
 * indexed by car. onCreate fills them from a flat launch list, and Backstage replaces them each
 * time a one-second counter thread reaches iThread seconds. Search is the single redraw path: it
 * builds the info box text for the car at infocount, repositions every marker, moves the camera
 * and rebuilds the right-pane car list from fresh snapshot copies. A left sliding pane links to
 * other screens, the right pane filters and picks cars, and a popup sends fuel commands for the
 * selected car.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.CanvasTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Monitor extends Activity {
	public GoogleMap map;
	public ImageView x1;
	public TextView x2;
	public ImageView x3;
	public ImageView x4;
	public ImageView x5;
	public ImageView x6;
	public ImageView x7;
	/**
	 * Parallel per-car lists: the same index in carplate, imei, status, date, lat, lon, speed,
	 * overspeed, direction, address, fuel, moil and ohm describes one car, so all of them must
	 * keep the same length and order.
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
	/**
	 * One map marker per car, at the same index as the data lists; Search updates them in place
	 * and Backstage adds or removes markers when the car count changes.
	 */
	public ArrayList<Marker> marker=null;
	/**
	 * HTML read by the Box info window adapter; Search sets it before calling showInfoWindow so
	 * the window renders the selected car.
	 */
	public String BoxInfo="";
	/**
	 * Index of the selected car in the per-car lists; it drives the header, info box, Tracking,
	 * Playback and fuel commands, and must stay below carplate.size().
	 */
	public int infocount=0;
	/**
	 * Current map type and traffic state, each toggled between two string values by the deco1 and
	 * deco2 buttons.
	 */
	public String x4map="normal";
	public String x5map="no";
	/**
	 * Seconds counted since the last refresh, shown on b1 and reset to 0 when it reaches iThread.
	 */
	public int b1r=0;
	public int geor=0;
	public Button b1;
	public Button b2;
	public Button b3;
	public Button b4;
	/**
	 * Refresh interval in seconds, chosen from the b1 dialog; 60 by default.
	 */
	public int iThread=60;
	public Thread thread;
	public Button b5;
	/**
	 * Text the fuel-command password field must equal before the fuel buttons appear; it comes
	 * from the p5 launch extra.
	 */
	public String userpw="";
	public EditText px2;
	public Button px3;
	public Button px4;
	public SlidingMenu menu;
	/**
	 * Snapshot copies of the live lists, taken in onCreate and in every Search; the right pane
	 * lists and filters these copies (suffix 1 all cars, 2 online, 3 offline, 4 plate search)
	 * rather than the live lists.
	 */
	public ArrayList<String> carplate1;
	public ArrayList<String> carplate2;
	public ArrayList<String> carplate3;
	public ArrayList<String> carplate4;
	public ArrayList<String> status1;
	public ArrayList<String> status2;
	public ArrayList<String> status3;
	public ArrayList<String> status4;
	public ArrayList<String> imei1;
	public ArrayList<String> imei2;
	public ArrayList<String> imei3;
	public ArrayList<String> imei4;
	public ArrayList<String> speed1;
	public ArrayList<String> speed2;
	public ArrayList<String> speed3;
	public ArrayList<String> speed4;
	public ArrayList<String> overspeed1;
	public ArrayList<String> overspeed2;
	public ArrayList<String> overspeed3;
	public ArrayList<String> overspeed4;
	public ArrayList<String> address1;
	public ArrayList<String> address2;
	public ArrayList<String> address3;
	public ArrayList<String> address4;
	public RelativeLayout ll_master;
	public ImageView ll_x1;
	public RadioButton r1;
	public RadioButton r2;
	public RadioButton r3;
	public EditText ll_x3;
	public ImageView ll_x4;
	public ListView ll_listView;
	/**
	 * Which of the four snapshot sets the right-pane list currently shows, "1" to "4", so an item
	 * click reads the IMEI from the matching list.
	 */
	public String ll_arrchoice;
	/**
	 * IMEI of the row last tapped in the right-pane list, used to find that car's index in the
	 * live lists.
	 */
	public String ll_imeichoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		//initialize origin car arraylist
		ArrayList<String> tempa = getIntent().getExtras().getStringArrayList("p2");				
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
		// Each pass consumes one 13-entry record, so y takes the values 0, 13, 26 and so on.
		for(int y=0; y<tempa.size(); y+=13){
			carplate.add(""+tempa.get(y+0));
			imei.add(""+tempa.get(y+1));
			// A report time of "0" marks a car with no report, and its date is stored as "0".
			if((""+tempa.get(y+3)).equals("0")){
				//if date is 0, the car is offline
				status.add("Offline");
				date.add("0");
			}
			else{
				//this method consider status base on 15minutes report rule
				long diffseconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime()-new Date(""+tempa.get(y+3)).getTime());
				// Status rule: a report 900 seconds or older is Offline. Otherwise a speed of 30
				// km/h or more is Moving, or Overspeed if it also reaches the limit at offset 7,
				// and anything below 30 is Static. For example 45 with a limit of 40 gives
				// Overspeed, 45 with a limit of 60 gives Moving, and 20 gives Static whatever the
				// limit.
				if(diffseconds>=(15*60)){//15minutes
					status.add("Offline");	
				}
				else{
					if(Integer.parseInt(""+tempa.get(y+6))>=30){//30km/h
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
				// Re-formats the report time as yyyy/MM/dd HH:mm:ss, the form that DayHMS and the
				// info box read.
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
		}
		// Must run before setContentView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xml_monitor);
		//map initialize
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Finds which car owns the tapped marker by comparing it against the marker list, then
		// selects that car.
		map.setOnMarkerClickListener(new OnMarkerClickListener(){
			public boolean onMarkerClick(Marker v){				
				for(int y=0; y<marker.size(); y++){
					if(v.equals(marker.get(y))){
						infocount=y;
						Search(1);
					}
				}
				// Returning true consumes the tap, so the map skips its default camera move and
				// info window; Search(1) pans and opens the window itself.
				return true;
			}
		});
		map.setInfoWindowAdapter(new Box());
		// Tapping an open info window just closes it.
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener(){
           public void onInfoWindowClick(Marker marker) {
             marker.hideInfoWindow();
           }
        });
		//button for sliding menu toggle
		x1=(ImageView) findViewById(R.id.x1);
		x1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {			
				menu.showMenu();
			}			
		});
		//button for selected car detail
		x2=(TextView) findViewById(R.id.x2);
		x2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {			
				Search(1);			
			}			
		});
		//button for toggle secondary menu
		x3=(ImageView) findViewById(R.id.x3);
		x3.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {		
				menu.showSecondaryMenu();
			}			
		});		
		// Toggles between normal and hybrid map types; x4map remembers which one is showing.
		x4=(ImageView) findViewById(R.id.deco1);
		x4.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(x4map.equals("normal")){
					x4map="hybrid";
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);				
				} else if(x4map.equals("hybrid")){
					x4map="normal";
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				} 						
			}
		});		
		// Toggles the live traffic layer and tells the user the new state.
		x5=(ImageView) findViewById(R.id.deco2);
		x5.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(x5map.equals("no")){
					x5map="yes";
					map.setTrafficEnabled(true);
					Toast.makeText(Monitor.this, "Live conditional traffic is open.", Toast.LENGTH_LONG).show();
				} else if(x5map.equals("yes")){
					x5map="no";
					map.setTrafficEnabled(false);
					Toast.makeText(Monitor.this, "Live conditional traffic is close.", Toast.LENGTH_LONG).show();
				} 	
			}
		});
		// Steps to the previous car, wrapping around: with 5 cars, stepping back from index 0
		// lands on 4.
		x6=(ImageView) findViewById(R.id.monitor3);
		x6.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				infocount--;
				if(infocount<0){
					infocount=marker.size()-1;
				}
				Search(1);
			}
		});
		// Steps to the next car, wrapping back to 0 after the last one.
		x7=(ImageView) findViewById(R.id.monitor4);
		x7.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				infocount++;
				if(infocount>=marker.size()){
					infocount=0;
				}
				Search(1);
			}
		});
		// Lets the user pick a refresh interval. b1r is not reset, and the check is >=, so picking
		// 15s while the counter already shows 40s starts a refresh on the next tick.
		b1=(Button) findViewById(R.id.b1);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final CharSequence[] items = {"15s", "30s", "60s", "120s", "180s"};
	
				AlertDialog.Builder builder = new AlertDialog.Builder(Monitor.this);
				builder.setTitle("Refresh interval : ");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// Dialog item index maps to seconds in the same order as items.
				    	if(which==0) iThread=15;
				    	else if(which==1) iThread=30;
				    	else if(which==2) iThread=60;
				    	else if(which==3) iThread=120;
				    	else if(which==4) iThread=180;
				    }
				});
				builder.show();
			}
		});
		//thread counting seconds, refreshes car info each time the interval is reached
		thread = new Thread() {
			    @Override
			    public void run() {
			        try {
			            while (!isInterrupted()) {
			                // The interrupt from onDestroy makes this sleep throw, which leaves
			                // the while loop through the catch below.
			                Thread.sleep(1000);
			                runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	b1r++;
			                    	geor++;
			                    	b1.setText(b1r+"s");
			                    	// With iThread at 60, the 60th tick resets b1r to 0 and starts
			                    	// one Backstage fetch.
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
		thread.start();
		//button for passing data from this class and call tracking class.
		b2=(Button) findViewById(R.id.b2);
		// Opens Tracking for the selected car. The p1 list carries 11 fields in the order status,
		// limit, date, lat, lon, speed, direction, address, fuel, moil, resistance, and the plate
		// and IMEI travel separately as p2 and p3.
		b2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent x = new Intent(Monitor.this, Tracking.class);
				//prepare to send the car info detail into next class
				ArrayList<String> tempa = new ArrayList<String>();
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
				Bundle z = new Bundle();
				z.putStringArrayList("p1", tempa);	
				z.putString("p2", ""+carplate.get(infocount));
				z.putString("p3", ""+imei.get(infocount));
				x.putExtras(z);
				startActivity(x);					
			}			
		});
		b3=(Button) findViewById(R.id.b3);
		b3.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Playback gets the selected car's IMEI as p1 and its plate as p2.
				Intent x = new Intent(Monitor.this, Playback.class);				
				Bundle z = new Bundle();
				z.putString("p1", ""+imei.get(infocount));	
				z.putString("p2", ""+carplate.get(infocount));
				x.putExtras(z);
				startActivity(x);					
			}			
		});
		b4=(Button) findViewById(R.id.b4);
		b4.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Last receives the flat car list and the p1 extra exactly as this screen was
				// launched with them, not the lists updated by Backstage.
				Intent x = new Intent(Monitor.this, Last.class);				
				Bundle z = new Bundle();
				z.putStringArrayList("p1", getIntent().getExtras().getStringArrayList("p2"));	
				z.putString("p2", ""+getIntent().getExtras().getString("p1"));
				x.putExtras(z);
				startActivity(x);					
			}			
		});
		// The "" prefix turns a missing p5 extra into the string "null" rather than null.
		userpw=""+getIntent().getExtras().getString("p5");
		b5=(Button) findViewById(R.id.b5);
		b5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Pop();
			}
		});
		// The fuel-command button starts hidden; clicking it opens Pop.
		b5.setVisibility(View.INVISIBLE);
		// Markers are created in list order, so marker index equals car index.
		marker=new ArrayList<Marker>();
		for(int y=0; y<carplate.size(); y++){			
			//set up marker icon & direction
			int intstatus=R.drawable.car;
			if((""+status.get(y)).equals("Offline")){
				intstatus=R.drawable.caroffline;
			} else if((""+status.get(y)).equals("Moving")){
				intstatus=R.drawable.carmoving;
			} else if((""+status.get(y)).equals("Overspeed")){
				intstatus=R.drawable.caroverspeed;
			}
			// Icons are scaled to 30 by 30 pixels, rotated by the direction value and anchored at
			// their centre so the rotation turns them in place.
			marker.add(map.addMarker(new MarkerOptions()
				.position(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))))
				.title(carplate.get(y))
				.rotation(Float.parseFloat(""+direction.get(y)))
				.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), intstatus), 30, 30, false)))
				.anchor(0.5f, 0.5f)));
		}		
		//Initialized sliding menu with three pane
		menu = new SlidingMenu(this);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// TOUCHMODE_NONE disables swipe-open, so the panes open only through x1, x3 and the
		// in-pane buttons. LEFT_RIGHT gives a left primary pane and a right secondary pane, and a
		// behind offset of 0 lets each cover the whole width.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setShadowDrawable(R.drawable.deco1);
		menu.setSecondaryShadowDrawable(R.drawable.deco1);
		menu.setBehindOffset(0);
		menu.setShadowWidth(5);
		menu.setBehindCanvasTransformer(new Bee());
		//create simple option list on left (sliding pane)		
		ArrayList<Integer> icons = new ArrayList<Integer>();
		ArrayList<String> labels = new ArrayList<String>();
		icons.add(R.drawable.deco5);
		labels.add("Welcome user, "+getIntent().getExtras().getString("p3"));
		icons.add(R.drawable.profile1);
		labels.add("Alarm");
		icons.add(R.drawable.profile2);
		labels.add("Feedback");
		icons.add(R.drawable.profile3);
		labels.add("Logout");
		ListView option = new ListView(this);
		option.setScrollingCacheEnabled(false);
		option.setAnimationCacheEnabled(false);
		option.setAdapter(new BAOption(icons,labels));
		option.setOnItemClickListener(new OnItemClickListener(){
	        @Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	          // Row 0 only closes the pane. Alarm gets the p1 extra, Feedback gets the p3 extra,
	          // and Logout opens Main and finishes this screen, so its onDestroy stops the ticker.
	          if(position==0) {
	        	  menu.toggle();
	          }
	          else if(position==1) {
	        	  Intent x2 = new Intent(Monitor.this, Alarm.class);
	        	  Bundle z2 = new Bundle();
	        	  z2.putString("p1", ""+getIntent().getExtras().getString("p1"));
	        	  x2.putExtras(z2);
	        	  startActivity(x2);
	          }
	          else if(position==2) {
	        	  Intent x2 = new Intent(Monitor.this, Feedback.class);
	        	  Bundle z2 = new Bundle();
	        	  z2.putString("p1", ""+getIntent().getExtras().getString("p3"));
	        	  x2.putExtras(z2);
	        	  startActivity(x2);
	          }
	          else if(position==3) {
	        	  Intent x2 = new Intent(Monitor.this, Main.class);
	        	  startActivity(x2);
	        	  finish();
	          }
	        }
		});			
		menu.setMenu(option);
		//save last origin arraylist into main class temporaries for showing car plate
		carplate1 = new ArrayList<String>(carplate);
		status1 = new ArrayList<String>(status);
		imei1 = new ArrayList<String>(imei);
		speed1 = new ArrayList<String>(speed);
		overspeed1 = new ArrayList<String>(overspeed);
		address1 = new ArrayList<String>(address);
		//create layout at right (sliding pane)
		ll_master=new RelativeLayout(this);
		ll_master.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1f));
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		ll_x1=new ImageView(this);
		ll_x1.setId(1);
		ll_x1.setBackgroundResource(R.drawable.deco4);
		ll_x1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {			
				menu.toggle();
			}			
		});	
		RelativeLayout.LayoutParams flp=new RelativeLayout.LayoutParams(50,50);
		ll_master.addView(ll_x1,flp);
		ll_x3=new EditText(this);
		ll_x3.setId(3);
		ll_x3.setSingleLine();
		ll_x3.setHint("Input car plate number");
		// AllCaps upper-cases typed plate text, so the substring match below compares upper-case
		// input against plates as stored.
		ll_x3.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		flp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);			
		flp.setMargins(30,0,50,0);
		flp.addRule(RelativeLayout.RIGHT_OF,1);
		ll_master.addView(ll_x3,flp);
		RadioGroup cg=new RadioGroup(this);
		cg.setId(2);
		cg.setOrientation(LinearLayout.HORIZONTAL);
		r1=new RadioButton(this);
		r1.setText("All     ");
		r1.setId(101);		
		cg.addView(r1,mlp);
		r2=new RadioButton(this);
		r2.setText("Online     ");
		r2.setId(102);		
		cg.addView(r2,mlp);
		r3=new RadioButton(this);
		r3.setText("Offline    ");
		r3.setId(103);		
		cg.addView(r3,mlp);
		// All is the first filter, matching the "1" given to ll_arrchoice at the end of onCreate.
		cg.check(101);
		cg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int cid) {
				ll_listView.setAdapter(null);
				//List has changes, reset ll_x3 to default.
				ll_x3.setText("");
				if(cid==101){//All list radio
					ll_arrchoice="1";
					ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
				} else if(cid==102){//Online list radio
					ll_arrchoice="2";
					carplate2 = new ArrayList<String>(carplate1);
					status2 = new ArrayList<String>(status1);
					imei2 = new ArrayList<String>(imei1);
					speed2 = new ArrayList<String>(speed1);
					overspeed2 = new ArrayList<String>(overspeed1);
					address2 = new ArrayList<String>(address1);
					// Filters copies of the snapshots, walking backwards so a removal never shifts
					// indices still to be checked. For statuses Static, Offline, Moving, removing
					// index 1 leaves index 0 in place. All six lists get the same removals so
					// their rows stay aligned.
					for(int y=status2.size()-1; y>=0; y--){
						if(status2.get(y).toString().equals("Offline")){
							carplate2.remove(y);
							status2.remove(y);
							imei2.remove(y);
							speed2.remove(y);
							overspeed2.remove(y);
							address2.remove(y);
						}
					}
					ll_listView.setAdapter(new BA(carplate2,status2,imei2,speed2,overspeed2,address2));		  
				} else if(cid==103){//Offline list radio
					ll_arrchoice="3";
					carplate3 = new ArrayList<String>(carplate1);
					status3 = new ArrayList<String>(status1);
					imei3 = new ArrayList<String>(imei1);
					speed3 = new ArrayList<String>(speed1);
					overspeed3 = new ArrayList<String>(overspeed1);
					address3 = new ArrayList<String>(address1);
					// Same backward filtering, but keeping only Offline cars.
					for(int y=status3.size()-1; y>=0; y--){
						if(!status3.get(y).toString().equals("Offline")){
							carplate3.remove(y);
							status3.remove(y);
							imei3.remove(y);
							speed3.remove(y);
							overspeed3.remove(y);
							address3.remove(y);
						}
					}
					ll_listView.setAdapter(new BA(carplate3,status3,imei3,speed3,overspeed3,address3));		  
				}
			}			
		});
		flp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		flp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		flp.addRule(RelativeLayout.BELOW,3);
		ll_master.addView(cg,flp);
		ll_listView = new ListView(Monitor.this);
		ll_listView.setId(5);
		ll_listView.setScrollingCacheEnabled(false);
		ll_listView.setAnimationCacheEnabled(false);
		// Turns the tapped row back into a car: it reads the IMEI from the list set currently
		// shown, then looks that IMEI up in the live lists.
		ll_listView.setOnItemClickListener(new OnItemClickListener(){
	        @Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	          if(ll_arrchoice=="1") ll_imeichoice=""+imei1.get(position).toString();
	       	  else if(ll_arrchoice=="2") ll_imeichoice=""+imei2.get(position).toString();
	       	  else if(ll_arrchoice=="3") ll_imeichoice=""+imei3.get(position).toString();
	       	  else if(ll_arrchoice=="4") ll_imeichoice=""+imei4.get(position).toString();
	       	  // If no live car has that IMEI, the selection falls back to index 0; with duplicate
	       	  // IMEIs the last match wins.
	       	  int lltemp=0;
	       	  for(int y=0; y<imei.size(); y++){
	       		  if((""+imei.get(y)).equals(""+ll_imeichoice)){
	       			  lltemp=y;
	       		  }
	       	  }
	       	  infocount=lltemp;
			  // Selects the car, pans to it and opens its info window, then closes the pane.
			  Search(1);
			  menu.toggle();
	        }
		});
		ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));		
		flp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		flp.addRule(RelativeLayout.BELOW,2);
		flp.setMargins(0,20,0,20);
		ll_master.addView(ll_listView,flp);
		//text change listener
		ll_x3.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Any edit switches to the plate search list, keeping plates that contain the typed
			// text, so typing "12" keeps every plate containing "12". Empty text restores the All
			// list and ll_arrchoice "1".
			public void afterTextChanged(Editable s) {
			  ll_arrchoice="4";
			  ll_listView.setAdapter(null);
			  if(ll_x3.getText().length()!=0){
				  carplate4 = new ArrayList<String>(carplate1);
				  status4 = new ArrayList<String>(status1);
				  imei4 = new ArrayList<String>(imei1);
				  speed4 = new ArrayList<String>(speed1);
				  overspeed4 = new ArrayList<String>(overspeed1);
				  address4 = new ArrayList<String>(address1);				
				  for(int y=carplate4.size()-1; y>=0; y--){
					  if(!carplate4.get(y).toString().contains(""+ll_x3.getText().toString())){
							carplate4.remove(y);
							status4.remove(y);
							imei4.remove(y);
							speed4.remove(y);
							overspeed4.remove(y);
							address4.remove(y);
					  }
				  }
				  ll_listView.setAdapter(new BA(carplate4,status4,imei4,speed4,overspeed4,address4));
			  } else {
				  ll_arrchoice="1";
				  ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
			  }
			}
		});
		ll_arrchoice="1";//default for All radio
		ll_imeichoice="";
		// The right layout becomes the secondary pane only after all its views and listeners are
		// set up.
		menu.setSecondaryMenu(ll_master);
		startService(new Intent(getBaseContext(),BootService.class));
		// First draw: zooms to the first car at level 11 and opens its info window, which needs at
		// least one car in the launch list.
		Search(0);
	}
	@Override
	public void onDestroy() {
		// Stops the ticker thread so it no longer posts refreshes after the screen is gone.
		super.onDestroy();
		//the counting thread ends with the screen
		thread.interrupt();
	}
	/**
	 * Turns a yyyy/MM/dd HH:mm:ss time into how long ago it was, giving only its largest nonzero
	 * unit.
	 */
	public String DayHMS(String dates) {
		//get day hour minutes seconds from past date
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Formats now and parses it back, so both ends are compared at whole-second precision.
		String currentDate=""+df.format(new Date());
		String data="0";
		try{
			Date startDate = new Date(dates);
			Date endDate = new Date(currentDate);
			// Splits the elapsed seconds into days, remaining hours, minutes and seconds; 3725
			// seconds gives 0 days, 1 hour, 2 minutes and 5 seconds, so the result is "1 hours".
			long difference=(endDate.getTime()-startDate.getTime())/1000;
		  	int daysInt = (int)TimeUnit.SECONDS.toDays(difference);
		  	long hoursInt = TimeUnit.SECONDS.toHours(difference) - TimeUnit.DAYS.toHours(daysInt);
		  	long minutesInt = TimeUnit.SECONDS.toMinutes(difference) - TimeUnit.DAYS.toMinutes(daysInt) - TimeUnit.HOURS.toMinutes(hoursInt);
		  	long secondsInt = TimeUnit.SECONDS.toSeconds(difference) - TimeUnit.DAYS.toSeconds(daysInt) - TimeUnit.HOURS.toSeconds(hoursInt) - TimeUnit.MINUTES.toSeconds(minutesInt);
		  	// A time in the future gives negative parts and falls through to "now.."; any parse
		  	// failure leaves the result at "0".
		  	if(daysInt>0) data=""+daysInt+" days";
			else if(hoursInt>0) data=""+hoursInt+" hours";
			else if(minutesInt>0) data=""+minutesInt+" minutes";
			else if(secondsInt>0) data=""+secondsInt+" seconds";
			else data="now..";
		}catch(Exception e){}
		return data;
	}
	/**
	 * Redraws everything for the selected car. Mode 0 zooms to level 11 and opens the info window,
	 * mode 1 pans and opens it, and mode 2 only pans; any other value moves nothing.
	 */
	public void Search(int mode){
		//update for the first row
		x2.setText(""+carplate.get(infocount));
		//update for the box 
		if(("" + status.get(infocount)).equals("Moving") || ("" + status.get(infocount)).equals("Overspeed") ){
			BoxInfo="<b>" + carplate.get(infocount) + "</b><i> ("+(infocount+1) + " / "+carplate.size()+")</i>" 
			+"<br><br>"
			+"<b>State : </b>" + status.get(infocount) + " ("+speed.get(infocount)+" KM/H)"
			+"<br>"
			+"<b>Time : </b>" + date.get(infocount) + " ("+DayHMS(""+date.get(infocount))+")"
			+"<br>"
			+"<b>Address : </b>" + address.get(infocount)
			+"<br>"
			+"<b>Fuel : </b>" + fuel.get(infocount)+ " / "+moil.get(infocount) +" L"
			+"<br>"
			+"<b>Resistance : </b>" + ohm.get(infocount)+ " \u03a9";
		} else {
			BoxInfo="<b>" + carplate.get(infocount) + "</b><i> ("+(infocount+1) + " / "+carplate.size()+")</i>" 
			+"<br><br>"
			+"<b>State : </b>" + status.get(infocount)
			+"<br>"
			+"<b>Time : </b>" + date.get(infocount) + " ("+DayHMS(""+date.get(infocount))+")"
			+"<br>"
			+"<b>Address : </b>" + address.get(infocount)
			+"<br>"
			+"<b>Fuel : </b>" + fuel.get(infocount)+ " / "+moil.get(infocount) +" L"
			+"<br>"
			+"<b>Resistance : </b>" + ohm.get(infocount)+ " \u03a9";
		}
		// Reapplies position, title, rotation and status icon to every marker, since any car may
		// have changed after a refresh.
		for(int y=0; y<carplate.size(); y++){
			//set up marker icon & direction for looping
			int intstatus=R.drawable.car;
			if((""+status.get(y)).equals("Offline")){
				intstatus=R.drawable.caroffline;
			} else if((""+status.get(y)).equals("Moving")){
				intstatus=R.drawable.carmoving;
			} else if((""+status.get(y)).equals("Overspeed")){
				intstatus=R.drawable.caroverspeed;
			}
			marker.get(y).setPosition(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))));
			marker.get(y).setTitle(""+carplate.get(y));
			marker.get(y).setRotation(Float.parseFloat(""+direction.get(y)));
			marker.get(y).setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), intstatus), 30, 30, false)));
		}	
		// The info window is opened after BoxInfo is set, so Box renders the new text.
		if(mode==0){
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),11));	
			marker.get(infocount).showInfoWindow();
		} 
		else if(mode==1){
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount)))));	
			marker.get(infocount).showInfoWindow();
		}
		else if(mode==2){
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount)))));
		}
		//save last origin arraylist into main class temporaries for showing car plate
		carplate1 = new ArrayList<String>(carplate);
		status1 = new ArrayList<String>(status);
		imei1 = new ArrayList<String>(imei);
		speed1 = new ArrayList<String>(speed);
		overspeed1 = new ArrayList<String>(overspeed);
		address1 = new ArrayList<String>(address);
		// Clearing the search box fires its text watcher, which already shows the All list; the
		// lines after it set the same state explicitly.
		ll_x3.setText("");
		ll_listView.setAdapter(null);
		ll_arrchoice="1";
		ll_listView.setAdapter(new BA(carplate1,status1,imei1,speed1,overspeed1,address1));
		r1.setChecked(true);
		r2.setChecked(false);
		r3.setChecked(false);
	}
	//reverse geocoding with android Geocoder.
	public String Geo(String lat, String lon){
		// Returned unchanged when parsing throws, the lookup throws or there is no result.
		String add="Unknown road.";
		try{
			Geocoder geocoder;
			geocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(""+lat), Double.parseDouble(""+lon), 1);					
			String address=addresses.get(0).getAddressLine(0);
			String city=addresses.get(0).getAddressLine(1);
			String country=addresses.get(0).getAddressLine(2);
			add=address + ", "+city+", "+country;
		}
		catch(Exception e){				
		}
		//stays "Unknown road." if lookup fails
		return add; 
	}
	// info window adapter for marker info box, override for get info box view
	public class Box implements GoogleMap.InfoWindowAdapter {
		/**
		 * Builds the content of every marker's info window from BoxInfo, so whichever marker opens
		 * shows the text Search last built.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			RelativeLayout master = new RelativeLayout(Monitor.this);		
			TextView t = new TextView(Monitor.this);
			t.setId(1);
			// BoxInfo is HTML, so its bold and italic tags render as styles.
			t.setText(Html.fromHtml(BoxInfo));
			//make sure textview never out of screen with limit 60%
			Display display = getWindowManager().getDefaultDisplay();
			// The text width is 60% of the screen width, for example 648 pixels on a 1080-pixel
			// display, so long addresses wrap instead of widening the window.
			int boxwidth=(int) Math.round(display.getWidth()*0.6); 
			//margin setting
			RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(boxwidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			t.setLayoutParams(mlp);
			master.addView(t);
			return master;
		}
		/**
		 * Returning null keeps the map's default window frame, with getInfoContents filling its
		 * inside.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
	// AsyncTask to load updated car info detail each time
	public class Backstage extends AsyncTask<String, Integer, String> {
		/**
		 * Response and temp lists filled in doInBackground; they are copied into the live lists
		 * only in onPostExecute, which runs on the UI thread.
		 */
		public SoapObject soapResponse=null;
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
		/**
		 * Count of successful fetches; it stays 0 if the call or parsing throws, and then the live
		 * data is left as it was.
		 */
		public int finish=0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();				
		}
		@Override
		protected String doInBackground(String... params) {			
			// Steps 0 to 100 with 10 ms sleeps, about one second in all; the service call happens
			// only at step 10.
			for(int i=0; i<=100; i++){
				try{
					Thread.sleep(10);
				}catch(Exception e){}
				publishProgress(i);//update progress
				//job 1
				if(i==10){
					try{
						String NAMESPACE = "http://tempuri.org/";
						String METHOD_NAME = "AppMonitor2";
						String SOAP_ACTION = "http://tempuri.org/AppMonitor2";
						String URL = "http://tracking.example:1212/webservice.asmx";				
						SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
						// The service parameter p1 is the p1 launch extra; the envelope uses SOAP
						// 1.1 with dotNet set, and the transport waits up to 90 seconds.
						Request.addProperty("p1", ""+getIntent().getExtras().getString("p1"));
						SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
						soapEnvelope.dotNet = true;
						soapEnvelope.setOutputSoapObject(Request);			
						HttpTransportSE aht = new HttpTransportSE(URL,90000);			
						aht.call(SOAP_ACTION, soapEnvelope);	
						soapResponse=(SoapObject) soapEnvelope.getResponse();
						//initialize temporaries variable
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
						//fetch data from soap to temporaries arraylist
						for(int y=0; y<soapResponse.getPropertyCount(); y+=13){
							tempcarplate.add(""+soapResponse.getProperty(y+0));
							tempimei.add(""+soapResponse.getProperty(y+1));
							if((""+soapResponse.getProperty(y+3)).equals("0")){
								//if date is 0, the car is offline
								tempstatus.add("Offline");
								tempdate.add("0");
							}
							else{
								//this method consider status base on 15minutes report rule
								long diffseconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime()-new Date(""+soapResponse.getProperty(y+3)).getTime());
								if(diffseconds>=(15*60)){//15minutes
									tempstatus.add("Offline");	
								}
								else{
									if(Integer.parseInt(""+soapResponse.getProperty(y+6))>=30){//30km/h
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
							//fall back to reverse geocoding when the address is unknown
							if((""+soapResponse.getProperty(y+9)).equals("Unknown road.")){
								tempaddress.add(""+Geo(""+soapResponse.getProperty(y+4),""+soapResponse.getProperty(y+5)));
							}
							else{
								tempaddress.add(""+soapResponse.getProperty(y+9));
							}
							tempfuel.add(""+soapResponse.getProperty(y+10));
							tempmoil.add(""+soapResponse.getProperty(y+11));
							tempohm.add(""+soapResponse.getProperty(y+12));		
						}
						// Reached only if every record parsed; one exception anywhere discards the
						// whole fetch.
						finish++;//job 1
					}catch(Exception e){}
				}
			}
			return ""+finish;		
		}
		@Override
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//make sure finish at least 1
			if(finish>=1){
				//update temporaries variable into main variable
				carplate = new ArrayList<String>();
				imei = new ArrayList<String>();
				status = new ArrayList<String>();
				date = new ArrayList<String>();
				lat = new ArrayList<String>();
				lon = new ArrayList<String>();
				speed = new ArrayList<String>();
				overspeed = new ArrayList<String>();
				direction = new ArrayList<String>();
				address=new ArrayList<String>();
				fuel=new ArrayList<String>();
				moil=new ArrayList<String>();
				ohm=new ArrayList<String>();
				for(int y=0; y<tempcarplate.size(); y++){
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
				}
				//one marker a car, however many cars the service now returns
				while(marker.size()>carplate.size()) marker.remove(marker.size()-1).remove();
				while(marker.size()<carplate.size()) marker.add(map.addMarker(new MarkerOptions().position(new LatLng(0,0)).anchor(0.5f, 0.5f)));
				// Keeps the selection in range when the fleet shrinks; a selected index of 7 with
				// 5 cars resets to 0. Search then runs in mode 2, panning to the selected car
				// without opening its info window.
				if(infocount>=carplate.size()) infocount=0;
				//the map shows the cars just loaded
				Search(2);
			}
		}
	}
	//home made pop up window for fuel commands
	public void Pop(){		
		// Builds a popup for the selected car with a password field; the cut and restore fuel
		// buttons are shown only while its text equals userpw.
		final RelativeLayout pmaster = new RelativeLayout(this);
		pmaster.setBackgroundColor(Color.WHITE);
		final PopupWindow popup = new PopupWindow(this);
		popup.setContentView(pmaster);		
		Display display = getWindowManager().getDefaultDisplay();
		//Initialized for best size relative to screen.
		int popupWidth = (int) Math.round(display.getWidth()*1.0);
		int popupHeight = (int) Math.round(display.getHeight()*0.5);
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		popup.setFocusable(true);
		final int OFFSET_X = -(int) Math.round(popupWidth*0.5);
		final int OFFSET_Y = 50;
		//Displaying the popup at the specified location, + offsets.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(pmaster, Gravity.NO_GRAVITY, (display.getWidth()/2)+OFFSET_X, OFFSET_Y);
		// Ids 701 to 704 and 901 chain the layout: the close button at top right, the plate below
		// it, the password field below the plate, and both fuel buttons below the password field
		// side by side.
		Button close=new Button(this);
		close.setId(701);
		close.setText("X");
		close.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popup.dismiss();				
			}					
		});
		RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		pmaster.addView(close,p);
		TextView carplateText=new TextView(this);
		carplateText.setId(901);
		carplateText.setText("Device : "+carplate.get(infocount));
		p=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.BELOW,701);			
		pmaster.addView(carplateText,p);
		px2=new EditText(this);
		px2.setId(702);
		px2.setHint("Fuel command password");
		px2.setSingleLine(true);
		px2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		px2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Checked after every edit: both buttons appear only while the text equals userpw
			// exactly and hide again on any mismatch.
			public void afterTextChanged(Editable s) {
				if((""+px2.getText()).equals(userpw)){
					px3.setVisibility(View.VISIBLE);
					px4.setVisibility(View.VISIBLE);
				} else {
					px3.setVisibility(View.INVISIBLE);
					px4.setVisibility(View.INVISIBLE);
				}
			}
		});
		p=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.BELOW,901);			
		pmaster.addView(px2,p);
		px3=new Button(this);
		px3.setId(703);
		px3.setText("Cut fuel");
		px3.setVisibility(View.INVISIBLE);
		px3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// the command is sent off the UI thread, and its answer shown back on it
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						try{
							String NAMESPACE = "http://tempuri.org/";
							String METHOD_NAME = "AppCutFuel2";
							String SOAP_ACTION = "http://tempuri.org/AppCutFuel2";
							String URL = "http://tracking.example:1212/webservice.asmx";				
							SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

							WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
							// formatIpAddress turns the int address from WifiInfo into dotted
							// decimal form.
							String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
					
							Request.addProperty("p1", ip);
							Request.addProperty("p2", getIntent().getExtras().getString("p3"));
							// infocount is read when the task runs, so the command targets
							// whichever car is selected at that moment.
							Request.addProperty("p3", imei.get(infocount));
							SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
							soapEnvelope.dotNet = true;
							soapEnvelope.setOutputSoapObject(Request);			
							HttpTransportSE aht = new HttpTransportSE(URL,5000);			
							aht.call(SOAP_ACTION, soapEnvelope);
							return "Cut fuel success.";
						}catch(Exception e){		
							return "Cannot cut fuel, please try again later.";
						}				
					}
					@Override
					protected void onPostExecute(String result) {
						// onPostExecute runs on the UI thread, where the result toast can be
						// shown.
						Toast.makeText(Monitor.this, result, Toast.LENGTH_LONG).show();
					}
				}.execute("");
			}
		});
		p=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.BELOW,702);
		pmaster.addView(px3,p);
		px4=new Button(this);
		px4.setId(704);
		px4.setText("Restore fuel");
		px4.setVisibility(View.INVISIBLE);
		px4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// the command is sent off the UI thread, and its answer shown back on it
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						try{
							String NAMESPACE = "http://tempuri.org/";
							String METHOD_NAME = "AppCutReset2";
							String SOAP_ACTION = "http://tempuri.org/AppCutReset2";
							String URL = "http://tracking.example:1212/webservice.asmx";				
							SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

							WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
							String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
					
							Request.addProperty("p1", ip);
							Request.addProperty("p2", getIntent().getExtras().getString("p3"));
							Request.addProperty("p3", imei.get(infocount));					
							SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
							soapEnvelope.dotNet = true;
							soapEnvelope.setOutputSoapObject(Request);			
							HttpTransportSE aht = new HttpTransportSE(URL,5000);			
							aht.call(SOAP_ACTION, soapEnvelope);
							return "Restore fuel success.";
						}catch(Exception e){		
							return "Cannot restore fuel, please try again later.";
						}				
					}
					@Override
					protected void onPostExecute(String result) {
						Toast.makeText(Monitor.this, result, Toast.LENGTH_LONG).show();
					}
				}.execute("");
			}
		});
		p=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW,702);
		p.addRule(RelativeLayout.RIGHT_OF,703);
		pmaster.addView(px4,p);
	}
	//custom transformer, scales the menu canvas around its center as it opens
	public class Bee implements CanvasTransformer {
	    /**
	     * Scales the behind canvas about its centre by how far the pane is open: half open draws
	     * it at half size, fully open at full size.
	     */
	    @Override
		public void transformCanvas(Canvas canvas, float percentOpen) {
	        canvas.scale(percentOpen, percentOpen, canvas.getWidth()/2, canvas.getHeight()/2);
	    }
	}
	// extends class from BaseAdapter for image list view, override for get image view
	public class BAOption extends BaseAdapter {
		/**
		 * Icons and labels are paired by index; getCount follows icons, so labels must be at least
		 * as long.
		 */
		public ArrayList<Integer> icons=new ArrayList<Integer>();
		public ArrayList<String> labels=new ArrayList<String>();
		public BAOption(ArrayList<Integer> icons, ArrayList<String> labels){
			this.icons=icons;
			this.labels=labels;
		}
		public int getCount() {
			return icons.size();
		}
		/**
		 * Item and id are left unused, because the click handlers work from the position alone.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Builds a new row view on every call and ignores convertView. Row 0 places the text on
		 * the left and a 50-pixel icon on the right; the other rows put a 60-pixel icon (id 1) on
		 * the left with the label to its right.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {			
			RelativeLayout master=new RelativeLayout(Monitor.this);			
			ImageView z=new ImageView(Monitor.this);
			z.setId(1);
			z.setBackgroundResource(icons.get(position));
			if(position==0){
				TextView t=new TextView(Monitor.this);
				t.setText(""+labels.get(position));
				t.setTextSize(18);				
				LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10,0,0,0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				t.setLayoutParams(lp);
				master.addView(t);	
				lp=new RelativeLayout.LayoutParams(50,50);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);	
				lp.setMargins(10, 10, 10, 10);
				z.setLayoutParams(lp);
				master.addView(z);				
			} else {
				LayoutParams lp=new RelativeLayout.LayoutParams(60,60);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);	
				lp.setMargins(10, 10, 10, 10);
				z.setLayoutParams(lp);
				master.addView(z);
				TextView t=new TextView(Monitor.this);
				t.setId(2);
				t.setText(""+labels.get(position));
				t.setTextSize(15);				
				lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF,1);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				t.setLayoutParams(lp);
				master.addView(t);
			}
			return master;		
		}
	}
	// adapter for the car list on the right pane
	public class BA extends BaseAdapter {
		/**
		 * Six parallel lists of equal length, one row per index.
		 */
		public ArrayList<String> plates = new ArrayList<String>();
		public ArrayList<String> statuses = new ArrayList<String>();
		public ArrayList<String> imeis = new ArrayList<String>();
		public ArrayList<String> speeds = new ArrayList<String>();
		public ArrayList<String> overspeeds = new ArrayList<String>();
		public ArrayList<String> addresses = new ArrayList<String>();
		/**
		 * These view fields are overwritten on every getView call and only hold the last row
		 * built.
		 */
		public ImageView ba_x1;
		public TextView ba_x2;
		public TextView ba_x3;
		public RelativeLayout ba_master;
	 
		public BA(ArrayList<String> plates, ArrayList<String> statuses, ArrayList<String> imeis, ArrayList<String> speeds, ArrayList<String> overspeeds, ArrayList<String> addresses){
			// The constructor keeps references rather than copies; every caller passes snapshot or
			// filtered lists, so later changes to the live lists do not reach a shown adapter.
			this.plates=plates;
			this.statuses=statuses;
			this.imeis=imeis;
			this.speeds=speeds;
			this.overspeeds=overspeeds;
			this.addresses=addresses;
		}
		
		public int getCount() {
			return plates.size();
		}
		 
		public Object getItem(int position) {
			return null;
		}
		 
		public long getItemId(int position) {		
			return 0;
		}
		 
		/**
		 * Each row has a status icon (id 1), the plate with its status (id 2) to the right of the
		 * icon, and the address in small black text below the plate.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ba_master=new RelativeLayout(Monitor.this);				
			ba_x1=new ImageView(Monitor.this);
			ba_x1.setId(1); 
			// The default icon is car, which Static keeps; the other three statuses replace it.
			ba_x1.setImageResource(R.drawable.car);
			//get car status image on whole system
			if(statuses.get(position).equals("Offline")){
				ba_x1.setImageResource(R.drawable.caroffline);
			} else if((""+statuses.get(position)).equals("Moving")){
				ba_x1.setImageResource(R.drawable.carmoving);
			} else if((""+statuses.get(position)).equals("Overspeed")){
				ba_x1.setImageResource(R.drawable.caroverspeed);
			}
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(30, 30);
				lp.setMargins(15, 5, 0, 0);
	        ba_master.addView(ba_x1,lp);			        
			ba_x2 = new TextView(Monitor.this);
			ba_x2.setId(2);
			ba_x2.setTextSize(15);
			ba_x2.setText(plates.get(position)+" ("+statuses.get(position)+")");				
			lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF,1);
				lp.setMargins(15, 5, 0, 0);
	        ba_master.addView(ba_x2,lp);
	        ba_x3 = new TextView(Monitor.this);
			ba_x3.setId(3);
			ba_x3.setTextColor(Color.BLACK);
			ba_x3.setTextSize(10);
			//address of 0 is shown as unknown road.
			if(addresses.get(position).equals("0")){
				ba_x3.setText("[Unknown road.]");
			} else {
				ba_x3.setText("["+addresses.get(position)+"]");
			}			
			lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF,1);
				lp.addRule(RelativeLayout.BELOW,2);
				lp.setMargins(15, 5, 0, 0);
	        ba_master.addView(ba_x3,lp);				
	        return ba_master;
		}			 
	}
}
