/*
 * Builds a sign-in screen in code, sends the typed username and password to a SOAP web service
 * from a background task, and on success opens one of two monitoring activities with the fetched
 * data. onCreate lays out the views, fills the fields from files saved by an earlier sign-in, and
 * shows a closing dialog when no network is connected. The Sign In button starts Backstage, which
 * runs a 101-step timed loop that calls the login service at step 10, a group service at 60 and
 * one of two monitor services at 90, counting successes in its finish field. onPostExecute reads
 * that count and the collected results on the UI thread, writes the remember-me and dealer files,
 * and hands the data on in a Bundle. Geo fills in addresses that the service reports as unknown.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Main extends Activity {

    /**
     * These views are kept in fields rather than locals because Backstage reads x1 and x2 while it
     * runs and writes its status text to x4 when it ends.
     */
    public RelativeLayout master, x0;
    public ImageView x10, x8, x9;
    public EditText x1, x2;
    public Button x3;
    public TextView x4;
    public CheckBox x6;

    /**
     * Returns true as soon as any network from getAllNetworkInfo is CONNECTED, whatever its type,
     * so mobile data passes as well as Wi-Fi. It returns false when the service or the list is
     * null, or when nothing is connected.
     */
    private boolean CheckWifi(){
            ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (con != null){
                NetworkInfo[] info = con.getAllNetworkInfo();
                if (info != null)
                {
                    for (int i = 0; i < info.length; i++){
                        if (info[i].getState() == NetworkInfo.State.CONNECTED){
                            return true;
                        }
                    }
                }
            }
        return false;
    }

    /**
     * Each click builds a new Backstage because an AsyncTask instance can be executed only once.
     */
    public class Listener1 implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            new Backstage().execute("");
        }
    }

    /**
     * Its fields are shared between doInBackground and onPostExecute. finish counts completed
     * steps: login adds 2, step 70 adds 1 and the monitor call adds 1, so only a full run reaches
     * the 4 that onPostExecute checks for. result3 is a flat list of monitor records, result6 a
     * flat list of group pairs, and dealer selects both the monitor call and the next activity.
     */
    public class Backstage extends AsyncTask<String,Integer,String>{

        /**
         * Created when the task is constructed, which happens in the click handler on the UI
         * thread, so the dialog is bound to this activity.
         */
        public ProgressDialog loading = new ProgressDialog(Main.this);
        public int finish = 0;
        public String result1 = "", result2 = "";
        public ArrayList<String> result3 = new ArrayList<String>();
        public ArrayList<String> result4 = new ArrayList<String>();
        public ArrayList<String> result6 = new ArrayList<String>();
        public String dealer = "no";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.show();
            // The dialog cannot be cancelled by back or by an outside touch, so it covers the
            // screen and keeps the button from being pressed again while the task runs.
            loading.setCancelable(false);
            loading.setCanceledOnTouchOutside(false);
            // Reset on every run so that the branch chosen at step 90 depends only on this run's
            // login reply.
            dealer = "no";
        }

        @Override
        protected String doInBackground(String... data) {

            // Each step advances the progress; the web service calls run at fixed steps
            for (int x = 0; x <= 100; x++) {
                // The 10 ms sleep per step makes the loop last at least about a second, so the 0
                // to 100 counter in the dialog visibly advances between the service calls.
                try { Thread.sleep(10); } catch (Exception e) { }
                publishProgress(x);

                // A failed login leaves the loop through break, so none of the later steps run,
                // finish stays 0 and onPostExecute shows the no-connection message. The short
                // 5-second timeout makes an unreachable server fail quickly.
                if (x == 10) {
                    try {
                        String NAMESPACE = "http://tempuri.org/";
                        String METHOD_NAME = "AppLogin2";
                        String SOAP_ACTION = "http://tempuri.org/AppLogin2";
                        String URL = "http://gpstrack.example:1212/webservice.asmx";

                        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                        Request.addProperty("p1", "" + x1.getText().toString());
                        Request.addProperty("p2", "" + x2.getText().toString());

                        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapEnvelope.dotNet = true;
                        soapEnvelope.setOutputSoapObject(Request);

                        HttpTransportSE aht = new HttpTransportSE(URL, 5000);

                        aht.call(SOAP_ACTION, soapEnvelope);

                        SoapObject loginResponse = (SoapObject) soapEnvelope.getResponse();

                        // Only the exact text "1" in property 1 marks a dealer; any other value
                        // leaves dealer as "no".
                        String dealerTest = "" + loginResponse.getProperty(1);
                        if (dealerTest.equals("1")) { dealer = "yes"; }

                        // Both results take property 0. result1 is later compared with "no" to
                        // detect rejected credentials, and result2 is sent as p1 to every later
                        // call and passed on to the next activity.
                        result1 = "" + loginResponse.getProperty(0);
                        result2 = "" + loginResponse.getProperty(0);
                        finish += 2;
                    } catch (Exception e) {
                        break;
                    }
                }

                // Unlike the other calls, a failure here is swallowed without break and without
                // counting, so sign-in still completes with whatever pairs were read, possibly
                // none. The reply is read two properties at a time, giving result6 the layout
                // name, value, name, value.
                if (x == 60) {
                    try {
                        String NAMESPACE = "http://tempuri.org/";
                        String METHOD_NAME = "AppGroup2";
                        String SOAP_ACTION = "http://tempuri.org/AppGroup2";
                        String URL = "http://gpstrack.example:1212/webservice.asmx";

                        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                        Request.addProperty("p1", "" + result2);

                        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapEnvelope.dotNet = true;
                        soapEnvelope.setOutputSoapObject(Request);

                        HttpTransportSE aht = new HttpTransportSE(URL, 90000);

                        aht.call(SOAP_ACTION, soapEnvelope);

                        SoapObject groupResponse = (SoapObject) soapEnvelope.getResponse();

                        for (int i2 = 0; i2 < groupResponse.getPropertyCount(); i2 += 2){
                            result6.add("" + groupResponse.getProperty(i2 + 0));
                            result6.add("" + groupResponse.getProperty(i2 + 1));
                        }
                    } catch (Exception e) {}
                }

                // Always runs when the loop gets this far, adding one empty entry to result4 and
                // one to finish. After a successful login finish is therefore 3, and the monitor
                // call decides whether it reaches 4.
                if (x == 70) {
                    result4.add("");
                    finish += 1;
                }

                if (x == 90) {
                    // dealer is only ever "yes" or "no", and neither branch changes it, so exactly
                    // one of the two monitor calls runs.
                    if (dealer.equals("yes")) {
                        try {
                            String NAMESPACE = "http://tempuri.org/";
                            String METHOD_NAME = "AppMonitorDealerOne2";
                            String SOAP_ACTION = "http://tempuri.org/AppMonitorDealerOne2";
                            String URL = "http://gpstrack.example:1212/webservice.asmx";

                            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                            Request.addProperty("p1", "" + result2);

                            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            soapEnvelope.dotNet = true;
                            soapEnvelope.setOutputSoapObject(Request);

                            // This call is given the longest timeout, three minutes, against 90
                            // seconds for the other monitor and group calls.
                            HttpTransportSE aht = new HttpTransportSE(URL, 180000);

                            aht.call(SOAP_ACTION, soapEnvelope);

                            SoapObject groupResponse = (SoapObject) soapEnvelope.getResponse();

                            // Records come back as runs of 14 properties, and each one is copied
                            // in order into result3, so record k occupies entries 14k to 14k+13.
                            // With two records the list has 28 entries and the second record's
                            // latitude is at 18.
                            for (int i = 0; i < groupResponse.getPropertyCount(); i += 14) {
                                result3.add("" + groupResponse.getProperty(i + 0));
                                result3.add("" + groupResponse.getProperty(i + 1));
                                result3.add("" + groupResponse.getProperty(i + 2));
                                result3.add("" + groupResponse.getProperty(i + 3));
                                //latitude
                                result3.add("" + groupResponse.getProperty(i + 4));
                                //longitude
                                result3.add("" + groupResponse.getProperty(i + 5));
                                result3.add("" + groupResponse.getProperty(i + 6));
                                result3.add("" + groupResponse.getProperty(i + 7));
                                result3.add("" + groupResponse.getProperty(i + 8));
                                //address
                                String test = "" + groupResponse.getProperty(i + 9);
                                // When the service has no address, Geo looks one up from the
                                // record's own latitude and longitude. If that also fails, Geo
                                // returns the same "Unknown road." text, so the entry never ends
                                // up empty.
                                if (test.equals("Unknown road.")) {
                                    String lat = "" + groupResponse.getProperty(i + 4);
                                    String lon = "" + groupResponse.getProperty(i + 5);
                                    result3.add("" + Geo(lat, lon));
                                } else {
                                    result3.add("" + groupResponse.getProperty(i + 9));
                                }
                                result3.add("" + groupResponse.getProperty(i + 10));
                                result3.add("" + groupResponse.getProperty(i + 11));
                                result3.add("" + groupResponse.getProperty(i + 12));
                                result3.add("" + groupResponse.getProperty(i + 13));
                            }
                            finish += 1;
                        } catch (Exception e){
                            // Breaking here leaves finish at 3, so a failed monitor call is
                            // reported as a missing connection even though the login succeeded.
                            break;
                        }
                    }

                    if (dealer.equals("no")) {
                        try {
                            String NAMESPACE = "http://tempuri.org/";
                            String METHOD_NAME = "AppMonitor2";
                            String SOAP_ACTION = "http://tempuri.org/AppMonitor2";
                            String URL = "http://gpstrack.example:1212/webservice.asmx";

                            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                            Request.addProperty("p1", "" + result2);

                            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            soapEnvelope.dotNet = true;
                            soapEnvelope.setOutputSoapObject(Request);

                            HttpTransportSE aht = new HttpTransportSE(URL, 90000);

                            aht.call(SOAP_ACTION, soapEnvelope);

                            SoapObject monitorResponse = (SoapObject) soapEnvelope.getResponse();

                            // Non-dealer records are 13 properties long, one fewer than dealer
                            // records, so record k here occupies entries 13k to 13k+12. Readers of
                            // result3 in Monitor and MonitorDealerOne must use the matching
                            // stride.
                            for (int i1 = 0; i1 < monitorResponse.getPropertyCount(); i1 += 13) {

                                result3.add("" + monitorResponse.getProperty(i1 + 0));
                                result3.add("" + monitorResponse.getProperty(i1 + 1));
                                result3.add("" + monitorResponse.getProperty(i1 + 2));
                                result3.add("" + monitorResponse.getProperty(i1 + 3));
                                result3.add("" + monitorResponse.getProperty(i1 + 4));
                                result3.add("" + monitorResponse.getProperty(i1 + 5));
                                result3.add("" + monitorResponse.getProperty(i1 + 6));
                                result3.add("" + monitorResponse.getProperty(i1 + 7));
                                result3.add("" + monitorResponse.getProperty(i1 + 8));

                                String test = "" + monitorResponse.getProperty(i1 + 9);

                                // Same address fallback as in the dealer branch, with latitude and
                                // longitude at offsets 4 and 5.
                                if (test.equals("Unknown road.")) {
                                    String lat = "" + monitorResponse.getProperty(i1 + 4);
                                    String lon = "" + monitorResponse.getProperty(i1 + 5);
                                    result3.add("" + Geo(lat, lon));
                                } else {
                                    result3.add("" + monitorResponse.getProperty(i1 + 9));
                                }

                                result3.add("" + monitorResponse.getProperty(i1 + 10));
                                result3.add("" + monitorResponse.getProperty(i1 + 11));
                                result3.add("" + monitorResponse.getProperty(i1 + 12));
                            }
                            finish += 1;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
            // The returned string is not used; onPostExecute reads the finish field directly.
            return "" + finish;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread for each publishProgress, showing the current loop step from 0
            // to 100.
            loading.setMessage("Loading..." + progress[0]);
        }

        @Override
        protected void onPostExecute(String progress) {
            super.onPostExecute(progress);

            // Only a run that reached step 90 and finished the monitor call gets past this test.
            // Every shorter run, including a failed login, is reported as a missing connection.
            if (finish >= 4) {
                // "no" in login property 0 means the credentials were rejected. Any other
                // non-empty value counts as success, and an empty one shows no message and opens
                // nothing.
                if (result1.equals("no")) {
                    x4.setText("Incorrect username or password.");
                } else if (result1.length() >= 1) {
                    // With Remember Me ticked, four files are written, each in its own try so that
                    // one failure does not stop the others. x6.txt and x7.txt are the files that
                    // onCreate reads back to fill the username and password fields.
                    if (x6.isChecked()) {
                        try {
                            // mkdirs creates the directory chain first, because the file cannot be
                            // created without it. createNewFile only returns false when the file
                            // already exists, and the FileOutputStream then truncates it, so
                            // earlier content is replaced.
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
                            f1.mkdirs();
                            File f2 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/x6.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("" + x1.getText());
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}

                        try {
                            // the password stays in the app's own storage, which no other app reads
                            File f2 = new File(getFilesDir(), "x7.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("" + x2.getText());
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}

                        try {
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
                            f1.mkdirs();
                            File f2 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/x8.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("" + result2);
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}

                        try {
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
                            f1.mkdirs();
                            File f2 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/mute.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("no");
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}
                    }

                    // Set before leaving the screen, although it is seen only briefly because this
                    // activity finishes right after startActivity.
                    x4.setText("Login success, " + x1.getText().toString());

                    // The dealer file is written on every successful sign-in, whether or not
                    // Remember Me is ticked, holding "yes" or "no" to match the branch taken.
                    if (dealer.equals("yes")){
                        try {
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
                            f1.mkdirs();
                            File f2 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/dealer.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("yes");
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}

                        // The dealer screen gets the group pairs as p6, which the non-dealer
                        // screen does not. The keys p1 to p5 carry the same values for both
                        // screens.
                        Intent intent = new Intent(Main.this, MonitorDealerOne.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("p1", "" + result2);
                        bundle.putStringArrayList("p2", result3);
                        bundle.putString("p3", "" + x1.getText().toString());
                        bundle.putStringArrayList("p4", result4);
                        bundle.putString("p5", "" + x2.getText().toString());
                        bundle.putStringArrayList("p6",result6);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // Qualified with Main.this because a bare finish inside Backstage refers
                        // to the int counter. Closing this activity keeps back navigation from
                        // returning to the sign-in screen.
                        Main.this.finish();
                    }else if (dealer.equals("no")){
                        try {
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
                            f1.mkdirs();
                            File f2 = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/dealer.txt");
                            f2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(f2);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append("no");
                            myOutWriter.close();
                            fOut.close();
                        } catch (Exception e) {}

                        // Here result3 holds 13-entry records, and no group list is passed.
                        Intent intent = new Intent(Main.this, Monitor.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("p1", "" + result2);
                        bundle.putStringArrayList("p2", result3);
                        bundle.putString("p3", "" + x1.getText().toString());
                        bundle.putStringArrayList("p4",result4);
                        bundle.putString("p5", "" + x2.getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);

                        Main.this.finish();
                    }
                }
            } else {
                x4.setText("No internet connection.");
            }

            // Reached on every path, so the dialog is closed whether sign-in succeeded, was
            // rejected or failed.
            loading.dismiss();
        }
    }

    /**
     * Parses both strings as doubles, asks the Geocoder for a single match and joins its first
     * three address lines with ", ". A parse error, a lookup error or an empty result list all end
     * in the catch and return "Unknown road.", the same text the service uses for an unknown
     * address. It blocks while it runs and is called only from doInBackground.
     */
    public String Geo(String lat, String lon) {
        Geocoder geocoder;
        List<Address> addresses;

        String add = "Unknown road.";
        try {
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(Double.parseDouble("" + lat), Double.parseDouble("" + lon), 1);
            String str = addresses.get(0).getAddressLine(0);
            String str2 = addresses.get(0).getAddressLine(1);
            String str3 = addresses.get(0).getAddressLine(2);
            add = str + ", " + str2 + ", " + str3;
        } catch (Exception e) {}

        return add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which happens further down, or
        // Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The dialog does not stop onCreate, so the screen is still built behind it. The activity
        // closes only when OK is pressed, and the dialog cannot be dismissed any other way.
        if (CheckWifi() == false){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage("No internet connection.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Main.this.finish();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // The ids 1, 2, 3, 4 and 6 are what the RelativeLayout BELOW rules below refer to, giving
        // the order username, password, check box, button, status text. Changing an id means
        // changing the matching rule.
        x1 = new EditText(this);
        x1.setId(1);
        x1.setHint("Username");
        x1.setTextSize(15);
        x1.setSingleLine(true);
        x1.setBackgroundColor(Color.WHITE);

        x2 = new EditText(this);
        x2.setId(2);
        x2.setHint("Password");
        x2.setTextSize(15);
        x2.setSingleLine(true);
        x2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        x2.setBackgroundColor(Color.WHITE);

        x3 = new Button(this);
        x3.setId(3);
        x3.setTextSize(15);
        x3.setText("Sign In");
        x3.setOnClickListener(new Listener1());

        x4 = new TextView(this);
        x4.setId(4);
        x4.setTextSize(15);
        x4.setTextColor(Color.BLACK);
        x4.setText("");

        x6 = new CheckBox(this);
        x6.setId(6);
        // Ticked by default, so credentials are saved on every successful sign-in unless the user
        // clears the box.
        x6.setChecked(true);
        x6.setText("Remember Me");
        x6.setTextSize(15);
        x6.setTextColor(Color.BLACK);

        // master fills the screen with one background, and x0 is a centred card with 30-pixel
        // margins that holds all the input views.
        master = new RelativeLayout(this);
        master.setBackgroundResource(R.drawable.login1);
        setContentView(master);

        x0 = new RelativeLayout(this);
        x0.setBackgroundResource(R.drawable.login2);
        RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam2.setMargins(30, 30, 30, 30);
        layoutParam2.addRule(RelativeLayout.CENTER_IN_PARENT);
        x0.setLayoutParams(layoutParam2);
        master.addView(x0);

        RelativeLayout.LayoutParams layoutParam3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam3.setMargins(10,30,10,0);
        x1.setLayoutParams(layoutParam3);
        x0.addView(x1);

        RelativeLayout.LayoutParams layoutParam4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam4.addRule(RelativeLayout.BELOW,1);
        layoutParam4.setMargins(10,10,10,0);
        x2.setLayoutParams(layoutParam4);
        x0.addView(x2);

        RelativeLayout.LayoutParams layoutParam5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam5.addRule(RelativeLayout.BELOW,2);
        layoutParam5.setMargins(10,10,0,0);
        x6.setLayoutParams(layoutParam5);
        x0.addView(x6);

        RelativeLayout.LayoutParams layoutParam6 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam6.addRule(RelativeLayout.BELOW, 6);
        layoutParam6.setMargins(10,10,10,0);
        x3.setLayoutParams(layoutParam6);
        x0.addView(x3);

        RelativeLayout.LayoutParams layoutParam7 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam7.addRule(RelativeLayout.BELOW,3);
        x4.setLayoutParams(layoutParam7);
        x0.addView(x4);

        // Fills the username from the file saved at sign-in. The loop keeps only the last line
        // read, and a missing or unreadable file leaves the field empty.
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File f = new File(sdcard, "/podcasts/t/e/o/n/g/x6.txt");
            if (f.exists() == true) {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                while ((line = reader.readLine()) != null) {
                    x1.setText(line);
                }
                reader.close();
            }
        } catch (Exception e) {}

        // Fills the password the same way from the file in the app's files directory, so a later
        // sign-in needs only a tap on the button.
        try {
            File f = new File(getFilesDir(), "x7.txt");
            if (f.exists() == true) {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                while ((line = reader.readLine()) != null) {
                    x2.setText(line);
                }
                reader.close();
            }
        } catch (Exception e) {}
    }
}
