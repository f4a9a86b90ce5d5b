/*
 * Holds a station's live stream data, filled through plain getters and setters. Its two lookup
 * methods search the stream list and the web channel list linearly and return the first match.
 */
package com.veldatro.android.ndr.models;

import com.veldatro.android.tools.CacheExpiration;

import java.util.Iterator;
import java.util.List;

/** Java Object for a live stream
 * 
 *  LiveStream contains information about the stream for a specific Station. This information includes
 *  a list of available streams and a list of webChannels.
 *
 */
@CacheExpiration(1440)
public class LiveStream {
    
	private int id;  
    private String station;
    private String type;
    private List<StreamInfo> streamInfos;
    private List<WebChannel> webChannels;
    private String codec;
    private String image;
    
    public LiveStream()
    {
    	super();
    }
    
    /**
     * Only the id is set; both lists stay null until their setters run, and both lookup methods
     * throw on a null list.
     */
    public LiveStream(int stationId)
    {
    	this();
    	this.id = stationId;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<StreamInfo> getStreamInfos() {
		return streamInfos;
	}

	public void setStreamInfos(List<StreamInfo> streamInfos) {
		this.streamInfos = streamInfos;
	}

	public List<WebChannel> getWebChannels() {
		return webChannels;
	}

	public void setWebChannels(List<WebChannel> webChannels) {
		this.webChannels = webChannels;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String logo) {
		this.image = logo;
	}
	
	/**
	 * Returns the first web channel whose station equals channelId, or null when none does;
	 * channelId must not be null.
	 */
	public WebChannel getWebChannelById(String channelId) 
	{
		WebChannel rc = null;
		Iterator<WebChannel> iter = this.webChannels.iterator();
		while(iter.hasNext()) 
		{
		  WebChannel ch = iter.next();
		  
		  if(channelId.equals(ch.getStation())) 
		  {
		  	rc = ch;
		  	break;
		  }
		}
		return rc;
	}

	/**
	 * Same as passing null, which selects the "shout" stream type.
	 */
	public String getStreamURL()
	{
		return getStreamURL(null);
	}
	
	/**
	 * The type match ignores case, so "SHOUT" matches a stream of type "shout"; the first matching
	 * entry wins, and null comes back when none matches.
	 */
	public String getStreamURL(String streamType)
	{
		String url = null;
		
		if(streamType == null)
		{
			streamType = "shout";
		}
		
		Iterator<StreamInfo> iter = this.getStreamInfos().iterator();
		while(iter.hasNext())
		{
			StreamInfo info = iter.next();
			
			if(streamType.equalsIgnoreCase(info.getType()))
			{
				url = info.getUrl();
				break;
			}
		}
		
		return url;
	}
}
