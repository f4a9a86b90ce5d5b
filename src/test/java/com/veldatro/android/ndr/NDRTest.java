/*
 * Drives the radio's main activity end to end against a local content server. Each test gets a
 * fresh favorites store, a new server that App.api points at, and every station's live stream
 * registered with the shadowed media player as endless. Helpers build the activity, wait for
 * background loads by running the main looper in real-time steps, and feed it clicks, full touch
 * sequences and swipes. Tests then check what the screen and preferences show. tearDown stops
 * playback and the server, because App and Player keep static state between tests.
 */
package com.veldatro.android.ndr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.ndr.api.API;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.ndr.models.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** The radio app on a phone screen, against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class NDRTest {
  ContentServer server;

  /** The favorites' file outlives a test: each test starts from an empty store. */
  static void freshFavorites() throws Exception {
    // App keeps this flag statically, so it is reset together with the store instead of being left
    // over from an earlier test.
    App.wasStartedInterally = false;
    // An empty Favorites first overwrites the stored file; App.favorites is then what loads back
    // from that file.
    new Favorites().saveToStorage();
    App.favorites = Favorites.loadFromStorage();
  }

  /** The stand-in content server on a free port, with the API pointed at it and the live streams there. */
  static ContentServer serve() throws Exception {
    freshFavorites();
    // Player.type is static too, so it is set back to NONE for each test.
    Player.type = Player.Type.NONE;
    ContentServer server = new ContentServer(0, new File("stubs/content-server/data"));
    server.start();
    App.api = new API(server.base());
    // Stream addresses come from the server, so media infos can only be registered once App.api
    // points at it. A length of -1 makes each stream endless.
    for (Station station : App.stations) {
      media(App.api.getLiveStream(station.getId()).getStreamURL(), -1);
    }
    return server;
  }

  /** The host's part: a stream of the length, or one that does not end. */
  static ShadowMediaPlayer.MediaInfo media(String url, int length) {
    // The second argument is the preparation delay, 0 ms here. A negative length also gets an
    // empty event at the largest offset, which the test's clock never reaches.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
    if (length < 0) {
      info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    return info;
  }

  @Before
  public void setUp() throws Exception {
    server = serve();
  }

  @After
  public void tearDown() {
    // Stops the static player, so the next test does not begin with a stream still on.
    Player.stop();
    server.stop();
  }

  static NDR start(int defaultStation) throws InterruptedException {
    // commit writes the default station synchronously, so it is stored before the activity is
    // built and reads it.
    App.preferences.edit().putInt("pref_default_station", defaultStation).commit();
    NDR ndr = Robolectric.buildActivity(NDR.class).setup().get();
    // First waits until the pager's adapter has a current page, then lets the loads started by
    // that page finish.
    settleUntil(() -> ((PageController) pager(ndr).getAdapter()).getCurrentPage() != null);
    settle();
    return ndr;
  }

  /** Lets the background loads finish and their results reach the screen. */
  static void settle() throws InterruptedException {
    // Loads are watched through AsyncTask's shared pool: no active task and an empty queue count
    // as quiet.
    ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Runs at least 30 rounds, and until 10 rounds in a row were quiet, but never more than 500
    // rounds of 20 ms. For example, if the pool goes quiet at round 5 and stays so, quiet reaches
    // 10 at round 14, yet the loop still runs until i reaches 30.
    for (int quiet = 0, i = 0; (quiet < 10 || i < 30) && i < 500; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
      // Any busy round sets quiet back to 0, so a load started by a finished one restarts the
      // count.
      quiet = loads.getActiveCount() == 0 && loads.getQueue().isEmpty() ? quiet + 1 : 0;
    }
  }

  /** Settles until the current page's list has its data. */
  static void settleUntilListed(NDR ndr, int listId) throws InterruptedException {
    settleUntil(() -> {
      Page page = ((PageController) pager(ndr).getAdapter()).getCurrentPage();
      // A missing page, or a list that has no adapter yet, counts as not listed.
      return page != null && ((ListView) page.getBaseView().findViewById(listId)).getAdapter() != null;
    });
  }

  /** Settles until the condition holds, for at most 10 s. */
  static void settleUntil(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before each wait, so one that already holds costs no time. 500
    // rounds of 20 ms make the limit.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    // Fails with this message when the time ran out before the condition held.
    assertTrue("the screen settles", condition.getAsBoolean());
  }

  static ViewPager pager(NDR ndr) {
    return ndr.findViewById(R.id.pager);
  }

  static View page(NDR ndr) {
    return ((PageController) pager(ndr).getAdapter()).getCurrentPage().getBaseView();
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static void assertActionBarShows(NDR ndr, Station station) {
    // assertSame requires the station's own drawable object, not an equal copy.
    assertSame(station.getHeaderLogo(), ((ImageView) ndr.findViewById(R.id.home_icon)).getDrawable());
    assertEquals(station.getMainColor(), ((ColorDrawable) ndr.findViewById(R.id.home_line).getBackground()).getColor());
  }

  @Test
  public void firstStartAsksForTheDefaultStationAndShowsIt() throws Exception {
    // With every preference cleared, no default station is stored, which makes this a first start.
    App.preferences.edit().clear().commit();
    NDR ndr = Robolectric.buildActivity(NDR.class).setup().get();
    // Instead of showing a station, the activity asked StationSelectActivity for a result.
    Intent asked = shadowOf(ndr).getNextStartedActivityForResult().intent;
    assertEquals(StationSelectActivity.class.getName(), asked.getComponent().getClassName());

    StationSelectActivity select = Robolectric.buildActivity(StationSelectActivity.class, asked).setup().get();
    select.findViewById(R.id.station_btn_3).performClick();
    assertEquals(28445, App.preferences.getInt("pref_default_station", 0));
    assertEquals(28445, shadowOf(select).getResultCode());
    assertTrue(select.isFinishing());

    // The result is handed back directly, with the station id as the result code, just as the
    // selection activity set it.
    shadowOf(ndr).receiveResult(asked, 28445, null);
    settle();
    // PageController.getPosition turns station index 2 into a pager position, and the pager must
    // be there.
    assertEquals(PageController.getPosition(2), pager(ndr).getCurrentItem());
    ViewGroup tabs = ndr.findViewById(R.id.tabs);
    assertEquals("Sender Kultur", ((TextView) tabs.getChildAt(2)).getText().toString());
    // Text colour tells the highlighted tab apart: white for the centred tab, any other colour for
    // its neighbour.
    assertEquals("the centred tab is highlighted", Color.WHITE, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
    assertNotEquals(Color.WHITE, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
    assertActionBarShows(ndr, App.getStationById(28445));
  }

  static Location location(double latitude, double longitude) {
    Location location = new Location("test");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }

  /** The list's row at the position, scrolled on screen as a finger would. */
  static View onScreen(ListView list, int position) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    // setSelection scrolls only when the row is off screen, and layout then runs before the
    // visible range is read again.
    if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
      list.setSelection(position);
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    // Only visible rows are children, so the child index is the position minus the first visible
    // one. With rows 5 to 9 showing, position 7 is child 2.
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    assertNotNull("row " + position + " is on screen", row);
    // Asks every parent, any scrolling page included, to bring the whole row into view at once, so
    // its window coordinates fall on screen.
    row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    return row;
  }

  /** A finger on the view's centre on screen: held for the time, moved over the other view and lifted there. */
  static void touch(View view, long holdMillis, View liftOver) {
    // Events go to the root in window coordinates, so every parent's touch handling sees them as
    // it would see a real finger.
    View window = view.getRootView();
    int[] from = centre(view);
    int[] to = centre(liftOver);
    // All events carry the same down time, which marks them as one gesture.
    long down = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
    // Advancing the looper's clock stands for the hold, so tap and long-press checks posted at
    // down fire in between.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
    long now = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
    window.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, to[0], to[1], 0));
    // Waits past the pressed-state duration, so the click posted after the up has run.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 50));
  }

  static int[] centre(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // Integer halves: a view at x 10 with width 101 has its centre at x 60.
    return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
  }

  static void tap(View view) {
    // A 50 ms hold is shorter than the long-press timeout, and the finger lifts where it went
    // down, so this is a plain tap.
    touch(view, 50, view);
  }

  /** A long press picks the view up; the finger lets go over the other. */
  static void drag(View view, View over) {
    // A list's long press fires the tap timeout plus the long-press timeout after down. The extra
    // 50 ms makes sure it has fired before the finger moves.
    touch(view, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50, over);
  }

  /** The device shaken: a strong reading, then a calm one. */
  static void shake(ShadowSensorManager sensors, Sensor accelerometer) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
    sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, SensorManager.GRAVITY_EARTH}).build());
  }

  /** A finger moving across the view from x1 to x2. */
  static void swipe(View view, int x1, int x2) {
    long start = SystemClock.uptimeMillis();
    int y = view.getHeight() / 2;
    view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y, 0));
    for (int i = 1; i <= 10; i++) {
      // Ten moves, 10 ms apart, each cover a tenth of the way. From 280 to 40 they go 256, 232 and
      // on to 40, and the up follows 10 ms after the last move.
      view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x2, y, 0));
  }

  @Test
  public void tabsAndSwipesMoveThroughEndlessStations() throws Exception {
    NDR ndr = start(28438);
    ViewGroup tabs = ndr.findViewById(R.id.tabs);
    assertTrue("the strip's edges fade", tabs.isHorizontalFadingEdgeEnabled());
    // The pager starts in the middle of a long range of positions, so it can move left of the
    // first station.
    assertEquals(10000, pager(ndr).getCurrentItem());
    tabs.getChildAt(1).performClick();
    settle();
    assertEquals(10001, pager(ndr).getCurrentItem());
    assertActionBarShows(ndr, App.stations.get(1));
    tabs.getChildAt(0).performClick();
    // Station 3 is then reached by one page to the left of station 0 at 10000, not by going right
    // past stations 1 and 2.
    tabs.getChildAt(3).performClick();
    settle();
    assertEquals("the pager goes on left of the first station", 9999, pager(ndr).getCurrentItem());
    assertActionBarShows(ndr, App.stations.get(3));

    // A drag of 240 pixels to the left moves one page on, back to 10000.
    swipe(pager(ndr), 280, 40);
    settle();
    assertEquals(10000, pager(ndr).getCurrentItem());
    assertActionBarShows(ndr, App.stations.get(0));
    assertEquals("Sender Eins", text(page(ndr), R.id.player_station));
  }

  @Test
  public void liveRadioShowsProgrammeAndTracks() throws Exception {
    NDR ndr = start(28438);
    View page = page(ndr);
    assertFalse(text(page, R.id.control_title).isEmpty());
    assertEquals(App.api.getEPG(28438).getPrograms().get(App.api.getEPG(28438).getCurrentProgramPosition()).getTitle(),
        text(page, R.id.control_title));

    page.findViewById(R.id.btn_program).performClick();
    settle();
    assertEquals(View.VISIBLE, page.findViewById(R.id.tab_program).getVisibility());
    ListView programme = page.findViewById(R.id.list_program);
    int current = App.api.getEPG(28438).getCurrentProgramPosition();
    // The row is built straight from the adapter, so no scrolling is needed; the current
    // programme's row carries the selection colour.
    View row = programme.getAdapter().getView(current, null, programme);
    assertEquals(ndr.getResources().getColor(R.color.list_selection),
        ((ColorDrawable) row.findViewById(R.id.program_list_item).getBackground()).getColor());
    assertEquals(View.GONE, row.findViewById(R.id.program_description).getVisibility());
    // A freshly built view of row 1 shows the description, so the expanded state is kept by the
    // adapter and not only by the clicked view.
    programme.performItemClick(row, 1, 1);
    View expanded = programme.getAdapter().getView(1, null, programme);
    assertEquals(View.VISIBLE, expanded.findViewById(R.id.program_description).getVisibility());

    page.findViewById(R.id.btn_title).performClick();
    settle();
    assertEquals(View.VISIBLE, page.findViewById(R.id.tab_title).getVisibility());
    assertEquals("Jetzt", text(page, R.id.track_state));
    assertEquals(App.api.getTracks(28438).get(1).title, text(page, R.id.track_title));

    page.findViewById(R.id.btn_program).performClick();
    // The programme tab was chosen again just before this. Pages for these stations have no title
    // tab, and they must open on the programme tab.
    for (int station : new int[] {28439, 28445, 28446}) {
      pager(ndr).setCurrentItem(PageController.getPosition(App.stations.indexOf(App.getStationById(station))));
      settle();
      assertEquals(View.GONE, page(ndr).findViewById(R.id.btn_title).getVisibility());
      assertEquals("pages made later keep the tab", View.VISIBLE, page(ndr).findViewById(R.id.tab_program).getVisibility());
    }
  }

  @Test
  public void playStartsTheLiveStreamAndStopEndsIt() throws Exception {
    // The host's part: the stream buffers for a second.
    ShadowMediaPlayer.MediaInfo slow = new ShadowMediaPlayer.MediaInfo(-1, 1000);
    slow.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
    // Registered after serve, so it replaces the endless entry for this one address.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.api.getLiveStream(28439).getStreamURL()), slow);
    NDR ndr = start(28439);
    View page = page(ndr);
    tap(page.findViewById(R.id.control_play));
    assertEquals("Sender Info", text(page, R.id.player_station));
    assertEquals("Puffert …", text(page, R.id.player_status));
    tap(page.findViewById(R.id.player_play));
    // Two seconds outlast the preparation, and the player must still not have started afterwards.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse("stopped while it buffered", Player.isStarted());
    assertEquals("", text(page, R.id.player_status));
    assertEquals(R.drawable.btn_play, shadowOf(((ImageView) page.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.btn_play, shadowOf(((ImageView) page.findViewById(R.id.control_play)).getDrawable()).getCreatedFromResId());

    tap(page.findViewById(R.id.control_play));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    settle();
    assertTrue(Player.isPlaying());
    assertEquals(Player.Type.LIVESTREAM, Player.type);
    assertEquals(Player.contentDescription, text(page, R.id.player_status));
    NotificationManager notifications = (NotificationManager) ndr.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(notifications).getNotification(App.NOTIFICATION_ID));

    page.findViewById(R.id.player_play).performClick();
    settle();
    assertFalse(Player.isPlaying());
    assertEquals("", text(page, R.id.player_status));
    // Stopping removes the notification that playing posted.
    assertNull(shadowOf(notifications).getNotification(App.NOTIFICATION_ID));
    assertEquals(View.VISIBLE, page.findViewById(R.id.control_play).getVisibility());
    assertEquals(R.drawable.btn_play, shadowOf(((ImageView) page.findViewById(R.id.control_play)).getDrawable()).getCreatedFromResId());
    pager(ndr).setCurrentItem(PageController.getPosition(2));
    settle();
    assertEquals("an idle bar names its page's station", "Sender Kultur", text(page(ndr), R.id.player_station));
  }

  @Test
  public void removingAFavoriteAsksFirst() throws Exception {
    NDR ndr = start(28446);
    View favorite = page(ndr).findViewById(R.id.control_favorite);
    favorite.performClick();
    assertTrue(App.favorites.contains(Favorite.ObjectType.Station, 28446));

    favorite.performClick();
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Wollen sie diesen Favoriten wirklich entfernen?", shadowOf(question).getMessage().toString());
    question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertTrue(App.favorites.contains(Favorite.ObjectType.Station, 28446));

    favorite.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertFalse(App.favorites.contains(Favorite.ObjectType.Station, 28446));
  }

  /** What the preference screen does when the user picks a value. */
  static boolean choose(Preference preference, Object value) {
    // Calls the listener directly. Its return value says whether the preference may take the new
    // value, which is what the screen itself checks.
    return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
  }

  @Test
  public void settingsAreStoredAndTheDefaultStationIsShown() throws Exception {
    NDR ndr = start(28438);
    shadowOf(ndr).clickMenuItem(R.id.menu_settings);
    Intent opened = shadowOf(ndr).getNextStartedActivityForResult().intent;
    assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    ListPreference station = (ListPreference) ((PreferenceActivity) settings).findPreference("pref_default_station_string");
    assertEquals("Sender Eins", station.getSummary().toString());
    // Values arrive as strings, the form a ListPreference keeps. The listener must store an int
    // and update the summary.
    choose(station, "28446");
    assertEquals(28446, App.preferences.getInt("pref_default_station", 0));
    assertEquals("Sender Jung", station.getSummary().toString());
    ListPreference startMode = (ListPreference) settings.findPreference("pref_startmode_string");
    choose(startMode, "2");
    assertEquals(2, App.preferences.getInt("pref_startmode", 0));
    assertEquals("Nachrichten", startMode.getSummary().toString());
    for (String key : new String[] {"pref_favorites_autostart", "pref_favorties_shake", "pref_resumestream"}) {
      assertTrue(choose(settings.findPreference(key), true));
      assertTrue(key, App.preferences.getBoolean(key, false));
    }

    CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("pref_push_notifications");
    // For push, the listener refuses the change and asks first. Only the positive answer then
    // stores true and checks the box.
    assertFalse(choose(push, true));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertFalse(App.preferences.getBoolean("pref_push_notifications", false));
    assertFalse(push.isChecked());
    assertFalse(choose(push, true));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertTrue(App.preferences.getBoolean("pref_push_notifications", false));
    assertTrue(push.isChecked());

    // The settings' result code is passed back as the activity would receive it. The main screen
    // must then move to the new default station, at index 3.
    shadowOf(ndr).receiveResult(opened, shadowOf(settings).getResultCode(), null);
    settle();
    assertEquals(PageController.getPosition(3), pager(ndr).getCurrentItem());
  }

  @Test
  public void backGoesToTheBackListenerFirst() throws Exception {
    NDR ndr = start(28438);
    ndr.changeView(R.id.news);
    settleUntilListed(ndr, R.id.news_list);
    ListView headlines = page(ndr).findViewById(R.id.news_list);
    // Opens the first headline's detail without a touch.
    headlines.performItemClick(headlines.getChildAt(0), 0, 0);
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.news_detail_view).getVisibility());

    // The open detail takes the back press: the detail closes and the activity stays.
    ndr.onBackPressed();
    assertFalse(ndr.isFinishing());
    assertEquals(View.GONE, page(ndr).findViewById(R.id.news_detail_view).getVisibility());
    // Opens the detail again with a real tap on the row, so the list's touch handling is exercised
    // too.
    tap(onScreen(headlines, 0));
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.news_detail_view).getVisibility());

    // Leaving for the live view, the news page no longer takes the back press, so the next one
    // reaches the activity and it finishes.
    tap(ndr.findViewById(R.id.radiolive));
    settle();
    ndr.onBackPressed();
    assertTrue("the news that went handle back no more", ndr.isFinishing());
  }
}
