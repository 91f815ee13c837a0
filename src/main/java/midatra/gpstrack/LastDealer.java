/*
 * Shows a dealer's vehicles as a table and refreshes it from a SOAP web service on a timer. The
 * first rows come from the "p1" string list in the launching intent. Ten parallel lists hold one
 * column each, and Search turns them into a scrolling table. A once-a-second thread counts up on
 * the UI thread and starts a Backstage task whenever the chosen interval is reached. Each
 * Backstage task fetches fresh records, builds its own lists, and on success swaps them in and
 * rebuilds the table.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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

public class LastDealer extends Activity {

	/**
	 * The ten lists run in parallel: index 0 holds each column's header and index i holds vehicle
	 * i's value, so every list must grow by exactly one entry per record. nocounter is the next
	 * row number to hand out.
	 */
	public ArrayList<String> no = new ArrayList<String>(); public int nocounter = 1;
	public ArrayList<String> carplate = new ArrayList<String>();
	public ArrayList<String> date = new ArrayList<String>();
	public ArrayList<String> status = new ArrayList<String>();
	public ArrayList<String> speed = new ArrayList<String>();
	public ArrayList<String> overspeed = new ArrayList<String>();
	public ArrayList<String> address = new ArrayList<String>();
	public ArrayList<String> fuel = new ArrayList<String>();
	public ArrayList<String> moil = new ArrayList<String>();
	public ArrayList<String> ohm = new ArrayList<String>();
	
	public TableLayout tl; //Main table
	public ArrayList<TableRow> row = new ArrayList<TableRow>(); //Each row
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Headers go in first so that Search can treat row 0 as the styled header row.
		no.add("No."); carplate.add("Plate No"); date.add("Last Update"); status.add("Status"); speed.add("Speed"); overspeed.add("Overspeed"); address.add("Address");
		fuel.add("Fuel"); moil.add("Moil"); ohm.add("Ohm");
		
		// The intent must carry a "p1" string list. Each vehicle takes 14 consecutive entries, of
		// which this code reads index 0 (plate), 3 (timestamp), 6 (speed), 7 (overspeed limit), 9
		// (address), 10, 11 and 12.
		ArrayList<String> tempa = getIntent().getExtras().getStringArrayList("p1"); 
		// The loop steps 14 entries at a time, so a list whose size is not a multiple of 14 fails
		// on get for the last, partial record.
		for ( int y = 0; y < tempa.size(); y+=14 )
		{
			no.add( "" + nocounter );
			nocounter++;
			carplate.add( "" + tempa.get(y+0) );
			
			// A timestamp of "0" marks the vehicle Offline, and its date cell shows "0" rather
			// than a formatted time.
			if ( ( "" + tempa.get(y+3) ).equals("0") ) 
			{
				status.add("Offline");
				date.add("0");
			}else{
				// The age of the last report is the current time minus the parsed timestamp.
				long diff = new Date().getTime() - new Date(""+tempa.get(y+3)).getTime();
				long dis = TimeUnit.MILLISECONDS.toSeconds(diff);
				// Any report 900 seconds (15 minutes) old or more counts as Offline, whatever the
				// speed.
				if ( dis >= 15*60 ) status.add("Offline");
				else
				{
					// Below speed 30 the vehicle is Static. At 30 or more it is Overspeed once
					// speed reaches the limit at index 7, otherwise Moving. For example, speed 45
					// with limit 40 gives Overspeed, 35 with limit 60 gives Moving, and 25 with
					// limit 20 gives Static.
					if ( Integer.parseInt("" + tempa.get(y+6)) >= 30 )
					{
						if (  Integer.parseInt("" + tempa.get(y+6)) >= Integer.parseInt("" + tempa.get(y+7)) )
							status.add("Overspeed");
						else status.add("Moving");
					}else status.add("Static");
				}
				
				// The timestamp is parsed again and reformatted as yyyy/MM/dd HH:mm:ss for
				// display.
				date.add( "" + new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" ).format( new Date( ""+tempa.get(y+3) ) ) );
			}
			speed.add("" + tempa.get(y+6));
			overspeed.add( "" + tempa.get(y+7) );
			
			// An address of "0" is shown as "-".
			if ( ( "" + tempa.get(y+9) ).equals("0") ) {
				address.add("-");
			}else address.add( "" + tempa.get(y+9) ); // "Unknown road." is looked up by Backstage, off the UI thread.
			fuel.add( "" + tempa.get(y+10) );
			moil.add( "" + tempa.get(y+11) );
			ohm.add( "" + tempa.get(y+12) );

		}
		
		// master stacks the button bar on top of the table's ScrollView. The rest of the code
		// relies on the ScrollView always being master's last child.
		master = new LinearLayout(this);
		master.setOrientation(LinearLayout.VERTICAL);
		LinearLayout master2 = new LinearLayout(this);
		master2.setOrientation(LinearLayout.HORIZONTAL);
		Button temp1 = new Button(this); temp1.setText("Back");
		temp1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Interrupting the counter thread stops further refreshes from being scheduled
				// before the screen closes.
				t.interrupt();
				LastDealer.this.finish();
			}
		});
		master2.addView(temp1);
		
		// temp2 shows the seconds counted since the last refresh.
		temp2 = new Button(this); temp2.setText( temp2r + "s" );
		temp2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final CharSequence[] items  = { "30s", "60s", "120s" };
				final AlertDialog.Builder builder = new AlertDialog.Builder(LastDealer.this);
				builder.setTitle("Refresh interval : ");
				// The chosen interval takes effect on the next tick. If the counter is already
				// past the new value, the >= test fires a refresh one second later.
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        if ( item == 0 ) iThread = 30;
				        if ( item == 1 ) iThread = 60;
				        if ( item == 2 ) iThread = 120;
				    }
				});
				builder.show();
			}
		});
	
		  // Each tick sleeps one second off the UI thread, then posts the counter update to the UI
		  // thread. This keeps temp2r, temp2 and the start of each Backstage task on the main
		  // thread.
		  t = new Thread(){

	            @Override
	            public void run(){
	                try {
	                    // An interrupt during sleep throws InterruptedException, which the empty
	                    // catch absorbs, so the loop and the thread end.
	                    while(!isInterrupted()){
	                        Thread.sleep(1000);
	                        runOnUiThread(new Runnable()  // UI thread
	                        {
	                            @Override
	                            public void run() {
	                            	temp2r++;
	                            	temp2.setText( temp2r + "s" );
	                            	// Resetting to 0 before starting the task makes the next
	                            	// refresh wait a full interval. With iThread 30, refreshes
	                            	// start every 30 ticks.
	                            	if ( temp2r >= iThread )
	                            	{
	                            		temp2r = 0;
	                            		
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
		
		master2.addView(temp2,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		master.addView(master2);
		
		setContentView( master );
		
		// Search has to run before any Backstage task, because onPostExecute removes master's last
		// child on the assumption that it is the table's ScrollView.
		Search();
		
		// One refresh starts at once instead of waiting for the first interval.
		new Backstage().execute("");
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		t.interrupt(); // The refresh thread ends with the screen, whichever way it is closed.
	}

	/**
	 * Builds a new TableLayout from the current lists and appends it, inside a new ScrollView, to
	 * master. Callers remove the previous ScrollView first.
	 */
	public void Search()
	{
		tl = new TableLayout(this);
		tl.setStretchAllColumns(true);
		row = new ArrayList<TableRow>();
		
		// Each row gets eight cells with column weights 1, 2, 2, 2, 1, 3, 2 and 1, out of 14 in
		// all. Row 0 is drawn as the italic header on a blue background.
		for ( int i = 0; i < no.size(); i++ )
		{
			row.add(new TableRow(this));
			// A row's id is its list index.
			row.get(i).setId(i);
			
			{ //no
				TextView x1 = new TextView(this); x1.setTextSize(10); x1.setText(""+no.get(i)); x1.setTextColor(Color.BLACK);
				TableRow.LayoutParams p1 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f );
				if ( i == 0 ) { x1.setTextSize(9); x1.setText(Html.fromHtml("<i>" + no.get(i) + "</i>")); x1.setBackgroundColor(Color.rgb(55, 80, 150)); x1.setTextColor(Color.WHITE);}
				x1.setGravity(Gravity.CENTER); p1.setMargins(3, 5, 3, 5); row.get(i).addView(x1, p1);
			}
			
			{ //carplate
				TextView x2 = new TextView(this); x2.setTextSize(10); x2.setText(""+carplate.get(i)); x2.setTextColor(Color.rgb(137, 137, 137));
				// The plate's colour follows status: blue for Static, green for Moving, red for
				// Overspeed, and grey otherwise, which covers Offline and the header.
				if ( (""+status.get(i)).equals("Static") ) x2.setTextColor(Color.BLUE); else 
					if ( (""+status.get(i)).equals("Moving") ) x2.setTextColor(Color.rgb(56, 211, 45)); else 
						if ( (""+status.get(i)).equals("Overspeed") ) x2.setTextColor(Color.RED);
				TableRow.LayoutParams p2 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 2f );
				if ( i == 0 ) { x2.setTextSize(9); x2.setText(Html.fromHtml("<i>" + carplate.get(i) + "</i>")); x2.setBackgroundColor(Color.rgb(55, 80, 150)); x2.setTextColor(Color.WHITE);}
				x2.setGravity(Gravity.CENTER); p2.setMargins(3, 5, 3, 5); row.get(i).addView(x2, p2);
			}
			
			{ //last update
				TextView x4 = new TextView(this); x4.setTextSize(10); x4.setText(""+date.get(i)); x4.setTextColor(Color.BLACK);
				TableRow.LayoutParams p4 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 2f );
				if ( i == 0 ) { x4.setTextSize(9); x4.setText(Html.fromHtml("<i>" + date.get(i) + "</i>")); x4.setBackgroundColor(Color.rgb(55, 80, 150)); x4.setTextColor(Color.WHITE);}
				x4.setGravity(Gravity.CENTER); p4.setMargins(3, 5, 3, 5); row.get(i).addView(x4, p4);
			}

			{ //status
				TextView x7 = new TextView(this); x7.setTextSize(10); x7.setText( ""+status.get(i) ); x7.setTextColor(Color.BLACK);
				TableRow.LayoutParams p7 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 2f );
				if ( i == 0 ) { x7.setTextSize(9); x7.setText(Html.fromHtml("<i>" + status.get(i) + "</i>")); x7.setBackgroundColor(Color.rgb(55, 80, 150)); x7.setTextColor(Color.WHITE);}
				x7.setGravity(Gravity.CENTER); p7.setMargins(3, 5, 3, 5); row.get(i).addView(x7, p7);
			}
			
			{ //speed
				TextView x8 = new TextView(this); x8.setTextSize(10); 
				// The speed cell hides the reported value: Static shows "0", Offline shows "-",
				// and only Moving and Overspeed show the number.
				if ( (""+status.get(i)).equals("Static") ) x8.setText( "0" ); else if ( (""+status.get(i)).equals("Offline") ) x8.setText( "-" ); else x8.setText( ""+speed.get(i) );
				x8.setTextColor(Color.BLACK);
				TableRow.LayoutParams p8 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 1f );
				if ( i == 0 ) { x8.setTextSize(9); x8.setText(Html.fromHtml("<i>" + speed.get(i) + "</i>")); x8.setBackgroundColor(Color.rgb(55, 80, 150)); x8.setTextColor(Color.WHITE);}
				x8.setGravity(Gravity.CENTER); p8.setMargins(3, 5, 3, 5); row.get(i).addView(x8, p8);
			}
			
			{ //address
				TextView x10 = new TextView(this); x10.setTextSize(10); x10.setText( ""+address.get(i) ); x10.setTextColor(Color.BLACK);
				TableRow.LayoutParams p10 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 3f );
				if ( i == 0 ) { x10.setTextSize(9); x10.setText(Html.fromHtml("<i>" + address.get(i) + "</i>")); x10.setBackgroundColor(Color.rgb(55, 80, 150)); x10.setTextColor(Color.WHITE);}
				x10.setGravity(Gravity.CENTER); p10.setMargins(3, 5, 3, 5); row.get(i).addView(x10, p10);
			}
			
			{ //fuel
				// The fuel cell joins fuel and moil as "fuel / moil L". The header row keeps only
				// the fuel label.
				TextView x9 = new TextView(this); x9.setTextSize(10); x9.setText( ""+fuel.get(i) + " / " + moil.get(i) + " L" ); x9.setTextColor(Color.BLACK);
				TableRow.LayoutParams p9 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 2f );
				if ( i == 0 ) { x9.setTextSize(9); x9.setText(Html.fromHtml("<i>" + fuel.get(i) + "</i>")); x9.setBackgroundColor(Color.rgb(55, 80, 150)); x9.setTextColor(Color.WHITE);}
				x9.setGravity(Gravity.CENTER); p9.setMargins(3, 5, 3, 5); row.get(i).addView(x9, p9);
			}
			
			{ //ohm
				TextView x11 = new TextView(this); x11.setTextSize(10); x11.setText( ""+ohm.get(i) + " Ω" ); x11.setTextColor(Color.BLACK);
				TableRow.LayoutParams p11 = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 1f );
				if ( i == 0 ) { x11.setTextSize(9); x11.setText(Html.fromHtml("<i>" + ohm.get(i) + "</i>")); x11.setBackgroundColor(Color.rgb(55, 80, 150)); x11.setTextColor(Color.WHITE);}
				x11.setGravity(Gravity.CENTER); p11.setMargins(3, 5, 3, 5); row.get(i).addView(x11, p11);
			}
			
			tl.addView(row.get(i));
		}
		
		// Starting at 1 and stepping by 2 paints every odd data row white, giving alternate
		// shading under the header.
		for ( int y = 1; y < no.size(); y+=2 )
		{
			row.get(y).setBackgroundColor(Color.rgb(255, 255, 255));
		}
		
		// sv is replaced on every call, so the field always refers to the newest table.
		sv = new ScrollView(this);
		sv.addView(tl);
		master.addView(sv);
		
	}
	
	/**
	 * Reverse-geocodes one coordinate pair into "line0, line1, line2". It falls back to "Unknown
	 * road." on any exception, including unparsable numbers, a geocoder failure or an empty result
	 * list, whose get(0) throws.
	 */
	public String Geo(String lat, String lon)
	{
		String add = "Unknown road.";
		
		try {
			Geocoder geocoder = new Geocoder(LastDealer.this, Locale.getDefault());
   			List<Address> addresses = null;
   				// Only the first match is requested, and lat and lon arrive as strings from the
   				// SOAP record (indexes 4 and 5).
   				addresses = geocoder.getFromLocation(Double.parseDouble(""+lat), Double.parseDouble(""+lon), 1);
   				String address = addresses.get(0).getAddressLine(0);
   				String city = addresses.get(0).getAddressLine(1);
   				String country = addresses.get(0).getAddressLine(2);
   				add = "" +  address + ", " + city + ", " + country;
		} catch (Exception e) { }
		
		return add;
	}
	

	public LinearLayout master;
	
	public ScrollView sv;
	
	public Thread t;
	
	public Button temp2;
	
	/**
	 * iThread is the refresh interval in seconds and starts at 30. temp2r is the tick count since
	 * the last refresh.
	 */
	public int temp2r = 0; public int iThread = 30;
	
	// Background refresh of the vehicle list
	
	public class Backstage extends AsyncTask<String, Integer, String>
	{
		/**
		 * Holds the last response received, read 14 properties per vehicle just like the intent
		 * list.
		 */
		public SoapObject soapResponse = null;
		// Lists of the task's own, handed to the table whole once every record is read.
		public ArrayList<String> no, carplate, date, status, speed, overspeed, address, fuel, moil, ohm;
		/**
		 * finish counts successful fetch-and-parse passes. onPostExecute swaps the table in only
		 * if it is at least 1.
		 */
		public int finish = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// The loop runs 101 steps of 10 ms each and does network work only at step 10. An
			// exception at that step skips only that step, which leaves finish at 0 and the shown
			// table unchanged.
			for ( int i = 0; i <= 100; i++ )
			{
				try{ Thread.sleep(10); } catch (Exception e) { }	publishProgress(i);
				try {
					if ( i == 10 ) {
					
					String NAMESPACE = "http://tempuri.org/";
					String METHOD_NAME = "AppMonitorDealerOne2";
					String SOAP_ACTION = "http://tempuri.org/AppMonitorDealerOne2";
					String URL = "http://gps.example:1212/webservice.asmx";
					SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

					// The intent's "p2" extra is sent as the request's "p1" property.
					Request.addProperty("p1", "" + getIntent().getExtras().getString("p2") );
					
					SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					soapEnvelope.dotNet = true;
					soapEnvelope.setOutputSoapObject(Request);
					// The HTTP call waits up to 180000 ms, which is three minutes.
					HttpTransportSE aht = new HttpTransportSE(URL, 180000);
					aht.call(SOAP_ACTION, soapEnvelope);
			        soapResponse = (SoapObject)soapEnvelope.getResponse();
			        
			        no = new ArrayList<String>();
					carplate = new ArrayList<String>();
					date = new ArrayList<String>();
					status = new ArrayList<String>();
					speed = new ArrayList<String>();
					overspeed = new ArrayList<String>();
					address = new ArrayList<String>();
					fuel = new ArrayList<String>();
					moil = new ArrayList<String>();
					ohm = new ArrayList<String>();
					// No nocounter is declared here, so this resets the activity's counter.
					// Numbering restarts at 1 on every refresh.
					nocounter = 1;
					
					
					no.add("No."); carplate.add("Plate No"); date.add("Last Update"); status.add("Status"); speed.add("Speed"); overspeed.add("Overspeed"); address.add("Address");
					fuel.add("Fuel"); moil.add("Moil"); ohm.add("Ohm");
					
					// Applies the same status, date and address rules as onCreate, but to the
					// response's properties.
					for ( int y = 0; y < soapResponse.getPropertyCount(); y+=14 )
					{
						no.add( "" + nocounter );
						nocounter++;
						carplate.add( "" + soapResponse.getProperty(y+0) );
						
						if ( ( "" + soapResponse.getProperty(y+3) ).equals("0") ) 
						{
							status.add("Offline");
							date.add("0");
						}else{
							long diff = new Date().getTime() - new Date(""+soapResponse.getProperty(y+3)).getTime();
							long dis = TimeUnit.MILLISECONDS.toSeconds(diff);
							if ( dis >= 15*60 ) status.add("Offline");
							else
							{
								if ( Integer.parseInt("" + soapResponse.getProperty(y+6)) >= 30 )
								{
									if (  Integer.parseInt("" + soapResponse.getProperty(y+6)) >= Integer.parseInt("" + soapResponse.getProperty(y+7)) )
										status.add("Overspeed");
									else status.add("Moving");
								}else status.add("Static");
							}
							
							date.add( "" + new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" ).format( new Date( ""+soapResponse.getProperty(y+3) ) ) );
						}
						speed.add("" + soapResponse.getProperty(y+6));
						overspeed.add( "" + soapResponse.getProperty(y+7) );
						
						if ( ( "" + soapResponse.getProperty(y+9) ).equals("0") ) {
							address.add("-");
						}else{
							
							// "Unknown road." from the service is replaced by a local Geocoder
							// lookup. The lookup is safe to do here because doInBackground runs
							// off the UI thread.
							if ( ( "" + soapResponse.getProperty(y+9) ).equals("Unknown road.") )
							{
								address.add(  "" + Geo("" + soapResponse.getProperty(y+4), "" + soapResponse.getProperty(y+5))  );
							}else address.add( "" + soapResponse.getProperty(y+9) );
						}
						fuel.add( "" + soapResponse.getProperty(y+10) );
						moil.add( "" + soapResponse.getProperty(y+11) );
						ohm.add( "" + soapResponse.getProperty(y+12) );

					}
					// finish is reached only after every record parses. A failure mid-record
					// leaves the lists partly filled but finish unchanged, so they are never
					// shown.
					finish++;
					}
				} catch ( Exception e ) { continue; }
			}

			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ( finish >= 1 ) {
				// Swapping in whole lists means the UI never reads a list that the background
				// thread is still filling.
				LastDealer.this.no = no; LastDealer.this.carplate = carplate; LastDealer.this.date = date; LastDealer.this.status = status; LastDealer.this.speed = speed;
				LastDealer.this.overspeed = overspeed; LastDealer.this.address = address; LastDealer.this.fuel = fuel; LastDealer.this.moil = moil; LastDealer.this.ohm = ohm;
				master.removeViewAt(master.getChildCount()-1); // The table shows the records just loaded.
				Search();
			}
		}
	}
	
	
}
