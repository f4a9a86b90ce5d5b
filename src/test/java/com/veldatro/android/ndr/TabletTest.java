/*
 * Drives the tablet layout of the radio app under Robolectric. Each test starts the activity on a
 * station through NDRTest and switches its tablet views with choose. It then measures panels
 * through their layout params or their positions in the window. choose waits until PageController
 * reports a current page, and animate runs a second of main-looper time so layout changes have
 * finished before anything is read. Every test gets its own ContentServer, and tearDown stops the
 * player before that server.
 */
package com.veldatro.android.ndr;

import static android.os.Looper.getMainLooper;
import static com.veldatro.android.ndr.NDRTest.page;
import static com.veldatro.android.ndr.NDRTest.settle;
import static com.veldatro.android.ndr.NDRTest.start;
import static com.veldatro.android.ndr.NDRTest.text;
import static com.veldatro.android.ndr.NDRTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.veldatro.android.ndr.api.API;
import com.veldatro.android.ndr.models.News;
import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.ndr.models.WebChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import stubs.ContentServer;

/** The radio app on a tablet of 800 x 1280 dp, the screen that Page's fixed sizes are made for: station info beside the content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-xlarge-port")
public class TabletTest {
  /**
   * Started fresh for each test by NDRTest.serve and stopped in tearDown; its base address is what
   * the replacement API in the first test is built on.
   */
  ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = NDRTest.serve();
  }

  @After
  public void tearDown() {
    // Player is stopped through a static call, so playback begun by playChannel ends here, before
    // the server goes down.
    Player.stop();
    server.stop();
  }

  static Page current(NDR ndr) {
    // The page the pager's PageController holds now; it can be null while a view is still being
    // built, which is why choose waits on it.
    return ((PageController) NDRTest.pager(ndr).getAdapter()).getCurrentPage();
  }

  static void animate() {
    // One second of main-looper time lets work posted by a tap, such as divider animations, run to
    // its end, so layout params read afterwards hold their final sizes.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Taps the action bar's button of the view, or "more" and the menu's row. */
  static void choose(NDR ndr, int view) throws InterruptedException {
    // A view whose button is not in the action bar is looked up among the rows of the "more" popup
    // instead.
    View button = ndr.findViewById(R.id.actionbar).findViewById(view);
    if (button != null) {
      tap(button);
    } else {
      tap(ndr.findViewById(R.id.more));
      PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
      // Walks the popup's items until one has the wanted id; an id found in neither place makes
      // getItem run past the last row, which ends the test with an exception.
      int row = 0;
      while (more.getMenu().getItem(row).getItemId() != view) {
        row++;
      }
      tap(NDRTest.onScreen(more.getMenuListView(), row));
    }
    // Waits until the new page exists, then settles whatever else it started, so callers can read
    // page(ndr) right away.
    NDRTest.settleUntil(() -> current(ndr) != null);
    settle();
  }

  /** The top or bottom of the view on screen. */
  static int top(View view) {
    // getLocationInWindow fills x and y, and only y is used: a view 40 px below the window's top
    // gives 40.
    int[] at = new int[2];
    view.getLocationInWindow(at);
    return at[1];
  }

  static int bottom(View view) {
    // Adds the height to the top: a view at 40 that is 60 high ends at 100.
    return top(view) + view.getHeight();
  }

  /** Plays a channel of the station: the player detail panel opens. */
  static void playChannel(int station) throws Exception {
    // Takes the station's first web channel and registers its stream URL with NDRTest.media before
    // Player.start, so the player finds media for that URL; settle and animate then let the detail
    // panel open.
    WebChannel channel = App.api.getLiveStream(station).getWebChannels().get(0);
    NDRTest.media(channel.getStreamURL(), -1);
    Player.start(channel, station);
    settle();
    animate();
  }

  @Test
  public void everyViewShowsStationInfoBesideItsContent() throws Exception {
    // The class qualifiers must make the app see a tablet, or nothing below exercises the tablet
    // layout.
    assertTrue(App.isTablet);
    NDR ndr = start(28438);
    tap(page(ndr).findViewById(R.id.btn_program));
    // The list holds views whose buttons may be in the action bar or in the popup; choose handles
    // both.
    for (int view : new int[] {R.id.ondemand, R.id.news, R.id.myradio, R.id.menu_weather, R.id.menu_traffic, R.id.menu_contact}) {
      choose(ndr, view);
      assertEquals(view, ndr.currentTabletView);
      View page = page(ndr);
      // The first child of alpha is the station info, which must keep its controls and its
      // programme tab on every view.
      View info = ((ViewGroup) page.findViewById(R.id.alpha)).getChildAt(0);
      assertNotNull(info.findViewById(R.id.show_controls));
      assertEquals("the programme tab is kept", View.VISIBLE, info.findViewById(R.id.tab_program).getVisibility());
      assertEquals(View.VISIBLE, page.findViewById(R.id.beta).getVisibility());
      // beta's first child must hold views, so the content was filled in and not just made
      // visible.
      assertTrue(((ViewGroup) ((ViewGroup) page.findViewById(R.id.beta)).getChildAt(0)).getChildCount() > 0);
    }

    // Clearing the log first means the check below sees only what this news selection logged.
    ShadowLog.clear();
    choose(ndr, R.id.news);
    NDRTest.settleUntilListed(ndr, R.id.news_list);
    assertTrue("the news page fails nowhere", ShadowLog.getLogsForTag("NullPointerException").isEmpty());
    View news = page(ndr);
    assertEquals(View.VISIBLE, news.findViewById(R.id.news_view).getVisibility());
    assertEquals(View.VISIBLE, news.findViewById(R.id.news_detail_view).getVisibility());
    assertEquals("Neue Fähre für die Inseln", text(news, R.id.news_detail_headline));
    ListView headlines = news.findViewById(R.id.news_list);
    RadioViewsTest.click(headlines, 1);
    assertEquals("Stadtbibliothek verlängert Öffnungszeiten", text(news, R.id.news_detail_headline));
    // A fresh row view, built with no view to reuse, still carries the selection colour, so the
    // adapter itself keeps track of the clicked row.
    View marked = headlines.getAdapter().getView(1, null, headlines);
    assertEquals(ndr.getResources().getColor(R.color.list_selection),
        ((ColorDrawable) marked.findViewById(R.id.newsListItem).getBackground()).getColor());
    // App.api is swapped for one whose getNews returns an empty News, to see that the loading
    // indicator is hidden when there is nothing to show.
    App.api = new API(server.base()) {
      @Override
      public News getNews() {
        return new News();
      }
    };
    choose(ndr, R.id.news);
    assertEquals("no news shows too", View.GONE, page(ndr).findViewById(R.id.news_loading).getVisibility());

    choose(ndr, R.id.ondemand);
    NDRTest.settleUntilListed(ndr, R.id.list_podcast_items_tablet);
    ListView items = page(ndr).findViewById(R.id.list_podcast_items_tablet);
    // The tablet shows the podcast list and the items of the chosen podcast at the same time.
    assertEquals("all the podcast's items", 5, items.getAdapter().getCount());
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.list_podcasts).getVisibility());
  }

  @Test
  public void theDividerTogglesFullscreenStationInfo() throws Exception {
    NDR ndr = start(28438);
    View page = page(ndr);
    // The height before the tap is the normal split, which the second tap must restore exactly.
    int split = page.findViewById(R.id.alpha_and_player).getLayoutParams().height;
    tap(page.findViewById(R.id.layout_divider));
    animate();
    assertTrue(ndr.stationInfoFullscreen);
    // Fullscreen station info means a zero-height content container and a taller alpha_and_player.
    assertEquals(0, page.findViewById(R.id.beta_container).getLayoutParams().height);
    assertTrue(page.findViewById(R.id.alpha_and_player).getLayoutParams().height > split);

    // Switching to news rebuilds the page, so from here on each lookup goes through page(ndr)
    // rather than the old reference.
    choose(ndr, R.id.news);
    assertEquals("a rebuilt page keeps the state", 0, page(ndr).findViewById(R.id.beta_container).getLayoutParams().height);
    tap(page(ndr).findViewById(R.id.layout_divider));
    animate();
    assertEquals(split, page(ndr).findViewById(R.id.alpha_and_player).getLayoutParams().height);
    assertNotEquals(0, page(ndr).findViewById(R.id.beta_container).getLayoutParams().height);
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
  public void inLandscapeTheDividerWidensStationInfo() throws Exception {
    NDR ndr = start(28438);
    View page = page(ndr);
    playChannel(28438);
    assertTrue("the image is below the text", top(page.findViewById(R.id.player_detail_image))
        >= bottom(page.findViewById(R.id.player_detail_item_description)));
    assertEquals(page.findViewById(R.id.player_detail).getWidth(), page.findViewById(R.id.player_detail_image).getWidth());
    int split = page.findViewById(R.id.alpha_and_player).getLayoutParams().width;
    tap(page.findViewById(R.id.layout_divider_land));
    animate();
    assertTrue(ndr.stationInfoFullscreen);
    assertTrue(page.findViewById(R.id.alpha_and_player).getLayoutParams().width > split);
    tap(page.findViewById(R.id.layout_divider_land));
    animate();
    assertEquals(split, page.findViewById(R.id.alpha_and_player).getLayoutParams().width);
    // After the round trip, the image still sits below the close bar.
    assertTrue(top(page.findViewById(R.id.player_detail_image)) >= bottom(page.findViewById(R.id.close_bar)));
  }

  @Test
  public void thePlayerDetailPanelOpensForContentAndCloses() throws Exception {
    // APITest shows that station 28445 has two web channels; playChannel plays the first.
    NDR ndr = start(28445);
    playChannel(28445);
    View page = page(ndr);
    assertTrue(current(ndr).playerDetailsVisible);
    // While details are open, alpha is collapsed to height 0 and the detail panel takes its space.
    assertEquals(0, page.findViewById(R.id.alpha).getLayoutParams().height);
    assertNotEquals(0, page.findViewById(R.id.player_detail).getLayoutParams().height);
    assertEquals("Sender Kultur Kanal 1", text(page, R.id.player_detail_title));

    // Toggling the divider twice returns to the normal split, which is the state the close-bar
    // check is made in.
    tap(page.findViewById(R.id.layout_divider));
    animate();
    tap(page.findViewById(R.id.layout_divider));
    animate();
    assertTrue("the close bar stays above the content", top(page.findViewById(R.id.player_detail_image))
        >= bottom(page.findViewById(R.id.close_bar)));

    // Closing the panel swaps the heights back: the detail panel goes to 0 and alpha opens again.
    tap(page.findViewById(R.id.close_bar));
    animate();
    assertEquals(0, page.findViewById(R.id.player_detail).getLayoutParams().height);
    assertNotEquals(0, page.findViewById(R.id.alpha).getLayoutParams().height);

    // Tapping player_details leads to the on-demand view with the channel tab shown, once the
    // channel list is filled.
    tap(page.findViewById(R.id.player_details));
    NDRTest.settleUntilListed(ndr, R.id.list_channels);
    assertEquals(R.id.ondemand, ndr.currentTabletView);
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.tab_channels).getVisibility());
  }
}
