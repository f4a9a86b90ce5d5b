/*
 * Shows the user's favorites from the shared App.favorites list: tapping an entry starts playback,
 * dragging reorders it, and a button removes an entry after a confirmation. onQuery refreshes
 * entries that are more than a minute old from App.api. onShow builds an adapter directly over
 * App.favorites. Every change therefore edits that shared list in place, saves it with
 * saveToStorage, then calls show() so the adapter is rebuilt and the list redrawn.
 */
package com.veldatro.android.ndr.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.Player;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.ndr.models.LiveStream;
import com.veldatro.android.ndr.models.Podcast;
import com.veldatro.android.ndr.models.WebChannel;
import com.veldatro.android.tools.Dialogs;
import com.veldatro.android.tools.Exceptions;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.StringUtils;
import com.veldatro.android.tools.UiQuery;
import com.veldatro.android.widgets.ExtendedListView;

public class MyRadioFragment extends FragmentController
{	
	public MyRadioFragment()
	{
		super(null, null);
	}
	
	public MyRadioFragment(PageController pc, View containerView) 
	{
		super(pc, containerView);
	}

	public static MyRadioFragment newInstance(PageController pc, View containerView)
	{
		return new MyRadioFragment(pc, containerView);
	}
	
	public static MyRadioFragment newInstance()
	{
		return newInstance(null, null);
	}
		
	@Override
	protected int onDoCreateViewWithId() 
	{		
		return R.layout.fragment_my_radio;
	}
	
	@Override
	protected void onCreate() throws Exception
	{
		// The tapped position is passed to Player.start unchanged; it matches the entry's index in
		// App.favorites because the adapter is built on that list.
		ui.id(R.id.list_my_radio).itemClicked(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Player.start(position);				
			}
         
        });
		
		ui.id(R.id.list_my_radio).as(ExtendedListView.class).setDropListener(new ExtendedListView.DropListener()
		{
			@Override
			public void drop(int from, int to) 
			{
				// The entry is removed first and then inserted at "to" in the shortened list, e.g.
				// from 0 to 2 on [A,B,C] gives [B,C,A].
				Favorite favFrom = App.favorites.get(from);
				
				App.favorites.remove(from);
				App.favorites.add(to, favFrom);
				
				// Orders are renumbered 1..n in list order, so the stored order field always
				// follows the new display order.
				int count = 1;
				for(Favorite f : App.favorites)
				{
					f.order = count;
					count++;
				}
				
				// A failed save goes to Exceptions.handle, and the list is still redrawn from the
				// in-memory order.
				try { App.favorites.saveToStorage(); }
				catch(Exception e) { Exceptions.handle(e); }
				
				show(); //update list view
				
				((NDR) activity).updateCurrentPages(false); //update fav button images
			}			
		});
	}
	
	private static void updateFavorites() throws Exception
	{
		// One timestamp is taken for the whole pass, so every refreshed entry gets the same
		// lastUpdate.
		long current = System.currentTimeMillis();		
		
		for(Favorite fav : App.favorites)
		{
			// An entry is refreshed only when its last update is more than 60,000 ms old; one
			// updated 30 s ago is skipped.
			if(current - fav.lastUpdate > (60 * 1000))
			{
				// lastUpdate is set before the fetch, so an entry whose fetch fails is not tried
				// again until another minute has passed.
				fav.lastUpdate = current;
				
				// This entry takes its name and description from the first item of the current
				// news podcast and gets station id 0; a failure is only logged, like the other types.
				if(fav.objectId.equals(Favorites.CURRENTNEWS)) //current news radio
				{
					try
					{
						Podcast podcast = App.api.getCurrentNews();
						fav.stationId = 0;
						fav.description = podcast.getPodcastItems().get(0).getDescription();
						fav.image = podcast.getImage();
						fav.name = podcast.getPodcastItems().get(0).getTitle();
					}
					catch(Exception e) { Log.exception("MyRadioFragment", "updateFavorites", e); }
				}
				else
				{
					try
					{
						// Types not listed keep their data. For Podcast, objectId is parsed as an
						// integer, and a parse error is caught and logged like any API failure.
						switch(fav.objectType)
						{
							default: break;
							
							case Station:
								LiveStream ls = App.api.getLiveStream(fav.stationId);
								fav.image = ls.getImage();						
								break;
							
							case Podcast:	
								Podcast podcast = App.api.getPodcast(fav.stationId, Integer.parseInt(fav.objectId), 1);
								fav.image = podcast.getImage();								
								break;
								
							// A channel favorite stores its station in stationId and its web
							// channel id in objectId; the image comes from that channel inside the
							// station's live stream.
							case Channel:
								LiveStream ls2 = App.api.getLiveStream(fav.stationId);
								WebChannel wc = ls2.getWebChannelById(fav.objectId);
								fav.image = wc.getImage();
								break;
						}
					}
					catch(Exception e) { Log.exception("MyRadioFragment", "updateFavorites", e); }
				}
			}
		}
	}

	@Override
	protected void onQuery() throws Exception 
	{
		updateFavorites();
	}
	
	private ModelAdapter<Favorite> adapter;
	@Override
	protected void onShow() throws Exception 
	{
		// The adapter wraps App.favorites itself rather than a copy, so removals and reorders show
		// up as soon as show() rebuilds it.
		adapter = new ModelAdapter<Favorite>(activity, R.layout.list_item_my_radio, App.favorites)
		{
			@Override
			protected void fillView(int position, Favorite model, View view, UiQuery q)
			{
				// An empty image URL clears the view, so a reused row does not keep the previous
				// entry's picture.
				if(!StringUtils.isNullOrEmpty(model.image))
					q.id(R.id.image).downloadImage(model.image, 0, false);
				else
					q.id(R.id.image).clear();
				
	
				q.id(R.id.name).text(model.name);
				q.id(R.id.description).text(model.description);
				
				// Read-only favorites get no remove handler.
				if(!model.readonly)
				{
					// The favorite is stored as the button's tag, so the confirm handler reads it
					// from the clicked view instead of from the position.
					q.id(R.id.favorite).tag(model);
					q.id(R.id.favorite).clicked(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{									
							// Handler : yes
							DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) 
			                    {
			                    	Favorite fav = (Favorite)v.getTag();
			                    	App.favorites.remove(fav);
			                    	
			                    	try { App.favorites.saveToStorage(); }
			            			catch(Exception e) { Exceptions.handle(e); }

			                    	show(); //update list view
			                    }
			                };
												
							// show alert dialog
							Dialogs.ask(activity, "Wollen sie diesen Favoriten wirklich aus der Liste entfernen?", yesListener, null);		
						}					
					});
				}
			}
		};
		
		ui.id(R.id.list_my_radio).adapter(adapter);
	}
}
