package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

import android.graphics.Bitmap;

/**
 * A person at an airport, with the address he wants to share a taxi to ("null" when none).
 */
public class Taxi implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	private String direction;
	private String latitude;
	private String longitude;
	private transient Bitmap image;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/** the same person */
	@Override
	public int hashCode() {
		return user.getUserID().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Taxi) && user.getUserID().equals(((Taxi) obj).user.getUserID());
	}
}
