package com.veldatro.android.ndr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.veldatro.android.ndr.fragments.FakeActionBarFragment;
import com.veldatro.android.ndr.fragments.FakeActionBarFragmentFull;
import com.veldatro.android.ndr.fragments.FakeActionBarFragmentPhone;
import com.veldatro.android.ndr.fragments.FakeActionBarFragmentTablet;
import com.veldatro.android.ndr.fragments.NewsFragment;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.ndr.pages.ContactPage;
import com.veldatro.android.ndr.pages.MyRadioPage;
import com.veldatro.android.ndr.pages.NewsPage;
import com.veldatro.android.ndr.pages.OnDemandPage;
import com.veldatro.android.ndr.pages.StationInfoPage;
import com.veldatro.android.ndr.pages.TrafficPage;
import com.veldatro.android.ndr.pages.WeatherPage;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.NousFragmentActivity;
import com.veldatro.android.tools.NousLocation;
import com.veldatro.android.tools.ShakeListener;
import com.veldatro.android.tools.UiQuery;

/**
 * The launcher: a pager of station pages under the station tabs and the action bar. The action
 * bar and the menu choose the view (the PageController); the pages keep their place in the pager.
 */
public class NDR extends NousFragmentActivity implements NewsFragment.TeaserListener {
	/**
	 * onActivityResult doesn't tell these two requests apart. It reads only the result code.
	 */
	private static final int REQUEST_DEFAULT_STATION = 1;
	private static final int REQUEST_SETTINGS = 2;
	private static final String CHANNEL_ID = "player";
	/** The views of the start modes, in the order of pref_startmode_names. */
	private static final int[] START_VIEWS = { R.id.radiolive, R.id.ondemand, R.id.news, R.id.myradio };

	public PlayerControl playerControl;
	/** The view shown: the id of its action bar button or menu item. */
	public int currentTabletView = R.id.radiolive;
	public int currentTabletStationPosition;
	public boolean stationInfoFullscreen;
	public int currentSelectedStationInfoTab;
	public int currentSelectedMainTab;

	private ViewPager pager;
	private NDRTabsView tabs;
	private PageController pageController;
	private Page focusedPage;
	private FakeActionBarFragment actionBar;
	/**
	 * Example: with 3 favorites, after favorite 2 a shake plays favorite 0. When no favorite
	 * plays, it starts at 0.
	 */
	private final ShakeListener shakeListener = new ShakeListener() {
		/** Plays the favorite after the one that plays, or the first. */
		@Override
		protected void onShake(double force) {
			Player.start(Player.isFavorite ? (Player.lastFavoritePosition + 1) % App.favorites.size() : 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		playerControl = new PlayerControl();
		Player.setOnStatusChangedListener(playerControl);
		// A new activity opens on the station info tab that was last chosen.
		currentSelectedStationInfoTab = App.lastSelectedStationInfoTab;

		// Tablets get their own bar. Phones with a menu key reach the views through the options
		// menu. Other phones get the full bar.
		if (App.isTablet) {
			actionBar = new FakeActionBarFragmentTablet();
		} else if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
			actionBar = new FakeActionBarFragmentPhone();
		} else {
			actionBar = new FakeActionBarFragmentFull();
		}
		// commitNow adds the bar at once, before the tabs take it as their listener and before
		// showView sets it up.
		getSupportFragmentManager().beginTransaction().add(R.id.actionbar, actionBar).commitNow();

		pager = (ViewPager) findViewById(R.id.pager);
		// A page that the pager makes after its adapter or position changed is there after layout.
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onPageChanged();
			}
		});
		tabs = (NDRTabsView) findViewById(R.id.tabs);
		tabs.setOnPageSelectedListener(actionBar);
		tabs.setAdapter(new NDRTabsAdapter(this));
		// Without a saved choice the id is 0. Unless a station has id 0, this gives null, and the
		// first station is shown while the user picks one.
		Station station = App.getStationById(App.preferences.getInt("pref_default_station", 0));
		setPageController(new StationInfoPage(this), PageController.getPosition(station == null ? 0 : App.stations.indexOf(station)));
		if (station == null) {
			// The chosen station comes back as the result code; see onActivityResult.
			startActivityForResult(new Intent(this, StationSelectActivity.class), REQUEST_DEFAULT_STATION);
		}
		new NousLocation().getLocation(this, new NousLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// A lookup that timed out without a fix gives null and keeps the last location.
				if (location != null) {
					App.currentLocation = location;
				}
			}

			@Override
			public String getLogSourceName() {
				return "NDR location";
			}
		});
	}

	/**
	 * A start that isn't the return from StationSelectActivity or SettingsActivity opens the view
	 * of the start mode and, if set, plays the favorites.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (App.wasStartedInterally) {
			// The flag is cleared so that only this one start skips the start mode.
			App.wasStartedInterally = false;
			return;
		}
		// pref_startmode must be 0 to 3. Any other value throws here.
		changeView(START_VIEWS[App.preferences.getInt("pref_startmode", 0)]);
		// The check that nothing plays keeps a return to the app from restarting playback.
		if (App.preferences.getBoolean("pref_favorites_autostart", false) && !Player.isStarted()) {
			Player.start(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the setting is on. onPause unregisters it in any
		// case.
		if (App.preferences.getBoolean("pref_favorties_shake", false)) {
			shakeListener.register(this);
		}
	}

	@Override
	protected void onPause() {
		shakeListener.unregister(this);
		super.onPause();
	}

	/** A result code of StationSelectActivity or SettingsActivity is the id of a station to show. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is taken as a station id. RESULT_OK (-1) and RESULT_CANCELED (0) show
		// nothing unless a station has that id.
		Station station = App.getStationById(resultCode);
		if (station != null) {
			// The view is made anew at the station: its pages keep only the pager's neighbours.
			showView(currentTabletView, PageController.getPosition(App.stations.indexOf(station)));
		}
	}

	/** Shows the view of an action bar button or menu item; settings open SettingsActivity. */
	public void changeView(int viewId) {
		// The new view opens at the station the pager shows now.
		showView(viewId, pager.getCurrentItem());
	}

	/**
	 * Unknown ids fall back to the station info view. Settings opens its activity and leaves
	 * currentTabletView and the pager as they are.
	 */
	private void showView(int viewId, int position) {
		PageController controller;
		if (viewId == R.id.ondemand) {
			controller = new OnDemandPage(this);
		} else if (viewId == R.id.news) {
			controller = new NewsPage(this);
		} else if (viewId == R.id.myradio) {
			controller = new MyRadioPage(this);
		} else if (viewId == R.id.menu_weather) {
			controller = new WeatherPage(this);
		} else if (viewId == R.id.menu_traffic) {
			controller = new TrafficPage(this);
		} else if (viewId == R.id.menu_contact) {
			controller = new ContactPage(this);
		} else if (viewId == R.id.menu_settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
			return;
		} else {
			controller = new StationInfoPage(this);
		}
		currentTabletView = viewId;
		setPageController(controller, position);
		actionBar.setupActionBar(viewId, position);
	}

	/** Opens the playing podcast or channel on the on-demand view of its station, if it has one. */
	public void showPlayingContent() {
		// Content whose station id matches no station opens nothing.
		Station station = App.getStationById(Player.stationId);
		if (station == null) {
			return;
		}
		currentTabletView = R.id.ondemand;
		int position = PageController.getPosition(App.stations.indexOf(station));
		setPageController(new OnDemandPage(this, Player.stationId, Player.type, Player.contentId), position);
		actionBar.setupActionBar(R.id.ondemand, position);
	}

	private void setPageController(PageController controller, int position) {
		// Clearing focusedPage makes onPageChanged treat the new controller's page as new, so it
		// gains focus. The old page's fragments get no onLostFocus.
		focusedPage = null;
		// The fragments of the view that goes handle back no more.
		App.backListener = null;
		pageController = controller;
		pager.setAdapter(controller);
		// The order matters. The tabs are bound after the position is set, so they start at that
		// position. If the page isn't made yet, onPageChanged returns, and the layout listener
		// gives the focus later.
		pager.setCurrentItem(position, false);
		tabs.setViewPager(pager);
		onPageChanged();
	}

	public int getCurrentPageNumber() {
		return PageController.getPageNmber(pager.getCurrentItem());
	}

	public int getViewPagerPosition() {
		return pager.getCurrentItem();
	}

	/** The pager settled on a page: its fragments gain the focus that the last page's lose. */
	public void onPageChanged() {
		// pageController is null until the first view is set, but the layout listener may already
		// fire.
		Page page = pageController == null ? null : pageController.getCurrentPage();
		// Repeated layouts of the same page return here, so focus is given once per page change.
		if (page == focusedPage || page == null) {
			return;
		}
		tabs.updatePositions();
		// The page that loses focus may have no fragments.
		if (focusedPage != null && focusedPage.fragments != null) {
			for (FragmentController fragment : focusedPage.fragments) {
				fragment.onLostFocus();
			}
		}
		focusedPage = page;
		currentTabletStationPosition = page.getPositionInViewPager();
		for (FragmentController fragment : page.fragments) {
			fragment.onGainFocus();
		}
	}

	/** Shows the current pages' data again; with rebuild, the pages are made anew. */
	public void updateCurrentPages(boolean rebuild) {
		if (rebuild) {
			// The adapter decides which pages are rebuilt.
			pageController.notifyDataSetChanged();
			return;
		}
		// onShow runs again on what the fragments loaded last. Nothing is queried.
		for (Page page : pageController.currentPages) {
			for (FragmentController fragment : page.fragments) {
				fragment.show();
			}
		}
	}

	/** Opens or closes the player detail panel of the current page, on tablets. */
	public void togglePlayerDetailView(boolean forceClose, boolean forceOpen) {
		Page page = pageController.getCurrentPage();
		if (App.isTablet && page != null) {
			page.togglePlayerDetailViewTablet(forceClose, forceOpen);
		}
	}

	/** Shows the tab on the main fragment of every page. */
	public void setMainFragmentTab(int tab) {
		currentSelectedMainTab = tab;
		for (Page page : pageController.currentPages) {
			FragmentController fragment = page.getMainFragment();
			if (fragment != null) {
				// setStartUpTab makes fragments that are created later open on the tab.
				// setSelectedTab switches the fragments that exist now.
				fragment.setStartUpTab(tab);
				fragment.setSelectedTab(tab);
			}
		}
	}

	/** Shows the tab on the station info of every page. */
	public void setStationInfoFragmentTab(int tab) {
		currentSelectedStationInfoTab = tab;
		for (Page page : pageController.currentPages) {
			StationInfoFragment fragment = page.getStationInfoFragment();
			if (fragment != null) {
				fragment.setSelectedTab(tab);
			}
		}
	}

	/** Where the device has a menu key, the menu is the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is a view id; the settings item opens SettingsActivity.
		changeView(item.getItemId());
		return true;
	}

	@Override
	public void onDisplayWeather() {
		changeView(R.id.menu_weather);
	}

	@Override
	public void onDisplayTraffic() {
		changeView(R.id.menu_traffic);
	}

	/** The back key goes to App.backListener first; what it doesn't handle leaves. */
	@Override
	public void onBackPressed() {
		// The listener returns true when it handled the key. Otherwise the activity's default back
		// runs.
		if (App.backListener != null && App.backListener.onBackButtonPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The player bar of each page: what plays and whether it buffers or plays, with a play and
	 * stop button. While a station plays it polls its tracks, and a notification shows what plays.
	 */
	public class PlayerControl implements Player.StatusChangedListener, View.OnClickListener {

		/** Shows the player's state in the player bar of a page's views; an idle bar names the page's station. */
		public void update(UiQuery ui, boolean animate) {
			// While something plays or buffers, the bar shows the content's name. An idle bar
			// shows the station of its own page, which may differ from the page on screen.
			String name = Player.isPlaying() || Player.isBuffering() ? Player.contentName
					: pageController == null ? "" : App.stations.get(pageNumber(ui)).getName();
			String status;
			if (Player.isBuffering()) {
				status = "Puffert …";
			} else if (Player.isPlaying()) {
				status = Player.contentDescription == null ? "" : Player.contentDescription;
			} else {
				status = "";
			}
			ui.id(R.id.player_station).text(name);
			ui.id(R.id.player_status).text(status);
			ui.id(R.id.player_play).image(Player.isPlaying() || Player.isBuffering() ? R.drawable.btn_stop : R.drawable.btn_play);
			// The listener is set again on each update, so the button always stops or starts by
			// the player's current state.
			ui.id(R.id.player_play).clicked(this);
			if (Player.hasDetails()) {
				ui.id(R.id.player_details).visible().clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPlayingContent();
					}
				});
				ui.id(R.id.player_detail_title).text(Player.detailTitle);
				ui.id(R.id.player_detail_description).text(Player.detailDescription);
				ui.id(R.id.player_detail_date).text(Player.detailDate);
				ui.id(R.id.player_detail_icon).downloadImage(Player.detailImage);
				ui.id(R.id.player_detail_image).downloadImage(Player.detailImage);
			} else {
				ui.id(R.id.player_details).gone();
			}
		}

		/** The station number of the page whose views the query holds. */
		private int pageNumber(UiQuery ui) {
			// The page is matched by its base view. A query that belongs to no current page falls
			// back to the page on screen.
			for (Page page : pageController.currentPages) {
				if (page.getBaseView() == ui.getRootView()) {
					return page.getNumber();
				}
			}
			return getCurrentPageNumber();
		}

		/** Updates the player bars of the pages there are. */
		public void update(boolean animate) {
			if (pageController == null) {
				return;
			}
			for (Page page : pageController.currentPages) {
				// Pages whose views aren't made yet are skipped. They show the state when they are
				// made.
				if (page.ui != null) {
					update(page.ui, animate);
				}
			}
		}

		/** Stops what plays, or plays the station of the page on screen. */
		@Override
		public void onClick(View v) {
			if (Player.isPlaying() || Player.isBuffering()) {
				Player.stop();
			} else {
				// It plays the station of the page on screen.
				Player.startStation(App.stations.get(getCurrentPageNumber()).getId());
			}
		}

		@Override
		public void onStartBuffering() {
			update(false);
		}

		@Override
		public void onStopBuffering() {
			update(false);
		}

		@Override
		public void onStart() {
			showNotification();
			// Only live streams poll their tracks. Each start puts a new TrackUpdate in
			// Player.trackUpdate.
			if (Player.type == Player.Type.LIVESTREAM) {
				Player.trackUpdate = new TrackUpdate(NDR.this, Player.stationId, new TrackUpdate.TrackUpdateListener() {
					@Override
					public void onTrackUpdate(int stationId, Track oldTrack, Track nowTrack, Track nextTrack) {
						// Updates from a station that no longer plays are dropped. The text reads
						// like "Artist – Title".
						if (nowTrack != null && Player.stationId == stationId) {
							Player.contentDescription = nowTrack.artist + " – " + nowTrack.title;
							update(false);
						}
					}
				});
			}
			// The notification keeps the text it was built with. Track updates change only the
			// player bars.
			update(false);
			updateStationInfoPlayButtons();
		}

		@Override
		public void onStop() {
			update(false);
			updateStationInfoPlayButtons();
		}

		@Override
		public void onResume() {
			update(false);
		}

		@Override
		public void onPause() {
			update(false);
		}

		@Override
		public void onContentChanged() {
			update(false);
		}

		/** On tablets the player detail panel opens. */
		@Override
		public void onContentWithDetailsStart() {
			update(false);
			togglePlayerDetailView(false, true);
		}

		private void updateStationInfoPlayButtons() {
			for (Page page : pageController.currentPages) {
				StationInfoFragment fragment = page.getStationInfoFragment();
				if (fragment != null && fragment.ui != null) {
					fragment.updatePlayButton();
				}
			}
		}

		/** The notification that App.hideNotification removes when playback stops. */
		private void showNotification() {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From Android 8 on, a notification needs a channel. Creating a channel with an
			// existing id again is allowed, so each start may call this.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.media_channel_name),
						NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(NDR.this, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(NDR.this);
			}
			// SINGLE_TOP reuses the activity if it is already on top instead of stacking a second
			// one.
			Intent intent = new Intent(NDR.this, NDR.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setSmallIcon(R.drawable.ic_ndr_small)
					.setContentTitle(Player.contentName)
					.setContentText(Player.contentDescription)
					.setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(NDR.this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			manager.notify(App.NOTIFICATION_ID, builder.build());
		}
	}
}
