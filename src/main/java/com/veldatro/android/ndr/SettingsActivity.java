/*
 * Shows the app's preference screen and copies each change into App.preferences under its own key.
 * The two list preferences deliver strings, which are stored as ints under different keys
 * (pref_default_station, pref_startmode); checkboxes are stored as booleans. Turning push
 * notifications on needs confirmation in a dialog before the setting is kept. Station and
 * start-mode rows show the current choice as their summary.
 */
package com.veldatro.android.ndr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;

import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.tools.Dialogs;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	ListPreference defaultStation;
	CheckBoxPreference streamAutostart;
	ListPreference startMode;
	CheckBoxPreference pushNotifications;
	CheckBoxPreference favoriteShake;
	CheckBoxPreference resumeStream;
	Context context;
	
	/**
	 * Set only by the dialog's "Ja" button; it lasts as long as this activity instance and is not
	 * saved.
	 */
	boolean pushNotificationsAccepted;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		context = getApplicationContext();
		
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
		
		defaultStation = (ListPreference)preferenceScreen.findPreference("pref_default_station_string");
		defaultStation.setOnPreferenceChangeListener(this);
		
		// Reads the stored int id, defaulting to 0. If no station matches that id, a fixed summary
		// string is shown instead.
		Station s = App.getStationById(App.preferences.getInt("pref_default_station", 0));
		if(s != null) {
			defaultStation.setSummary(s.getName());
		} else {
			defaultStation.setSummary(getString(R.string.pref_default_station_name));
		}
		
		streamAutostart = (CheckBoxPreference)preferenceScreen.findPreference("pref_favorites_autostart");
		streamAutostart.setOnPreferenceChangeListener(this);
		
		startMode = (ListPreference)preferenceScreen.findPreference("pref_startmode_string");
		startMode.setOnPreferenceChangeListener(this);
		// The stored start mode is used directly as an index into the names array, so it must stay
		// within that array's bounds.
		startMode.setSummary(getResources().getStringArray(R.array.pref_startmode_names)[App.preferences.getInt("pref_startmode", 0)]);
		
		resumeStream = (CheckBoxPreference)preferenceScreen.findPreference("pref_resumestream");
		resumeStream.setOnPreferenceChangeListener(this);

        favoriteShake = (CheckBoxPreference)preferenceScreen.findPreference("pref_favorties_shake");
        favoriteShake.setOnPreferenceChangeListener(this);
		
		pushNotifications = (CheckBoxPreference)preferenceScreen.findPreference("pref_push_notifications");
		pushNotifications.setOnPreferenceChangeListener(this);

	}
	

	/**
	 * Every branch writes to one shared editor, which is committed at the end. The return value
	 * tells the framework whether to accept the change in the preference itself.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = false;
		
		
		SharedPreferences.Editor editor = App.preferences.edit();
		if(preference == defaultStation) {
			// The list value is the station id as a string. It is also passed to setResult as the
			// result code for the calling activity.
			int stationId = Integer.valueOf((String)newValue);
			editor.putInt("pref_default_station", stationId);
			ret = true;
			
			setResult(stationId);
			
			Station s = App.getStationById(stationId);
			defaultStation.setSummary(s.getName());
		}
		
		if(preference == streamAutostart) {
            editor.putBoolean("pref_favorites_autostart", (Boolean)newValue);
            ret = true;
        }

		if(preference == startMode) {
			// The same int serves as the stored value and as the index into the summary names.
			int startModeValue = Integer.valueOf((String)newValue);
			editor.putInt("pref_startmode", startModeValue);
			startMode.setSummary(getResources().getStringArray(R.array.pref_startmode_names)[startModeValue]);
			ret = true;
		}
		
		if(preference == favoriteShake) {
            editor.putBoolean("pref_favorties_shake", (Boolean)newValue);
            ret = true;
        }
		
		if(preference == resumeStream) {
			editor.putBoolean("pref_resumestream", (Boolean)newValue);
			ret = true;
		}
		
		if(preference == pushNotifications) {
			editor.putBoolean("pref_push_notifications", (Boolean)newValue);
			ret = true;
			// Enabling is only accepted once it has been confirmed in this activity. Otherwise a
			// dialog asks first, and the change is rejected for now.
			if((Boolean)newValue) {
				if(!pushNotificationsAccepted){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setTitle(R.string.pref_title_push_notifications);
					builder.setMessage(Html.fromHtml(getString(R.string.pref_accept_push_notifications_question)));
					builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirmation, the stored value becomes true and the box is
							// checked.
							pushNotificationsAccepted = true;
							SharedPreferences.Editor editor = App.preferences.edit();
							editor.putBoolean("pref_push_notifications", true);
							editor.commit();
							pushNotifications.setChecked(true);								
						}
					});
					builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
									
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On refusal, only an info dialog is shown and the setting stays off.
							Dialogs.info(SettingsActivity.this, getString(R.string.pref_accept_push_notifications_negative), null);
						}
					});
					// show() does not wait for a choice, so the rejection below is written right
					// away.
					builder.show();
					// This overrides the ret = true above; until "Ja" the stored setting stays off.
					editor.putBoolean("pref_push_notifications", false);
					ret = false;
				}
			}
		}
		
		editor.commit();
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// The flag is set before the default back handling finishes the activity.
		App.wasStartedInterally = true;
        super.onBackPressed();
	}
}
