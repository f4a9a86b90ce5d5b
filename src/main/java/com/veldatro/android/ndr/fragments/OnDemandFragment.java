/*
 * Shows one station's podcasts and web channels in two tabs, and lets the user play items, open a
 * podcast's items and toggle favorites. onCreate reads the fragment arguments and wires the tab
 * buttons and list taps. onQuery fetches channels, podcasts and, when needed, the selected
 * podcast's items. onShow then builds the three ModelAdapters, opens a requested podcast or
 * switches to the channels tab, and hides the loading views. A podcast tap runs LoadPodcasts, and
 * the back button leaves the phone items view; both work through the shared fields
 * currentPodcastSelection, podcastItems, currentContentId and isItemsView.
 */
package com.veldatro.android.ndr.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.Player;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Podcast;
import com.veldatro.android.ndr.models.PodcastCollection;
import com.veldatro.android.ndr.models.PodcastItem;
import com.veldatro.android.ndr.models.WebChannel;
import com.veldatro.android.tools.Dialogs;
import com.veldatro.android.tools.Exceptions;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.UiQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives back presses through App.backListener, which onGainFocus sets to this instance.
 */
public class OnDemandFragment extends FragmentController implements App.OnBackListener {
	
	/**
	 * Items of the podcast at currentPodcastSelection. onQuery and LoadPodcasts replace it, and
	 * the item click handler indexes it by row position, so it must be the list the items adapter
	 * shows.
	 */
	private List<PodcastItem> podcastItems;
	private PodcastCollection podcasts;
	private List<WebChannel> webChannels;
	
	private ListView channelsList;
	
	private ModelAdapter<Podcast> podcastsAdapter;
	private ModelAdapter<PodcastItem> podcastItemsAdapter;
	private ModelAdapter<WebChannel> channelsAdapter;
	
	private LoadPodcasts loadAndShowPodcasts;
	
	/**
	 * Index into podcasts.getPodcasts(); the item click handler, the tablet row highlight and
	 * LoadPodcasts all read it.
	 */
	private int currentPodcastSelection;
	/**
	 * Id of the podcast or channel last opened, or -1 when none; getCurrentContentId returns it.
	 */
	private int currentContentId = -1;
	/**
	 * True only while the phone items panel replaces the podcast list; onBackButtonPressed checks
	 * it.
	 */
	private boolean isItemsView = false;
	
	private int stationId;
	/**
	 * Id to open from the arguments; onShow resets it to -1 after opening it, so later onShow
	 * calls don't reopen it.
	 */
	private int contentId;
	/**
	 * If both item lists exist, the tablet list wins because it is checked second; if neither
	 * exists it stays 0.
	 */
	private int podCastItemListId;
	private boolean showChannels;
	


	/**
	 * Leaves page and base view null.
	 */
	public OnDemandFragment() {
		super(null, null);
	}

	public OnDemandFragment(PageController page, View baseView) {
		super(page, baseView);
	}

	/**
	 * Opens nothing: type NONE and id -1.
	 */
	public static OnDemandFragment newInstance(int stationId, PageController page, View baseView) {
		return newInstance(stationId, page, baseView, Player.Type.NONE, -1);
	}

	/**
	 * Writes the keys that onCreate reads back. For example, (3, page, view, CHANNEL, 42) stores
	 * stationId 3, idToOpen 42 and isChannel true, so onQuery skips the podcast lookup and onShow
	 * switches to tab 1.
	 */
	public static OnDemandFragment newInstance(int stationId, PageController page, View baseView, Player.Type playerContentType, int playerContentId) {
		OnDemandFragment f = new OnDemandFragment(page, baseView);

		Bundle args = new Bundle();
		args.putInt("stationId", stationId);
		args.putInt("idToOpen", playerContentId);
		args.putBoolean("isChannel", playerContentType == Player.Type.CHANNEL);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Same defaults as above, but without a page or base view.
	 */
	public static OnDemandFragment newInstance(int stationId) {
		return newInstance(stationId, null, null, Player.Type.NONE, -1);
	}

	/**
	 * Handles back only in the phone items view: restores the tab buttons and podcast list and
	 * clears currentContentId. Returning false leaves the press to the caller.
	 */
	@Override
	public boolean onBackButtonPressed() {
		boolean handled = false;
		if (isItemsView) {
			isItemsView = false;
			currentContentId = -1;
			ui.id(R.id.toggle_tab_buttons).visible();
			ui.id(R.id.list_podcasts).visible();
			ui.id(R.id.podcast_items_phone).gone();
			((NDR)activity).togglePlayerDetailView(true, false);
			((NDR)activity).playerControl.update(true);
			handled = true;
		}
		
		return handled;
	}

	@Override
	public void onDestroy() {
		// Cancels a running load so it can't update views after the fragment is destroyed.
		if (loadAndShowPodcasts != null) {
			loadAndShowPodcasts.cancel(true);
			loadAndShowPodcasts = null;
		}
		super.onDestroy();
	}

	@Override
	protected int onDoCreateViewWithId() {
		return R.layout.fragment_on_demand;
	}

	@Override
	public void onGainFocus() {
		App.backListener = this;
	}

	@Override
	protected void onCreate() throws Exception {
		// Without arguments the defaults are stationId 0, contentId -1 and showChannels false.
		stationId = getArguments() != null ? getArguments().getInt("stationId") : 0;
		contentId = getArguments() != null ? getArguments().getInt("idToOpen") : -1;
		showChannels = getArguments() != null ? getArguments().getBoolean("isChannel") : false;

		// The handler is named by string, so renaming tabClicked below means changing these
		// strings too.
		ui.id(R.id.btn_podcasts).clicked(this, "tabClicked");
		ui.id(R.id.btn_channels).clicked(this, "tabClicked");

		ui.id(R.id.list_podcasts).itemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentPodcastSelection = position;
				// Each tap cancels the earlier task and starts a new one, so onDestroy reaches the
				// only task that can still run.
				if (loadAndShowPodcasts != null)
					loadAndShowPodcasts.cancel(true);
				loadAndShowPodcasts = new LoadPodcasts();
				loadAndShowPodcasts.execute(currentPodcastSelection);
			}
		});

		if (ui.id(R.id.list_podcast_items_phone).isExist()) podCastItemListId = R.id.list_podcast_items_phone;
		if (ui.id(R.id.list_podcast_items_tablet).isExist()) podCastItemListId = R.id.list_podcast_items_tablet;

		ui.id(podCastItemListId).itemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Pairs the tapped item with the podcast at currentPodcastSelection, which holds
				// because podcastItems always belongs to that selection.
				Player.start(podcastItems.get(position), podcasts.getPodcasts().get(currentPodcastSelection), stationId);
			}
		});

	}

	@Override
	protected void onQuery() throws Exception {
		// Runs before onShow, which expects webChannels to be set. Each listed podcast is fetched
		// again with page argument 1, and its items are copied over, so fillView can show the
		// first item's title.
		webChannels = App.api.getLiveStream(stationId).getWebChannels();
		podcasts = App.api.getPodcasts(stationId);
		if (podcasts != null) {
			for (Podcast p : podcasts.getPodcasts()) {
				Podcast podcast = App.api.getPodcast(stationId, p.getId(), 1);
				if (podcast != null)
					p.setPodcastItems(podcast.getPodcastItems());
			}
		}

		// This maps the content id of a podcast to open onto a list index. If several podcasts
		// match, the last one wins. If none match, currentPodcastSelection keeps its prior value,
		// which is 0 on a fresh fragment.
		if (contentId != -1 && !showChannels && podcasts != null) {
			for (int i = 0; i < podcasts.getPodcasts().size(); i++) {
				if (podcasts.getPodcasts().get(i).getId() == contentId) {
					currentPodcastSelection = i;
				}
			}
		}
		
		Podcast currentSelectedPodcast = null;
		
		// Items are fetched up front only on a tablet, where the items pane is visible at once, or
		// when a podcast is to be opened. Otherwise podcastItems stays unset until a tap. For
		// example, on a phone with contentId 42 matched at index 2, this loads the items of
		// podcast 2.
		if (App.isTablet || (contentId != -1 && !showChannels)) {
			currentSelectedPodcast = podcasts == null || podcasts.getPodcasts().isEmpty() ? null : podcasts.getPodcasts().get(currentPodcastSelection);
		}

		if (currentSelectedPodcast != null) {
			podcastItems = App.api.getPodcastItems(stationId, currentSelectedPodcast.getId());
		}
	}

	@Override
	protected void onShow() throws Exception {
		// Without a non-empty podcast list, only the empty view is shown (else branch).
		if (activity != null && podcasts != null && podcasts.getPodcasts() != null && podcasts.getPodcasts().size() > 0) {
			podcastsAdapter = new ModelAdapter<Podcast>(activity, R.layout.list_item_podcast, podcasts.getPodcasts()) {
				
				@Override
				protected void fillView(int position, final Podcast model, View view, UiQuery ui) {
					// The selected row is highlighted only on a tablet; LoadPodcasts redraws the
					// rows when the selection changes.
					if (position == currentPodcastSelection && App.isTablet)
						ui.id(R.id.list_item_podcast).backgroundColor(activity.getResources().getColor(R.color.list_selection));
					else
						ui.id(R.id.list_item_podcast).backgroundColor(activity.getResources().getColor(android.R.color.transparent));
					
					ui.id(R.id.name).text(model.getTitle());
					
					// The description line shows the first item's title, or stays empty when the
					// podcast has no items.
					if (model.getPodcastItems() != null && model.getPodcastItems().size() > 0)
						ui.id(R.id.description).text(model.getPodcastItems().get(0).getTitle());
					else
						ui.id(R.id.description).text("");
					
					ui.id(R.id.image).downloadImage(model.getImage());
					
					// The click handler reads the podcast back from this tag.
					ui.id(R.id.favorite).tag(model);
					if (App.favorites.contains(Favorite.ObjectType.Podcast, model.getId()))
						ui.id(R.id.favorite).image(R.drawable.star_full_dark);
					else
						ui.id(R.id.favorite).image(R.drawable.star_empty_dark);

					ui.id(R.id.favorite).clicked(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							final Podcast podcast = (Podcast)view.getTag();
							// An existing favorite is removed only after the user confirms; the
							// yes listener removes it, resets the star and saves.
							if (App.favorites.contains(Favorite.ObjectType.Podcast, podcast.getId())) {
								DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										App.favorites.remove(Favorite.ObjectType.Podcast, podcast.getId());
										((ImageView)view).setImageResource(R.drawable.star_empty_dark);
										try {
											App.favorites.saveToStorage();
										} catch (Exception ex) {
											Exceptions.handle(ex);
										}
									}
								};
								
								Dialogs.ask(activity, "Wollen sie diesen Favoriten wirklich entfernen?", yesListener, null);
							}
							else {
								// A new favorite gets its station, description and image here; the
								// save below persists them.
								Favorite favorite = App.favorites.add(Favorite.ObjectType.Podcast, podcast.getId(), podcast.getTitle());
								favorite.stationId = stationId;
								favorite.description = podcast.getDescription();
								favorite.image = podcast.getImage();
							}
							
							// Saves and then sets the star from the favorites store rather than
							// from the branch taken.
							try {
								App.favorites.saveToStorage();
								
								if (App.favorites.contains(Favorite.ObjectType.Podcast, podcast.getId()))
									((ImageView)view).setImageResource(R.drawable.star_full_dark);
								else
									((ImageView)view).setImageResource(R.drawable.star_empty_dark);
							} catch (Exception ex) {
								Exceptions.handle(ex);
							}
						}
					});
				}
			};
			ui.id(R.id.list_podcasts).adapter(podcastsAdapter);
			
			// On a phone with nothing to open, podcastItems is still unset here; LoadPodcasts
			// later passes the loaded list in through changeModelList.
			podcastItemsAdapter = new ModelAdapter<PodcastItem>(activity, R.layout.list_item_podcast_item, podcastItems) {
				
				@Override
				protected void fillView(int position, PodcastItem model, View view, UiQuery ui) {
					ui.id(R.id.podcast_item_title).text(model.getTitle());
					ui.id(R.id.podcast_item_date).text(model.getFormattedPublishDate());
					ui.id(R.id.podcast_item_description).text(model.getDescription());
				}
			};
			
			if (ui.id(R.id.list_podcast_items_tablet).isExist())
				ui.id(R.id.list_podcast_items_tablet).adapter(podcastItemsAdapter);
			
			// Opens the requested podcast. The phone switches to the items panel with the
			// podcast's header, and both layouts hide the items loading view.
			if(contentId != -1 && !showChannels){
				currentContentId = contentId;
				
				if(ui.id(R.id.list_podcast_items_tablet).isExist())
					ui.id(R.id.list_podcast_items_tablet).adapter(podcastItemsAdapter);
				
				if(ui.id(R.id.list_podcast_items_phone).isExist()) {
					isItemsView = true;
					
					Podcast currentSelectedPodcast = podcasts.getPodcasts().get(currentPodcastSelection);
					ui.id(R.id.header_podcast_title).text(currentSelectedPodcast.getTitle());
					ui.id(R.id.header_podcast_description).text(currentSelectedPodcast.getDescription());
					ui.id(R.id.header_podcast_image).downloadImage(currentSelectedPodcast.getImage());
					ui.id(R.id.toggle_tab_buttons).gone();
					ui.id(R.id.list_podcasts).gone();
					ui.id(R.id.podcast_items_phone).visible();
					ui.id(R.id.list_podcast_items_phone).adapter(podcastItemsAdapter);
				}
				
				ui.id(R.id.list_podcast_items_loading).gone();
				((NDR)activity).playerControl.update(true);
				contentId = -1;
			}
		}
		else {
			ui.id(R.id.list_podcasts).gone();
			ui.id(R.id.podcasts_empty).visible();
		}
		
		if (ui.id(R.id.podcasts_loading).isExist())
			ui.id(R.id.podcasts_loading).gone();
		
		if (ui.id(R.id.list_podcasts_loading).isExist())
			ui.id(R.id.list_podcasts_loading).gone();
		
		if (ui.id(R.id.list_podcast_items_loading).isExist())
			ui.id(R.id.list_podcast_items_loading).gone();
		
		// Reads webChannels without a null check, so onQuery must have set it.
		if (webChannels.size() > 0) {
			channelsList = ui.id(R.id.list_channels).getListView();
			
			channelsAdapter = new ModelAdapter<WebChannel>(activity, R.layout.list_item_channel, webChannels) {
				
				@Override
				protected void fillView(int position, final WebChannel model, View view, UiQuery ui) {
					ui.id(R.id.name).text(model.getName());
					ui.id(R.id.image).downloadImage(model.getImage());

					ui.id(R.id.favorite).tag(model);
					// Channel favorites are keyed by getStation(), not by the channel id.
					if (App.favorites.contains(Favorite.ObjectType.Channel, model.getStation()))
						ui.id(R.id.favorite).image(R.drawable.star_full_dark);
					else
						ui.id(R.id.favorite).image(R.drawable.star_empty_dark);

					ui.id(R.id.favorite).clicked(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							final WebChannel webChannel = (WebChannel)view.getTag();
							if (App.favorites.contains(Favorite.ObjectType.Channel, webChannel.getStation())) {
								DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										App.favorites.remove(Favorite.ObjectType.Channel, webChannel.getStation());
										((ImageView)view).setImageResource(R.drawable.star_empty_dark);
										// Redraws all rows so every star matches the favorites
										// store.
										channelsAdapter.notifyDataSetChanged();
										try {
											App.favorites.saveToStorage();
										} catch (Exception ex) {
											Exceptions.handle(ex);
										}
									}
								};
								
								Dialogs.ask(activity, "Wollen sie diesen Favoriten wirklich entfernen?", yesListener, null);
							}
							else {
								Favorite favorite = App.favorites.add(Favorite.ObjectType.Channel, webChannel.getStation(), webChannel.getName());
								favorite.stationId = stationId;
								favorite.description = webChannel.getDescription();
								favorite.image = webChannel.getImage();
							}

							try {
								App.favorites.saveToStorage();

								if (App.favorites.contains(Favorite.ObjectType.Channel, webChannel.getStation()))
									((ImageView)view).setImageResource(R.drawable.star_full_dark);
								else
									((ImageView)view).setImageResource(R.drawable.star_empty_dark);
								channelsAdapter.notifyDataSetChanged();
							} catch (Exception ex) {
								Exceptions.handle(ex);
							}
						}
					});
				}
			};
			channelsList.setAdapter(channelsAdapter);
			channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try { 
						// The channel id is stored before playback starts. An exception from
						// Player.start is logged, not thrown.
						currentContentId = webChannels.get(position).getId();
						Player.start(webChannels.get(position), stationId);
					} catch (Exception ex) {
						Log.exception(OnDemandFragment.this, "startStation", ex, "LiveStream konnte nicht geladen werden");
					}
				}
			});
		}
		else {
			ui.id(R.id.list_channels).gone();
			ui.id(R.id.channels_empty).visible();
		}
		
		if (ui.id(R.id.list_channels_loading).isExist())
			ui.id(R.id.list_channels_loading).gone();
		
		// Switches to the channels tab once, then clears the flag so later onShow calls keep the
		// user's tab.
		if (showChannels) {
			((NDR)activity).setMainFragmentTab(1);
			((NDR)activity).playerControl.update(true);
			showChannels = false;
		}
	}
	
	/**
	 * The podcasts button selects tab 0 and the channels button tab 1; the player control is
	 * refreshed either way.
	 */
	public void tabClicked(View button) {
		switch (button.getId()) {
		case R.id.btn_podcasts:
			((NDR)activity).setMainFragmentTab(0);
			break;
		case R.id.btn_channels:
			((NDR)activity).setMainFragmentTab(1);
			break;
		}
		((NDR)activity).playerControl.update(true);
	}
	
	@Override
	public void setSelectedTab(int selectedTab) {
		switch (selectedTab) {
		case 0:
			ui.id(R.id.tab_podcasts).visible();
			ui.id(R.id.tab_channels).gone();
			((ToggleButton)ui.id(R.id.btn_podcasts).getView()).setChecked(true);
			((ToggleButton)ui.id(R.id.btn_channels).getView()).setChecked(false);

			break;
		case 1:
			ui.id(R.id.tab_podcasts).gone();
			ui.id(R.id.tab_channels).visible();
			((ToggleButton)ui.id(R.id.btn_podcasts).getView()).setChecked(false);
			((ToggleButton)ui.id(R.id.btn_channels).getView()).setChecked(true);

			break;
		}
	}

	/**
	 * Returns -1 until a podcast or channel has been opened.
	 */
	public int getCurrentContentId() {
		return currentContentId;
	}
	
	public boolean isChannels() {
		// Stays false when no channels were loaded, since channelsList is then never assigned.
		return channelsList == null ? false : channelsList.isShown();
	}

	/**
	 * Lade asynchron alle {@link PodcastItem}, entsprechend der Podcast Auswahl.
	 */
	private class LoadPodcasts extends AsyncTask<Integer, Integer, List<PodcastItem>> {

		@Override
		protected void onPreExecute() {
			//Zeige die Ladeanzeige und auf dem Phone die Ansicht der Podcast-Items
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ui.id(R.id.list_podcast_items_loading).visible();
					// Redraws the podcast rows so the tablet highlight moves to the new selection.
					podcastsAdapter.notifyDataSetChanged();
					
					if (ui.id(R.id.list_podcast_items_phone).isExist()) {
						isItemsView = true;
						ui.id(R.id.toggle_tab_buttons).gone();
						ui.id(R.id.list_podcasts).gone();
						ui.id(R.id.podcast_items_phone).visible();
						
						// Fills the phone header from the newly tapped podcast.
						Podcast currentSelectedPodcast = podcasts.getPodcasts().get(currentPodcastSelection);
						ui.id(R.id.header_podcast_title).text(currentSelectedPodcast.getTitle());
						ui.id(R.id.header_podcast_description).text(currentSelectedPodcast.getDescription());
						ui.id(R.id.header_podcast_image).downloadImage(currentSelectedPodcast.getImage());
					}
				}
			});
			
			super.onPreExecute();
		}

		@Override
		protected List<PodcastItem> doInBackground(Integer... params) {
			try {
				// Reads the selection field, not the task parameter, and records the podcast id as
				// the current content.
				int podcastId = podcasts.getPodcasts().get(currentPodcastSelection).getId();
				currentContentId = podcastId;
				podcastItems = App.api.getPodcastItems(stationId, podcastId);
			} catch (Exception e) {
				// A failed load shows no items and hides the loading indicator.
				podcastItems = new ArrayList<PodcastItem>();
				e.printStackTrace();
			}

			return podcastItems;
		}

		@Override
		protected void onPostExecute(List<PodcastItem> result) {
			// AsyncTask skips onPostExecute for a cancelled task, so a load replaced by a newer
			// tap never reaches this point. Each existing items list gets the new list and jumps
			// to its first row.
			if (result != null) {
				((NDR)activity).playerControl.update(true);
				
				if (ui.id(R.id.list_podcast_items_tablet).isExist()) {
					podcastItemsAdapter.changeModelList(podcastItems);
					podcastItemsAdapter.notifyDataSetChanged();
					ui.id(R.id.list_podcast_items_tablet).selection(0);
				}
					
				if (ui.id(R.id.list_podcast_items_phone).isExist()) {
					podcastItemsAdapter.changeModelList(podcastItems);
					podcastItemsAdapter.notifyDataSetChanged();
					ui.id(R.id.list_podcast_items_phone).adapter(podcastItemsAdapter);
					ui.id(R.id.list_podcast_items_phone).selection(0);
				}
				
				ui.id(R.id.list_podcast_items_loading).gone();
				super.onPostExecute(result);
			}
		}
	}
}
