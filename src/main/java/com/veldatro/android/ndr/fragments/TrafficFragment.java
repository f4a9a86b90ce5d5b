/*
 * Shows road traffic reports split into three category lists (highway, street, other), with toggle
 * buttons that pick the visible list and a search field that reloads reports for a typed place.
 * The traffic field is the shared state: onQuery fills it from the API, a TrafficSearch task
 * overwrites it, and onShow builds one adapter per category from it or switches to the empty view
 * when it is null or has no entries. Tab buttons do not switch lists themselves; they pass a tab
 * index to the hosting activity, and setSelectedTab applies an index to the views.
 */
package com.veldatro.android.ndr.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Traffic;
import com.veldatro.android.ndr.models.TrafficInfo;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.StringUtils;
import com.veldatro.android.tools.UiQuery;

public class TrafficFragment extends FragmentController {
	/**
	 * Category keys passed to getTrafficInfos to pick the entries for each of the three lists.
	 */
	private static String CAT_HIGHWAY = "autobahn";
	private static String CAT_STREET = "bundesstrasse";
	private static String CAT_OTHER = "sonstiges";
		
	private ModelAdapter<TrafficInfo> trafficHighwayAdapter;
	private ModelAdapter<TrafficInfo> trafficStreetAdapter;
	private ModelAdapter<TrafficInfo> trafficOtherAdapter;
	
	/**
	 * Current report set, read by onShow; null or an empty list makes onShow show the empty view
	 * instead of the tabs.
	 */
	private Traffic traffic;
	
	private TrafficSearch trafficSearch;
	
	/**
	 * Passes null controller and root view to the superclass, as the no-argument newInstance does.
	 */
	public TrafficFragment()
	{
		super(null, null);
	}
	
	public TrafficFragment(PageController pageController, View rootView) {
		super(pageController, rootView);
	}


	public static TrafficFragment newInstance(PageController pageController, View rootView) {
		return new TrafficFragment(pageController, rootView);
	}
	
	public static TrafficFragment newInstance() {
		return newInstance(null, null);
	}

	@Override
	protected int onDoCreateViewWithId() {
		return R.layout.fragment_traffic;

	}

	@Override
	protected void onCreate() throws Exception {
		// Uses the inherited startUpTab so the first visible list matches the requested tab before
		// any data arrives.
		setSelectedTab(startUpTab);
		
    	ui.id(R.id.btn_highway).clicked(this, "tabClicked");
    	ui.id(R.id.btn_street).clicked(this, "tabClicked");
    	ui.id(R.id.btn_other).clicked(this, "tabClicked");
    	ui.id(R.id.traffice_button_search).clicked(this, "doSearch");
    	
        ui.id(R.id.traffice_search_string).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a search; other actions return false so
                // the field keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(v);
                    handled = true;
                }
                return handled;
            }
        });
	}

	/**
	 * The activity must be an NDR, or the cast throws; button ids map to indexes 0 (highway), 1
	 * (street) and 2 (other), and any other id is ignored.
	 */
	public void tabClicked(View button)
	{
		int id = button.getId();

		switch (id) {
		case R.id.btn_highway:
			((NDR)(activity)).setMainFragmentTab(0);
			break;
		case R.id.btn_street:
			((NDR)(activity)).setMainFragmentTab(1);
			break;
		case R.id.btn_other:
			((NDR)(activity)).setMainFragmentTab(2);
			break;

		default:
			break;
		}
	}

	/**
	 * Shows exactly one list and checks only its toggle; for example, tab 1 shows tab_street and
	 * checks btn_street while hiding and unchecking the other two. Values outside 0 to 2 leave all
	 * views as they are.
	 */
	@Override
	public void setSelectedTab(int tab) {
		switch (tab)
		{
		case 0:
			ui.id(R.id.tab_highway).visible();
			ui.id(R.id.tab_street).gone();
			ui.id(R.id.tab_other).gone();
			
			((ToggleButton)(ui.id(R.id.btn_highway).getView())).setChecked(true);
			((ToggleButton)(ui.id(R.id.btn_street).getView())).setChecked(false);
			((ToggleButton)(ui.id(R.id.btn_other).getView())).setChecked(false);
			break;
		case 1:
			ui.id(R.id.tab_highway).gone();
			ui.id(R.id.tab_street).visible();
			ui.id(R.id.tab_other).gone();
			
			((ToggleButton)(ui.id(R.id.btn_highway).getView())).setChecked(false);
			((ToggleButton)(ui.id(R.id.btn_street).getView())).setChecked(true);
			((ToggleButton)(ui.id(R.id.btn_other).getView())).setChecked(false);
			break;
		case 2:
			ui.id(R.id.tab_highway).gone();
			ui.id(R.id.tab_street).gone();
			ui.id(R.id.tab_other).visible();
			
			((ToggleButton)(ui.id(R.id.btn_highway).getView())).setChecked(false);
			((ToggleButton)(ui.id(R.id.btn_street).getView())).setChecked(false);
			((ToggleButton)(ui.id(R.id.btn_other).getView())).setChecked(true);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onQuery() throws Exception {
		traffic = App.api.getTraffic();
	}

	@Override
	protected void onShow() throws Exception {
		// A non-null result with zero entries is handled like a missing one.
		if ((traffic != null) && (traffic.getTrafficInfos().size() != 0))
		{
			ui.id(R.id.traffic_buttons).visible();
			// Re-applied here because the else branch, taken after an earlier empty result, hides
			// all three tabs.
			setSelectedTab(startUpTab);
			
			ui.id(R.id.traffic_empty).gone();
			ui.id(R.id.traffic_loading).gone();
			
			// Each adapter gets only the entries of its category, so an entry outside the three
			// keys appears in no list.
			trafficHighwayAdapter = new ModelAdapter<TrafficInfo>(activity,
					R.layout.list_item_trafficinfo, traffic.getTrafficInfos(CAT_HIGHWAY)) {

						@Override
						protected void fillView(int position, TrafficInfo model,
								View view, UiQuery ui) {
							// The type is matched ignoring case, so "Stau" and "STAU" both get the
							// traffic jam icon.
							if (model.getType().equalsIgnoreCase("BAUSTELLE"))
							{
								ui.id(R.id.traffic_image).image(R.drawable.traffic_baustelle);
							}
							else if (model.getType().equalsIgnoreCase("GEFAHR"))
							{
								ui.id(R.id.traffic_image).image(R.drawable.traffic_gefahr);
							}
							else if (model.getType().equalsIgnoreCase("STAU"))
							{
								ui.id(R.id.traffic_image).image(R.drawable.traffic_stau);
							}
							else
							{
								// Any type other than the three known ones falls back to the
								// generic info icon.
								ui.id(R.id.traffic_image).image(R.drawable.traffic_info);
							}
							
							ui.id(R.id.traffic_text).text(model.getText());							
						}
			};

			ui.id(R.id.traffic_highway_list).adapter(trafficHighwayAdapter);
			
			trafficStreetAdapter = new ModelAdapter<TrafficInfo>(activity,
					R.layout.list_item_trafficinfo, traffic.getTrafficInfos(CAT_STREET)) 
			{
				@Override
				protected void fillView(int position, TrafficInfo model,
						View view, UiQuery ui) {
					if (model.getType().equalsIgnoreCase("BAUSTELLE"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_baustelle);
					}
					else if (model.getType().equalsIgnoreCase("GEFAHR"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_gefahr);
					}
					else if (model.getType().equalsIgnoreCase("STAU"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_stau);
					}
					else
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_info);
					}
					
					ui.id(R.id.traffic_text).text(model.getText());							
				}
			};
			
			ui.id(R.id.traffic_street_list).adapter(trafficStreetAdapter);
			
			trafficOtherAdapter = new ModelAdapter<TrafficInfo>(activity,
					R.layout.list_item_trafficinfo, traffic.getTrafficInfos(CAT_OTHER)) 
			{
				@Override
				protected void fillView(int position, TrafficInfo model,
						View view, UiQuery ui) {
					
					if (model.getType().equalsIgnoreCase("BAUSTELLE"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_baustelle);
					}
					else if (model.getType().equalsIgnoreCase("GEFAHR"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_gefahr);
					}
					else if (model.getType().equalsIgnoreCase("STAU"))
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_stau);
					}
					else
					{
						ui.id(R.id.traffic_image).image(R.drawable.traffic_info);
					}
					
					ui.id(R.id.traffic_text).text(model.getText());				
					
				}
			};
			
			ui.id(R.id.traffic_other_list).adapter(trafficOtherAdapter);
			
		}
		else
		{
			// The loading view is not touched here; a search hides it in onPostExecute before this
			// runs.
			ui.id(R.id.traffic_empty).visible();
			ui.id(R.id.traffic_buttons).gone();
			ui.id(R.id.tab_highway).gone();
			ui.id(R.id.tab_street).gone();
			ui.id(R.id.tab_other).gone();
		}
	}
	
	public void doSearch(View v)
	{
        // Closes the soft keyboard for the view that triggered the search, which is either the
        // search button or the text field.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	
		// Each call creates a new task, because an AsyncTask can be executed only once.
		trafficSearch = new TrafficSearch();
		trafficSearch.execute(ui.id(R.id.traffice_search_string).getText().toString());
	}
	
	private class TrafficSearch extends AsyncTask<String, Boolean, Traffic>{

		@Override
		protected void onPreExecute() 
		{
			// Hides all three lists and shows the loading view while the search runs.
			activity.runOnUiThread(new Runnable() {
		        public void run() 
		        {
		        	ui.id(R.id.tab_highway).gone();
		        	ui.id(R.id.tab_street).gone();
		        	ui.id(R.id.tab_other).gone();
		        	
		        	ui.id(R.id.traffic_loading).visible();		        	
		        }
		    });
			super.onPreExecute();
		}

		@Override
		protected Traffic doInBackground(String... params) 
		{
			Traffic result = null;
			
			try 
			{
				// Only the first parameter is used; doSearch passes exactly one, the raw search
				// field text.
				String searchParam = params[0];
				
				// an empty search falls back to the current location
				if (StringUtils.isNullOrEmpty(searchParam))
				{
					result = App.api.getTraffic(App.currentLocation);
				}
				else
				{
					result = App.api.getTraffic(params[0]);
				}
			} 
			catch (Exception e) 
			{
				// a failed search leaves the result null
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Traffic result) 
		{
			ui.id(R.id.traffic_loading).gone();
			
			// The field is set before the inherited show() is called, so anything it renders from
			// traffic sees the search result; onShow treats a null result as empty.
			traffic = result; 
			
			show();
			
			super.onPostExecute(result);
		}
		
	}
}
