package com.torvenor.android.whilewairport.model;

import java.util.ArrayList;

/**
 * The steps of a trip: the way out and, for a return trip, the way back (else null).
 */
public class Trip {

	private ArrayList<Step> going;
	private ArrayList<Step> back;

	public ArrayList<Step> getGoing() {
		return going;
	}

	public void setGoing(ArrayList<Step> going) {
		this.going = going;
	}

	public ArrayList<Step> getBack() {
		return back;
	}

	public void setBack(ArrayList<Step> back) {
		this.back = back;
	}
}
