/*
 * Plain record for one favorite: the kind and id of the object it points to, display text and
 * image, sort position and read-only flag.
 */
package com.veldatro.android.ndr.models;

import com.veldatro.android.tools.Model;

public class Favorite extends Model
{
	public enum ObjectType {Station, Podcast, Channel}
	
	@Model.Name public String name;
	public ObjectType objectType;
	public String objectId;
	public long lastUpdate;
	public int order;
	public boolean readonly;
	public String description;
	public String image;
	public int stationId;
}
