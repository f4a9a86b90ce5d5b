/*
 * Readies the media info and the service before the activity exists, so its plugins find both when
 * they start. The play action is then sent straight to the plugin. The main looper runs in short
 * real-time steps, so asynchronous preparation and the notification can complete before they are
 * read.
 */
package de.solrerel.app.ndrradio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.service.LockScreenAudioControls;
import de.solrerel.audioplugin.service.PluginExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * Starts the Cordova player under Robolectric, its host: MainActivity with its plugins and the
 * bound PluginExecutor. Plays a stream (-Dstream=address) as the JavaScript bridge would, prints
 * what comes back on the callback and what the notification shows, and saves
 * target/player-start.png. Run: mvn -q test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

  @Test
  public void start() throws Exception {
    // The media player is shadowed and plays only the media info registered below, so no audio is
    // fetched from this address.
    String url = System.getProperty("stream", "http://127.0.0.1:8080/live.mp3");
    Application app = RuntimeEnvironment.getApplication();
    // The host's part: the address's media, a live stream that does not end.
    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
    live.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
    // Registered before anything binds or plays, so the address already has media info when a
    // player prepares it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), live);
    // setupService runs the service's onCreate. The binder from its onBind is then registered for
    // intents matching bind, so a bindService with that action and component is connected to this
    // instance.
    PluginExecutor service = Robolectric.setupService(PluginExecutor.class);
    Intent bind = new Intent(app, PluginExecutor.class).setAction(AudioAction.onStart.ACTION);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, PluginExecutor.class), service.onBind(bind));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs what setup posted to the main looper before the web view is looked up.
    shadowOf(getMainLooper()).idle();
    SystemWebView webView = activity.findViewById(100);
    System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
    CordovaWebView cordova = webView.getCordovaWebView();
    // Prints each result and then passes it on unchanged.
    CallbackContext callback = new CallbackContext("play", cordova) {
      @Override
      public void sendPluginResult(PluginResult result) {
        System.out.println("callback: " + result.getMessage());
        super.sendPluginResult(result);
      }
    };
    System.out.println("play " + url);
    // The plugin is looked up by its registered name. The return value of execute is ignored,
    // because replies arrive through callback.
    cordova.getPluginManager().getPlugin("AudioPlayerPlugin").execute("play", new JSONArray().put(url), callback);
    // About one second of real time, in 20 ms steps, each followed by running the main looper.
    for (int i = 0; i < 50; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(nm).getNotification(LockScreenAudioControls.NOTIFICATION_ID);
    // getLastForegroundNotification is the notification the service last passed to
    // startForeground. Being the same object as the posted one shows the player runs in the
    // foreground with it.
    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
        + ", action: " + notification.actions[0].title
        + ", foreground: " + (shadowOf(service).getLastForegroundNotification() == notification));

    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/player-start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/player-start.png");
  }
}
