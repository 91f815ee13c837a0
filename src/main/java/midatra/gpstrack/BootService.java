/*
 * Runs as a sticky background service that polls a SOAP web service for vehicle alarms and turns
 * each new one into a notification. onStartCommand starts a single thread that launches a
 * Backstage task every 100 seconds. The task reads the user id and dealer flag from files on
 * external storage, calls the service, and fills the shared parallel lists with one entry per
 * alarm. Each alarm is checked against alarm.txt, and only unseen ones are appended there by Write
 * and announced by Sms, so that file is the record that stops repeat notifications across polls
 * and restarts.
 */
package midatra.gpstrack;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BootService extends Service {

	/**
	 * Parallel lists filled by Backstage, where index i in each list describes the same alarm;
	 * onPreExecute replaces them at the start of every poll.
	 */
	public ArrayList<String> vehicleIds, times, alarmNames, latitudes, longitudes;
	/**
	 * Holds "yes" when the last response carried no alarms, and is reset to "yes" before each
	 * poll.
	 */
	public String empty = "yes";
	// notification ids count on over every poll, so that no alarm replaces an earlier one
	public int alarmId = 1;
	// the one polling thread, however often the service is started
	public Thread t;

	// -------------------------
	public void Sms(int id, String latitude, String longitude, String vehicleId, String alarmName, String time) {
		// for mute setting
		String mute = "no";
		// Only the first line of mute.txt counts. An empty file makes readLine return null, the
		// comparison then throws, and the catch leaves mute at "no".
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard, "/podcasts/t/e/o/n/g/mute.txt");
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String aLine = br.readLine();
				br.close();
				if (aLine.equals("yes")) {
					mute = "yes";
				}
			}
		} catch (Exception e) {
		}
		// end for mute setting

		if (mute.equals("yes")) {
			// muted: no sound or vibration
		} else if (mute.equals("no")) {
			// mute is no
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
			// Sound and vibration are skipped when muted, but the notification below is still
			// posted either way.
			Ringtone r1 = RingtoneManager.getRingtone(getApplicationContext(),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			r1.play();
		}
		// start notification
		Intent notificationIntent = new Intent(this, BootActivity.class);
		// The alarm details reach BootActivity as extras p1 to p6, with the id passed as a string.
		notificationIntent.putExtra("p1", "" + id);
		notificationIntent.putExtra("p2", latitude);
		notificationIntent.putExtra("p3", longitude);
		notificationIntent.putExtra("p4", vehicleId);
		notificationIntent.putExtra("p5", alarmName);
		notificationIntent.putExtra("p6", time);
		// The id doubles as the request code, so each alarm gets its own PendingIntent carrying
		// its own extras rather than sharing one with earlier notifications.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setContentTitle("" + vehicleId);
		mBuilder.setContentText("" + alarmName);
		mBuilder.setSmallIcon(R.drawable.sms);
		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification, which is why callers pass
		// a fresh alarmId each time.
		mNotificationManager.notify(id, mBuilder.build());
		// end start notification
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service: binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Later start requests reuse the running thread, so polling never doubles up.
		if (t != null) return START_STICKY;
		t = new Thread(new Runnable() {
			public void run() {
			for (;;) {
				// A new task is created every cycle because an AsyncTask instance can run only
				// once.
				new Backstage().execute("");
				try {
					// 100000 ms, so one poll starts roughly every 100 seconds.
					Thread.sleep(100000);
				} catch (InterruptedException e) {
					// The interrupt from onDestroy lands here and ends the loop.
					return;
				}
			}
			}
			});
			t.start();
		

		// START_STICKY asks the system to restart the service after it is killed; a new instance
		// starts with t null, so polling resumes.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		t.interrupt();
	}

	// ---------------
	public class Backstage extends AsyncTask<String, Integer, String> {

		/**
		 * Set from the last line of x8.txt. It stays empty when the file is missing and is then
		 * sent to the service as an empty string.
		 */
		public String userId = "";
		/**
		 * Chooses the dealer variant of the web method when it is "yes".
		 */
		public String dealer = "no";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// initialize
			empty = "yes";
			// Fresh lists for each poll, so alarms from the previous response are not processed
			// again.
			vehicleIds = new ArrayList<String>();
			times = new ArrayList<String>();
			alarmNames = new ArrayList<String>();
			latitudes = new ArrayList<String>();
			longitudes = new ArrayList<String>();
			dealer = "no";
			// end initialize
		}

		@Override
		protected String doInBackground(String... params) {
			// ------------------------------------
			for (int i = 0; i <= 100; i++) {
				try {
					Thread.sleep(10);
				} catch (Exception e3) {
				}
				// The loop counts 0 to 100 with 10 ms pauses and publishes each step; the real
				// work happens only once, at step 10.
				publishProgress(i);
				if (i == 10) {
					// copy x8.txt to memory
					try {
						File sdcard = Environment.getExternalStorageDirectory();
						File file = new File(sdcard, "/podcasts/t/e/o/n/g/x8.txt");
						if (file.exists()) {
							BufferedReader br = new BufferedReader(new FileReader(
									file));
							String aLine;
							while ((aLine = br.readLine()) != null) {
								// Each line overwrites userId, so only the last line of x8.txt is
								// used.
								userId = aLine;
							}
							br.close();

						}
					} catch (Exception e3) {
					}
					// end copy x8.txt to memory

                    //for dealer only
                    try {
                        File sdcard = Environment.getExternalStorageDirectory();
                        File file = new File(sdcard, "/podcasts/t/e/o/n/g/dealer.txt");
                        if (file.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            String aLine = br.readLine();
                            br.close();
                            // Only a first line of exactly "yes" switches to dealer mode.
                            if(aLine.equals("yes")){
                                dealer = "yes";
                            }
                        }
                    } catch (Exception e4){}


					//webservice
					try {
						String NAMESPACE = "http://tempuri.org/";
						String METHOD_NAME = "AppAlarm2";
						String SOAP_ACTION = "http://tempuri.org/AppAlarm2";

                        //for dealer only
                        if(dealer.equals("yes")){
                            METHOD_NAME = "AppAlarmDealer2";
                            SOAP_ACTION = "http://tempuri.org/AppAlarmDealer2";
                        }

						String URL = "http://gps-tracker.example:1212/webservice.asmx";
						SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
						request.addProperty("p1", "" + userId);
						SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
						soapEnvelope.dotNet = true;
						soapEnvelope.setOutputSoapObject(request);
						// The call times out after 35000 ms.
						HttpTransportSE aht = new HttpTransportSE(URL, 35000);
						aht.call(SOAP_ACTION, soapEnvelope);
						SoapObject response = (SoapObject) soapEnvelope.getResponse();
						int y;
						// empty or not

						if(response.getPropertyAsString(0).equals("no")){
							// A first property of "no" means there are no alarms.
							empty = "yes";
						}else{
							empty = "no";
							// Properties come in groups of five: vehicle id, alarm code, time,
							// latitude, longitude. A response of 10 properties gives alarms at y =
							// 0 and y = 5. A count that is not a multiple of five makes the last
							// group read past the end and throw, which ends the task through the
							// outer catch.
							for (y = 0; y < response
									.getPropertyCount(); y = y + 5) {
								vehicleIds.add("" + response.getPropertyAsString(y + 0));
								// The time is parsed from its text form and rewritten as
								// yyyy/MM/dd HH:mm:ss, and this is the form later compared against
								// alarm.txt.
								times.add(""
										+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
												.format(new Date(""
														+ response.getProperty(y + 2))));
								// Known codes map to names. Any other code is kept as "Alarm code
								// : " plus the code, so code 6 becomes "Alarm code : 6".
								if (("" + response.getPropertyAsString(y + 1)).equals("2")) {
									alarmNames.add("Oil change alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("3")) {
									alarmNames.add("Driving out alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("4")) {
									alarmNames.add("Overvoltage alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("5")) {
									alarmNames.add("Undervoltage alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("7")) {
									alarmNames.add("Driver fatigue alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("8")) {
									alarmNames.add("Driving in alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("9")) {
									alarmNames.add("Illegal door alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("10")) {
									alarmNames.add("Illegal start alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("11")) {
									alarmNames.add("Vibration alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("13")) {
									alarmNames.add("Power off alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("14")) {
									alarmNames.add("Parking alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("15")) {
									alarmNames.add("Speed alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("16")) {
									alarmNames.add("Emergency alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("19")) {
									alarmNames.add("Moving alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("20")) {
									alarmNames.add("Harsh brake alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("21")) {
									alarmNames.add("Harsh acceleration alarm");
								} else if (("" + response.getPropertyAsString(y + 1))
										.equals("22")) {
									alarmNames.add("Idling alarm");
								} else {
									alarmNames.add("Alarm code : "+response.getPropertyAsString(y + 1));
								}

								latitudes.add(""
										+ response.getPropertyAsString(y + 3));
								longitudes.add(""
										+ response.getPropertyAsString(y + 4));

							}
						}

						if (!empty.equals("yes")) {
							// Walks the alarms from last to first and rereads alarm.txt for each
							// one, so an alarm written earlier in this same pass is also seen as
							// existing.
							for (y = vehicleIds.size() - 1; y >= 0; y--) {
								// read alarm.txt
								ArrayList<String> times3 = new ArrayList<String>();
								ArrayList<String> vehicleIds3 = new ArrayList<String>();
								ArrayList<String> alarmNames3 = new ArrayList<String>();
								String exist = "no";
								try {
									File sdcard = Environment
											.getExternalStorageDirectory();
									File file = new File(sdcard,
											"/podcasts/t/e/o/n/g/alarm.txt");

									if (file.exists()) {
										BufferedReader br = new BufferedReader(
												new FileReader(file));
										String aLine;

										while ((aLine = br.readLine()) != null) {
											// Lines have the form time@vehicle@name@lat@lon as
											// written by Write, and only the first three fields
											// are kept. A line with fewer than three fields
											// throws, leaving the lists partly read.
											String[] separated = aLine
													.split("\\@");
											times3.add("" + separated[0]);
											vehicleIds3.add("" + separated[1]);
											alarmNames3.add("" + separated[2]);
										}
										br.close();
									}
								} catch (Exception e3) {
								}

								for (int z = 0; z < times3.size(); z++) {
									// An alarm counts as seen when its time, vehicle id and name
									// all match; the coordinates are ignored.
									if (("" + times3.get(z)).equals(""
											+ times.get(y))
											&& ("" + vehicleIds3.get(z))
													.equals(""
															+ vehicleIds
																	.get(y))
											&& ("" + alarmNames3.get(z))
													.equals(""
															+ alarmNames
																	.get(y))) {
										exist = "yes";
									}
								}

								// end read alarm.txt
								// check data is exist or not
								if (exist.equals("yes")) {
									// this alarm exist, do nothing
								} else if (exist.equals("no")) {
									// this alarm is new, write to alarm.txt
									Write("" + times.get(y),
											"" + vehicleIds.get(y),
											"" + alarmNames.get(y),
											"" + latitudes.get(y),
											"" + longitudes.get(y));
									// The alarm is written before notifying, so the next poll
									// treats it as already shown.
									Sms(alarmId, "" + latitudes.get(y), ""
											+ longitudes.get(y), ""
											+ vehicleIds.get(y), ""
											+ alarmNames.get(y), ""
											+ times.get(y));
									// Incremented after each notification, so ids never repeat
									// while this service instance lives.
									alarmId++;
								}
								// end check data is exist or not
							}
						}
					} catch (Exception ex) {
						// Any network, parsing or file failure ends this poll; alarms already
						// written and notified stay that way.
						return "";
					}
					// end webservice
				}
			}
			// ------------------
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	// end backstage

	public void Write(String time, String vehicleId, String alarmName, String latitude, String longitude) {
		// write to sdcard
		try {
			// Fields are joined with @ in the order the reader in Backstage splits them.
			String newLine = "" + time + "@" + vehicleId + "@" + alarmName + "@" + latitude + "@" + longitude;
			File root = new File(Environment.getExternalStorageDirectory()
					+ "/podcasts/t/e/o/n/g");
			// Creates the folder on first use; mkdirs does nothing when it already exists.
			root.mkdirs();
			// Append mode, so the file grows with every new alarm and is never trimmed here.
			FileWriter fw = new FileWriter(
					Environment.getExternalStorageDirectory()
							+ "/podcasts/t/e/o/n/g/alarm.txt", true);
			fw.write("" + newLine + "\n");
			fw.close();
		} catch (Exception ex) {
		}
		// end write to sdcard
	}

}
