package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

/**
 * A group of items of one type (comment category, tweet kind, people period) and their number.
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private int num;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
