package com.torvenor.android.whilewairport.model;

/**
 * A trip of the user, as listed in "my flights".
 */
public class Flight {

	private int id;
	/** HTML, e.g. "MAD &amp;rarr; JFK" */
	private String name;
	private boolean returnFlight;
	private String startDate;
	private String endDate;
	/** first stopover, null for a direct trip */
	private String scale;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isReturnFlight() {
		return returnFlight;
	}

	public void setReturnFlight(boolean returnFlight) {
		this.returnFlight = returnFlight;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}
}
