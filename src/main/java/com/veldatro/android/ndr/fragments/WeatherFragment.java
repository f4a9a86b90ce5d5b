/*
 * Shows a weather forecast list for a place and lets the user search for another one. The weather
 * field is the shared state: onQuery loads a default forecast, onShow renders it through
 * updateList or shows the empty view, and a WeatherSearch task replaces it when a search returns
 * at least one entry. The weatherSearch field holds the latest search task; a new search or
 * onDestroy cancels the running one.
 */
package com.veldatro.android.ndr.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Weather;
import com.veldatro.android.ndr.models.WeatherInfo;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.StringUtils;
import com.veldatro.android.tools.UiQuery;

import java.net.URLDecoder;

public class WeatherFragment extends FragmentController {
	private ModelAdapter<WeatherInfo> weatherAdapter;
	private Weather weather;
	private TypedArray headlines;
	
	private WeatherSearch weatherSearch;
	
	public WeatherFragment()
	{
		super(null, null);
	}
	
	public WeatherFragment(PageController pageController, View rootView) {
		super(pageController, rootView);
	}

	public static WeatherFragment newInstance(int stationId, PageController pageController, View rootView) {
		WeatherFragment weatherInfoFragment = new WeatherFragment(pageController, rootView);
		Bundle args = new Bundle();
		args.putInt("stationId", stationId);
		weatherInfoFragment.setArguments(args);
		return weatherInfoFragment;
	}
	
	public static WeatherFragment newInstance(int stationId) {
		return newInstance(stationId, null, null);
	}
	
    @Override
    public void onDestroy() 
    {
        if( weatherSearch != null ) 
        {
        	// A cancelled AsyncTask does not call onPostExecute, so a finished search no longer
        	// updates views after the fragment is destroyed.
        	weatherSearch.cancel(true);
        	weatherSearch =null;
        }
        
        super.onDestroy();
    }
    
	@Override
	protected int onDoCreateViewWithId() {
		return R.layout.fragment_weather;
	}

	@Override
	protected void onCreate() throws Exception {
		// Row headlines for the list; position i shows entry i, so the array needs an entry for
		// each forecast row.
		headlines = activity.getResources().obtainTypedArray(R.array.weather_date_headlines);
		ui.id(R.id.weather_button_search).clicked(this, "doSearch");
	}

	@Override
	protected void onQuery() throws Exception {
        weather = App.api.getWeather();		
	}

	@Override
	protected void onShow() throws Exception {
		((EditText)ui.id(R.id.weather_search_string).getView()).setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the go and done keyboard actions start a search; other actions return false
                // and keep the default handling.
                if(actionId == EditorInfo.IME_ACTION_GO ||  actionId == EditorInfo.IME_ACTION_DONE )
                {
                    doSearch(v);
                    handled = true;
                }
                return handled;
            }
        });
			
		if ((weather != null) && (weather.getWeatherInfos().size() > 0))
		{
			updateList();
		}
		else
		{
			ui.id(R.id.wheather_list_empty).visible();
		}
	}

	public void doSearch(View v)
	{
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        
        // Hides both the list and the empty view so only the updating indicator is visible until
        // onPostExecute decides which one to show.
        ui.id(R.id.weather_list).gone();
		ui.id(R.id.wheather_list_empty).gone();
		ui.id(R.id.wheather_list_updating).visible();

		// A newer search replaces a running one, so only its result is shown.
		if (weatherSearch != null)
			weatherSearch.cancel(true);
		weatherSearch = new WeatherSearch();
        
		// Input is trimmed first, so a field holding only spaces becomes empty and falls back to
		// the default city below.
		String search = ui.id(R.id.weather_search_string).getText().toString().trim();
        
        if (StringUtils.isNullOrEmpty(search))
        {
        	search = "Hamburg";
        }
        
		weatherSearch.execute(search);
	}

	private void updateList() {
		// A new adapter is built on each call, so every row reads the current weather field,
		// including the city from its address details.
		weatherAdapter = new ModelAdapter<WeatherInfo>(activity,
				R.layout.list_item_weather,weather.getWeatherInfos()) {

			@Override
			protected void fillView(int position, WeatherInfo model, View view, UiQuery ui) {
				ui.id(R.id.weather_date).text(headlines.getString(position));
				// The city comes URL-encoded and is decoded for display.
				ui.id(R.id.weather_city).text(URLDecoder.decode(weather.getAddressDetails().getCity()));
				
				// The casts truncate toward zero, so a minimum of 3.7 shows as 3 and -2.6 as -2;
				// the three values fill the weather_forecast format resource.
				String forecast = String.format(activity.getString(R.string.weather_forecast), (int)model.getMinTemperature(), (int)model.getMaxTemperature(), model.getPrecipitationProb());
				ui.id(R.id.weather_forecast).text(forecast);
				ui.id(R.id.weather_icon).downloadImage(model.getIcon());
			}
		};

		ui.id(R.id.weather_list).adapter(weatherAdapter);
	}
	
	private class WeatherSearch extends AsyncTask<String, Boolean, Weather>{

		@Override
		protected Weather doInBackground(String... params)
		{
			Weather result = null;
			
			try 
			{
				// Any exception from the API call leaves the result null, which onPostExecute
				// shows as an empty list.
				result = App.api.getWeather(params[0]);
			} 
			catch (Exception e) 
			{
				// a failed search leaves the result null
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Weather result) 
		{
			ui.id(R.id.wheather_list_updating).gone();
			// On a null or empty result the previous weather stays stored but its list remains
			// hidden, and only the empty view is shown.
			if ((result != null) && (result.getWeatherInfos().size() > 0))
			{
				ui.id(R.id.weather_list).visible();
				// Must be assigned before updateList, because the adapter rows read the city from
				// this field.
				weather = result;
				updateList();
			}
			else
			{
				ui.id(R.id.wheather_list_empty).visible();
			}

			super.onPostExecute(result);
		}
	}
}
