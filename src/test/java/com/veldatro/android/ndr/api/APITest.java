/*
 * Checks API against a ContentServer that serves the files in stubs/content-server/data. Each test
 * gets a new server and an API built on its base address, calls the fetch methods, and compares
 * the results with that data. Some tests stop the server partway to see which calls still answer
 * and which fail with APIException. The favorites test saves and reloads Favorites instead.
 */
package com.veldatro.android.ndr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import com.veldatro.android.ndr.models.Contact;
import com.veldatro.android.ndr.models.EPG;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.ndr.models.Podcast;
import com.veldatro.android.ndr.models.Program;
import com.veldatro.android.ndr.models.Traffic;
import com.veldatro.android.ndr.models.TrafficInfo;
import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.ndr.models.Weather;

import hirondelle.date4j.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import stubs.ContentServer;

/** The content API against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class APITest {
  ContentServer server;
  API api;

  @Before
  public void setUp() throws Exception {
    // Each test builds its own server, so tests that stop it leave nothing broken for the next
    // one.
    server = new ContentServer(0, new File("stubs/content-server/data"));
    server.start();
    api = new API(server.base());
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static Location at(double latitude, double longitude) {
    // Builds a Location with only the two coordinates set, for the location-based lookups.
    Location location = new Location("test");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }

  @Test
  public void contentComesBackForTheStationAskedFor() throws Exception {
    assertTrue(api.getLiveStream(28438).getStreamURL().endsWith("/stream/28438-shout.wav"));
    assertEquals(2, api.getLiveStream(28445).getWebChannels().size());
    // The first podcast of station 28439 has id 2978, which the following calls page through.
    assertEquals(2978, api.getPodcasts(28439).getPodcasts().get(0).getId());
    Podcast page1 = api.getPodcast(28439, 2978, 1);
    Podcast page2 = api.getPodcast(28439, 2978, 2);
    assertEquals("Aktuelle Nachrichten", page1.getTitle());
    // Pages 1 and 2 must start with different items, so the page argument changes what comes back.
    assertNotEquals(page1.getPodcastItems().get(0).getTitle(), page2.getPodcastItems().get(0).getTitle());
    assertEquals("10.12.2026", page1.getPodcastItems().get(0).getFormattedPublishDate());
    // getPodcastItems with no page number gives the same first item as page 1.
    assertEquals(page1.getPodcastItems().get(0).getLink(), api.getPodcastItems(28439, 2978).get(0).getLink());
    assertFalse(api.getCurrentNews().getPodcastItems().isEmpty());
    assertFalse(api.getNews().getNewsInfos().get(0).getPlainText().isEmpty());
    assertFalse(api.getEPG(28446).getPrograms().isEmpty());
    assertEquals(3, api.getTracks(28438).size());
    List<Contact> contacts = api.getContact(28446);
    // Index 0 is a Telefon contact, and index 2 is an Email contact whose value is the address
    // itself.
    assertEquals(Contact.Type.Telefon, contacts.get(0).getType());
    assertEquals(Contact.Type.Email, contacts.get(2).getType());
    assertEquals("redaktion@jung.example", contacts.get(2).getValue());
  }

  @Test
  public void weatherByCityLocationAndDefault() throws Exception {
    // Weather can be asked for by city name, by Location or with no argument; an unknown city
    // gives an empty list of infos rather than an exception.
    Weather kiel = api.getWeather("Kiel");
    assertEquals("Kiel", kiel.getAddressDetails().getCity());
    assertEquals(4, kiel.getWeatherInfos().size());
    assertEquals("Rostock", api.getWeather(at(54.0, 12.2)).getAddressDetails().getCity());
    assertEquals("Hamburg", api.getWeather().getAddressDetails().getCity());
    assertTrue(api.getWeather("Atlantis").getWeatherInfos().isEmpty());
  }

  @Test
  public void trafficByTermLocationAndDefault() throws Exception {
    Traffic all = api.getTraffic();
    // The three category counts, 3 + 2 + 1, add up to all six infos.
    assertEquals(6, all.getTrafficInfos().size());
    assertEquals(3, all.getTrafficInfos("autobahn").size());
    assertEquals(2, all.getTrafficInfos("Bundesstrasse").size());
    assertEquals(1, all.getTrafficInfos("sonstiges").size());
    // getTraffic with a term returns only infos whose text contains it; the loop compares in lower
    // case.
    List<TrafficInfo> hamburg = api.getTraffic("hamburg").getTrafficInfos();
    assertEquals(3, hamburg.size());
    for (TrafficInfo info : hamburg) {
      assertTrue(info.getText().toLowerCase().contains("hamburg"));
    }
    List<TrafficInfo> nearKiel = api.getTraffic(at(54.32, 10.14)).getTrafficInfos();
    assertEquals(1, nearKiel.size());
    assertEquals("GEFAHR", nearKiel.get(0).getType());
  }

  @Test
  public void programmeAndTracksFollowTheClock() throws Exception {
    EPG epg = api.getEPG(28438);
    // The position indexes the program whose span holds the present moment in API.parseTimezone,
    // with start inclusive and end exclusive, as the next assertion checks.
    int position = epg.getCurrentProgramPosition();
    DateTime now = DateTime.now(API.parseTimezone);
    Program current = epg.getPrograms().get(position);
    assertTrue(now.gteq(current.start) && now.lt(current.end));
    // Only the program at that position has isCurrentProgram set; the comparison is by identity.
    for (Program program : epg.getPrograms()) {
      assertEquals(program == current, program.isCurrentProgram);
    }
    // getFormattedStart matches date4j's "hh:mm" pattern, where hh is the 24-hour hour.
    assertEquals(current.start.format("hh:mm"), current.getFormattedStart());

    List<Track> tracks = api.getTracks(28445);
    // The three tracks fall around the present: the first has ended, the second is playing and the
    // third is still to come.
    assertFalse(tracks.get(0).isNow() || tracks.get(0).isFuture());
    assertTrue(tracks.get(1).isNow());
    assertTrue(tracks.get(2).isFuture() && !tracks.get(2).isNow());
  }

  @Test
  public void aLiveStreamComesFromTheCacheButTracksAreFetchedAnew() throws Exception {
    String url = api.getLiveStream(28446).getStreamURL();
    api.getTracks(28446);
    // Stopping the server after both calls separates cached from fetched data: the live stream URL
    // still comes back unchanged, while tracks need the server and throw APIException.
    server.stop();
    assertEquals(url, api.getLiveStream(28446).getStreamURL());
    try {
      api.getTracks(28446);
      fail("tracks are never cached");
    } catch (APIException expected) {
    }
  }

  @Test
  public void favoritesStartWithTheNewsAndRoundTrip() throws Exception {
    // Saving a new Favorites first resets storage to the default list, so earlier tests leave
    // nothing behind.
    new Favorites().saveToStorage();
    Favorites favorites = Favorites.loadFromStorage();
    assertEquals(1, favorites.size());
    assertTrue(favorites.get(0).readonly);
    assertEquals(Favorites.CURRENTNEWS, favorites.get(0).objectId);

    favorites.add(Favorite.ObjectType.Station, 28438, "Sender Eins");
    favorites.add(Favorite.ObjectType.Podcast, 2101, "Hafengeschichten");
    // Sender Eins, at index 1, gets order 5; after the reload it comes after Hafengeschichten,
    // which is now at index 1.
    favorites.get(1).order = 5;
    // Removing the read-only news entry has no effect: after adding two, the reloaded list still
    // holds 1 + 2 = 3.
    favorites.remove(Favorite.ObjectType.Podcast, Favorites.CURRENTNEWS);
    favorites.saveToStorage();

    Favorites loaded = Favorites.loadFromStorage();
    assertEquals(3, loaded.size());
    assertEquals("Hafengeschichten", loaded.get(1).name);
    assertEquals("Sender Eins", loaded.get(2).name);
    loaded.remove(Favorite.ObjectType.Podcast, 2101);
    loaded.saveToStorage();
    // A removal that has been saved stays gone after loading.
    assertFalse(Favorites.loadFromStorage().contains(Favorite.ObjectType.Podcast, 2101));
  }

  @Test
  public void missingContentAndAServerThatIsDown() throws Exception {
    // An unknown station or podcast raises NotFoundException, while a server that is down raises a
    // plain APIException, so the two cases can be told apart by type.
    try {
      api.getEPG(1);
      fail("no such station");
    } catch (NotFoundException expected) {
    }
    try {
      api.getPodcast(28438, 1, 1);
      fail("no such podcast");
    } catch (NotFoundException expected) {
    }
    server.stop();
    try {
      api.getNews();
      fail("the server is down");
    } catch (APIException expected) {
      assertFalse(expected instanceof NotFoundException);
    }
  }
}
