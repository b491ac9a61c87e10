package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

/**
 * One airport of a trip, with the flight leaving it.
 */
public class Step implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String airport_id;
	private String airport_IATA;
	private String airport_city;
	private String UTC_arrival_date;
	private String UTC_leaving_date;
	private int num_people;
	private int num_shared_taxis;
	private String num_airport_comments;
	private String airline_id;
	private String airline_IATA;
	private String airline_ICAO;
	private String airline_name;
	private String num_airline_comments;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAirport_id() {
		return airport_id;
	}

	public void setAirport_id(String airport_id) {
		this.airport_id = airport_id;
	}

	public String getAirport_IATA() {
		return airport_IATA;
	}

	public void setAirport_IATA(String airport_IATA) {
		this.airport_IATA = airport_IATA;
	}

	public String getAirport_city() {
		return airport_city;
	}

	public void setAirport_city(String airport_city) {
		this.airport_city = airport_city;
	}

	public String getUTC_arrival_date() {
		return UTC_arrival_date;
	}

	public void setUTC_arrival_date(String UTC_arrival_date) {
		this.UTC_arrival_date = UTC_arrival_date;
	}

	public String getUTC_leaving_date() {
		return UTC_leaving_date;
	}

	public void setUTC_leaving_date(String UTC_leaving_date) {
		this.UTC_leaving_date = UTC_leaving_date;
	}

	public int getNum_people() {
		return num_people;
	}

	public void setNum_people(int num_people) {
		this.num_people = num_people;
	}

	public int getNum_shared_taxis() {
		return num_shared_taxis;
	}

	public void setNum_shared_taxis(int num_shared_taxis) {
		this.num_shared_taxis = num_shared_taxis;
	}

	public String getNum_airport_comments() {
		return num_airport_comments;
	}

	public void setNum_airport_comments(String num_airport_comments) {
		this.num_airport_comments = num_airport_comments;
	}

	public String getAirline_id() {
		return airline_id;
	}

	public void setAirline_id(String airline_id) {
		this.airline_id = airline_id;
	}

	public String getAirline_IATA() {
		return airline_IATA;
	}

	public void setAirline_IATA(String airline_IATA) {
		this.airline_IATA = airline_IATA;
	}

	public String getAirline_ICAO() {
		return airline_ICAO;
	}

	public void setAirline_ICAO(String airline_ICAO) {
		this.airline_ICAO = airline_ICAO;
	}

	public String getAirline_name() {
		return airline_name;
	}

	public void setAirline_name(String airline_name) {
		this.airline_name = airline_name;
	}

	public String getNum_airline_comments() {
		return num_airline_comments;
	}

	public void setNum_airline_comments(String num_airline_comments) {
		this.num_airline_comments = num_airline_comments;
	}
}
