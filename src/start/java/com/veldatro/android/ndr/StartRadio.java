package com.veldatro.android.ndr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.veldatro.android.ndr.api.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import stubs.ContentServer;

/**
 * Starts the radio app under Robolectric, its host, against the stand-in content server from
 * stubs/: NDR on the station given by -Dstation=id (28438 by default), then plays it. Prints what
 * the screen shows and saves target/radio-start.png. Run: mvn -q test -Dtest=StartRadio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRadio {

  @Test
  public void start() throws Exception {
    // Port 0 lets the server take a free port. base() is then the address the API uses.
    ContentServer server = new ContentServer(0, new File("stubs/content-server/data"));
    server.start();
    // Set before the activity is built, so its loads go to the local server.
    App.api = new API(server.base());
    int stationId = Integer.getInteger("station", 28438);
    // commit, not apply, so the station is stored before NDR reads it.
    App.preferences.edit().putInt("pref_default_station", stationId).commit();
    // The host's part: the station's live stream, which does not end.
    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
    // The empty event at Integer.MAX_VALUE keeps the shadow player's timeline from ending.
    live.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
    // Registered under the same address the app will play, else the shadow player has no media for
    // it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.api.getLiveStream(stationId).getStreamURL()), live);

    // The host's part: native graphics loads its classes on the first decode from a file, which
    // is to be on the main thread, before the image loader decodes files on its own threads.
    try (FileInputStream image = new FileInputStream("src/main/res/drawable/ndr_fallback.png")) {
      // The decoded bitmap is not used. The call is only there for the first decode on this
      // thread.
      BitmapFactory.decodeFileDescriptor(image.getFD());
    }
    NDR ndr = Robolectric.buildActivity(NDR.class).setup().get();
    // A fixed second of settling for the pages' background loads.
    settle();
    View page = ((PageController) ((ViewPager) ndr.findViewById(R.id.pager)).getAdapter()).getCurrentPage().getBaseView();
    System.out.println("station: " + App.getStationById(stationId).getName());
    System.out.println("programme: " + text(page, R.id.control_title) + " / " + text(page, R.id.control_subtitle));
    page.findViewById(R.id.control_play).performClick();
    settle();
    System.out.println("player bar: " + text(page, R.id.player_station) + " / " + text(page, R.id.player_status)
        + (Player.isPlaying() ? " (playing)" : ""));

    View screen = ndr.getWindow().getDecorView();
    // Drawn at the decor view's laid-out size. Native graphics mode gives real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/radio-start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/radio-start.png");
    server.stop();
  }

  static String text(View page, int id) {
    return String.valueOf(((TextView) page.findViewById(id)).getText());
  }

  /** Lets the background loads finish and their results reach the screen. */
  static void settle() throws InterruptedException {
    // 40 rounds of 25 ms, about 1 s. Each round runs what the loads have posted to the main
    // looper.
    for (int i = 0; i < 40; i++) {
      Thread.sleep(25);
      shadowOf(getMainLooper()).idle();
    }
  }
}
