package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

import android.database.Cursor;

public class Airline implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String iata;
	private String icao;
	private String country;
	private String phone;
	private String link;
	private String imageURL;
	private String next_utc_arrival_date;

	public Airline() {
	}

	/**
	 * Airline from a row of the local airlines table (_id, name, icao, iata, country).
	 */
	public Airline(Cursor c) {
		id = c.getString(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		icao = c.getString(c.getColumnIndex("icao"));
		iata = c.getString(c.getColumnIndex("iata"));
		country = c.getString(c.getColumnIndex("country"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIata() {
		return iata;
	}

	public void setIata(String iata) {
		this.iata = iata;
	}

	public String getIcao() {
		return icao;
	}

	public void setIcao(String icao) {
		this.icao = icao;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getNext_utc_arrival_date() {
		return next_utc_arrival_date;
	}

	public void setNext_utc_arrival_date(String next_utc_arrival_date) {
		this.next_utc_arrival_date = next_utc_arrival_date;
	}
}
