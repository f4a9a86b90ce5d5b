package com.veldatro.android.ndr;

import static android.os.Looper.getMainLooper;
import static com.veldatro.android.ndr.NDRTest.page;
import static com.veldatro.android.ndr.NDRTest.settle;
import static com.veldatro.android.ndr.NDRTest.start;
import static com.veldatro.android.ndr.NDRTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.ndr.models.WebChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.ContentServer;

/** The radio app on a tablet: station info beside the content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class TabletTest {
  ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = NDRTest.serve();
  }

  @After
  public void tearDown() {
    Player.stop();
    server.stop();
  }

  static Page current(NDR ndr) {
    return ((PageController) NDRTest.pager(ndr).getAdapter()).getCurrentPage();
  }

  static void animate() {
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void everyViewShowsStationInfoBesideItsContent() throws Exception {
    assertTrue(App.isTablet);
    NDR ndr = start(28438);
    ndr.setStationInfoFragmentTab(2);
    for (int view : new int[] {R.id.ondemand, R.id.news, R.id.myradio, R.id.menu_weather, R.id.menu_traffic, R.id.menu_contact}) {
      ndr.changeView(view);
      NDRTest.settleUntil(() -> current(ndr) != null);
      settle();
      View page = page(ndr);
      View info = ((ViewGroup) page.findViewById(R.id.alpha)).getChildAt(0);
      assertNotNull(info.findViewById(R.id.show_controls));
      assertEquals("the programme tab is kept", View.VISIBLE, info.findViewById(R.id.tab_program).getVisibility());
      assertEquals(View.VISIBLE, page.findViewById(R.id.beta).getVisibility());
      assertTrue(((ViewGroup) ((ViewGroup) page.findViewById(R.id.beta)).getChildAt(0)).getChildCount() > 0);
    }

    ndr.changeView(R.id.news);
    NDRTest.settleUntilListed(ndr, R.id.news_list);
    View news = page(ndr);
    assertEquals(View.VISIBLE, news.findViewById(R.id.news_view).getVisibility());
    assertEquals(View.VISIBLE, news.findViewById(R.id.news_detail_view).getVisibility());
    assertEquals("Neue Fähre für die Inseln", text(news, R.id.news_detail_headline));
    ListView headlines = news.findViewById(R.id.news_list);
    headlines.performItemClick(null, 1, 1);
    assertEquals("Stadtbibliothek verlängert Öffnungszeiten", text(news, R.id.news_detail_headline));
    View marked = headlines.getAdapter().getView(1, null, headlines);
    assertEquals(ndr.getResources().getColor(R.color.list_selection),
        ((ColorDrawable) marked.findViewById(R.id.newsListItem).getBackground()).getColor());

    ndr.changeView(R.id.ondemand);
    NDRTest.settleUntilListed(ndr, R.id.list_podcast_items_tablet);
    ListView items = page(ndr).findViewById(R.id.list_podcast_items_tablet);
    assertEquals("all the podcast's items", 5, items.getAdapter().getCount());
    assertEquals(View.VISIBLE, page(ndr).findViewById(R.id.list_podcasts).getVisibility());
  }

  @Test
  public void theDividerTogglesFullscreenStationInfo() throws Exception {
    NDR ndr = start(28438);
    View page = page(ndr);
    int split = page.findViewById(R.id.alpha_and_player).getLayoutParams().height;
    page.findViewById(R.id.layout_divider).performClick();
    animate();
    assertTrue(ndr.stationInfoFullscreen);
    assertEquals(0, page.findViewById(R.id.beta_container).getLayoutParams().height);
    assertTrue(page.findViewById(R.id.alpha_and_player).getLayoutParams().height > split);

    ndr.changeView(R.id.news);
    NDRTest.settleUntil(() -> current(ndr) != null);
    assertEquals("a rebuilt page keeps the state", 0, page(ndr).findViewById(R.id.beta_container).getLayoutParams().height);
    page(ndr).findViewById(R.id.layout_divider).performClick();
    animate();
    assertEquals(split, page(ndr).findViewById(R.id.alpha_and_player).getLayoutParams().height);
    assertNotEquals(0, page(ndr).findViewById(R.id.beta_container).getLayoutParams().height);
  }

  @Test
  @Config(qualifiers = "xlarge-land")
  public void inLandscapeTheDividerWidensStationInfo() throws Exception {
    NDR ndr = start(28438);
    View page = page(ndr);
    int split = page.findViewById(R.id.alpha_and_player).getLayoutParams().width;
    page.findViewById(R.id.layout_divider_land).performClick();
    animate();
    assertTrue(ndr.stationInfoFullscreen);
    assertTrue(page.findViewById(R.id.alpha_and_player).getLayoutParams().width > split);
    page.findViewById(R.id.layout_divider_land).performClick();
    animate();
    assertEquals(split, page.findViewById(R.id.alpha_and_player).getLayoutParams().width);
  }

  @Test
  public void thePlayerDetailPanelOpensForContentAndCloses() throws Exception {
    NDR ndr = start(28445);
    WebChannel channel = App.api.getLiveStream(28445).getWebChannels().get(0);
    RadioViewsTest.media(channel.getStreamURL(), -1);
    Player.start(channel, 28445);
    settle();
    animate();
    View page = page(ndr);
    assertTrue(current(ndr).playerDetailsVisible);
    assertEquals(0, page.findViewById(R.id.alpha).getLayoutParams().height);
    assertNotEquals(0, page.findViewById(R.id.player_detail).getLayoutParams().height);
    assertEquals("Sender Kultur Kanal 1", text(page, R.id.player_detail_title));

    page.findViewById(R.id.close_bar).performClick();
    animate();
    assertEquals(0, page.findViewById(R.id.player_detail).getLayoutParams().height);
    assertNotEquals(0, page.findViewById(R.id.alpha).getLayoutParams().height);
  }
}
