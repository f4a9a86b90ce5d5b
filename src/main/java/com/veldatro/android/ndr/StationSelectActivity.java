/*
 * Lets the user pick a default station from ten buttons. Each button maps to a position in
 * App.stations. The chosen station's id is saved as pref_default_station and returned as the
 * result code, and then the activity closes.
 */
package com.veldatro.android.ndr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.tools.UiQuery;
import com.veldatro.android.tools.Utils;

public class StationSelectActivity extends Activity {
	
	private UiQuery ui;		
	
	int [] btnIds = {
			R.id.station_btn_1,
			R.id.station_btn_2,
			R.id.station_btn_3,
			R.id.station_btn_4,
			R.id.station_btn_5,
			R.id.station_btn_6,
			R.id.station_btn_7,
			R.id.station_btn_8,
			R.id.station_btn_9,
			R.id.station_btn_10
	};
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		// Phones are locked to portrait before the layout is created.
		if(Utils.getDeviceType(this) == Utils.DeviceType.PHONE) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_stationselect);		
		
		ui = new UiQuery(this);
	}
	
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		for(int i = 0; i < btnIds.length; i++) {
			// The handler is given by name, matching the saveDefaultStation method below.
			ui.id(btnIds[i]).clicked(this, "saveDefaultStation");
		}	
	}
	
	
	public void saveDefaultStation(View b) {
		Station defaultStation;
		int index = -1;
		// Button n maps to index n-1, so the button order must match the order of App.stations.
		switch(b.getId()) {
		case R.id.station_btn_1:
			index=0;
			break;
		case R.id.station_btn_2:						
			index=1;
			break;
		case R.id.station_btn_3:
			index=2;
			break;
		case R.id.station_btn_4:
			index=3;
			break;
		case R.id.station_btn_5:
			index=4;
			break;
		case R.id.station_btn_6:
			index=5;
			break;
		case R.id.station_btn_7:
			index=6;
			break;
		case R.id.station_btn_8:
			index=7;
			break;
		case R.id.station_btn_9:
			index=8;
			break;
		case R.id.station_btn_10:
			index=9;
			break;
		}						
		defaultStation = App.stations.get(index);
		
		// set default station id in preferences
		SharedPreferences.Editor editor = App.preferences.edit();
		editor.putInt("pref_default_station", defaultStation.getId());			
		editor.commit();	
		
		// Returns the station id as the result code, the same way SettingsActivity does.
		setResult(defaultStation.getId());
		App.wasStartedInterally = true;
		finish();					
	}
}
