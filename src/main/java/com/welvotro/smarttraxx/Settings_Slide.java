/*
 * Shows the settings screen and routes the user from it to other screens. onCreate reads the
 * stored map type and refresh rate from the "UserPreferences" preferences and the current system
 * from GlobalVariables into labels. onTextClick dispatches on the clicked view's id: it either
 * opens a chooser dialog or hands a numeric code to moveToScreen, which maps each code to a
 * destination. Clearing the system empties the stored "system" value before Transit_Selection
 * starts, so that screen offers the system list again.
 */
package com.welvotro.smarttraxx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Settings_Slide extends AppCompatActivity {
	ListView universities;
	TextView about, feedback, change, university, mapType, refresh_rate;
	FragmentManager fm;
	Activity me;
	/**
	 * These constants hold view ids, so onTextClick can switch on v.getId() directly; the same id
	 * is passed to the chooser dialog and comes back in its callback.
	 */
	static final int PREF_MAP = R.id.map_type;
	static final int PREF_REFRESH = R.id.refresh_rate;
	static final int PREF_FEEDBACK = R.id.settings_feedback;
	static final int PREF_ABOUT = R.id.settings_about;
	static final int PREF_CHANGE = R.id.change;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			setSupportActionBar(toolbar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Settings");
		}
		findViewById(R.id.sample_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// me is only assigned further down in onCreate, but a click cannot arrive
						// until onCreate has returned, so it is set by then.
						me.finish();

					}
				});


		GlobalVariables.currentscreen = "SETTINGS";
		me = this;


		fm = getSupportFragmentManager();

		mapType = (TextView)findViewById(R.id.map_type2);
		refresh_rate = (TextView)findViewById(R.id.refresh_rate2);

		change = (TextView)findViewById(R.id.change);
		about = (TextView)findViewById(R.id.settings_about);
		feedback = (TextView)findViewById(R.id.settings_feedback);
		university = (TextView)findViewById(R.id.uniName);
		

		findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both the global and the stored value must be emptied:
				// Transit_Selection.continueLoad treats an empty "system" preference as "show the
				// list" rather than reloading the old system.
				GlobalVariables.busSystem = "";
				getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putString("system", "").apply();
				moveToScreen(-1);
				me.finish();
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("UserPreferences", MODE_PRIVATE);

		university.setText(GlobalVariables.busSystem);
		// An unset preference reads as false and shows "Standard".
		Boolean bMapType = preferences.getBoolean("mapType", false);
		Float fltRefreshRate = preferences.getFloat("refreshRate", 30);

		if (bMapType) {
			mapType.setText("Satellite");
		} else {
			mapType.setText("Standard");
		}
		// The stored float defaults to 30 and is truncated for display, so 45.7 shows as "45".
		Integer iRefreshRate = (int)(float)fltRefreshRate;
		refresh_rate.setText(String.valueOf(iRefreshRate));



	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// This is true when the activity was started in a task other than its parent's;
				// the parent stack is then rebuilt instead of simply navigating up.
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this)
							.addNextIntentWithParentStack(upIntent)
							.startActivities();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	// Code 2 does nothing in moveToScreen, so the back key falls through to the default
	    	// handling below.
	    	moveToScreen(2);
	    }
	    return super.onKeyDown(keyCode, event);
	}

	public void onTextClick(final View v) {
		switch(v.getId()){
		case PREF_CHANGE:
			GlobalVariables.busSystem = "";
			getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putString("system", "").apply();

			moveToScreen(-1);
			me.finish();
			break;
		case PREF_ABOUT:
			moveToScreen(0);
			break;
		case PREF_FEEDBACK:
			moveToScreen(1);
			break;
		case PREF_MAP:
		case PREF_REFRESH:
			// The map-type resources are the default and are swapped only for the refresh-rate
			// row.
			int prefId 		= R.string.pref_map_type;
			int arrayId 		= R.array.map_types;
			if(v.getId() == PREF_REFRESH) {
				prefId 		= R.string.pref_refresh_rate;
				arrayId 	= R.array.rates;
			}
			
			final SettingsChooserDialogFragment dialog = SettingsChooserDialogFragment.newInstance(v.getId(), prefId, arrayId);
			dialog.setOnSettingsSelectedListener(new SettingsChooserDialogFragment.OnSettingSelectedListener() {
				@Override
				public void onSettingSelected(int id, int position) {
					// id is the view id given to newInstance and position indexes the same array
					// that the dialog was built from.
					switch(id) {
					case PREF_MAP:
						TextView tv = (TextView)v.findViewById(R.id.map_type2);
						tv.setText(getResources().getStringArray(R.array.map_types)[position]);
						break;
					case PREF_REFRESH:
						TextView tv1 = (TextView)v.findViewById(R.id.refresh_rate2);
						tv1.setText(getResources().getStringArray(R.array.rates)[position]);
						break;
					}
				}
			});
			dialog.show(fm, SettingsChooserDialogFragment.TAG);
			break;
		}		
	}
	
	public void moveToScreen(int nextScreen)
	{
		switch(nextScreen)
		{
		case 0:
			startActivity(new Intent(this, About.class));
			break;
		case 1:
			// An empty Buzz user opens the Feedback activity; otherwise this screen closes and
			// shouldLoadBuzz is raised for whichever screen reads it next.
			if (GlobalVariables.busBuzzUsr.equals("")) {
				startActivity(new Intent(this, Feedback.class));
			} else {
				this.finish();
				GlobalVariables.shouldLoadBuzz = true;
			}
			break;
		case 2:
			break;

		case -1:
			// The selection screen starts before this one finishes, so the task is never left
			// without a visible activity.
			startActivity(new Intent(this, Transit_Selection.class));
			this.finish();
			break;
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
