/*
 * Keeps a list of Favorite records, persisted as JSON through one static storage object shared by
 * every instance. loadFromStorage reads the list and sorts it by order, and seeds a read-only news
 * podcast when the list is empty; saveToStorage writes the whole list back. Lookup, contains and
 * remove match on objectType together with objectId compared as strings, and the int overloads
 * convert the id first.
 */
package com.veldatro.android.ndr.models;

import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.Model;
import com.veldatro.android.tools.Models;
import com.veldatro.android.tools.ModelsStorage;
import com.veldatro.android.tools.ModelsStorageJSON;

import java.util.Collections;
import java.util.Comparator;

public class Favorites extends Models<Favorite> {
	private static final long serialVersionUID = -8243248752100959345L;
	private static final String LOG_SOURCE = "Favorites";
	public static final String CURRENTNEWS = "FavoritesCurrentNews";
	
	private static ModelsStorage<Favorites> storage = new ModelsStorageJSON<Favorites>(Favorites.class); 
	
	public static Favorites loadFromStorage() {
		Favorites result;
		
		try { 
			Log.startTimer();
			result = storage.read();
			result.sort();
			Log.stopTimer(LOG_SOURCE, "loadFromStorage", "Successfully loaded %d Favorites from storage", result.size());
		} catch(Exception e) {
			result = new Favorites();
		}
		
		// Without stored favorites, the read-only news podcast is added by default
		if(result.size() == 0) {
			Favorite newsPodcast = result.add(Favorite.ObjectType.Podcast, 2978, "Aktuelle Nachrichten");
			newsPodcast.stationId = 28439;
			// objectId is overwritten with the CURRENTNEWS constant after add stored the numeric
			// id, so later lookups of this entry must use that string.
			newsPodcast.objectId = CURRENTNEWS;
			newsPodcast.description = "Die Nachrichten von NDR Info um 12 und 16 Uhr.";
			newsPodcast.image="http://www.solrerel.de/mediathek/mediathekbild132_v-podcast.jpg";
			// readonly makes both remove overloads skip this entry.
			newsPodcast.readonly = true;
		}
		
		return result;
	}
	
	/**
	 * Write failures propagate to the caller, unlike read failures in loadFromStorage.
	 */
	public void saveToStorage() throws Exception {
		Log.startTimer();
		storage.write(this);
		Log.stopTimer(LOG_SOURCE, "saveToStorage", "Successfully saved %d Favorites to storage", size());
	}
	
	public Favorites(){
		super();
	}
	
	public Favorites(Class<? extends Model> modelClass) {
		super(modelClass);
	}
	
	public Favorites(int capacity) {
		super(capacity);
	}
	
	/**
	 * order becomes one above the highest existing order, or 1 when no entry has a positive order;
	 * for example, orders 1, 4 and 2 give 5. Gaps left by removals are not reused.
	 */
	public Favorite add(Favorite.ObjectType objectType, String objectId, String name) {
		int maxOrder = 0;
		Favorite favorite = new Favorite();
		favorite.objectId = objectId;
		favorite.objectType = objectType;
		favorite.name = name;
		for(Favorite favoriteMax : this) {
			if(favoriteMax.order > maxOrder) {
				maxOrder = favoriteMax.order;
			}
		}
		favorite.order = maxOrder + 1;
		add(favorite);
		
		return favorite;
	}
	
	public Favorite add(Favorite.ObjectType objectType, int objectId, String name) {
		return add(objectType, String.valueOf(objectId), name);
	}
	
	/**
	 * Only the first match is considered, and nothing is removed when it is readonly; the break
	 * also stops the for-each right after the list is modified.
	 */
	public void remove(Favorite.ObjectType objectType, String objectId) {
		for(Favorite favorite : this) {
			// equals is called on the argument, so a null objectId throws, while a stored null id
			// simply does not match.
			if(favorite.objectType == objectType && objectId.equals(favorite.objectId)) {
				if(!favorite.readonly) {
					remove(favorite);
				}
				break;
			}
		}		
	}
	
	public Favorite get(Favorite.ObjectType objectType, String objectId) {
		for(Favorite favorite : this) {
			if(favorite.objectType == objectType && objectId.equals(favorite.objectId)) {
				return favorite;
			}
		}
		
		return null;		
	}
	
	public boolean contains(Favorite.ObjectType objectType, String objectId) {
		
		for(Favorite favorite : this) {
			if(favorite.objectType == objectType && objectId.equals(favorite.objectId)) {
				return true;
			}
		}		

		return false;
	}
	
	public void remove(Favorite.ObjectType objectType, int objectId) {
		String searchId = String.valueOf(objectId);
		for(Favorite favorite : this) {
			if(favorite.objectType == objectType && searchId.equals(favorite.objectId)) {
				if(!favorite.readonly) {
					remove(favorite);
				}
				break;
			}
		}		
	}
	
	public Favorite get(Favorite.ObjectType objectType, int objectId) {
		String searchId = String.valueOf(objectId);
		for(Favorite favorite : this) {
			if(favorite.objectType == objectType && searchId.equals(favorite.objectId)) {
				return favorite;
			}
		}
		
		return null;		
	}
	
	public boolean contains(Favorite.ObjectType objectType, int objectId) {
		String searchId = String.valueOf(objectId);
		
		for(Favorite favorite : this) {
			if(favorite.objectType == objectType && searchId.equals(favorite.objectId)) {
				return true;
			}
		}		

		return false;
	}
	
	/**
	 * Sorts ascending by order; Collections.sort is stable, so entries with equal order keep their
	 * relative position.
	 */
	@Override
	public void sort()
	{
		Collections.sort(this, new Comparator<Favorite>() {
			
			@Override
			public int compare(Favorite arg0, Favorite arg1) {
				// compareTo on the boxed value avoids the overflow that subtracting two ints could
				// cause.
				return ((Integer)arg0.order).compareTo(arg1.order);
			}
		});
	}

}
