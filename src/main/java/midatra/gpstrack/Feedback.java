/*
 * Shows a screen where the user types feedback and sends it to a SOAP web service. The greeting
 * and the request both use the p1 extra from the launching intent, and the request also carries
 * the device phone number from Mine and the typed text. The Send button stays hidden until the
 * text field has content. After a send, a dialog reports success or failure and closes the screen
 * in either case.
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Feedback extends Activity {

	public LinearLayout master;
	public TextView x1;
	public Button x2, x3;
	public EditText x4;

	public String Mine() {
		// --------phone number
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// When the telephony service reports no number, the concatenation yields the string
		// "null".
		return "" + tMgr.getLine1Number();
		// --------end phone number
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x1 = new TextView(this);
		// The launching intent must carry extras that include p1, or getExtras returns null and
		// onCreate throws here.
		x1.setText("Welcome, "
				+ getIntent().getExtras().getString("p1")
				+ " .Any feedback will be respond within 3-5 working days.");
		// -------------------------------
		x2 = new Button(this);
		x2.setText("Back");
		x2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// -------------------------------
		x3 = new Button(this);
		x3.setText("Send");
		// Starts hidden because the text field starts empty.
		x3.setVisibility(View.INVISIBLE);
		x3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// the web service is called off the UI thread, and the answer shown back on it
				new AsyncTask<String, Integer, Exception>() {
					@Override
					protected Exception doInBackground(String... params) {
						try {
							String NAMESPACE = "http://tempuri.org/";
							String METHOD_NAME = "AppFeedback2";
							String SOAP_ACTION = "http://tempuri.org/AppFeedback2";
							String URL = "http://gps-tracker.example:1212/webservice.asmx";
							SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
							request.addProperty("p1", ""
									+ getIntent().getExtras().getString("p1"));
							request.addProperty("p2", "" + Mine());
							// x4 is created after this listener is set, but it exists by the time
							// Send can be clicked.
							request.addProperty("p3", "" + x4.getText());
							SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
							soapEnvelope.dotNet = true;
							soapEnvelope.setOutputSoapObject(request);
							// The call times out after 5000 ms. Any failure is returned rather
							// than thrown, so onPostExecute can choose the dialog on the UI
							// thread.
							HttpTransportSE aht = new HttpTransportSE(URL, 5000);
							aht.call(SOAP_ACTION, soapEnvelope);
							// The reply is not inspected; only the absence of an exception counts
							// as success.
							return null;
						} catch (Exception r) {
							return r;
						}
					}

					@Override
					protected void onPostExecute(Exception r) {
						if (r == null) {
							// Clearing the text also hides Send again through the watcher below.
							x4.setText("");
							// ------------------
							new AlertDialog.Builder(Feedback.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("Sending..")
									.setMessage("Your message has been send, thanks you.")
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													// OK closes the screen after either outcome.
													finish();
												}
											}).show();
							// --------
						} else {
							new AlertDialog.Builder(Feedback.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("Sending..")
									.setMessage("Fail to send,  please try again later.")
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
					}
				}.execute("");
			}
		});
		// -------------------------------
		x4 = new EditText(this);
		x4.addTextChangedListener(new TextWatcher() {
			// when text change, this method is called
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// before text change, this method is called
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// after text change, this method is called
			public void afterTextChanged(Editable s) {
				// Send is shown only while there is text to send.
				if (x4.getText().length() == 0) {
					x3.setVisibility(View.INVISIBLE);
				} else {
					x3.setVisibility(View.VISIBLE);
				}
			}
		});
		// -------------------------------
		master = new LinearLayout(this);
		master.setOrientation(LinearLayout.VERTICAL);
		master.addView(x1);
		// The views stack top to bottom: greeting, Back, Send, then the text field.
		master.addView(x2);
		master.addView(x3);
		master.addView(x4);
		setContentView(master);
	}
}
