package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

/**
 * A coincidence with a contact: its period is a Common.PERIOD_MATCH_TYPE name (PAST, TODAY...).
 */
public class Match implements Serializable {

	private static final long serialVersionUID = 1L;

	private String period;

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}
}
