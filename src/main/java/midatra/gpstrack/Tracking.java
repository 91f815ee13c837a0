/*
 * Shows one tracked vehicle on a Google map and keeps its position current. onCreate parses an
 * 11-field record passed in the intent into parallel string lists, places one rotated car marker
 * per record, and starts a one-second tick thread. Every iThread ticks, Backstage fetches a fresh
 * record from a SOAP web service, swaps the lists and calls Search(3). Search moves the markers,
 * builds the HTML text that Box renders in the info window, and draws lines. The setup flag is
 * "yes" while a fetch runs and blocks both Search and new fetches until it ends.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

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

public class Tracking extends Activity
		{
		public GoogleMap map;
		public Thread t;
		public ImageView x1,x3,x4;
		public TextView x2;
		public Button x5,x6;

		/**
		 * "yes" only between Backstage.onPreExecute and onPostExecute; Search and the tick thread
		 * both check it.
		 */
		public String setup="no";

		/**
		 * Parallel lists: index y of each list belongs to record y, so all of them must grow and
		 * be replaced together.
		 */
		public ArrayList<String> status=null;
		public ArrayList<String> overspeed=null;
		public ArrayList<String> date=null;
		public ArrayList<String> lat=null;
		public ArrayList<String> lon=null;
		public ArrayList<String> speed=null;
		public ArrayList<String> direction=null;
		public ArrayList<String> address=null;
		public ArrayList<String> fuel=null;
		public ArrayList<String> moil=null;
		public ArrayList<String> ohm=null;
		/**
		 * One marker per record, at the same index as the lists; Search indexes it by the lists'
		 * size.
		 */
		public ArrayList<Marker> marker=null;
		/**
		 * Red lines to the user's location; Search removes them each time it runs, while green
		 * track lines are never stored here and stay on the map.
		 */
		public ArrayList<Polyline> findme=null;
		/**
		 * HTML shown by Box; Search rewrites it before it opens an info window.
		 */
		public String BoxInfo="";
		/**
		 * Index of the record whose details the info window shows; nothing here changes it from 0.
		 */
		public int infocount=0;

		public String x3map="normal";
		public String x4map="no";
		/**
		 * Ticks counted since the last refresh, shown on x5.
		 */
		public int x5r=0;
		/**
		 * Refresh interval in seconds, set by the Listener5 dialog.
		 */
		public int iThread=10;
		/**
		 * Turns "yes" once a fetch gets a response; Search draws the green segment only after
		 * that.
		 */
		public String first="no";
		public String firstlat="0";
		public String firstlon="0";

    	/**
    	 * Fetches the latest record off the UI thread; onPostExecute then redraws on the UI
    	 * thread.
    	 */
    	public class Backstage extends AsyncTask<String, Integer, String>
			{
			public SoapObject soapResponse=null;

			@Override protected void onPreExecute()
				{
				super.onPreExecute();
				setup="yes";
				}
			@Override
			protected String doInBackground(String... strings)
				{
				// The 101 passes sleep 10 ms each, about one second in all, and only pass 10 makes
				// the network call.
				for(int i=0;i<=100;i++)
					{
					try {Thread.sleep(10);} catch(Exception e) {}
					publishProgress(i);

					try
						{
						switch(i)
							{
							case 10:
								String NAMESPACE="http://tempuri.org/",METHOD_NAME="AppTracking2",SOAP_ACTION="http://tempuri.org/AppTracking2",URL="http://tracker.example:1212/webservice.asmx";
								SoapObject Request=new SoapObject(NAMESPACE,METHOD_NAME);
								// The "p3" intent extra is sent as the request's p1 property.
								Request.addProperty("p1",""+getIntent().getExtras().getString("p3"));
								SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
								soapEnvelope.dotNet=true;
								soapEnvelope.setOutputSoapObject(Request);
								// Timeout of 8000 ms; if the call throws, the outer catch skips
								// the rest of case 10, so first, firstlat and firstlon keep their
								// earlier values.
								HttpTransportSE aht=new HttpTransportSE(URL,8000);
								aht.call(SOAP_ACTION,soapEnvelope);
								soapResponse=(SoapObject)soapEnvelope.getResponse();

								// keep the previous position for the track line
								first="yes";
								firstlat=lat.get(0);
								firstlon=lon.get(0);
								// firstlat and firstlon must be read before lat and lon are
								// replaced below. The record is read into new lists, which
								// replace the activity's only once the whole record is read, so
								// a parse failure leaves the old ones as they were.
								ArrayList<String> status=new ArrayList<String>();
								ArrayList<String> overspeed=new ArrayList<String>();
								ArrayList<String> date=new ArrayList<String>();
								ArrayList<String> lat=new ArrayList<String>();
								ArrayList<String> lon=new ArrayList<String>();
								ArrayList<String> speed=new ArrayList<String>();
								ArrayList<String> direction=new ArrayList<String>();
								ArrayList<String> address=new ArrayList<String>();
								ArrayList<String> fuel=new ArrayList<String>();
								ArrayList<String> moil=new ArrayList<String>();
								ArrayList<String> ohm=new ArrayList<String>();
								try
									{
									// Runs exactly once with y=0, so one record is read: field 1
									// speed limit, 2 timestamp, 3 latitude, 4 longitude, 5 speed,
									// 6 direction, 7 address, 8 fuel, 9 moil, 10 ohm; field 0 is
									// not read.
									for(int y=0;y<1;y=y+11)
										{
										// A timestamp of "0" means no fix: the status is Offline
										// and the date is stored as "0".
										if((""+soapResponse.getProperty(y+2)).equals("0"))
											{
											status.add("Offline");
											date.add("0");
											}else
											{
											// A fix 900 s (15 minutes) old or older is also
											// Offline, but its date is still formatted below.
											if(TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime()-(new Date(""+soapResponse.getProperty(y+2))).getTime())>=(15*60L)) {status.add("Offline");}
											else
												{
												// Speed under 30 is Static; at 30 or more it is
												// Overspeed when it reaches the limit in field 1,
												// else Moving. For example, speed 45 with limit 40
												// gives Overspeed, and 35 with limit 80 gives
												// Moving.
												if(Integer.parseInt(""+soapResponse.getProperty(y+5))>=30)
													{
													if(Integer.parseInt(""+soapResponse.getProperty(y+5))>=Integer.parseInt(""+soapResponse.getProperty(y+1))) {status.add("Overspeed");}
													else {status.add("Moving");}
													}else{status.add("Static");}
												}
											date.add(""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(""+soapResponse.getProperty(y+2))));
											}

										overspeed.add(""+soapResponse.getProperty(y+1));
										lat.add(""+soapResponse.getProperty(y+3));
										lon.add(""+soapResponse.getProperty(y+4));
										speed.add(""+soapResponse.getProperty(y+5));
										direction.add(""+soapResponse.getProperty(y+6));

										// When the service gives no road name, the address is
										// reverse-geocoded from the coordinates; Geo returns the
										// same text again if that fails.
										if((""+soapResponse.getProperty(y+7)).equals("Unknown road.")) {address.add(""+Geo(""+soapResponse.getProperty(y+3),""+soapResponse.getProperty(y+4)));}
										else {address.add(""+soapResponse.getProperty(y+7));}
										fuel.add(""+soapResponse.getProperty(y+8));
										moil.add(""+soapResponse.getProperty(y+9));
										ohm.add(""+soapResponse.getProperty(y+10));
										}
									// The new lists replace the activity's only here, after every
									// field of the record has parsed.
									Tracking.this.status=status;Tracking.this.overspeed=overspeed;Tracking.this.date=date;Tracking.this.lat=lat;
									Tracking.this.lon=lon;Tracking.this.speed=speed;Tracking.this.direction=direction;Tracking.this.address=address;
									Tracking.this.fuel=fuel;Tracking.this.moil=moil;Tracking.this.ohm=ohm;
									}catch(Exception e) {}
								break;
							}
						}catch(Exception e) {}
					}
				return "";
				}
			@Override
			protected void onProgressUpdate(Integer... values)
				{
				super.onProgressUpdate(values);
				}
			@Override
			protected void onPostExecute(String result)
				{
				super.onPostExecute(result);
				// Must be reset before Search(3), which returns at once while setup is "yes".
				setup="no";
				// The map shows the position just loaded.
				Search(3);
				}
			}

		/**
		 * Recentres on the vehicle, keeping the zoom, and reopens its info window.
		 */
		public class Listener2 implements View.OnClickListener
			{
			@Override
			public void onClick(View arg0)
				{
				Search(1);
				}
			}
		public class Listener3 implements View.OnClickListener
			{
			@Override
			public void onClick(View arg0)
				{
				// Flips between normal and hybrid tiles, keeping x3map in step with the map.
				if(x3map.equals("normal"))
					{
					x3map="hybrid";
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}else if(x3map.equals("hybrid"))
					{
					x3map="normal";
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				}
			}
		public class Listener4 implements View.OnClickListener
			{
			@Override
			public void onClick(View arg0)
				{
				// Flips the traffic layer and tells the user which way it went.
				if(x4map.equals("no"))
					{
					x4map="yes";
					map.setTrafficEnabled(true);
					Toast.makeText(Tracking.this,"Live conditional traffic is open.",Toast.LENGTH_LONG).show();
					}else if(x4map.equals("yes"))
					{
					x4map="no";
					map.setTrafficEnabled(false);
					Toast.makeText(Tracking.this,"Live conditional traffic is close.",Toast.LENGTH_LONG).show();
					}
				}
			}
		public class Listener5 implements View.OnClickListener
			{
			@Override
			public void onClick(View arg0)
				{
				CharSequence[] items={"10s","30s","60s","120s","180s"};
				AlertDialog.Builder builder=new AlertDialog.Builder(Tracking.this);
				builder.setTitle("Refresh interval : ");
				builder.setItems(items,new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog,int which)
						{
						// Maps the dialog row to seconds. The counter is not reset, so picking 30s
						// while x5r is 50 fires a refresh on the next tick.
						if(which==0) {iThread=10;}
						else if(which==1) {iThread=30;}
						else if(which==2) {iThread=60;}
						else if(which==3) {iThread=120;}
						else if(which==4) {iThread=180;}
						}
					});
				builder.show();
				}
			}
		/**
		 * Shows the distance from the user's location to the vehicle and draws a red line between
		 * them.
		 */
		public class Listener6 implements View.OnClickListener
			{
			@Override
			public void onClick(View v)
				{
				Search(2);
				}
			}
		public class Box implements GoogleMap.InfoWindowAdapter
			{
			@Override
			public View getInfoWindow(Marker arg0)
				{
				// Returning null keeps the default window frame and fills it from getInfoContents.
				return null;
				}
			@Override
			public View getInfoContents(Marker marker)
				{
				RelativeLayout bmaster=new RelativeLayout(Tracking.this);
					{
					TextView bx1=new TextView(Tracking.this);
					bx1.setId(1);

					bx1.setText(Html.fromHtml(BoxInfo));
						{
						// 60% of the screen width
						Display display=getWindowManager().getDefaultDisplay();
						// For example, a 1080-pixel-wide screen gives a 648-pixel text box.
						int boxwidth=(int)Math.round(display.getWidth()*0.6);
						RelativeLayout.LayoutParams bp1=new RelativeLayout.LayoutParams(boxwidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
						bx1.setLayoutParams(bp1);
						bmaster.addView(bx1);
						}
					}
				return bmaster;
				}
			}

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);

			// Same 11-field layout as the service record; the lists are created first so the parse
			// below can fill them.
			ArrayList<String> tempa=getIntent().getExtras().getStringArrayList("p1");
			status=new ArrayList<String>();
			overspeed=new ArrayList<String>();
			date=new ArrayList<String>();
			lat=new ArrayList<String>();
			lon=new ArrayList<String>();
			speed=new ArrayList<String>();
			direction=new ArrayList<String>();
			address=new ArrayList<String>();
			fuel=new ArrayList<String>();
			moil=new ArrayList<String>();
			ohm=new ArrayList<String>();

			// Parsed by the same rules as in Backstage, except that the address is taken as given,
			// with no geocoding.
			for(int y=0;y<1;y=y+11)
				{
				if((""+tempa.get(y+2)).equals("0"))
					{
					status.add("Offline");
					date.add("0");
					}else
					{
					if(TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime()-(new Date(""+tempa.get(y+2))).getTime())>=(15*60L)) {status.add("Offline");}
					else
						{
						if(Integer.parseInt(""+tempa.get(y+5))>=30)
							{
							if(Integer.parseInt(""+tempa.get(y+5))>=Integer.parseInt(""+tempa.get(y+1))) {status.add("Overspeed");}
							else {status.add("Moving");}
							}else{status.add("Static");}
						}
					date.add(""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(""+tempa.get(y+2))));
					}

				overspeed.add(""+tempa.get(y+1));
				lat.add(""+tempa.get(y+3));
				lon.add(""+tempa.get(y+4));
				speed.add(""+tempa.get(y+5));
				direction.add(""+tempa.get(y+6));

				address.add(""+tempa.get(y+7));
				fuel.add(""+tempa.get(y+8));
				moil.add(""+tempa.get(y+9));
				ohm.add(""+tempa.get(y+10));
				}

			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.xml_tracking);

			map=((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
			map.setInfoWindowAdapter(new Box());
			// Tapping the info window closes it.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
				{
				public void onInfoWindowClick(Marker marker)
					{
					marker.hideInfoWindow();
					}
				});
			// The my-location layer is what lets Search(2) read the device position from the map.
			map.setMyLocationEnabled(true);

			x1=(ImageView)findViewById(R.id.x1);
			x1.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					// Stops the tick thread before leaving, so no fetch is queued after finish.
					t.interrupt();
					finish();
					}
				});
			x2=(TextView)findViewById(R.id.x2);
			x2.setOnClickListener(new Listener2());
			x2.setText(""+getIntent().getExtras().getString("p2"));

			x3=(ImageView)findViewById(R.id.deco1);
			x3.setOnClickListener(new Listener3());
			x4=(ImageView)findViewById(R.id.deco2);
			x4.setOnClickListener(new Listener4());
			x5=(Button)findViewById(R.id.x5);
			x5.setOnClickListener(new Listener5());


			// counts seconds and reloads the position every iThread seconds
			t=new Thread()
				{
				@Override
				public void run()
					{
					try
						{
						// An interrupt during sleep throws InterruptedException, which the catch
						// below takes, ending the loop.
						while(!isInterrupted())
							{
							Thread.sleep(1000);
							runOnUiThread(new Runnable()
								{
								@Override
								public void run()
									{
									x5r++;
									x5.setText(x5r+"s");
									// A refresh fires after iThread ticks. For example, 30 means
									// the counter shows 1s..30s, then resets to 0. While a fetch
									// still runs, the next one waits for it to end.
									if(x5r>=iThread&&setup.equals("no"))
										{
										x5r=0;
										new Backstage().execute("");
										}
									}
								});
							}
						}catch(Exception e) {}
					}
				};
			t.start();
			x6=(Button)findViewById(R.id.x6);
			x6.setOnClickListener(new Listener6());

			marker=new ArrayList<Marker>();
			for(int y=0;y<status.size();y++)
				{
				// Offline, Moving and Overspeed have their own icons; Static and anything else use
				// the plain car.
				int intstatus=R.drawable.car;
				if((""+status.get(y)).equals("Offline")) {intstatus=R.drawable.caroffline;}
				else if((""+status.get(y)).equals("Moving")) {intstatus=R.drawable.carmoving;}
				else if((""+status.get(y)).equals("Overspeed")) {intstatus=R.drawable.caroverspeed;}

				// The icon is scaled to 30x30 px, turned by the heading in field 6, and anchored
				// at its centre so it rotates in place.
				marker.add(map.addMarker(new MarkerOptions()
											.position(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))))
											.title(""+getIntent().getExtras().getString("p2"))
											.rotation(Float.parseFloat(""+direction.get(y)))
											.icon(
												BitmapDescriptorFactory
													.fromBitmap
														(
													    Bitmap.createScaledBitmap
													    	(
													    	BitmapFactory.decodeResource(getResources(),intstatus),
													    	30,
													    	30,
													    	false
													    	)
														)
													)
											.anchor(0.5f,0.5f)
					                                        ));
				}
			findme=new ArrayList<Polyline>();
			// Runs last because Search needs the map, the markers and findme to exist; mode 0
			// zooms to 17 and opens the info window.
			Search(0);
			}

		@Override
		public void onDestroy()
			{
			super.onDestroy();
			// The tick thread ends with the screen, whichever way it is closed.
			t.interrupt();
			}

		/**
		 * Turns a "yyyy/MM/dd HH:mm:ss" time into the largest non-zero unit of its age. For
		 * example, 3725 s gives 1 day-free hour, 2 minutes, 5 seconds, so "1 hours ago..". A zero
		 * or negative age gives "now..", and a parse failure leaves "0".
		 */
		public String DayHMS(String tTime1)
			{
			String data="0";
			// The current time goes through the same format, so both sides are parsed alike and
			// lose their milliseconds.
			String dTime2=(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date());
			try
				{
				Date time1=new Date(tTime1),time2=new Date(dTime2);
				long timeDifference=(time2.getTime()-time1.getTime())/1000;
				int days=(int)TimeUnit.SECONDS.toDays(timeDifference);
				long hours=TimeUnit.SECONDS.toHours(timeDifference)-TimeUnit.DAYS.toHours(days);
				long minutes=TimeUnit.SECONDS.toMinutes(timeDifference)-TimeUnit.DAYS.toMinutes(days)-TimeUnit.HOURS.toMinutes(hours);
				long seconds=(TimeUnit.SECONDS.toSeconds(timeDifference)-TimeUnit.DAYS.toSeconds(days)-TimeUnit.HOURS.toSeconds(hours)-TimeUnit.MINUTES.toSeconds(minutes));
				if(days>0){data=""+days+" days ago..";}
				else if(hours>0){data=""+hours+" hours ago..";}
				else if(minutes>0){data=""+minutes+" minutes ago..";}
				else if(seconds>0){data=""+seconds+" seconds ago..";}
				else {data="now..";}
				}catch(Exception e){}
			return data;
			}
		/**
		 * Great-circle (haversine) distance in km on a sphere of radius 6371 km.
		 */
		public double Distance(double lat1,double lon1,double lat2,double lon2)
			{
			int R=6371; // km
			double dLat=(lat1-lat2)*Math.PI/180;
			double dLon=(lon1-lon2)*Math.PI/180;
			// For example, two points 1 degree of latitude apart on the same meridian give about
			// 111.2 km.
			double a=(Math.sin(dLat/2)*Math.sin(dLat/2))+(Math.cos((Math.PI*lat2/180))*Math.cos((Math.PI*lat1/180))*Math.sin(dLon/2)*Math.sin(dLon/2));
			double c=2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
			return R*c;
			}
		/**
		 * Reverse-geocodes one point on the calling thread; any failure, such as an empty result,
		 * returns "Unknown road.".
		 */
		public String Geo(String addlat,String addlon)
			{
			String add="Unknown road.";
			try
				{
				Geocoder geocoder=new Geocoder(this,Locale.getDefault());
				double latitude=Double.parseDouble(""+addlat);
				double longitude=Double.parseDouble(""+addlon);
				// Create a list to contain the result address
				List<Address> addresses=geocoder.getFromLocation(latitude,longitude,1);
				// The first three address lines are joined with ", ".
				String address=addresses.get(0).getAddressLine(0);
				String city=addresses.get(0).getAddressLine(1);
				String country=addresses.get(0).getAddressLine(2);
				add=""+address+", "+city+", "+country;
				}catch(Exception e) {}
			return add;
			}
		/**
		 * Redraws from the current lists; mode 0 is the first view, 1 a recentre, 2 the distance
		 * from the user, 3 a periodic refresh.
		 */
		public void Search(int mode)
			{
			// Does nothing while a fetch is replacing the lists.
			if(setup.equals("no"))
				{
				for(int y=0;y<status.size();y++)
					{
					int intstatus=R.drawable.car;
					if((""+status.get(y)).equals("Offline")) {intstatus=R.drawable.caroffline;}
					else if((""+status.get(y)).equals("Moving")) {intstatus=R.drawable.carmoving;}
					else if((""+status.get(y)).equals("Overspeed")) {intstatus=R.drawable.caroverspeed;}

					// Every marker is moved, retitled, turned and given the icon for its status.
					marker.get(y).setPosition(new LatLng(Double.parseDouble(""+lat.get(y)),Double.parseDouble(""+lon.get(y))));
					marker.get(y).setTitle(""+getIntent().getExtras().getString("p2"));
					marker.get(y).setRotation(Float.parseFloat(""+direction.get(y)));
					marker.get(y).setIcon(
						BitmapDescriptorFactory
							.fromBitmap(
								Bitmap.createScaledBitmap(
						    	BitmapFactory.decodeResource(getResources(),intstatus),
						    	30,
						    	30,
						    	false
						    	)
							)
						);
					}
				// remove the lines drawn to the user's location
					{
					for(Polyline line:findme) {line.remove();}
					findme.clear();
					}

				// Speed is shown only for Moving or Overspeed; the age text comes from DayHMS.
				if((""+status.get(infocount)).equals("Moving")||(""+status.get(infocount)).equals("Overspeed"))
					{
					BoxInfo="<h1>"+getIntent().getExtras().getString("p2")+"</h1><br>"
							+"<b>State : </b>"+status.get(infocount)+" ("+speed.get(infocount)+" KM/H)<br>"
							+"<b>Time : </b>"+date.get(infocount)+" ("+DayHMS(""+date.get(infocount))+")<br>"
							+"<b>Address : </b>"+address.get(infocount)+"<br>"
							+"<b>Fuel : </b>"+fuel.get(infocount)+" / "+moil.get(infocount)+" L<br>"
							+"<b>Resistance : </b>"+ohm.get(infocount)+" Ω"
							;
					}else
					{
					BoxInfo="<h1>"+getIntent().getExtras().getString("p2")+"</h1><br>"
							+"<b>State : </b>"+status.get(infocount)+"<br>"
							+"<b>Time : </b>"+date.get(infocount)+" ("+DayHMS(""+date.get(infocount))+")<br>"
							+"<b>Address : </b>"+address.get(infocount)+"<br>"
							+"<b>Fuel : </b>"+fuel.get(infocount)+" / "+moil.get(infocount)+" L<br>"
							+"<b>Resistance : </b>"+ohm.get(infocount)+" Ω"
							;
					}

				if(mode==0) // first view
					{
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),17));
					marker.get(infocount).showInfoWindow();
					}else if(mode==1) // recentre on the device
					{
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),map.getCameraPosition().zoom));
					// After a fetch, a green segment joins the position before it to the new one.
					if(!first.equals("no"))
						{map.addPolyline(new PolylineOptions().add(new LatLng(Double.parseDouble(""+firstlat),Double.parseDouble(""+firstlon)),new LatLng(Double.parseDouble(""+lat.get(0)),Double.parseDouble(""+lon.get(0)))).width(5).color(Color.GREEN));}
					marker.get(infocount).showInfoWindow();
					}else if(mode==2) // distance from the user's location
					{
					try
						{
						// If no location fix is known, the exception reaches the catch below and
						// only the toast is shown.
						Location myloc=map.getMyLocation();
						// line
							{
							try
								{findme.add(map.addPolyline(new PolylineOptions().add(new LatLng(myloc.getLatitude(),myloc.getLongitude()),new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount)))).width(5).color(Color.RED)));}
							catch(Exception e) {}
							}

						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),map.getCameraPosition().zoom));
						BoxInfo="<h1>"+getIntent().getExtras().getString("p2")+"</h1><br>"
							+" Device distance : <b>"+String.format("%.1f",Distance(myloc.getLatitude(),myloc.getLongitude(),Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))))+" KM</b>"
							;
						marker.get(infocount).showInfoWindow();
						}catch(Exception e)
						{
						Toast.makeText(Tracking.this,"Cant detect your location.",Toast.LENGTH_LONG).show();
						}
					}else if(mode==3) // periodic tracking
					{
					// Follows the vehicle at the current zoom without opening the info window.
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(infocount)),Double.parseDouble(""+lon.get(infocount))),map.getCameraPosition().zoom));
					if(!first.equals("no"))
						{map.addPolyline(new PolylineOptions().add(new LatLng(Double.parseDouble(""+firstlat),Double.parseDouble(""+firstlon)),new LatLng(Double.parseDouble(""+lat.get(0)),Double.parseDouble(""+lon.get(0)))).width(5).color(Color.GREEN));}
					}
				}
			}
		}
