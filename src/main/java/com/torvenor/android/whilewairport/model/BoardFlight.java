package com.torvenor.android.whilewairport.model;

/**
 * A row of the arrivals or departures board of an airport.
 */
public class BoardFlight {

	private String hour;
	/** minutes: &gt;0 late, &lt;0 early */
	private int delay;
	private String flight;
	private String destiny;
	private String gate;
	/** SCHEDULED, ACTIVE, LANDED or DELAYED */
	private String obss;

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getFlight() {
		return flight;
	}

	public void setFlight(String flight) {
		this.flight = flight;
	}

	public String getDestiny() {
		return destiny;
	}

	public void setDestiny(String destiny) {
		this.destiny = destiny;
	}

	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public String getObss() {
		return obss;
	}

	public void setObss(String obss) {
		this.obss = obss;
	}
}
