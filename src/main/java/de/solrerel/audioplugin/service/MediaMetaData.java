/*
 * Holds the playback details that the service and the notification share: stream URL, title, cover
 * name, color, visualisation flag and audio session id. getInstance creates a single instance on
 * first use, and destroy drops it so the next call starts from empty values. The getters for
 * color, title and image return the Default values when the stored text is empty.
 */
package de.solrerel.audioplugin.service;

import android.graphics.Color;

import de.solrerel.audioplugin.AudioAction;

import java.util.LinkedList;
import java.util.List;

public class MediaMetaData {
    private String color;
    private String url;
    private String title;
    private boolean visualisation;
    private String imageIdentifier;
    private int audioSessionId;
    private AudioAction notificationPlayPauseState;
    private boolean urlHasChanged;
    /**
     * Every URL ever set, in the order first seen; a URL's index in this list is what change
     * detection compares.
     */
    private final List<String> playbackUrlList;
    private int currentIdxOfPlaybackUrl;

    private MediaMetaData() {
        audioSessionId = 0;
        color = "";
        url = "";
        title = "";
        visualisation = false;
        imageIdentifier = "";
        playbackUrlList = new LinkedList<>();
    }

    public final static class Default {
        public final static String color = "#332299";
        public final static String imageIdentifier = "ndr_fallback";
        public final static String title = "NDR";
    }

    /**
     * After this, getInstance builds a fresh instance, so a URL seen before counts as changed
     * again.
     */
    public static void destroy() {
        instance = null;
    }

    public static MediaMetaData getInstance() {
        if (instance == null) {
            instance = new MediaMetaData();
        }
        return instance;
    }

    public static MediaMetaData instance;

    public String getColor() {
        if(this.color.isEmpty()) {
            return Default.color;
        }
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot read, such as #GG0000.
     */
    public int getColorParsed() {
        return Color.parseColor(getColor());
    }

    public String getUrl() {
        return url;
    }

    /**
     * Marks a change when the URL is new or is not the current one. Example: setting A gives [A],
     * changed, index 0; setting B gives [A, B], changed, index 1; setting B again keeps index 1,
     * so it is unchanged; setting A moves to index 0, so it is changed.
     */
    public void setUrl(String url) {
        if(playbackUrlList.contains(url)){
            urlHasChanged = playbackUrlList.indexOf(url) != currentIdxOfPlaybackUrl;
        } else {
            playbackUrlList.add(url);
            urlHasChanged = true;
        }
        currentIdxOfPlaybackUrl = playbackUrlList.indexOf(url);
        this.url = url;
    }

    public String getImageIdentifier() {
        if(imageIdentifier.isEmpty()){
            return Default.imageIdentifier;
        }
        return imageIdentifier;
    }

    public void setImageIdentifier(String imageIdentifier) {
        // Android resource names cannot contain hyphens, so hyphens become underscores to match
        // drawable names; cover-a is stored as cover_a.
        this.imageIdentifier = imageIdentifier.replace("-", "_");
    }

    public String getTitle() {
        if(title.isEmpty()){
            return Default.title;
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisualisation() {
        return visualisation;
    }

    public void setVisualisation(boolean visualisation) {
        this.visualisation = visualisation;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so empty values show as empty rather than as defaults.
        return "MediaMetaData{" +
                "color='" + color + '\'' +
                ", url='" + url + '\'' +
                ", imageIdentifier='" + imageIdentifier + '\'' +
                ", title='" + title + '\'' +
                ", visualisation=" + visualisation +
                '}';
    }

    public boolean hasPlaybackUrlChanged() {
        return urlHasChanged;
    }

    public void setUrlHasChanged(boolean urlHasChanged) {
        this.urlHasChanged = urlHasChanged;
    }

    public void setNotificationPlayPauseState(AudioAction play) {
        this.notificationPlayPauseState = play;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    /**
     * Null until the first play or stop sets it.
     */
    public AudioAction getNotificationPlayPauseState() {
        return notificationPlayPauseState;
    }
}
