/*
 * Runs the Cordova app's MainActivity under Robolectric and calls its plugins as the JavaScript
 * bridge would, through PluginManager and a recording CallbackContext. setUp must run first. It
 * registers the two stream URLs with ShadowMediaPlayer, creates the PluginExecutor service and
 * makes binding to it return that same instance, so the activity, the plugin and the test share
 * one executor. start then launches the activity and finds its web view and plugin manager, which
 * exec needs. Plugin results can arrive after exec returns, so tests wait with waitFor, which runs
 * the main looper between short sleeps.
 */
package de.solrerel.audioplugin.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;

import de.solrerel.app.ndrradio.MainActivity;
import de.solrerel.audioplugin.AudioAction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The Cordova player as the bridge drives it: MainActivity, its plugins and the bound PluginExecutor. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPluginTest {
  /**
   * The two URLs the media player shadow knows: setUp gives the live one no duration and the
   * on-demand one 60000 ms.
   */
  static final String LIVE = "http://127.0.0.1:8080/live.mp3";
  static final String ON_DEMAND = "http://127.0.0.1:8080/podcast.mp3";

  Application app;
  PluginExecutor executor;
  ActivityController<MainActivity> controller;
  PluginManager pluginManager;
  CordovaWebView cordovaWebView;
  /**
   * The MediaPlayer created most recently, captured by the create listener in setUp.
   */
  MediaPlayer player;

  /** What the JavaScript side receives on one callback. */
  static class Received extends CallbackContext {
    /**
     * Copy-on-write, so waitFor can read the list even while a result is being added from another
     * thread.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    Received(CordovaWebView webView) {
      super("cb", webView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      // Stores each result as its message, prefixed with "ERROR " unless the status is OK;
      // messages are JSON text, so a string result shows in quotes, as in "\"OK\"".
      messages.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "ERROR ") + result.getMessage());
      super.sendPluginResult(result);
    }

    boolean has(String message) {
      return messages.contains(message);
    }
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
    // Drops MediaMetaData left over from an earlier test, so values set in one test do not reach
    // the next.
    MediaMetaData.destroy();
    // The host's part: a live stream has no duration and does not end, an on-demand one lasts a minute.
    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
    live.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(LIVE)), live);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(ON_DEMAND)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    // setupService runs the service's onCreate and returns the instance.
    executor = Robolectric.setupService(PluginExecutor.class);
    // bindService is matched on this intent, action included, and answered with the binder of the
    // executor above rather than a new service.
    Intent bind = new Intent(app, PluginExecutor.class).setAction(AudioAction.onStart.ACTION);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, PluginExecutor.class), executor.onBind(bind));
  }

  MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Idles the main looper so that work posted during startup, such as the service connection, is
    // done before the test goes on.
    shadowOf(getMainLooper()).idle();
    cordovaWebView = webView(controller.get()).getCordovaWebView();
    pluginManager = cordovaWebView.getPluginManager();
    return controller.get();
  }

  /** CordovaActivity gives its web view the id 100. */
  static SystemWebView webView(MainActivity activity) {
    return activity.findViewById(100);
  }

  Received exec(String plugin, String action, String... args) throws Exception {
    // Each call gets a new Received, but later answers to some actions arrive on the callback of
    // play, as the on-demand test shows.
    Received received = new Received(cordovaWebView);
    CordovaPlugin p = pluginManager.getPlugin(plugin);
    p.execute(action, new JSONArray(args), received);
    return received;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds, with the main looper idled before each
    // check; after that the test fails.
    for (int i = 0; i < 500; i++) {
      shadowOf(getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("condition not reached");
  }

  Received play(String url) throws Exception {
    Received received = exec("AudioPlayerPlugin", "play", url);
    // Returns once the PLAY state has been sent, so the player is running when the caller
    // continues.
    waitFor(() -> received.has("{\"state\":\"PLAY\"}"));
    return received;
  }

  Notification notification() {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Looks up the notification by LockScreenAudioControls.NOTIFICATION_ID; it is null once that
    // notification is cancelled.
    return shadowOf(nm).getNotification(LockScreenAudioControls.NOTIFICATION_ID);
  }

  static int centre(Notification notification) {
    Bitmap cover = notification.getLargeIcon().getBitmap();
    return cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
  }

  @Test
  public void startsAndLoadsIndexHtml() {
    MainActivity activity = start(new Intent());
    assertEquals("https://localhost/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
    // A plain start keeps the task in front, while the cdvStartInBackground extra moves it to the
    // back.
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    controller.destroy();
    MainActivity background = start(new Intent().putExtra("cdvStartInBackground", true));
    assertTrue(shadowOf(background).isTaskMovedToBack());
  }

  @Test
  public void playStartsTheStreamInTheForeground() throws Exception {
    start(new Intent());
    Received received = play(LIVE);
    // The first three messages on the play callback come in this order: preparing, the playing
    // flag, then the PLAY state.
    assertEquals(List.of("{\"state\":\"PREPARING\"}", "{\"playing\":\"true\"}", "{\"state\":\"PLAY\"}"),
        received.messages.subList(0, 3));
    assertTrue(player.isPlaying());
    Notification notification = notification();
    // While playing, the notification's first action is Pause, and the service runs in the
    // foreground under that notification.
    assertEquals("Pause", notification.actions[0].title.toString());
    assertEquals(LockScreenAudioControls.NOTIFICATION_ID, shadowOf(executor).getLastForegroundNotificationId());

    MainActivity activity = controller.get();
    // Robolectric recreates the activity on a configuration change unless the activity declares it
    // handles that change; getting the same instance back means rotation is handled in place, and
    // playback goes on.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    shadowOf(getMainLooper()).idle();
    assertSame(activity, controller.get());
    assertTrue(player.isPlaying());
  }

  @Test
  public void stopPausesAndTheNotificationPausesAndResumes() throws Exception {
    start(new Intent());
    Received playing = play(LIVE);
    exec("AudioPlayerPlugin", "stop");
    waitFor(() -> playing.has("{\"state\":\"PAUSE\"}"));
    assertFalse(player.isPlaying());
    Notification stopped = notification();
    assertEquals("Play", stopped.actions[0].title.toString());

    // A tap on a notification action is played as onStartCommand with the intent held by the
    // action's PendingIntent; the start ids only need to differ per call.
    executor.onStartCommand(shadowOf(stopped.actions[0].actionIntent).getSavedIntent(), 0, 1);
    waitFor(() -> player.isPlaying());
    Notification resumed = notification();
    assertEquals(AudioAction.ntfnStop.ACTION, shadowOf(resumed.actions[0].actionIntent).getSavedIntent().getAction());
    executor.onStartCommand(shadowOf(resumed.actions[0].actionIntent).getSavedIntent(), 0, 2);
    assertFalse(player.isPlaying());
  }

  @Test
  public void positionAndDurationOfAnOnDemandStream() throws Exception {
    start(new Intent());
    Received received = play(ON_DEMAND);
    // 60000 is the duration that setUp gives the on-demand MediaInfo.
    assertTrue(received.has("{\"duration\":\"60000\"}"));
    // Five seconds of main-looper time move the shadow player's position to 5000 ms.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    // The answers to getPosition and getState are awaited on the play callback, not on the
    // Received that exec returns.
    exec("AudioPlayerPlugin", "getPosition");
    waitFor(() -> received.has("{\"position\":\"5000\"}"));
    exec("AudioPlayerPlugin", "setPosition", "20000");
    waitFor(() -> player.getCurrentPosition() == 20000);
    exec("AudioPlayerPlugin", "getState");
    waitFor(() -> received.messages.stream().filter("{\"state\":\"PLAY\"}"::equals).count() == 2);
    exec("AudioPlayerPlugin", "getPosition");
    waitFor(() -> received.has("{\"position\":\"20000\"}"));

    exec("AudioPlayerPlugin", "stop");
    waitFor(() -> received.has("{\"state\":\"PAUSE\"}"));
    // Playing the same on-demand URL after stop resumes it: no PREPARING, and the position stays
    // at 20000.
    Received resumed = exec("AudioPlayerPlugin", "play", ON_DEMAND);
    waitFor(() -> resumed.has("{\"state\":\"PLAY\"}"));
    assertFalse("an on-demand stream resumes", resumed.has("{\"state\":\"PREPARING\"}"));
    assertEquals(20000, player.getCurrentPosition());
    // From 20000 ms, 40 more seconds reach the 60000 ms end, so the stream ends and OFF is sent on
    // the resume callback.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
    waitFor(() -> resumed.has("{\"state\":\"OFF\"}"));
    Received again = play(ON_DEMAND);
    assertTrue("a stream that ended starts again", again.has("{\"state\":\"PREPARING\"}"));
  }

  @Test
  public void aLiveStreamRestartsOnPlay() throws Exception {
    start(new Intent());
    Received received = play(LIVE);
    // The live MediaInfo has duration -1 in setUp, which is reported as 0.
    assertTrue(received.has("{\"duration\":\"0\"}"));
    exec("AudioPlayerPlugin", "stop");
    waitFor(() -> received.has("{\"state\":\"PAUSE\"}"));
    // Unlike the on-demand case, a live stream played again after stop is prepared anew.
    Received again = play(LIVE);
    assertTrue(again.has("{\"state\":\"PREPARING\"}"));
  }

  @Test
  public void titleCoverAndColorShowInTheNextNotification() throws Exception {
    start(new Intent());
    // Metadata set before any playback is kept in MediaMetaData and used by the next notification;
    // the hyphens in the cover identifier come back as underscores.
    exec("AudioPlayerPlugin", "setTitle", "Morning Show");
    exec("AudioPlayerPlugin", "setCoverImageIdentifier", "ic-ndr-small");
    exec("AudioPlayerPlugin", "setColor", "#aa0000");
    MediaMetaData metaData = MediaMetaData.getInstance();
    waitFor(() -> "#aa0000".equals(metaData.getColor()) && "Morning Show".equals(metaData.getTitle())
        && "ic_ndr_small".equals(metaData.getImageIdentifier()));
    play(LIVE);
    Notification notification = notification();
    assertEquals("Morning Show", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("the white ic_ndr_small", Color.WHITE, centre(notification));
    // The colour string becomes the notification's accent colour, as parsed by Color.parseColor.
    assertEquals(Color.parseColor("#aa0000"), notification.color);

    // An unknown cover identifier makes the notification use a fallback cover, checked after stop
    // once the notification shows Play.
    exec("AudioPlayerPlugin", "setCoverImageIdentifier", "no_such_cover");
    waitFor(() -> "no_such_cover".equals(MediaMetaData.getInstance().getImageIdentifier()));
    play(LIVE);
    assertEquals("a new cover keeps the button", "Pause", notification().actions[0].title.toString());
    exec("AudioPlayerPlugin", "stop");
    waitFor(() -> "Play".equals(notification().actions[0].title.toString()));
    assertEquals("the blue ndr_fallback", Color.parseColor("#332299"), centre(notification()));
  }

  @Test
  public void spectrumReachesTheCallbackWhileInFront() throws Exception {
    start(new Intent());
    Received received = play(LIVE);
    // viz true starts the visualizer held by executor.cntrViz; the test waits until it is
    // capturing before replacing its data source.
    exec("AudioPlayerPlugin", "viz", "true");
    waitFor(() -> executor.cntrViz.viz != null && executor.cntrViz.viz.isVisualizing());
    ShadowVisualizer visualizer = Shadow.extract(executor.cntrViz.viz.visualizer);
    // The source writes an FFT in Visualizer's layout: fft[0] is the DC term, and from index 2 on
    // each pair holds a real and an imaginary part.
    visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
      @Override
      public int getFft(byte[] fft) {
        fft[0] = 10;
        fft[2] = 3;
        fft[3] = 4;
        return 0;
      }
    });
    visualizer.triggerDataCapture();
    // The spectrum starts 10, 5, 0: 10 from fft[0], hypot(3, 4) = 5 from the pair at 2 and 3, and
    // 0 from the empty pair after it.
    assertTrue(received.messages.get(received.messages.size() - 1).startsWith("{\"spectrum\":[10,5,0"));

    // Pausing the activity stops the capture and clears the visualisation flag in MediaMetaData.
    controller.pause();
    waitFor(() -> !executor.cntrViz.viz.isVisualizing());
    assertFalse(MediaMetaData.getInstance().isVisualisation());
  }

  @Test
  public void anUnknownActionIsAnError() throws Exception {
    start(new Intent());
    Received received = new Received(cordovaWebView);
    // execute returns false for an action it does not know and sends an error result whose message
    // names the action.
    assertFalse(pluginManager.getPlugin("AudioPlayerPlugin").execute("rewind", new JSONArray(), received));
    assertEquals(List.of("ERROR \"Unknown action rewind\""), received.messages);
  }

  @Test
  public void destroyingTheActivityStopsTheServiceAndItsNotification() throws Exception {
    start(new Intent());
    play(LIVE);
    assertNotNull(notification());
    // Pausing, stopping and destroying the activity cancels the notification, releases the player
    // to END and stops the PluginExecutor service.
    controller.pause().stop().destroy();
    assertNull(notification());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertEquals(new ComponentName(app, PluginExecutor.class), shadowOf(app).getNextStoppedService().getComponent());

    // A second activity can start and play again, and finishing it also removes the notification.
    MainActivity second = start(new Intent());
    play(LIVE);
    assertNotNull(notification());
    second.finish();
    assertNull(notification());
  }

  @Test
  public void aStreamThatFailsStopsAndTearsDown() throws Exception {
    String broken = "http://127.0.0.1:8080/broken.mp3";
    // addException makes setting this URL as data source throw the IOException, so the plugin gets
    // a stream that cannot be opened.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse(broken)), new java.io.IOException("refused"));
    start(new Intent());
    Received received = exec("AudioPlayerPlugin", "play", broken);
    // A failed stream reports STOP, releases its player and leaves no notification.
    waitFor(() -> received.has("{\"state\":\"STOP\"}") && shadowOf(player).getState() == ShadowMediaPlayer.State.END);
    assertNull(notification());

    play(LIVE);
    assertEquals("Pause", notification().actions[0].title.toString());
    assertEquals(LockScreenAudioControls.NOTIFICATION_ID, shadowOf(executor).getLastForegroundNotificationId());
    exec("AudioPlayerPlugin", "viz", "true");
    waitFor(() -> executor.cntrViz.viz != null && executor.cntrViz.viz.isVisualizing());
    // After the visualizer is disabled by hand, a volume change on STREAM_MUSIC from 0 to 4, sent
    // as a broadcast, turns it back on.
    executor.cntrViz.viz.disableVisualizer();
    Intent volume = new Intent(VolumeChangeReceiver.VOLUME_CHANGED_ACTION)
        .putExtra(VolumeChangeReceiver.EXTRA_STREAM_TYPE, AudioManager.STREAM_MUSIC)
        .putExtra(VolumeChangeReceiver.EXTRA_PREV_VOLUME, 0)
        .putExtra(VolumeChangeReceiver.EXTRA_VOLUME, 4);
    app.sendBroadcast(volume);
    waitFor(() -> executor.cntrViz.viz.isVisualizing());
  }

  @Test
  public void webViewVersionIsReportedWhenInstalled() throws Exception {
    start(new Intent());
    // With no WebView package installed, the plugin answers with the plain JSON string OK.
    Received without = exec("WebViewVersionPlugin", "version");
    assertEquals(List.of("\"OK\""), without.messages);

    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.1";
    webview.versionCode = 1201;
    // Once a WebView package is installed, its versionName and versionCode are reported in a JSON
    // object.
    shadowOf(app.getPackageManager()).installPackage(webview);
    Received with = exec("WebViewVersionPlugin", "version");
    assertEquals("{\"webviewversion\":{\"versionName\":\"120.0.1\",\"versionCode\":1201}}", with.messages.get(0));
  }
}
