/*
 * Replays one day of GPS fixes on a Google map as a moving car marker driven by a seek bar.
 * Startup builds the controls, starts a ticker thread and opens a date picker. Picking a date runs
 * Backstage, which asks a SOAP service for that day's points, splits the reply into five parallel
 * string lists, shows the seek bar and sums the mileage. Each tick in play mode, and each drag,
 * moves the seek bar. Its change listener moves the car, draws the green trail and adds stay-point
 * markers. All shared state is changed on the UI thread; the ticker thread only reads the tick
 * length.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Playback extends Activity {

    public GoogleMap map;
    public ImageView x1;
    public TextView x2;

    public ImageView x3;
    public Button x4,x5;

    public ImageView sb;
    public SeekBar sb1;
    public RelativeLayout sbmaster;
    public Thread t;

    /**
     * Parallel lists filled by Backstage.onPostExecute: the same index in each list describes one
     * fix. Values stay as strings and are parsed each time they are used.
     */
    public ArrayList<String> date,lat,lon,speed,direction = null;

    /**
     * x3map is "normal" or "hybrid". x5date is the chosen day. sbmode is "play" or "pause". ssend
     * turns "yes" once the ending marker has been placed, so it is added only once per load.
     */
    public String x3map = "normal",

        x5date = "",

        sbmode = "pause",

        ssend = "no"

        ;

    /**
     * sbr is the next seek bar index the ticker will set. sbrEnd is the last valid index. sbThread
     * is the tick length in milliseconds. ss numbers the next stay point.
     */
    public int sbr = 0,
        sbrEnd = 1,
        sbThread = 1000,
        ss = 1

        ;

    /**
     * Index 0 is always the moving car marker after a load. Later entries are stay points and the
     * ending point, kept so their info windows can be shown.
     */
    public ArrayList<Marker> marker = null;
    /**
     * Kilometres summed over consecutive points of the loaded day, shown in the ending marker.
     */
    public double mileage = 0;

    static final int DATE_DIALOG_ID = 0;

    /**
     * Haversine distance in kilometres on a sphere of radius 6371 km. Argument order does not
     * matter because the differences are squared. Example: two points one degree of latitude apart
     * on one meridian give dLat ≈ 0.01745, a ≈ 7.6e-5, c ≈ 0.01745, so about 111.2 km.
     */
    public double Distance(double lat11, double lng11,double lat22, double lng22){
        double earthRadius = 6371;
        double dLat = Math.PI * (lat11-lat22) / 180;
        double dLng = Math.PI * (lng11-lng22) / 180;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.PI * (lat22) / 180) * Math.cos(Math.PI * (lat11) / 180) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadius * c;
    }

    /**
     * Parses both strings with the Date(String) constructor and splits the gap in whole seconds
     * into days, hours, minutes and seconds. The text carries only hours, minutes and seconds.
     * Example: 3725 s gives hours 1, minute 62 − 60 = 2, second 3725 − 3600 − 120 = 5, so "1 hours
     * 2 minutes 5 seconds". Any parse failure returns "0".
     */
    public String DayHMS(String s1, String s2){
        String data = "0";
        try {
            Date d1 = new Date(s1);
            Date d2 = new Date(s2);

            long a = (d2.getTime() - d1.getTime()) / 1000;

            int day = (int) TimeUnit.SECONDS.toDays(a);
            long hours = TimeUnit.SECONDS.toHours(a) - TimeUnit.DAYS.toHours(day);
            long minute = TimeUnit.SECONDS.toMinutes(a) - TimeUnit.DAYS.toMinutes(day) - TimeUnit.HOURS.toMinutes(hours);
            long second = TimeUnit.SECONDS.toSeconds(a) - TimeUnit.DAYS.toSeconds(day) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minute);

            data = ""+(hours)+" hours"+" "+minute+" minutes"+" "+second+" seconds";
        }catch(Exception e){

        }
        return data;
    }

    /**
     * Same split as DayHMS, but answers "yes" when the hours part is at least 1 or the minutes
     * part is at least 15. Example: 900 s gives minute 15, so "yes"; 899 s gives minute 14, so
     * "no". A negative gap or a parse failure yields "no".
     */
    public String CheckHMS(String s1, String s2){
        String data = "no";
        try {
            Date d1 = new Date(s1);
            Date d2 = new Date(s2);

            long a = (d2.getTime() - d1.getTime()) / 1000;

            int day = (int) TimeUnit.SECONDS.toDays(a);
            long hours = TimeUnit.SECONDS.toHours(a) - TimeUnit.DAYS.toHours(day);
            long minute = TimeUnit.SECONDS.toMinutes(a) - TimeUnit.DAYS.toMinutes(day) - TimeUnit.HOURS.toMinutes(hours);
            long second = TimeUnit.SECONDS.toSeconds(a) - TimeUnit.DAYS.toSeconds(day) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minute);

            if(hours>=1){
                data = "yes";
            }else if(minute>=15){
                data = "yes";
            }
        }catch(Exception e){

        }
        return data;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xml_playback);

        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        // Zoom 17 on 0,0 is only a starting view; the first progress changes after a load zoom to
        // the track.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 17));

        // Tapping a marker's info window closes it.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker arg0) {
                arg0.hideInfoWindow();
            }
        });

        x1 = (ImageView) findViewById(R.id.x1);
        x1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stops the ticker before leaving; onDestroy interrupts it again, which is
                // harmless.
                t.interrupt();
                finish();
            }
        });

        x2 = (TextView) findViewById(R.id.x2);
        // The "p2" extra is only shown here. The "p1" extra is the identifier sent to the service.
        x2.setText(""+getIntent().getExtras().getString("p2"));

        x3 = (ImageView) findViewById(R.id.deco1);
        x3.setOnClickListener(new Listener3());

        x4 = (Button) findViewById(R.id.x4);
        x4.setOnClickListener(new Listener4());

        x5 = (Button) findViewById(R.id.x5);
        x5.setOnClickListener(new Listener5());
        // The first label uses zero-padded yyyy/MM/dd. Dates picked later are written without
        // padding.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd");
        Date sDate = new Date();
        x5date = ""+sd.format(sDate);
        x5.setText(""+x5date);

        // The play button and seek bar stay hidden until a day with records has loaded.
        sb = (ImageView) findViewById(R.id.sb);
        sb.setOnClickListener(new Listener902());
        sb.setVisibility(View.INVISIBLE);

        sb1 = (SeekBar) findViewById(R.id.sb1);
        sb1.setVisibility(View.INVISIBLE);
        sb1.setOnSeekBarChangeListener(new Listener901());

        // Advances the playback one point per tick while in "play" mode
        t = new Thread(){
            public void run(){
                try {
                    // An interrupt that arrives during sleep throws InterruptedException, which
                    // the outer catch swallows, so the loop ends.
                    while(!isInterrupted()){
                        // sbThread is read anew on every pass, so a speed choice takes effect from
                        // the next tick.
                        Thread.sleep(sbThread);
                        // The step runs on the UI thread, so it never overlaps the seek bar
                        // listener or Backstage's UI callbacks.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                if(sbmode.equals("play")){
                                    // Example with sbrEnd = 3: ticks set progress 0, 1, 2, 3 and
                                    // leave sbr at 4, so the following tick places the ending
                                    // marker.
                                    if(sbr>sbrEnd){
                                        if(ssend.equals("no")){
                                            ssend = "yes";
                                            // The ending marker sits on the last fix and reports
                                            // the mileage summed at load time.
                                            marker.add(map.addMarker(new MarkerOptions()
                                                            .position(new LatLng(Double.parseDouble(""+lat.get(lat.size()-1)), Double.parseDouble(""+lon.get(lat.size()-1))))
                                                            .title("Ending point")
                                                            .snippet("Total mileage : "+String.format("%.1f", mileage)+" KM")
                                            ));
                                            marker.get(marker.size()-1).showInfoWindow();
                                        }
                                    }else {
                                        // setProgress calls Listener901.onProgressChanged, which
                                        // moves the car and writes sbr back. Setting the value the
                                        // bar already holds normally fires no callback.
                                        sb1.setProgress(sbr);
                                        sbr = sbr+1;
                                    }
                                }

                            }
                        });
                    }

                }catch (Exception e) {}
            }
        };
        t.start();

        sbmaster = (RelativeLayout) findViewById(R.id.relativeLayout3);

        // Opens the date picker at startup; no track loads until a date is chosen.
        showDialog(DATE_DIALOG_ID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the playback thread ends with the screen, whichever way it is closed
        t.interrupt();
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so 1 is added. Numbers are not zero-padded, and the
            // string is sent to the service as typed.
            x5date = String.valueOf(year)+"/"+String.valueOf(monthOfYear+1)+"/"+String.valueOf(dayOfMonth);
            x5.setText(""+x5date);

            // A new task for every pick, since an AsyncTask instance can run only once.
            new Backstage().execute("");
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dpd = null;

        final Calendar calendar = Calendar.getInstance();

        int cyear = calendar.get(Calendar.YEAR);
        int cmonth = calendar.get(Calendar.MONTH);
        int cday = calendar.get(Calendar.DAY_OF_MONTH);

        switch (id) {
            case DATE_DIALOG_ID:
                dpd = new DatePickerDialog(this,dateSetListener,cyear,cmonth,cday);
            break;
            default:
            dpd = null;
        }
        return dpd;
    }

    public class Listener901 implements SeekBar.OnSeekBarChangeListener {
        /**
         * Runs for every change, whether from a drag or from the ticker. The progress value is an
         * index into the five point lists.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The first three points zoom to level 14 on the point so a new track comes into view.
            if(progress<3){
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(""+lat.get(progress)), Double.parseDouble(""+lon.get(progress))), 14));
            }

            // Every 15th index (0, 15, 30, …) pans the camera without changing zoom, so the car
            // stays roughly in view.
            if(progress%15==0){
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(""+lat.get(progress)), Double.parseDouble(""+lon.get(progress)))));
            }

            // Keeps the ticker in step with the bar, so playback continues from wherever the user
            // dragged.
            sbr = progress;
            // Index 0 has no previous fix, so the car and trail change only from index 1.
            if(progress>=1){
                marker.get(0).setPosition(new LatLng(Double.parseDouble(""+lat.get(progress)), Double.parseDouble(""+lon.get(progress))));
                marker.get(0).setRotation(Float.parseFloat(""+direction.get(progress)));
                marker.get(0).setTitle(""+date.get(progress));
                marker.get(0).setSnippet(""+speed.get(progress)+" KM/H");
                marker.get(0).showInfoWindow();

                // Draws only the segment from the previous index to this one. Jumps draw a single
                // segment, and segments pile up until the next load clears the map.
                PolylineOptions line = new PolylineOptions().add(
                        new LatLng(Double.parseDouble(""+lat.get(progress-1)),Double.parseDouble(""+lon.get(progress-1))),
                        new LatLng(Double.parseDouble(""+lat.get(progress)),Double.parseDouble(""+lon.get(progress)))).width(5).color(Color.GREEN);
                map.addPolyline(line);


                // Mark a stay point when the vehicle stood still long enough between two points
                if(Integer.parseInt(""+speed.get(progress))==0 && Integer.parseInt(""+speed.get(progress-1))==0 && CheckHMS(""+date.get(progress-1), ""+date.get(progress)).equals("yes")){
                    // Speeds must be integer strings, since Integer.parseInt throws otherwise. The
                    // snippet shows the gap between the two stopped fixes.
                    marker.add(map.addMarker(new MarkerOptions()
                                    .position(new LatLng(Double.parseDouble(""+lat.get(progress)), Double.parseDouble(""+lon.get(progress))))
                                    .title("Stay point "+ss)
                                    .snippet("Total time : "+DayHMS(""+date.get(progress-1), ""+date.get(progress)))
                    ));
                    marker.get(marker.size()-1).showInfoWindow();
                    ss = ss+1;
                }

            }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    public class Listener902 implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // playback2 is shown while playing and playback1 while paused.
            if(sbmode.equals("pause")){
                sbmode = "play";
                sb.setBackgroundResource(R.drawable.playback2);
            }else if(sbmode.equals("play")){
                sbmode = "pause";
                sb.setBackgroundResource(R.drawable.playback1);
            }
        }
    }

    public class Listener4 implements View.OnClickListener {
        @Override
        public void onClick(View arg0){
            // Maps the three choices to tick lengths of 1000, 500 and 250 ms. Dismissing the
            // dialog leaves the speed unchanged.
            final CharSequence[] items = {"1x", "5x", "10x"};
            AlertDialog.Builder builder = new AlertDialog.Builder(Playback.this);
            builder.setTitle("Speed interval : ");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if(item==0){
                        sbThread=1000;
                        x4.setText("1x");
                    }else if(item==1){
                        sbThread=500;
                        x4.setText("5x");
                    }else if(item==2){
                        sbThread=250;
                        x4.setText("10x");
                    }
                }
            });
            builder.show();
        }
    }

    public class Listener5 implements View.OnClickListener {
        @Override
        public void onClick(View arg0){
            // Reopens the same managed date picker; a new pick triggers a fresh load.
            showDialog(DATE_DIALOG_ID);
        }
    }

    public class Listener3 implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Switches between normal and hybrid map types and keeps x3map in step.
            if(x3map.equals("normal")){
                x3map = "hybrid";
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }else if (x3map.equals("hybrid")){
                x3map = "normal";
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    /**
     * Loads one day: it resets the screen, calls the service off the UI thread, then fills the
     * lists and starts playback. finish counts successful calls and is 0 or 1.
     */
    public class Backstage extends AsyncTask<String, Integer,String>{
        public SoapObject soapResponse = null;
        /**
         * Created when the task is constructed, which happens in the date callback on the UI
         * thread.
         */
        public ProgressDialog loading = new ProgressDialog(Playback.this);
        public int finish = 0;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            loading.show();
            loading.setCancelable(false);
            loading.setCanceledOnTouchOutside(false);
            // Clears all markers and trail lines and resets the stay counter, end flag and mode.
            // It starts an empty marker list so the next car marker lands at index 0. Pausing
            // keeps the ticker from touching the old lists.
            map.clear();
            ss = 1;
            ssend = "no";
            sbmode = "pause";
            sb.setVisibility(View.INVISIBLE);
            sb1.setVisibility(View.INVISIBLE);
            sbmaster.setBackgroundColor(Color.BLACK);
            marker = new ArrayList<Marker>();
        }

        @Override
        protected String doInBackground(String... arg0){
            // Steps 0 to 100 with 10 ms sleeps to drive "Loading...N". The blocking service call
            // sits at step 50, so the counter halts there while it runs.
            for (int a = 0; a <= 100; a++) {
                try{
                    Thread.sleep(10);
                }catch(Exception e){

                }
                publishProgress(a);
                if (a==50){
                    try{
                        final String NAMESPACE = "http://tempuri.org/";
                        final String METHOD_NAME = "AppPlayback2";
                        final String SOAP_ACTION = "http://tempuri.org/AppPlayback2";
                        final String URL = "http://gps-tracker.example:1212/webservice.asmx";

                        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                        request.addProperty("p1",""+getIntent().getExtras().getString("p1"));
                        // Start and end of the range are the same chosen date, so the request
                        // covers a single day.
                        request.addProperty("p2",""+x5date);
                        request.addProperty("p3",""+x5date);

                        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        // Sets the .NET-style serialization flag on a SOAP 1.1 envelope.
                        soapEnvelope.dotNet = true;
                        soapEnvelope.setOutputSoapObject(request);

                        // 25000 ms timeout. Any failure from here to the response cast leaves
                        // finish at 0 and soapResponse null.
                        HttpTransportSE transport = new HttpTransportSE(URL, 25000);
                        transport.call(SOAP_ACTION, soapEnvelope);
                        soapResponse = (SoapObject) soapEnvelope.getResponse();

                        finish = finish+1;
                    }catch(Exception e){

                    }
                }
            }

            // The returned string is unused; onPostExecute reads the field finish instead.
            return "" + finish;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
            loading.setMessage("Loading..."+progress[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A reply whose first property is "no" means the day has no records.
            if(finish>=1){
                if(("" + soapResponse.getProperty(0)).equals("no")){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Playback.this);
                    alertDialogBuilder.setMessage("No record on "+x5date)
                    .setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    date = new ArrayList<String>();
                    lat = new ArrayList<String>();
                    lon = new ArrayList<String>();
                    speed = new ArrayList<String>();
                    direction = new ArrayList<String>();
                    // The response is a flat list of five values per point
                    int y = 0;
                    // Each fix is five consecutive properties: date, latitude, longitude, speed,
                    // direction. Example: 10 properties give 2 points. The count must be a
                    // multiple of five, or getProperty fails on the last group.
                    while (y < soapResponse.getPropertyCount()) {
                        date.add(""+soapResponse.getProperty(y+0));
                        lat.add(""+soapResponse.getProperty(y+1));
                        lon.add(""+soapResponse.getProperty(y+2));
                        speed.add(""+soapResponse.getProperty(y+3));
                        direction.add(""+soapResponse.getProperty(y+4));
                        y = y + 5;
                    }

                    // back to the first point before the max can cut the progress of a longer day
                    sb1.setProgress(0);
                    // Max and sbrEnd are both the last index. Example: 120 points give 119, so the
                    // ticker stops after index 119.
                    sb1.setMax(date.size()-1);
                    sbrEnd = date.size()-1;
                    sb.setVisibility(View.VISIBLE);
                    sb1.setVisibility(View.VISIBLE);
                    sbmaster.setBackgroundColor(Color.WHITE);
                    // Playback starts at once in play mode.
                    sbmode = "play";
                    sb.setBackgroundResource(R.drawable.playback2);

                    // Becomes marker index 0 because onPreExecute emptied the list. The 30×30 icon
                    // is anchored at its centre, so rotation turns it about the fix.
                    marker.add(map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(""+lat.get(0)), Double.parseDouble(""+lon.get(0))))
                    .title(""+date.get(0))
                    .snippet("Speed : "+speed.get(0)+" KM/H")
                    .rotation(Float.parseFloat(""+direction.get(0)))
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.carmoving),30,30,false)))
                    .anchor(0.5f, 0.5f)
                    ));
                    sb1.setProgress(0);

                    // Sums the distances between consecutive pairs, so three points add two
                    // distances. Mileage is ready before the ticker reaches the ending marker.
                    mileage = 0;
                    x2.setText(""+getIntent().getExtras().getString("p2"));

                    int s = 0;
                    while (s < lat.size()) {
                        if(s>=1){
                            mileage = mileage + Distance(Double.parseDouble(""+lat.get(s-1)), Double.parseDouble(""+lon.get(s-1)), Double.parseDouble(""+lat.get(s)), Double.parseDouble(""+lon.get(s)));
                        }
                        s++;
                    }

                }
            }else{
                // A failed or thrown call shows the same message as a day without records.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Playback.this);
                alertDialogBuilder.setMessage("No record on "+x5date)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }//If there is exception.
            // The loading dialog is closed after either outcome.
            loading.dismiss();
        }
    }

}
