package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

public class AirportService implements Serializable {

	private static final long serialVersionUID = 1L;

	private String image_url;

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
}
