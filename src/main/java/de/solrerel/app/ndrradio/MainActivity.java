/*
 * Hosts the Cordova web app. On create it loads the launch URL, first moving the task to the
 * background when the launch intent carries a true cdvStartInBackground extra. On finish or
 * destroy it clears the lock-screen audio notification before the base activity runs.
 */
package de.solrerel.app.ndrradio;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import de.solrerel.audioplugin.service.LockScreenAudioControls;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
  private static final String TAG = "NDR.MainActivity";

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
      moveTaskToBack(true);
    }

    loadUrl(launchUrl);
  }

  @Override
  public void finish() {
    Log.d(TAG, "finish() called");
    removeNotification();
    super.finish();
  }

  @Override
  public void onDestroy() {
    removeNotification();
    super.onDestroy();
  }

  private void removeNotification() {
    // The cleanup runs only when the lock-screen controls were set up, and a RuntimeException is
    // only logged, so finish and destroy still reach the base class.
    try {
      if (LockScreenAudioControls.isInit()) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
          nm.cancelAll();
          Log.d(TAG, "removeNotification: Notification id " + LockScreenAudioControls.NOTIFICATION_ID);
          nm.cancel(LockScreenAudioControls.NOTIFICATION_ID);
        }
      }
    } catch (RuntimeException ex) {
      Log.w(TAG, "removeNotification", ex);
    }
  }


}
