package com.veldatro.android.ndr.models;

import com.veldatro.android.ndr.R;

public class Contact
{
	
	
	public enum Type {Telefon, Email, Twitter, Facebook, StudiVZ, Undefined}
	
	private String text;
	private String value;
	private Type type;
	private String comments;
	private String info;
	
	public int getTypeImageId() 
	{
		int rc;
		
		// A type that was never set is null here, and switching on null throws a
		// NullPointerException instead of reaching the default icon.
		switch(this.type)
		{
			case Telefon:
				rc = R.drawable.telephone;
				break;
			case Email:
				rc = R.drawable.email;
				break;
			case Twitter:
				rc = R.drawable.twitter;
				break;
			case Facebook:
				rc = R.drawable.facebook;
				break;
			case StudiVZ:
				rc = R.drawable.studivz;
				break;
			default:
				rc = R.drawable.sample_icon;
		}
		
		return rc;
	}

	/**
	 * @return the text
	 */
	public String getText() 
	{
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) 
	{
		this.text = text;
	}

	/**
	 * @return the value
	 */
	public String getValue() 
	{
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) 
	{
		this.value = value;
	}

	/**
	 * @return the type
	 */
	public Type getType() 
	{
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) 
	{
		if(type.equals("Telefon"))
		{
			this.type = Type.Telefon;
		}
		else if(type.equals("E-Mail"))
		{
			this.type = Type.Email;
		} 
		else if(type.equals("Twitter"))
		{
			this.type = Type.Twitter;
		}
		else if(type.equals("Facebook"))
		{
			this.type = Type.Facebook;
		}
		else if(type.equals("StudiVZ"))
		{
			this.type = Type.StudiVZ;
		} else {
			this.type = Type.Undefined;
		}
	}
	
	/**
	 * @return the comments
	 */
	public String getComments() 
	{
		return comments;
	}

	/**
	 * @param comments the comments to set
	 */
	public void setComments(String comments) 
	{
		this.comments = comments;
	}

	/**
	 * @return the info
	 */
	public String getInfo() 
	{
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(String info) 
	{
		this.info = info;
	}
}
