/*
 * Shows a station's news headlines with a detail pane, plus a weather teaser. onQuery fetches news
 * and weather, and onShow fills the headline list and weather box. On phones, a tapped headline
 * replaces the list with its detail and a "more news" list, and isDetailView lets the back button
 * restore the list. On tablets, list and detail stay side by side, and the selected row is
 * highlighted. Taps on weather and traffic are passed to the host activity, which onAttach
 * requires to implement TeaserListener.
 */
package com.veldatro.android.ndr.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.News;
import com.veldatro.android.ndr.models.NewsInfo;
import com.veldatro.android.ndr.models.Weather;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.UiQuery;
import com.veldatro.android.widgets.UnScrollableList;

public class NewsFragment extends FragmentController implements App.OnBackListener
{
    /**
     * Both are filled by onQuery and read by onShow; they stay null until the first query.
     */
    private News news = null;
    private Weather weather = null;
    
    /**
     * True only on phones while the detail view covers the list; onBackButtonPressed clears it.
     */
    private boolean isDetailView = false;
    
    private ModelAdapter<NewsInfo> newsAdapter;
	private UnScrollableList newsList;
	private UnScrollableList moreNewsList;
	
	private TeaserListener teaserListener;
	
	/**
	 * Starts at 0, which matches the first item that onShow opens on tablets.
	 */
	private int currentNewsSelection;
	
	public NewsFragment()
	{
		super(null, null);
	}
	
	public NewsFragment(PageController pc, View containerView) 
	{
		super(pc, containerView);
	}
	@Override
	public void onGainFocus()
	{
		// While this page has focus, back presses are routed to onBackButtonPressed.
		App.backListener = this;
	}
	@Override
	public boolean onBackButtonPressed()
	{
		// Returns false when the list is already showing, so the back press falls through to the
		// default handling.
		boolean handled = false;
		
		if(isDetailView)
		{
			isDetailView = false;
			ui.id(R.id.news_detail_view).gone();
			ui.id(R.id.news_view).visible();
			handled = true;
		}
		
		return handled;
	}
	 
	public static NewsFragment newInstance(int stationId, PageController pc, View containerView)
	{
		NewsFragment nf = new NewsFragment(pc, containerView);
		Bundle bundle = new Bundle();
		
        // The station id travels in the arguments bundle under the key "stationId".
        bundle.putInt("stationId", stationId);
        nf.setArguments(bundle);
        
		return nf;
	}
	
	public static NewsFragment newInstance(int stationId)
	{
		return newInstance(stationId, null, null);
	}
	
	@Override
	protected int onDoCreateViewWithId() 
	{		
		return R.layout.fragment_news;
	}
	
	@Override
    public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
        try {
            // The host activity must implement TeaserListener; otherwise attaching fails with an
            // exception that names the activity.
            teaserListener = (TeaserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TeaserListener");
        }
    }
	
	@Override
	protected void onCreate() throws Exception
	{		
		// The handlers are given as method names in strings, so they must match the public methods
		// showWeather and showTraffic below.
		ui.id(R.id.weather).clicked(this, "showWeather");
		ui.id(R.id.traffic).clicked(this, "showTraffic");
				
		
		newsList = this.ui.id(R.id.news_list).getUnScrolableList();
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) 
            {
            	updateDetailView(position);

        		// On tablets the list is rebuilt after the selection is stored, so fillView moves
        		// the highlight to the new row.
        		currentNewsSelection = position;
        		if(App.isTablet)
            		setupNewsList();
            }             
        });
        
        moreNewsList = this.ui.id(R.id.more_news_list).getUnScrolableList();
        moreNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            	// The more-news list holds the same items as the headline list, so its position
            	// indexes the same news; the detail pane is then scrolled back to the top.
            	updateDetailView(position);
            	((ScrollView)ui.id(R.id.news_detail_view).getView()).scrollTo(0, 0);
            }             
        });
	}
	
	@Override
	protected void onQuery() throws Exception 
	{	
		news = App.api.getNews();
		
		// With a known location the weather is fetched for it; otherwise the parameterless call is
		// used.
		if(App.currentLocation != null)			
			weather = App.api.getWeather(App.currentLocation);
		else
			weather = App.api.getWeather();
	}
	
	@Override
	protected void onShow() throws Exception 
	{			
		setupNewsList();
		updateWeatherInformation(weather);
		
		// Phones start with the detail view hidden; tablets open the first headline when there is
		// at least one.
		if(!App.isTablet)
		{
			ui.id(R.id.news_detail_view).gone();
		} 
		else if(news != null && news.getNewsInfos() != null && news.getNewsInfos().size() > 0)
		{
			// Tablets show list and detail side by side, so the first item is shown at once.
			updateDetailView(0);
		}	
		
		ui.id(R.id.news_loading).gone();
	}
	
	private void setupNewsList()
	{		
		// With no news items, no adapter is set, and the list keeps whatever it showed before.
		if(news != null && news.getNewsInfos() != null && news.getNewsInfos().size() > 0)
		{
            newsAdapter = new ModelAdapter<NewsInfo>(activity, R.layout.list_item_newsinfo, news.getNewsInfos())
			{
				@Override
				protected void fillView(int position, NewsInfo model, View view, UiQuery q)
				{
					if (position == currentNewsSelection && App.isTablet) {
						q.id(R.id.newsListItem).backgroundColor(activity.getResources().getColor(R.color.list_selection));
					} else {
						q.id(R.id.newsListItem).backgroundColor(activity.getResources().getColor(android.R.color.transparent));
					}
					q.id(R.id.news_headline).text(model.getTitle());
				}
			};
		            
			newsList.setAdapter(newsAdapter);		
		}
	}
	
	private void updateDetailView(int newsItem)
	{
    	ui.id(R.id.news_detail_view).visible();
		// Only phones hide the headline list and enter detail mode; on tablets both stay visible.
		if(!App.isTablet)
		{
			ui.id(R.id.news_view).gone();
			isDetailView = true;
		}
		
    	// newsItem indexes news.getNewsInfos(), the same list that backs both adapters.
    	ui.id(R.id.news_detail_headline).text(((NewsInfo)news.getNewsInfos().get(newsItem)).getTitle());
    	ui.id(R.id.news_detail_text).text(((NewsInfo)news.getNewsInfos().get(newsItem)).getPlainText());
    	
		// On phones the more-news list is rebuilt with all headlines each time; tablets hide its
		// header because the main list is already beside the detail.
		if(!App.isTablet)
		{			
    		//setup remaining news list
    		newsAdapter = new ModelAdapter<NewsInfo>(this.getActivity(), R.layout.list_item_newsinfo, news.getNewsInfos())
    		{
    			@Override
    			protected void fillView(int position, NewsInfo model, View view, UiQuery q)
    			{    				
    				q.id(R.id.news_headline).text(model.getTitle());
    			}
    		};
    		
    		moreNewsList.setAdapter(newsAdapter);
		}
		else
		{
			ui.id(R.id.more_news_headline_container).gone();
		}
	}
	
	public void updateWeatherInformation(Weather weather) {
	    // Only the first weather entry is shown. Temperatures are cut to int by the cast, e.g. 3.7
	    // becomes 3.
	    if(weather != null && weather.getWeatherInfos().size() > 0) {
	        
	        String city = String.format(activity.getString(R.string.weather_city), weather.getAddressDetails().getCity());
	        String temperature = String.format(activity.getString(R.string.weather_temperatur),
	                (int)weather.getWeatherInfos().get(0).getMinTemperature(),
	                (int)weather.getWeatherInfos().get(0).getMaxTemperature());
	        String precipitation = String.format(activity.getString(R.string.weather_precipitation),weather.getWeatherInfos().get(0).getPrecipitationProb());
	        
	        ui.id(R.id.weather_city).text(city);
	        ui.id(R.id.weather_temperature).text(temperature);
	        ui.id(R.id.weather_precipitation).text(precipitation);
	        ui.id(R.id.weather_icon).downloadImage(weather.getWeatherInfos().get(0).getIcon());
	    }
	}

    /**
     * Both teaser taps pass straight through to the host activity held by teaserListener.
     */
    public void showWeather(View view) {
        teaserListener.onDisplayWeather();
    }
    
    public void showTraffic(View view) {
        teaserListener.onDisplayTraffic();
    }
	
	public void selectListItem(int position) {
	}
	
	/**
	 * The host activity implements this interface to open the weather and traffic pages.
	 */
	public interface TeaserListener {
	    public void onDisplayWeather();
	    public void onDisplayTraffic();
	}
}
