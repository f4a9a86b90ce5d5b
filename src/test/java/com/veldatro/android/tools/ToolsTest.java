/*
 * Calls app helpers directly under Robolectric, each test on its own. setUp builds an Activity
 * that is also stored in App.activity before any helper is made. The tests cover dialogs and
 * widgets, the cursor reading of Favorites, use of the shared JSON date mapper from two threads,
 * and two collection helpers. Sizes and orders are checked against worked values from what each
 * test puts in.
 */
package com.veldatro.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.widgets.Indicator;
import com.veldatro.android.widgets.ScalingImageView;

import hirondelle.date4j.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tools that nothing in the app calls yet work when called. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
  Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    App.activity = activity;
  }

  @Test
  public void aWebDialogShowsItsPage() {
    // Built without an activity and then shown; the shadow web view records the URL it was asked
    // to load.
    WebDialog dialog = new WebDialog("Impressum", R.drawable.sample_icon, "http://127.0.0.1:8090/imprint.html");
    dialog.show();
    assertTrue(dialog.isShowing());
    assertEquals("http://127.0.0.1:8090/imprint.html", shadowOf(dialog.webView).getLastLoadedUrl());

    WebDialog external = new WebDialog("Impressum", R.drawable.sample_icon, "http://127.0.0.1:8090/imprint.html", true, activity);
    // checkActivities(true) makes Robolectric throw on startActivity when no activity resolves the
    // intent; the client must then report the link as handled instead of loading it.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue("a link that no app opens stays put", shadowOf(external.webView).getWebViewClient()
        .shouldOverrideUrlLoading(external.webView, "nosuchscheme:page"));
  }

  @Test
  public void anIndicatorSelectsOneButton() {
    Indicator indicator = new Indicator(activity, R.layout.indicator_item);
    indicator.setCount(3);
    // A one-element array, because the lambda can only capture effectively final locals but has to
    // record the position.
    int[] clicked = {-1};
    indicator.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
    // Selecting 2 after 1 moves the selection, so only one child is selected at a time.
    indicator.setSelected(1);
    indicator.setSelected(2);
    assertFalse(indicator.getChildAt(1).isSelected());
    assertTrue(indicator.getChildAt(2).isSelected());
    indicator.getChildAt(0).performClick();
    assertEquals(0, clicked[0]);
    indicator.setCount(2);
    assertEquals(2, indicator.getCount());
    // The attribute-set constructor, used when the view is inflated from a layout, also builds one
    // child per count.
    Indicator fromLayout = new Indicator(activity, Robolectric.buildAttributeSet().build());
    fromLayout.setCount(1);
    assertEquals(1, fromLayout.getChildCount());
  }

  @Test
  public void aScalingImageViewKeepsTheDrawablesAspect() {
    LinearLayout parent = new LinearLayout(activity);
    ScalingImageView image = new ScalingImageView(activity);
    parent.addView(image, new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT));
    // The layout params fix the width at 200, and the height then follows the drawable's 100 x 50
    // aspect: 200 × 50 / 100 = 100.
    parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    parent.layout(0, 0, 200, 400);
    // The drawable is set after layout, so the height has to follow a later change of drawable.
    image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    assertEquals(100, image.getLayoutParams().height);
  }

  @Test
  public void favoritesReadAsACursorGiveTheirNames() throws Exception {
    // Resets storage to the default list of one news entry, so the cursor has exactly one row.
    new Favorites().saveToStorage();
    Favorites favorites = Favorites.loadFromStorage();
    assertTrue(favorites.moveToFirst());
    // The name is read through the column named _name, as with any Cursor.
    assertEquals("Aktuelle Nachrichten", favorites.getString(favorites.getColumnIndex("_name")));
    assertFalse(favorites.moveToNext());
    assertTrue(favorites.isAfterLast());
  }

  @Test
  public void datesReadOnTwoThreadsAtOnceStayRight() throws Exception {
    // An assertion error inside a thread does not fail the test, so each thread collects its
    // errors into a synchronized list that is checked after both threads are joined.
    List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
    List<Thread> threads = new ArrayList<>();
    for (String date : new String[] {"2026-12-13 15:07:00", "1999-01-02 03:04:05"}) {
      // Turns the date into a quoted JSON string with a T between date and time, giving
      // "2026-12-13T15:07:00" for the first.
      String json = "\"" + date.replace(' ', 'T') + "\"";
      Thread thread = new Thread(() -> {
        try {
          // 2000 parses per thread give the two threads many chances to overlap on the one mapper,
          // where a shared parse state would mix up the two dates.
          for (int i = 0; i < 2000; i++) {
            assertEquals(date, ModelsStorageJSON.mapper.readValue(json, DateTime.class).format("YYYY-MM-DD hh:mm:ss"));
          }
        } catch (Throwable e) {
          failures.add(e);
        }
      });
      threads.add(thread);
      thread.start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    assertEquals(Collections.emptyList(), failures);
  }

  @Test
  public void aQueueKeepsItsSizeFromEitherEnd() {
    // Capacity 3: put with true adds at the front and put with false at the back, and once the
    // queue is full the element at the other end is dropped. Trace: b, then b c, then a b c; z at
    // the front drops c, giving z a b; d at the back drops z, giving a b d.
    Queue<String> pages = new Queue<>(3, null);
    pages.put("b", false);
    pages.put("c", false);
    pages.put("a", true);
    assertEquals(Arrays.asList("a", "b", "c"), pages);
    pages.put("z", true);
    assertEquals(Arrays.asList("z", "a", "b"), pages);
    pages.put("d", false);
    assertEquals(Arrays.asList("a", "b", "d"), pages);
  }

  @Test
  public void aModelAdapterGroupsRows() {
    List<List<String>> rows = new ArrayList<>();
    // Five models in groups of 2 make ceil(5 / 2) = 3 rows, so getView(2) fills the last row,
    // which holds "e" and a null in its second slot.
    ModelAdapter<String> adapter = new ModelAdapter<String>(activity, R.layout.list_item_newsinfo,
        Arrays.asList("a", "b", "c", "d", "e"), 2) {
      @Override
      protected void fillView(int firstIndex, List<String> models, View view, UiQuery ui) {
        rows.add(models);
      }

      @Override
      protected void fillView(int index, String model, View view, UiQuery ui) {
      }
    };
    assertEquals(3, adapter.getCount());
    adapter.getView(2, null, new LinearLayout(activity));
    assertEquals("e", rows.get(0).get(0));
    assertNull(rows.get(0).get(1));
  }
}
