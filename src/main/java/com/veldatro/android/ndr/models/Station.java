/*
 * Holds one radio station's display and contact details, keyed by a numeric id, with a getter and
 * setter for each attribute. The text and drawable fields start out null and both colors start as
 * Color.WHITE, so callers see these defaults until the setters run. Two getters build Uri objects
 * from the stored Twitter username and Facebook link on each call instead of storing them.
 */
package com.veldatro.android.ndr.models;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class Station {
	/**
	 * Identifier that the page classes pass to the fragment factories. The constructor requires
	 * only this value; every other field is optional.
	 */
	private int id;
	private String name = null;
	private String phoneNumber = null;
	private String phoneBillingInformation = null;
	private String email = null;
	private String twitterUsername = null;
	private String facebookLink = null;
	private String imprint = null;
	private Drawable headerLogo = null;
	private Drawable taglineIcon = null;
	/**
	 * Colors are packed ARGB ints as used by android.graphics.Color. Both stay white until
	 * setMainColor or setHighlightColor is called.
	 */
	private int mainColor = Color.WHITE;
	private int highlightColor = Color.WHITE;

	public Station(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneBillingInformation() {
		return phoneBillingInformation;
	}

	public void setPhoneBillingInformation(String phoneBillingInformation) {
		this.phoneBillingInformation = phoneBillingInformation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTwitterUsername() {
		return twitterUsername;
	}

	public void setTwitterUsername(String twitterUsername) {
		this.twitterUsername = twitterUsername;
	}

	/**
	 * Appends the stored username as the path after the twitter.com base. For example, username
	 * abc becomes the path segment /abc of that address.
	 */
	public Uri getTwitterUri() {
		return Uri.parse(String.format("https://twitter.com/%s", twitterUsername));
	}

	public String getFacebookLink() {
		return this.facebookLink;
	}

	/**
	 * Parses the stored link exactly as it was set. Unlike getTwitterUri, it adds no base address.
	 */
	public Uri getFacebookUri() {
		return Uri.parse(this.facebookLink);
	}

	public void setFacebookLink(String facebookLink) {
		this.facebookLink = facebookLink;
	}

	public String getImprint() {
		return imprint;
	}

	public void setImprint(String imprint) {
		this.imprint = imprint;
	}

	public Drawable getHeaderLogo() {
		return headerLogo;
	}

	public void setHeaderLogo(Drawable headerLogo) {
		this.headerLogo = headerLogo;
	}

	public Drawable getTaglineIcon() {
		return taglineIcon;
	}

	public void setTaglineIcon(Drawable taglineIcon) {
		this.taglineIcon = taglineIcon;
	}

	public int getMainColor() {
		return mainColor;
	}

	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}
}
