/*
 * Shows the saved alarms as a list, with a check box that mutes the alarm tone. onCreate builds
 * the screen in code and sets the check box from mute.txt. It then starts Backstage, which reads
 * alarm.txt on a background thread into the five parallel lists and sets empty. Its onPostExecute
 * attaches BAOption (one row per alarm) or BAOption2 (a single "No alarm." row). Clear deletes
 * alarm.txt and runs Backstage again. Tapping a row opens BootActivity with that row's fields as
 * extras, and only while empty is "no".
 */
package midatra.gpstrack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the alarms stored in alarm.txt and the mute setting kept in mute.txt. alarmNames, times,
 * vehicleIds, latitudes and longitudes are parallel lists: one index holds the five fields of one
 * line, so the lists must always be filled, reversed and replaced together.
 */
public class Alarm extends Activity 
{
	/**
	 * Each Backstage run replaces these lists rather than clearing them; the adapters read the
	 * fields whenever they draw, so they always see the newest lists.
	 */
	public ArrayList<String> alarmNames, times, vehicleIds, latitudes, longitudes;
	/**
	 * Its adapter is swapped between BAOption and BAOption2 by Backstage.
	 */
	public ListView option;
	/**
	 * Checked exactly when mute.txt holds "yes" on its first line.
	 */
	public CheckBox x1;	
	
	/**
	 * "yes" unless alarm.txt was found and parsed without an exception. "no" lets Listener1 open
	 * rows and makes onPostExecute choose BAOption.
	 */
	public String empty = "yes";
	
	
	///////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		// Declare Variable ///////////////////////////////////////////
		alarmNames = new ArrayList<String>();
		times = new ArrayList<String>();
		vehicleIds = new ArrayList<String>();
		latitudes = new ArrayList<String>();
		longitudes = new ArrayList<String>();
		
		option = new ListView(this);
		option.setScrollingCacheEnabled(false);
		option.setAnimationCacheEnabled(false);
		// The lists are still empty here, so getCount returns 0 until Backstage attaches a fresh
		// adapter.
		option.setAdapter(new BAOption());
		option.setOnItemClickListener(new Listener1());
		
		x1 = new CheckBox(this);
		x1.setText("Turn off the alarm tone");
		// setChecked does not call the click listener, so restoring the state from mute.txt below
		// neither rewrites the file nor shows a toast.
		x1.setChecked(false);
		x1.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				CheckBox checkBox = (CheckBox) v;
				
				// The box is already toggled when onClick runs, so isChecked gives the new state.
				if(checkBox.isChecked() == true)
				{	
					try
					{
			    		File root = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
			    		// mkdirs creates any missing folders. createNewFile does nothing if the
			    		// file exists, and FileOutputStream truncates it, so mute.txt ends up
			    		// holding only "yes". Any IO error is swallowed and the toast still shows.
			    		root.mkdirs();
						
			    		File files = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/mute.txt");
			    		files.createNewFile();
			    		
			    		FileOutputStream fOut = new FileOutputStream(files);
				        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				        myOutWriter.append("yes");
				        myOutWriter.close();
				        fOut.close();
					}
					catch(Exception e){}
					
					Toast.makeText(Alarm.this, "Warning! alarm is off...", Toast.LENGTH_LONG).show();
				}
				else if(checkBox.isChecked() == false)
				{	
					// Same write as above, leaving "no" as the whole content of mute.txt.
					try
					{
			    		File root = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g");
			    		root.mkdirs();
						
			    		File files = new File(Environment.getExternalStorageDirectory() + "/podcasts/t/e/o/n/g/mute.txt");
			    		files.createNewFile();
			    		
			    		FileOutputStream fOut = new FileOutputStream(files);
				        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				        myOutWriter.append("no");
				        myOutWriter.close();
				        fOut.close();
					}
					catch(Exception e){}
					
					Toast.makeText(Alarm.this, "Alarm is on.", Toast.LENGTH_LONG).show();
				}
			}
        });
		
		Button backButton = new Button(this);
		backButton.setText("Back");
		backButton.setOnClickListener(new Button.OnClickListener()
        {
			public void onClick(View v)
			{
				Alarm.this.finish();
			}
        });
		
		Button clearButton = new Button(this);
		clearButton.setText("Clear");
		clearButton.setTextColor(Color.RED);
		clearButton.setOnClickListener(new Button.OnClickListener()
        {
			public void onClick(View v)
			{
				File file = new File(Environment.getExternalStorageDirectory(),"/podcasts/t/e/o/n/g/alarm.txt");
				// Deleting a missing file just returns false. With no file, the next Backstage run
				// leaves empty as "yes" and shows BAOption2.
				file.delete();
				
				// Rerun the load so the list reflects the deleted file.
				new Backstage().execute("");
			}
        });
		
		LinearLayout master = new LinearLayout(this);
		master.setOrientation(LinearLayout.VERTICAL);
		master.addView(x1);
		master.addView(backButton);
		master.addView(clearButton);
		// Added last, so the list sits below the check box and both buttons.
		master.addView(option);
		
		
		//////////////////////////////////////////////////////////////////////////
		setContentView(master);
		
		
		// Read the file... ------------------------------------------------------
		try 
		{
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard,"/podcasts/t/e/o/n/g/mute.txt");
			
			if(file.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				
				// Only the first line is compared. An empty file makes readLine return null, which
				// throws and is caught, so the box stays unchecked.
				if(br.readLine().equals("yes") == true)
				{
					x1.setChecked(true);
				}
				br.close();
			}
		}
		catch(Exception e){}
		
		// Started after setContentView so the progress dialog has a window to show in.
		new Backstage().execute("");
	}
	///////////////////////////////////////////////////////////////////
	
	
	
	// BACKSTAGE TASK //////////////////////////////////////////////////////////////////////////////////////////////
	public class Backstage extends AsyncTask<String, Integer, String> 
    {
        /**
         * Built with the activity as context when the task is created, shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        public ProgressDialog loading = new ProgressDialog(Alarm.this);
        /**
         * Raised once per run, at step 50 of the loop, whether or not reading threw, so it is 1
         * when onPostExecute checks it.
         */
        public int finish = 0;
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            loading.show();
            // Not cancelable, so the user cannot reach the list while the lists are being rebuilt.
            loading.setCancelable(false);
            loading.setCanceledOnTouchOutside(false);
            
            // Fresh lists on every run, so running again after Clear never appends to the old
            // rows. The list lets go of its adapter first: no row is read from the lists while
            // they are refilled off the UI thread, and onPostExecute attaches the next one.
            option.setAdapter(null);
            // Reset so that a missing alarm.txt leaves "yes".
            empty = "yes";
            
            alarmNames = new ArrayList<String>();
    		times = new ArrayList<String>();
    		vehicleIds = new ArrayList<String>();
    		latitudes = new ArrayList<String>();
    		longitudes = new ArrayList<String>();
        }

        protected String doInBackground(String... params) 
        {
        	// 101 steps of about 10 ms each publish 0 to 100 as progress; the file is read once,
        	// at step 50.
        	for(int i=0; i <= 100; i++) 
        	{ 
        		try 
                {
                    Thread.sleep(10);
                } 
        		catch (Exception e){}
        		
        		publishProgress(i);
        		
        		if(i == 50)
        		{
        			try 
            		{
        				File file = new File(Environment.getExternalStorageDirectory(),"/podcasts/t/e/o/n/g/alarm.txt");
                		
                		if(file.exists())
                		{
                			// Set before parsing. A file that exists but has no lines keeps "no"
                			// with zero rows, so BAOption shows an empty list rather than
                			// BAOption2.
                			empty = "no";
                			
    						BufferedReader br = new BufferedReader(
    								new FileReader(file));
    						
    				        String line = null;
    				        
    						while ((line = br.readLine()) != null) 
    						{
            					// Each line holds five fields separated by '@'. "a@b@c@d@e" gives
            					// times "a", vehicleIds "b", alarmNames "c", latitudes "d" and
            					// longitudes "e". A line with fewer than five fields throws, and the
            					// catch marks the list as empty.
            					String[] strSplit = line.split("\\@");
            					
            					times.add(""+strSplit[0]);
            					vehicleIds.add(""+strSplit[1]);
            					alarmNames.add(""+strSplit[2]);
            					latitudes.add(""+strSplit[3]);
            					longitudes.add(""+strSplit[4]);
    				        }
    						
    						// Each list is reversed the same way, which keeps indices aligned and
    						// puts the file's last line first: lines A, B, C are listed C, B, A.
    						Collections.reverse(alarmNames);
    				    	Collections.reverse(times);
    				    	Collections.reverse(vehicleIds);
    				    	Collections.reverse(latitudes);
    				    	Collections.reverse(longitudes);
    						
    						br.close();
                		}
                		
            		}
        			catch(Exception e)
            		{
        				// Rows added before a bad line stay in the lists, but with "yes" BAOption2
        				// is shown and taps are ignored.
        				empty = "yes";
            		}
        			
            		finish = finish + 1;
        		}
            } 
        	
            return ""+finish;
        }

        protected void onProgressUpdate(Integer... values) 
        {
            super.onProgressUpdate(values);
            
            // Shows, for example, "Loading...50" halfway through.
            loading.setMessage("Loading..."+values[0]);
        }

        protected void onPostExecute(String result) 
        {
            super.onPostExecute(result);
            
            // Runs on the UI thread, where adapters may be attached; the new adapter reads the
            // lists filled in doInBackground.
            if(finish >= 1)
            {
            	if(empty.equals("yes") == true)
            	{
            		option.setAdapter(null);
            		option.setAdapter(new BAOption2());
            	}
            	else if(empty.equals("no") == true)
            	{
            		option.setAdapter(null);
					option.setAdapter(new BAOption());
            	}
            }
            
            loading.dismiss();
        }
    }
	///////////////////////////////////////////////////////////////////
	
	
	// LISTENERNYA ///////////////////////////////////////////////////
	public class Listener1 implements AdapterView.OnItemClickListener 
	{
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        {
        	// With "yes" the single "No alarm." row does nothing, and the lists may be empty, so
        	// position 0 is never looked up.
        	if(empty.equals("no") == true)
        	{
        		// p1 "0" is the notification id BootActivity cancels. p2 and p3 are parsed there
        		// as latitude and longitude, p4 becomes its text, and p5 and p6 become the marker
        		// title and snippet.
        		Intent intent = new Intent(Alarm.this, BootActivity.class);
            	intent.putExtra("p1", "0");
            	intent.putExtra("p2", ""+latitudes.get(position));
            	intent.putExtra("p3", ""+longitudes.get(position));
            	intent.putExtra("p4", ""+alarmNames.get(position));
            	intent.putExtra("p5", ""+vehicleIds.get(position));
            	intent.putExtra("p6", ""+times.get(position));
            	startActivity(intent);
        	}
        }
    } 
	
	
	// ADAPTER 2 ///////////////////////////////////////////////////
    public class BAOption2 extends BaseAdapter 
    {
    	public int getCount() 
		{
		    // Always one row, holding the "No alarm." label.
		    return 1; 
		}

		public Object getItem(int position)
		{
			return null; 
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RelativeLayout master = new RelativeLayout(Alarm.this);
			
			TextView label = new TextView(Alarm.this);
			label.setId(1);
			label.setTextColor(Color.BLACK);
			label.setTextSize(14);
			label.setText("No alarm.");
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
			labelParams.setMargins(15,5,0,0);
			
			master.addView(label, labelParams);
			
			//////////////////////////////////////////////////////////
			return master;
		}
    }
    
    
    // ADAPTERNYA //////////////////////////////////////////////////
    public class BAOption extends BaseAdapter 
    {
		public int getCount() 
		{
		    // The row count follows vehicleIds, so the other four lists must be at least as long.
		    return vehicleIds.size(); 
		}

		public Object getItem(int position)
		{
			return null; 
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RelativeLayout master = new RelativeLayout(Alarm.this);
			
			ImageView icon = new ImageView(Alarm.this);
			// Ids 9, 1 and 2 are targets of the RIGHT_OF and BELOW rules below. The icon sits at
			// the left, the vehicle id on top, the alarm name below it and the time below the
			// name.
			icon.setId(9);
			icon.setImageResource(R.drawable.profile1);
			// LayoutParams take raw pixels, so the icon is 40 by 40 pixels on any screen.
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(40,40);
			iconParams.setMargins(15,0,0,0);
			iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			master.addView(icon, iconParams);
			
			TextView label1 = new TextView(Alarm.this);
			label1.setId(1);
			label1.setTextColor(Color.BLACK);
			label1.setTextSize(14);
			label1.setText(""+vehicleIds.get(position));
			RelativeLayout.LayoutParams label1Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			label1Params.addRule(RelativeLayout.RIGHT_OF, 9);
			label1Params.setMargins(15,5,0,0);
			
			master.addView(label1, label1Params);

			//////////////////////////////////////////////////////////////////
			TextView label2 = new TextView(Alarm.this);
			label2.setId(2);
			label2.setTextColor(Color.BLACK);
			label2.setTextSize(14);
			label2.setText(""+alarmNames.get(position));
			RelativeLayout.LayoutParams label2Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			label2Params.addRule(RelativeLayout.RIGHT_OF, 9);
			label2Params.addRule(RelativeLayout.BELOW, 1);
			label2Params.setMargins(15,5,0,0);
			
			master.addView(label2, label2Params);
			
			/////////////////////////////////////////////////////////////////
			TextView label3 = new TextView(Alarm.this);
			label3.setId(3);
			label3.setTextColor(Color.DKGRAY);
			label3.setTextSize(9);
			// Bracketed, for example "[a]" for a line starting "a@".
			label3.setText("["+times.get(position)+"]");
			RelativeLayout.LayoutParams label3Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			label3Params.addRule(RelativeLayout.RIGHT_OF, 9);
			label3Params.addRule(RelativeLayout.BELOW, 2);
			label3Params.setMargins(15,5,0,0);
			
			master.addView(label3, label3Params);
			
			//////////////////////////////////////////////////////////
			return master;
		}
    }
	///////////////////////////////////////////////////////////////////
}
