/*
 * Shows one radio station's info screen with three tabs: the current show, the playing tracks and
 * the program guide. onCreate reads the station id from the arguments and wires the tab buttons,
 * play and favorite controls, the track scroll listener and the program list. onQuery loads the
 * station's EPG into a field, which onShow then uses to fill the show header and the program list.
 * While the fragment is resumed as the page's main fragment or has focus, a TrackUpdate feeds old,
 * now and next tracks into the shared tracks list. Scrolling the track view then picks which of
 * those tracks updateTrackInfo shows.
 */
package com.veldatro.android.ndr.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ToggleButton;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.Player;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.TrackUpdate;
import com.veldatro.android.ndr.api.API;
import com.veldatro.android.ndr.models.EPG;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.ndr.models.Program;
import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.ndr.pages.MyRadioPage;
import com.veldatro.android.tools.Dialogs;
import com.veldatro.android.tools.Exceptions;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.StringUtils;
import com.veldatro.android.tools.UiQuery;
import com.veldatro.android.widgets.ObservableScrollView;

import java.util.ArrayList;

public class StationInfoFragment extends FragmentController implements ObservableScrollView.ScrollViewListener {

	/**
	 * Read from the fragment arguments in onCreate; it is 0 when no arguments were set.
	 */
	private int stationId;
	private EPG epg;
	private ModelAdapter<Program> programAdapter;
	/**
	 * Index of the single program row showing its long description, or -1 when no row is expanded.
	 */
	private int programExpandedPosition = -1;

	private TrackUpdate trackUpdate;
	/**
	 * Rebuilt on every track update as old, now, next in that order, skipping nulls, so it holds
	 * up to three tracks; it stays null until the first update arrives.
	 */
	private ArrayList<Track> tracks;
	/**
	 * Used to post the automatic now/next scroll back to the message queue instead of running it
	 * inside updateTrackInfo.
	 */
	private Handler handler = new Handler();

	/**
	 * Each track takes one slot of tracksItemHeight pixels, so a slot index times that height
	 * gives its scroll offset.
	 */
	private ObservableScrollView tracksScrollView;
	private int tracksItemHeight;
	/**
	 * Index of the track slot under the vertical middle of the track scroll view, derived from the
	 * scroll position.
	 */
	private int currentSelection;

	public StationInfoFragment() {
		super(null, null);
	}

	public StationInfoFragment(PageController _pageController, View _panel) {
		super(_pageController, _panel);
	}

	/**
	 * The station id travels in the argument bundle so that onCreate can read it back.
	 */
	public static StationInfoFragment newInstance(int stationId, PageController pageController, View panel) {
		StationInfoFragment f = new StationInfoFragment(pageController, panel);
		Bundle args = new Bundle();
		args.putInt("stationId", stationId);
		f.setArguments(args);
		return f;
	}

	
	@Override
	protected int onDoCreateViewWithId() {
		return R.layout.fragment_station_info;
	}

	@Override
	protected void onCreate() throws Exception {
		stationId = getArguments() != null ? getArguments().getInt("stationId") : 0;

		ui.id(R.id.btn_show).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NDR)activity).setStationInfoFragmentTab(0);
			}
		});
		
		// These stations have no title tab
		switch (stationId) {
			case 28439:
			case 28445:
			case 28446:
				// With the title button hidden, a requested start on tab 1 falls back to tab 0 so
				// a hidden tab is never opened.
				if (startUpTab == 1)
					startUpTab = 0;
				ui.id(R.id.btn_title).gone();
				break;
		}

		ui.id(R.id.btn_title).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NDR)activity).setStationInfoFragmentTab(1);
			}
		});
		ui.id(R.id.btn_program).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NDR)activity).setStationInfoFragmentTab(2);
			}
		});

		// Assumes App.getStationById returns a station for this id; both panels take its main
		// color.
		ui.id(R.id.show_controls).backgroundColor(App.getStationById(stationId).getMainColor());
		ui.id(R.id.show_announcement).backgroundColor(App.getStationById(stationId).getMainColor());

		ui.id(R.id.control_title).text("");
		ui.id(R.id.control_subtitle).text("");
		ui.id(R.id.control_play).clicked(this, "playClicked");


		// Both the toggle here and the checked call further down start from whether this station
		// is already a favorite.
		ui.id(R.id.control_favorite).as(ToggleButton.class).setChecked( App.favorites.contains(Favorite.ObjectType.Station, stationId) );
		ui.id(R.id.control_favorite).clicked(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The toggle has already flipped when onClick runs, so checked means the user is
				// adding the favorite.
				if ( ((ToggleButton) v).isChecked() ) {
					Station station = App.getStationById(stationId);
					Favorite fav = App.favorites.add(Favorite.ObjectType.Station, station.getId(), station.getName());
					fav.stationId = station.getId();
					saveFavoritesToStorage();
				} else {
					// Removal needs confirmation: yes removes and saves, no sets the toggle back
					// to checked to undo its flip.
					DialogInterface.OnClickListener onClickYes = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							App.favorites.remove(Favorite.ObjectType.Station, stationId);
							saveFavoritesToStorage();
						}
					};
					DialogInterface.OnClickListener onClickNo = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							((ToggleButton) v).setChecked(true);
						}
					};
					Dialogs.ask(activity, "Wollen sie diesen Favoriten wirklich entfernen?", onClickYes, onClickNo);
				}
			}
		});
		ui.id(R.id.control_favorite).checked(App.favorites.contains(Favorite.ObjectType.Station, stationId));
		
		tracksScrollView = (ObservableScrollView) ui.id(R.id.tracksScrollView).getView();
		tracksScrollView.setScrollViewListener(this);
		// 255 dp turned into pixels; this must match the height of one track slot in the layout,
		// or the scroll-to-index math drifts.
		tracksItemHeight = ui.dipToPx(255);

		ui.id(R.id.list_program).getListView().setCacheColorHint(Color.TRANSPARENT);
		ui.id(R.id.list_program).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Tapping the expanded row collapses it; tapping another row moves the expansion
				// there.
				if (programExpandedPosition != position) {
					programExpandedPosition = position;
				} else {
					programExpandedPosition = -1;
				}
				programAdapter.notifyDataSetChanged();
				// When the last row is expanded the list selects the row before it, e.g. with 10
				// programs tapping row 9 selects row 8.
				if (programExpandedPosition == programAdapter.getCount()-1)
					ui.id(R.id.list_program).selection(programExpandedPosition-1);
			}
		});

		setSelectedTab(startUpTab);
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int scrollY, int oldx, int oldy) {
		if ( tracks != null && tracks.size() >= 0 ) {
			int scrollViewHeight = ui.id(R.id.tracksScrollView).getView().getHeight();
			// Integer division maps the middle of the view to a slot, e.g. height 400, scrollY
			// 300, item height 255 gives (200 + 300) / 255 = 1, the second track.
			currentSelection = Math.round((scrollViewHeight/2 + scrollY) / tracksItemHeight);
			// Scrolling past the last slot gives an index beyond the list, which is ignored.
			if (currentSelection < tracks.size())
				updateTrackInfo(tracks.get(currentSelection), false, true);
		}
	}

	@Override
	public void onScrollEnded() {
		// Repeats the last scroll selection once scrolling stops, so the shown track matches where
		// the view came to rest.
		if ( tracks != null && tracks.size() >= 0 && currentSelection < tracks.size() )
			updateTrackInfo(tracks.get(currentSelection), false, true);
	}


	public void playClicked(View button) {
		// Stops only when this same station is playing; otherwise it starts this station, even if
		// another one was playing.
		if (Player.stationId == stationId && Player.isPlaying()) {
			Player.stop();
			ui.id(R.id.control_play).image(R.drawable.btn_play);
		} else {
			Player.startStation(stationId);
			ui.id(R.id.control_play).image(R.drawable.btn_stop);
		}
	}

	@Override
	public void onResume() {
		// Track updates run only when this fragment is its page's main fragment; otherwise
		// onGainFocus starts them.
		if (getPage().getCurrentPage().getMainFragment() == this)
			startTrackUpdate();

		super.onResume();
	}
	
	@Override
	public void onPause() {
		stopTrackUpdate();

		super.onPause();
	}
	
	private void saveFavoritesToStorage() {
		try { App.favorites.saveToStorage(); } catch (Exception e) { Exceptions.handle(e); }

		// On tablets inside MyRadioPage, each page's main fragment is shown again so open lists
		// reflect the changed favorites.
		if (App.isTablet && pageController instanceof MyRadioPage) {
			for (Page fragmentPage : pageController.currentPages)
				fragmentPage.getMainFragment().show();
		}
	}
	
	
	@Override
	public void setSelectedTab(int tab) {
		// Tab 1 falls back to 0 when the title button is not visible; a value outside 0 to 2
		// changes nothing.
		if (ui.id(R.id.btn_title).getView().getVisibility()!=View.VISIBLE && tab == 1) tab = 0;
		switch (tab) {
			case 0:
				ui.id(R.id.tab_show).visible();
				ui.id(R.id.tab_title).gone();
				ui.id(R.id.tab_program).gone();

				ui.id(R.id.btn_show).checked(true);
				ui.id(R.id.btn_title).checked(false);
				ui.id(R.id.btn_program).checked(false);
				// Only tabs 0 and 2 are stored in App.lastSelectedStationInfoTab; choosing tab 1
				// keeps the earlier value.
				App.lastSelectedStationInfoTab = 0;
				break;
			case 1:
				ui.id(R.id.tab_show).gone();
				ui.id(R.id.tab_title).visible();
				ui.id(R.id.tab_program).gone();

				ui.id(R.id.btn_show).checked(false);
				ui.id(R.id.btn_title).checked(true);
				ui.id(R.id.btn_program).checked(false);
				break;
			case 2:
				ui.id(R.id.tab_show).gone();
				ui.id(R.id.tab_title).gone();
				ui.id(R.id.tab_program).visible();

				ui.id(R.id.btn_show).checked(false);
				ui.id(R.id.btn_title).checked(false);
				ui.id(R.id.btn_program).checked(true);
				App.lastSelectedStationInfoTab = 2;
				break;
		}
	}
	
	

	@Override
	protected void onQuery() throws Exception {
		// onShow reads this field, so it must be set before onShow runs.
		epg = App.api.getEPG(stationId);
	}
	
	@Override
	protected void onShow() throws Exception {
		updatePlayButton();

		// -1 means the EPG has no current program; the header then keeps the empty texts set in
		// onCreate.
		int currentProgramPosition = epg.getCurrentProgramPosition();
		if ( currentProgramPosition != -1 ) {
			Program currPrg = epg.getPrograms().get(currentProgramPosition);
			if (currPrg!=null) {
				ui.id(R.id.control_title).text(currPrg.getTitle());
				ui.id(R.id.control_subtitle).text(currPrg.getSubTitle());

				String imageUrl = currPrg.getPreviewImageUrl();
				if ( !StringUtils.isNullOrEmpty(imageUrl) )
					ui.id(R.id.show_preview_image).downloadImage(imageUrl, 0, true);
				else
					ui.id(R.id.show_preview_image).clear();
			}
		} else {
			Log.error("EPG", "No currentProgram found!");
		}


		// A new adapter is built on each onShow over the EPG's programs, and fillView styles each
		// row.
		programAdapter = new ModelAdapter<Program>(activity, R.layout.list_item_program, epg.getPrograms()) {
			@Override
			protected void fillView(int position, Program program, View view, UiQuery view_ui) {
				final String start = String.format(getString(R.string.time_format), program.getFormattedStart());

				// The current program's row gets the selection color so it stands out in the list.
				if (program.isCurrentProgram)
					view_ui.id(R.id.program_list_item).backgroundColor(activity.getResources().getColor(R.color.list_selection));
				else
					view_ui.id(R.id.program_list_item).backgroundColor(activity.getResources().getColor(R.color.main_background));
				view_ui.id(R.id.program_start).text(start);
				view_ui.id(R.id.program_title).text(program.getTitle());
				view_ui.id(R.id.program_subtitle).text(program.getSubTitle());

				// Only the expanded row shows its description and collapse icon.
				if (position == programExpandedPosition) {
					view_ui.id(R.id.program_description).text(program.getLongDescription());
					view_ui.id(R.id.program_description).visible();
					view_ui.id(R.id.imageExpand).gone();
					view_ui.id(R.id.imageCollapse).visible();
				} else {
					view_ui.id(R.id.program_description).gone();
					// The expand icon shows only when there is a description to expand.
					if (!StringUtils.isNullOrEmpty(program.getLongDescription()))
						view_ui.id(R.id.imageExpand).visible();
					else
						view_ui.id(R.id.imageExpand).gone();
					view_ui.id(R.id.imageCollapse).gone();
				}
			}
		};
		ui.id(R.id.list_program).adapter(programAdapter);
		ui.id(R.id.list_program_loading).gone();
		// Scrolls the list to the current program when there is one.
		if (currentProgramPosition != -1)
			ui.id(R.id.list_program).selection(currentProgramPosition);
	}
	
	public void updatePlayButton() {
		// The button is reset to play first, then switched to stop or to the loading indicator
		// only for a live stream of this station.
		if  ( ui.id(R.id.control_play_loading).getView().isShown() )
			ui.id(R.id.control_play_loading).gone();
		ui.id(R.id.control_play).visible();
		ui.id(R.id.control_play).image(R.drawable.btn_play);
		if (Player.type == Player.Type.LIVESTREAM && Player.stationId==stationId && Player.isPlaying()) {
			ui.id(R.id.control_play).image(R.drawable.btn_stop);
		} else if (Player.type == Player.Type.LIVESTREAM && Player.stationId==stationId && Player.isBuffering()) {
			ui.id(R.id.control_play).gone();
			ui.id(R.id.control_play_loading).visible();
		}
	}


	/**
	 * replace asks for a scroll, and user says whether currentSelection comes from the user's own
	 * scrolling; the scroll callbacks pass replace false, so showing a track there never scrolls
	 * the view again.
	 */
	private void updateTrackInfo(Track track, boolean replace, boolean user) {
		if (track == null) {
			ui.id(R.id.track_artist).text("Titel derzeit nicht verfügbar");
			ui.id(R.id.track_title).text("");
		} else {

			// A state other than now, next or old leaves the previous label text in place.
			if (track.state.equals("now"))
				ui.id(R.id.track_state).text("Jetzt");
			else if (track.state.equals("next"))
				ui.id(R.id.track_state).text("Gleich");
			else if (track.state.equals("old"))
				ui.id(R.id.track_state).text(track.time.format("hh:mm", API.displayLocale));


			// For station 28438 only the composers count as artist; other stations use
			// StringUtils.oneOf of artist and composers, and with neither the fallback text is
			// shown.
			if (stationId == 28438 && track != null && !StringUtils.isNullOrEmpty(track.composers)) {
				ui.id(R.id.track_artist).text(track.composers);
				ui.id(R.id.track_title).text(track.title);
			} else if (stationId != 28438 && track != null && !StringUtils.isNullOrEmpty(StringUtils.oneOf(track.artist, track.composers))) {
				ui.id(R.id.track_artist).text(StringUtils.oneOf(track.artist, track.composers));
				ui.id(R.id.track_title).text(track.title);
			} else {
				ui.id(R.id.track_artist).text("Titel derzeit nicht verfügbar");
				ui.id(R.id.track_title).text("");
			}

			if (user && replace ) {
				// Smoothly aligns the view to the selected slot, e.g. slot 2 goes to 510 px when
				// tracksItemHeight is 255 px.
				int scrollPositionY = tracksItemHeight * currentSelection;
				tracksScrollView.smoothScrollTo(0, scrollPositionY);
				Log.debug("TrackUpdate", "updateTrackInfo", "scrollTo: %d", currentSelection);
			}

			if (!user && replace) {
				// Scrolls to the first now or next track once the posted runnable runs, e.g. now
				// at index 1 with 255 px slots scrolls to 265.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < tracks.size(); i++) {
							if (tracks.get(i).state.equals("now") || (tracks.get(i).state.equals("next"))) {
								int scrollPositionY = tracksItemHeight * i + 10;
								currentSelection = i;
								tracksScrollView.scrollTo(0, scrollPositionY);
								Log.debug("TrackUpdate", "updateTrackInfo", "scrollTo now/next: %d", i);
								break;
							}
						}
					}
				}, 0);
			}

		}

	}

	private void startTrackUpdate() {
		// The null check keeps a single TrackUpdate even though onResume and onGainFocus both call
		// this method.
		if (trackUpdate == null) {
			// These stations have no track updates
			switch (stationId) {
				case 28439: break;
				case 28445: break;
				case 28446: break;
				default:
					// For the three station ids with no track updates, trackUpdate stays null and
					// the track tab gets no data.
					trackUpdate = new TrackUpdate(App.activity, stationId, new TrackUpdate.TrackUpdateListener() {
						@Override
						public void onTrackUpdate(int stationId, Track old, Track now, Track next) {
							// Skips updates that arrive when the fragment has no views.
							if (ui != null) {
								boolean firstUpdate = false;
								// firstUpdate is passed as replace, so only the first batch
								// scrolls to the current track automatically.
								if (tracks == null) {
									tracks = new ArrayList<Track>();
									firstUpdate = true;
								} else {
									tracks.clear();
								}
								if (old != null) tracks.add(old);
								if (now != null) tracks.add(now);
								if (next != null) tracks.add(next);
								if (tracks.size() > 0) {
									// All three images are hidden and then one is shown per track,
									// e.g. only now and next fill images 0 and 1.
									ui.id(R.id.track_image0).gone();
									ui.id(R.id.track_image1).gone();
									ui.id(R.id.track_image2).gone();
									for (int i = 0; i < tracks.size(); i++) {
										if (i==0) {
											ui.id(R.id.track_image0).image(tracks.get(i).image, true, true, 0, R.drawable.placeholder_track).visible();
										} else if (i==1) {
											ui.id(R.id.track_image1).image(tracks.get(i).image, true, true, 0, R.drawable.placeholder_track).visible();
										} else if (i==2) {
											ui.id(R.id.track_image2).image(tracks.get(i).image, true, true, 0, R.drawable.placeholder_track).visible();
										}
									}
									// The shown track prefers now, then next; with neither, the
									// fallback text appears.
									if (now != null) {
										updateTrackInfo(now, firstUpdate, false);
									} else if (next != null) {
										updateTrackInfo(next, firstUpdate, false);
									} else {
										updateTrackInfo(null, false, false);
									}
								} else {
									updateTrackInfo(null, false, false);
								}
							}
						}
					});
					break;
			}
		}
	}

	private void stopTrackUpdate() {
		if (trackUpdate != null) {
			// Clearing the field lets a later startTrackUpdate create a fresh updater.
			trackUpdate.cancel();
			trackUpdate = null;
		}
	}

	@Override
	public void onGainFocus() {
		Log.debug(this, "onGainFocus", "Station ID %d", stationId);

		// On regaining focus, the stored tracks are scrolled back to now or next before updates
		// resume.
		if (tracks != null) {
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i).state.equals("now") || tracks.get(i).state.equals("next")) {
					updateTrackInfo(tracks.get(i), true, false);
					break;
				}
			}
		}

		startTrackUpdate();
	}

	@Override
	public void onLostFocus() {
		Log.debug(this, "onLostFocus", "Station ID %d", stationId);

		stopTrackUpdate();
	}

}
