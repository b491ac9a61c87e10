package com.torvenor.android.whilewairport.model;

import java.io.Serializable;
import java.util.ArrayList;

import android.database.Cursor;

public class Airport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String iata;
	private String icao;
	private String city;
	private String country;
	private String address;
	private String latitude;
	private String longitude;
	private String phone;
	private String link;
	private ArrayList<AirportService> services;
	private int numComments;
	private String distance;
	private String arrivalFuture;
	private int uses;

	public Airport() {
	}

	/**
	 * Airport from a row of the local airports table (_id, name, icao, iata, city, country).
	 */
	public Airport(Cursor c) {
		id = c.getString(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		icao = c.getString(c.getColumnIndex("icao"));
		iata = c.getString(c.getColumnIndex("iata"));
		city = c.getString(c.getColumnIndex("city"));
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public ArrayList<AirportService> getServices() {
		return services;
	}

	public void setServices(ArrayList<AirportService> services) {
		this.services = services;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getArrivalFuture() {
		return arrivalFuture;
	}

	public void setArrivalFuture(String arrivalFuture) {
		this.arrivalFuture = arrivalFuture;
	}

	public int getUses() {
		return uses;
	}

	public void setUses(int uses) {
		this.uses = uses;
	}
}
