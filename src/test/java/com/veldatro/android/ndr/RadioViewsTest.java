/*
 * Robolectric tests that drive the app's main activity through the views next to live radio:
 * on-demand podcasts and channels, the player bar, news, weather, traffic, contact, the favorites
 * list, and the start settings. Each test starts the activity for a station id with NDRTest.start
 * against a stub content server, then waits on NDRTest.settle or settleUntilListed before
 * asserting. Player keeps its state in static members shared by every view, so the tests read it
 * from Player directly and tearDown stops it along with the server. The helpers below tap visible
 * rows, type into search fields and answer the latest alert dialog.
 */
package com.veldatro.android.ndr;

import static android.os.Looper.getMainLooper;
import static com.veldatro.android.ndr.NDRTest.media;
import static com.veldatro.android.ndr.NDRTest.page;
import static com.veldatro.android.ndr.NDRTest.settle;
import static com.veldatro.android.ndr.NDRTest.start;
import static com.veldatro.android.ndr.NDRTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Favorites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import stubs.ContentServer;

/** The views beside live radio, the favorites and the settings, on a phone screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioViewsTest {
  /**
   * Stub server that answers the app's API calls; a fresh one is made before each test, and the
   * on-demand test stops it early to make a load fail.
   */
  ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = NDRTest.serve();
  }

  @After
  public void tearDown() {
    // Player's state is static and outlives the activity, so it must be stopped here or a stream
    // from one test would still be playing in the next.
    Player.stop();
    server.stop();
  }

  /** A finger's tap on the row on screen. */
  static void click(ListView list, int position) {
    // Goes through the row view laid out on screen, so the list's own touch handling decides which
    // item was hit, unlike calling the adapter or performItemClick.
    NDRTest.tap(NDRTest.onScreen(list, position));
  }

  /** Types the text into the search field and presses the keyboard's action key: the action that the field offers. */
  static void keyboardSearch(View view, int field, String text) {
    ((EditText) view.findViewById(field)).setText(text);
    // onCreateInputConnection fills this EditorInfo with the field's imeOptions, which is how the
    // test learns which action key the keyboard would show.
    EditorInfo offered = new EditorInfo();
    // Masking with IME_MASK_ACTION drops the flag bits and keeps only the action id, for example
    // IME_ACTION_SEARCH, which is then sent as if that key were pressed.
    view.findViewById(field).onCreateInputConnection(offered).performEditorAction(offered.imeOptions & EditorInfo.IME_MASK_ACTION);
  }

  /** Types the text into the search field and taps its button. */
  static void search(View view, int field, int button, String text) {
    ((EditText) view.findViewById(field)).setText(text);
    // A plain click on the button, not a touch through the screen path used by click.
    view.findViewById(button).performClick();
  }

  static View row(ListView list, int position) {
    // Builds a new view for the row with no recycled view, so it reads adapter data even for rows
    // off screen; it is not the view on screen, so tapping it would not reach the list.
    return list.getAdapter().getView(position, null, list);
  }

  static void answer(int button) {
    // Acts on the most recent dialog only, so the dialog to answer must be the last one shown.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Runs the work the button posts to the main thread, such as removing and saving a favorite,
    // before the caller asserts.
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void onDemandListsPlaysAndKeepsFavorites() throws Exception {
    NDR ndr = start(28439);
    ndr.changeView(R.id.ondemand);
    // Waits until the podcast list has rows, because the first page arrives from the stub server
    // asynchronously.
    NDRTest.settleUntilListed(ndr, R.id.list_podcasts);
    ListView podcasts = page(ndr).findViewById(R.id.list_podcasts);
    assertEquals("Aktuelle Nachrichten", text(row(podcasts, 0), R.id.name));
    assertEquals("Aktuelle Nachrichten, Folge 5", text(row(podcasts, 0), R.id.description));

    // Row 1 is podcast 2979; on a phone its items open in a panel inside the same page.
    click(podcasts, 1);
    settle();
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.podcast_items_phone).getVisibility());
    assertEquals("Das Gespräch", text(page(ndr), R.id.header_podcast_title));
    ListView items = page(ndr).findViewById(R.id.list_podcast_items_phone);
    assertEquals("all the podcast's items", 5, items.getAdapter().getCount());
    // A positive height shows the items list was laid out and visible, not only filled with data.
    assertTrue(items.getHeight() > 0);
    // The link comes from the same API the app calls, page 1 of podcast 2979, so the media
    // registered next is the one the app will load.
    String link = App.api.getPodcast(28439, 2979, 1).getPodcastItems().get(0).getLink();
    media(link, 60000);
    MediaPlayer[] podcastPlayer = new MediaPlayer[1];
    // The listener keeps the MediaPlayer that the app creates; a one-element array lets the lambda
    // store it, and the listener is cleared at once so later players are not caught.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> podcastPlayer[0] = player);
    click(items, 0);
    settle();
    ShadowMediaPlayer.setCreateListener(null);
    assertEquals(Player.Type.PODCAST, Player.type);
    assertTrue(Player.isPlaying());
    assertEquals("Das Gespräch", text(page(ndr), R.id.player_station));
    Player.pause();
    Player.stop();
    // Stopping after a pause must still release the player, so its shadow reaches END.
    assertEquals("a paused podcast's player is released", ShadowMediaPlayer.State.END, shadowOf(podcastPlayer[0]).getState());
    Thread.sleep(500);
    // The half-second sleep gives the named timer thread time to end before all live threads are
    // checked for it.
    assertTrue("and its fade-out timer ends", Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Player FadeOut Timer")));
    // Back first closes the items panel; the activity must not finish.
    ndr.onBackPressed();
    assertEquals(View.GONE, page(ndr).findViewById(R.id.podcast_items_phone).getVisibility());
    assertFalse(ndr.isFinishing());

    // The first tap on the star adds the favorite with no dialog; the second tap asks for
    // confirmation, and only Ja removes it.
    NDRTest.tap(NDRTest.onScreen(podcasts, 1).findViewById(R.id.favorite));
    assertTrue(App.favorites.contains(Favorite.ObjectType.Podcast, 2979));
    NDRTest.tap(NDRTest.onScreen(podcasts, 1).findViewById(R.id.favorite));
    answer(DialogInterface.BUTTON_POSITIVE);
    assertFalse(App.favorites.contains(Favorite.ObjectType.Podcast, 2979));
    // Loading again from storage checks that the removal was saved, not only changed in memory.
    assertFalse("Ja saves", Favorites.loadFromStorage().contains(Favorite.ObjectType.Podcast, 2979));
    assertEquals(R.drawable.star_empty_dark,
        shadowOf(((ImageView) NDRTest.onScreen(podcasts, 1).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());

    page(ndr).findViewById(R.id.btn_channels).performClick();
    settle();
    ListView channels = page(ndr).findViewById(R.id.list_channels);
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.tab_channels).getVisibility());
    assertEquals("Sender Info Kanal 1", text(row(channels, 0), R.id.name));
    // Live channels are registered with a length of -1, unlike the podcasts' 60000 ms.
    media(App.api.getLiveStream(28439).getWebChannels().get(0).getStreamURL(), -1);
    click(channels, 0);
    settle();
    assertEquals(Player.Type.CHANNEL, Player.type);
    assertTrue(Player.isPlaying());
    NDRTest.tap(NDRTest.onScreen(channels, 0).findViewById(R.id.favorite));
    // Channel favorites are keyed by a string id rather than a number.
    assertTrue(App.favorites.contains(Favorite.ObjectType.Channel, "info-kanal-1"));
    NDRTest.tap(NDRTest.onScreen(channels, 0).findViewById(R.id.favorite));
    answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals(R.drawable.star_empty_dark,
        shadowOf(((ImageView) NDRTest.onScreen(channels, 0).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());

    page(ndr).findViewById(R.id.btn_podcasts).performClick();
    // With the server stopped, opening podcast 0 must fail; the loading indicator still has to go
    // and the items list stays empty.
    server.stop();
    click(podcasts, 0);
    settle();
    assertEquals("a failed load ends", View.GONE, page(ndr).findViewById(R.id.list_podcast_items_loading).getVisibility());
    assertEquals(0, items.getAdapter().getCount());
  }

  @Test
  public void thePlayerBarShowsDetailsAndOpensTheContent() throws Exception {
    NDR ndr = start(28438);
    media(App.api.getLiveStream(28445).getWebChannels().get(1).getStreamURL(), -1);
    // Plays channel 2 of station 28445 while the activity shows station 28438, so the bar's
    // details come from the player, not the page.
    Player.start(App.api.getLiveStream(28445).getWebChannels().get(1), 28445);
    settle();
    View bar = page(ndr);
    assertEquals(View.VISIBLE, bar.findViewById(R.id.player_details).getVisibility());
    assertEquals("Sender Kultur Kanal 2", text(bar, R.id.player_detail_title));
    assertEquals("Der Webkanal 2 von Sender Kultur.", text(bar, R.id.player_detail_description));
    assertEquals("Webradio", text(bar, R.id.player_detail_date));

    // Tapping the details opens the channel's content: the pager moves to PageController's
    // position for index 2 and the on-demand view shows its channels tab.
    bar.findViewById(R.id.player_details).performClick();
    NDRTest.settleUntilListed(ndr, R.id.list_channels);
    assertEquals(PageController.getPosition(2), NDRTest.pager(ndr).getCurrentItem());
    assertEquals(R.id.ondemand, ndr.currentTabletView);
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.tab_channels).getVisibility());
  }

  @Test
  public void newsShowsHeadlinesTextAndTeasers() throws Exception {
    NDR ndr = start(28438);
    ndr.changeView(R.id.news);
    NDRTest.settleUntilListed(ndr, R.id.news_list);
    View news = page(ndr);
    ListView headlines = news.findViewById(R.id.news_list);
    assertEquals("Neue Fähre für die Inseln", text(row(headlines, 0), R.id.news_headline));
    assertEquals("Wetter in Hamburg", text(news, R.id.weather_city));
    assertEquals("2° / 8°", text(news, R.id.weather_temperature));
    assertEquals("Regenrisiko 40 %", text(news, R.id.weather_precipitation));

    // Headline 2 opens its detail with four further headlines; back returns to the list.
    click(headlines, 2);
    assertEquals("Sturmwarnung für die Küste", text(news, R.id.news_detail_headline));
    assertEquals(4, ((ListView) news.findViewById(R.id.more_news_list)).getAdapter().getCount());
    ndr.onBackPressed();
    assertEquals(View.VISIBLE, news.findViewById(R.id.news_view).getVisibility());

    // The weather tile switches to the weather view, so the news view is opened again before
    // trying the traffic tile.
    news.findViewById(R.id.weather).performClick();
    assertEquals(R.id.menu_weather, ndr.currentTabletView);
    ndr.changeView(R.id.news);
    NDRTest.settleUntilListed(ndr, R.id.news_list);
    page(ndr).findViewById(R.id.traffic).performClick();
    assertEquals(R.id.menu_traffic, ndr.currentTabletView);
  }

  @Test
  public void weatherListsTheForecastAndSearches() throws Exception {
    NDR ndr = start(28438);
    ndr.changeView(R.id.menu_weather);
    NDRTest.settleUntilListed(ndr, R.id.weather_list);
    View weather = page(ndr);
    ListView days = weather.findViewById(R.id.weather_list);
    assertEquals(4, days.getAdapter().getCount());
    assertEquals("Heute", text(row(days, 0), R.id.weather_date));
    assertEquals("Morgen", text(row(days, 1), R.id.weather_date));
    assertEquals("2° bis 8°, Regen 40 %", text(row(days, 0), R.id.weather_forecast));
    // No update indicator is shown once the first load is done.
    assertEquals(View.GONE, weather.findViewById(R.id.wheather_list_updating).getVisibility());

    // The Kiel search is sent through the keyboard's action key, not the button.
    keyboardSearch(weather, R.id.weather_search_string, "Kiel");
    settle();
    assertEquals("Kiel", text(row(days, 0), R.id.weather_city));

    // A query of a single space brings back Hamburg, the city listed before any search.
    search(weather, R.id.weather_search_string, R.id.weather_button_search, " ");
    settle();
    assertEquals("Hamburg", text(row(days, 0), R.id.weather_city));

    // An unknown place shows the empty notice while the list keeps its previous Hamburg rows.
    search(weather, R.id.weather_search_string, R.id.weather_button_search, "Atlantis");
    settle();
    assertEquals(View.VISIBLE, weather.findViewById(R.id.wheather_list_empty).getVisibility());
    assertEquals("Hamburg", text(row(days, 0), R.id.weather_city));
  }

  @Test
  public void trafficHasTabsAndSearches() throws Exception {
    NDR ndr = start(28438);
    ndr.changeView(R.id.menu_traffic);
    NDRTest.settleUntilListed(ndr, R.id.traffic_highway_list);
    View traffic = page(ndr);
    ListView highway = traffic.findViewById(R.id.traffic_highway_list);
    assertEquals(3, highway.getAdapter().getCount());
    traffic.findViewById(R.id.btn_street).performClick();
    assertEquals(View.VISIBLE, traffic.findViewById(R.id.tab_street).getVisibility());
    assertEquals(View.GONE, traffic.findViewById(R.id.tab_highway).getVisibility());
    assertEquals(2, ((ListView) traffic.findViewById(R.id.traffic_street_list)).getAdapter().getCount());

    // The search filters both tabs (one street entry, no highway entries) and leaves the street
    // tab chosen.
    keyboardSearch(traffic, R.id.traffice_search_string, "Husum");
    settle();
    assertEquals("the tab chosen stays", View.VISIBLE, traffic.findViewById(R.id.tab_street).getVisibility());
    assertEquals(1, ((ListView) traffic.findViewById(R.id.traffic_street_list)).getAdapter().getCount());
    assertEquals(0, ((ListView) traffic.findViewById(R.id.traffic_highway_list)).getAdapter().getCount());

    // With a location set, an empty search lists the reports near that point, one highway entry
    // around Kiel.
    App.currentLocation = NDRTest.location(54.32, 10.14);
    search(traffic, R.id.traffice_search_string, R.id.traffice_button_search, "");
    settle();
    traffic.findViewById(R.id.btn_highway).performClick();
    ListView near = traffic.findViewById(R.id.traffic_highway_list);
    assertEquals("near Kiel", 1, near.getAdapter().getCount());

    // A place with no reports shows the empty notice.
    search(traffic, R.id.traffice_search_string, R.id.traffice_button_search, "Mondstraße");
    settle();
    assertEquals(View.VISIBLE, traffic.findViewById(R.id.traffic_empty).getVisibility());
  }

  @Test
  public void contactGoesFromTypesToEntriesAndActs() throws Exception {
    NDR ndr = start(28438);
    ndr.changeView(R.id.menu_contact);
    NDRTest.settleUntilListed(ndr, R.id.list_contact);
    View contact = page(ndr);
    ListView list = contact.findViewById(R.id.list_contact);
    assertEquals(4, list.getAdapter().getCount());
    assertEquals("Rufen Sie uns an!", text(row(list, 0), R.id.text));

    // Tapping a type replaces the types with that type's entries in the same list; back brings the
    // types again.
    click(list, 0);
    assertEquals("Telefon", text(contact, R.id.contact_headline));
    assertEquals(2, list.getAdapter().getCount());
    click(list, 1);
    // getNextStartedActivity takes the intent off the queue, so each later check sees only the
    // intent started after it.
    Intent call = shadowOf(ndr).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:040 567838", call.getData().toString());

    ndr.onBackPressed();
    assertEquals("Kontakt", text(contact, R.id.contact_headline));
    click(list, 1);
    click(list, 0);
    // The mail entry is wrapped in a chooser; the inner intent carries the address and the
    // message/rfc822 type.
    Intent chooser = shadowOf(ndr).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("redaktion@eins.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("mail apps take it", "message/rfc822", mail.getType());

    ndr.onBackPressed();
    click(list, 2);
    click(list, 0);
    // The third type's first entry opens a web link with ACTION_VIEW.
    Intent twitter = shadowOf(ndr).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, twitter.getAction());
    assertEquals("https://twitter.example/sender_eins", twitter.getDataString());
  }

  @Test
  public void myRadioPlaysReordersAndDeletesFavorites() throws Exception {
    App.favorites.add(Favorite.ObjectType.Station, 28445, "Sender Kultur").stationId = 28445;
    App.favorites.add(Favorite.ObjectType.Station, 28446, "Sender Jung").stationId = 28446;
    NDR ndr = start(28438);
    ndr.changeView(R.id.myradio);
    NDRTest.settleUntilListed(ndr, R.id.list_my_radio);
    ListView list = page(ndr).findViewById(R.id.list_my_radio);
    // Three rows: the news entry in row 0 plus the two stations added above.
    assertEquals(3, list.getAdapter().getCount());
    // Opening My Radio refreshes the station favorite's details, setting lastUpdate and the image;
    // the value is kept to check the refresh limit later.
    long refreshed = App.favorites.get(1).lastUpdate;
    assertNotEquals(0, refreshed);
    assertTrue(App.favorites.get(1).image.endsWith("/images/kultur.png"));

    NDRTest.tap(NDRTest.onScreen(list, 0).findViewById(R.id.favorite));
    // Tapping the star on the news entry opens no dialog.
    assertNull("the news entry is read-only", ShadowAlertDialog.getLatestAlertDialog());

    click(list, 2);
    settle();
    assertEquals(28446, Player.stationId);
    assertTrue(Player.isPlaying());

    // Dragging row 2 onto row 0 moves Sender Jung first; order numbers start at 1, so the first
    // favorite gets 1 and the third gets 3, and the new order is saved.
    NDRTest.drag(NDRTest.onScreen(list, 2), NDRTest.onScreen(list, 0));
    assertEquals("Sender Jung", App.favorites.get(0).name);
    assertEquals(1, App.favorites.get(0).order);
    assertEquals(3, App.favorites.get(2).order);
    assertEquals("Sender Jung", Favorites.loadFromStorage().get(0).name);

    // Row 0 is now Sender Jung; after Ja, two favorites remain in memory and in storage, the news
    // entry among them.
    NDRTest.tap(NDRTest.onScreen(list, 0).findViewById(R.id.favorite));
    answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals(2, App.favorites.size());
    assertEquals(2, Favorites.loadFromStorage().size());

    ndr.changeView(R.id.myradio);
    NDRTest.settleUntilListed(ndr, R.id.list_my_radio);
    // Opening the view again within a minute leaves lastUpdate unchanged.
    assertEquals("refreshed at most once a minute", refreshed, App.favorites.get(1).lastUpdate);

    media(App.api.getCurrentNews().getPodcastItems().get(0).getLink(), 60000);
    click(page(ndr).findViewById(R.id.list_my_radio), 0);
    settle();
    NDRTest.tap(page(ndr).findViewById(R.id.player_details));
    // The news entry has no station view, so tapping the player details keeps My Radio open.
    assertEquals("the news has no station's view", R.id.myradio, ndr.currentTabletView);
  }

  @Test
  public void theFavoritesPlayOneAfterAnother() throws Exception {
    Favorite station = App.favorites.add(Favorite.ObjectType.Station, 28445, "Sender Kultur");
    station.stationId = 28445;
    String news = App.api.getCurrentNews().getPodcastItems().get(0).getLink();
    media(news, 1000);
    NDR ndr = start(28438);
    // Plays favorite 0, the news podcast, registered with a length of 1000 ms; idling two seconds
    // lets it end so the next favorite, station 28445, starts.
    Player.start(0);
    settle();
    assertEquals(Player.Type.PODCAST, Player.type);
    shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    settle();
    assertEquals("the next favorite", Player.Type.LIVESTREAM, Player.type);
    assertEquals(28445, Player.stationId);

    String podcast = App.api.getPodcast(28438, 2101, 1).getPodcastItems().get(0).getLink();
    media(podcast, 1000);
    Player.start(App.api.getPodcast(28438, 2101, 1).getPodcastItems().get(0), App.api.getPodcast(28438, 2101, 1), 28438);
    settle();
    shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    settle();
    // A podcast started outside the favorites is not followed by anything while pref_resumestream
    // is off.
    assertFalse("without pref_resumestream nothing follows", Player.isPlaying());
    assertEquals(Player.Type.PODCAST, Player.type);

    // With pref_resumestream on, the end of the same podcast starts the last station played,
    // 28445, again.
    App.preferences.edit().putBoolean("pref_resumestream", true).commit();
    Player.start(App.api.getPodcast(28438, 2101, 1).getPodcastItems().get(0), App.api.getPodcast(28438, 2101, 1), 28438);
    settle();
    shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    settle();
    assertEquals("the last station again", 28445, Player.stationId);
    assertEquals(Player.Type.LIVESTREAM, Player.type);
  }

  @Test
  public void theStartSettingsTakeEffect() throws Exception {
    // Start mode 2 opens the news view; autostart plays the favorites from the news entry; the
    // shake key is used with its spelling as it stands.
    App.preferences.edit().putInt("pref_startmode", 2).putBoolean("pref_favorites_autostart", true)
        .putBoolean("pref_favorties_shake", true).commit();
    App.favorites.add(Favorite.ObjectType.Station, 28446, "Sender Jung").stationId = 28446;
    App.favorites.add(Favorite.ObjectType.Station, 28445, "Sender Kultur").stationId = 28445;
    media(App.api.getCurrentNews().getPodcastItems().get(0).getLink(), 60000);
    // The host's part: the device has an accelerometer.
    SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    // The accelerometer is added before the activity starts, so it exists when the app looks for
    // it.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    NDR ndr = start(28438);
    assertEquals(R.id.news, ndr.currentTabletView);
    assertEquals("the favorites start", Player.Type.PODCAST, Player.type);

    ndr.changeView(R.id.myradio);
    NDRTest.settleUntilListed(ndr, R.id.list_my_radio);
    // Row 1 is Sender Jung; a shake then skips to the next favorite, Sender Kultur.
    click(page(ndr).findViewById(R.id.list_my_radio), 1);
    settle();
    NDRTest.shake(shadowOf(sensors), accelerometer);
    settle();
    assertEquals("the favorite after the one that plays", Player.Type.LIVESTREAM, Player.type);
    assertEquals(28445, Player.stationId);
  }

  @Test
  public void theLocationComesFromTheDevice() throws Exception {
    // Clearing the location makes the app depend on the device's fix, and GPS is enabled before
    // start.
    App.currentLocation = null;
    LocationManager locations = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    NDR ndr = start(28438);
    Location kiel = NDRTest.location(54.32, 10.14);
    kiel.setProvider(LocationManager.GPS_PROVIDER);
    shadowOf(locations).simulateLocation(kiel);
    // Idling delivers the simulated fix to the app's listener on the main thread.
    shadowOf(getMainLooper()).idle();
    assertEquals(54.32, App.currentLocation.getLatitude(), 0.001);

    ndr.changeView(R.id.news);
    NDRTest.settleUntilListed(ndr, R.id.news_list);
    // The news view's weather now uses the device's location, Kiel.
    assertEquals("Wetter in Kiel", text(page(ndr), R.id.weather_city));
  }
}
