/*
 * Bridges JavaScript calls to a bound audio service. initialize binds PluginExecutor, and once the
 * connection callback has stored the service, execute maps each action name to an AudioAction and
 * records its callback. It then hands the action, the first argument and the chosen callback to
 * the service on Cordova's thread pool. Calls made before binding completes are only logged and
 * dropped. MyCallbacker keeps open callbacks for play and getState so later service replies can
 * reach the page, while other actions are answered at once.
 */
package de.solrerel.audioplugin;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import de.solrerel.audioplugin.service.BoundService;
import de.solrerel.audioplugin.service.LockScreenAudioControls;
import de.solrerel.audioplugin.service.PluginExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that forwards audio actions to the bound audio service
 */

public class AudioPlayerPlugin extends CordovaPlugin {
  private static final String TAG = "NDR.AudioPlayerPlugin";
  /**
   * Static and set from the host activity in initialize, so getActivityClassName can read it
   * without a plugin instance; it is null until initialize has run.
   */
  private static Class activityClassName;

  private BoundService mcService;
  /**
   * True only between onServiceConnected and onServiceDisconnected, and checked before mcService
   * is used in runInService and onDestroy.
   */
  private boolean mcBound;
  /**
   * Defines callback for communication to cordova for service
   */
  private ServiceConnection serviceConnector;

  private MyCallbacker manageCallbacks;

  public static Class getActivityClassName() {
    return activityClassName;
  }

  @Override
  public void initialize(CordovaInterface c, CordovaWebView w) {
    super.initialize(c, w);
    activityClassName = c.getActivity().getClass();

    serviceConnector = new MyServiceConnection();
    manageCallbacks = new MyCallbacker();

    Activity a = c.getActivity();
    // BIND_AUTO_CREATE creates the service if it is not running, and the binding completes later
    // through MyServiceConnection, so mcBound is still false when this method returns.
    Intent service = new Intent(a, PluginExecutor.class).setAction(AudioAction.onStart.ACTION);
    c.getActivity().bindService(service, serviceConnector, Context.BIND_AUTO_CREATE);
    Log.d(TAG, "initialize() called with: mcBound = [" + mcBound + "],  mcService = [" + mcService + "]");
  }

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    AudioAction aa = getAudioActionByString(action);
    // An unknown name gets an error callback and a false return, and nothing reaches the service.
    if (aa == null) {
      callbackContext.error("Unknown action " + action);
      return false;
    }
    // Registered before dispatch, so the callback picked in runInService already reflects this
    // call; for actions other than play and getState this also sends success at once.
    manageCallbacks.setCallbackContext(callbackContext, aa);
    // Only the first argument is forwarded, as a string; a call with no arguments sends an empty
    // extra.
    final String sendExtra = args.length() > 0 ? args.getString(0) : "";
    Log.v(TAG, "-in-> " + action + " " + sendExtra);
    runInService(aa, sendExtra);
    return true;
  }

  private void runInService(final AudioAction audioAction, final String extra) {
    if (mcBound) {
      // The callback is picked inside the task, so the service gets whichever callback is current
      // when the task runs, not when execute was called.
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          mcService.setAudioAction(
              audioAction,
              extra,
              manageCallbacks.getCallbackContext(),
              manageCallbacks.callbackMessage
          );
        }
      });
    } else
      Log.d(TAG, "runInService() Service is OFFLINE " + mcService);
  }

  private AudioAction getAudioActionByString(String action) {
    AudioAction aa;
    try {
      // valueOf needs the exact constant name, such as "play"; any other name throws, and the
      // catch turns that into null.
      aa = AudioAction.valueOf(action);
    } catch (Exception e) {
      Log.e(TAG, "execute: " + action + " is unkown", e);
      aa = null;
    }
    return aa;
  }

  /**
   * Notifies the active callback that the controller is available again
   */
  @Override
  public void onStart() {
    super.onStart();
    // Re-announces the controller on the active callback and keeps it open, so later service
    // replies can still use it.
    CallbackContext callbackContext = manageCallbacks.getCallbackContext();
    if (callbackContext != null) {
      Log.d(TAG, "<-ou- AudiovisualizationController" + manageCallbacks.callbackMessage);
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "AudiovisualizationController");
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    }
  }

  /**
   * Removes the notification and stops the service
   */
  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy: ");
    if (LockScreenAudioControls.isInit()) {
      NotificationManager nm = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        nm.cancelAll();
        Log.d(TAG, "removeNotification: Notification id " + LockScreenAudioControls.NOTIFICATION_ID);
        nm.cancel(LockScreenAudioControls.NOTIFICATION_ID);
      }
    }
    // setAudioAction is called directly on this thread rather than through the pool, so
    // onKillService reaches the service before stopService and unbindService run.
    if (mcBound) {
      mcService.setAudioAction(AudioAction.onKillService,
          "",
          manageCallbacks.getCallbackContext(),
          manageCallbacks.callbackMessage
      );

      if (serviceConnector != null) {
        Intent stopBsIntent = new Intent(cordova.getActivity(), PluginExecutor.class).setAction(AudioAction.onKillService.ACTION);
        cordova.getActivity().getApplicationContext().stopService(stopBsIntent);
      }
    }
    cordova.getActivity().unbindService(serviceConnector);
    super.onDestroy();
  }

  @Override
  public void onPause(boolean multitasking) {
    Log.d(TAG, "onPause: ");
    runInService(AudioAction.onPause, "");
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    Log.d(TAG, "onResume: ");
    runInService(AudioAction.onResume, "");
    super.onResume(multitasking);
  }

  @Override
  public String toString() {
    return "NDR.AudioPlayerPlugin";
  }

  class MyCallbacker {

    private CallbackContext playCallback;
    private CallbackContext getStateCallback;
    private String callbackMessage;

    /**
     * An unfinished play callback wins, and a finished one is dropped. An unfinished getState
     * callback takes over only when no play callback remains. callbackMessage records which case
     * applied for the logs. Example: play finished and getState open returns getState, with the
     * message " -- Callback Play is finished -- TAKE getState Callback".
     */
    private synchronized CallbackContext getCallbackContext() {
      CallbackContext callbackContext = null;
      callbackMessage = "";
      if (playCallback == null)
        callbackMessage = " -- Callback Play is null";
      else if (playCallback.isFinished()) {
        playCallback = null;
        callbackMessage = " -- Callback Play is finished";
      } else {
        callbackContext = playCallback;
      }
      if (playCallback == null && getStateCallback != null && !getStateCallback.isFinished()) {
        callbackContext = getStateCallback;
        callbackMessage = callbackMessage + " -- TAKE getState Callback";
      }
      return callbackContext;
    }

    /**
     * A new play or getState callback replaces the previous one, which is first closed with
     * success so the page's earlier call completes; other actions are not kept and succeed at
     * once.
     */
    private synchronized void setCallbackContext(CallbackContext callbackContext, AudioAction actionToCheck) {
      switch (actionToCheck) {
        case play:
          if (playCallback != null) playCallback.success();
          playCallback = callbackContext;
          break;
        case getState:
          if (getStateCallback != null) getStateCallback.success();
          getStateCallback = callbackContext;
          break;
        default:
          callbackContext.success();
          break;
      }
    }
  }

  class MyServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Log.d(TAG, "onServiceConnected() called with: name = [" + componentName + "], service = [" + iBinder + "]");
      // A binder of any other type would throw ClassCastException here.
      BoundService.LocalBinder binder = (BoundService.LocalBinder) iBinder;
      mcService = binder.getService();
      // The Cordova interface is handed over before mcBound opens dispatch in runInService.
      mcService.setCordovaInterface(cordova);
      mcBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      Log.d(TAG, "onServiceDisconnected() called with: name = [" + componentName + "]");

      // After a disconnect, runInService logs and drops actions until a new connection arrives.
      mcService = null;
      mcBound = false;
    }
  }
}
