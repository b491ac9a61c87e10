package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

import android.graphics.Bitmap;

public class Tweet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the kind of list it was asked for (twitters_mix, twitters_for_hashtag...) */
	private String type;
	private String date;
	private String author;
	private String tweetText;
	private String imageURL;
	private transient Bitmap image;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTweetText() {
		return tweetText;
	}

	public void setTweetText(String tweetText) {
		this.tweetText = tweetText;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
