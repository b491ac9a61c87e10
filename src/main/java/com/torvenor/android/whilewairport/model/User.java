package com.torvenor.android.whilewairport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import android.graphics.Bitmap;

/**
 * A user of While W Airport: the logged user (with his counters, version and networks)
 * or another user seen in check-ins, messages and contacts.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userID;
	private String username;
	private String password;
	private String password_confirm;
	private boolean accept_tos;
	private String name;
	private String imageURL;
	private transient Bitmap image;
	private ArrayList<String> emails;
	private int numFlights;
	private int unread;
	private int match;
	/** only the logged user has it; it is read from the live object, never from a serialized copy */
	private transient Version version;
	private Set<Network> nets;
	private String arrival;
	private String leaving;
	private String type;
	private boolean concidence;
	private boolean friend;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword_confirm() {
		return password_confirm;
	}

	public void setPassword_confirm(String password_confirm) {
		this.password_confirm = password_confirm;
	}

	public boolean isAccept_tos() {
		return accept_tos;
	}

	public void setAccept_tos(boolean accept_tos) {
		this.accept_tos = accept_tos;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public List<String> getEmails() {
		return emails;
	}

	public void addEmail(String email) {
		if (emails == null) {
			emails = new ArrayList<String>();
		}
		emails.add(email);
	}

	public int getNumFlights() {
		return numFlights;
	}

	public void setNumFlights(int numFlights) {
		this.numFlights = numFlights;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getMatch() {
		return match;
	}

	public void setMatch(int match) {
		this.match = match;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public Set<Network> getNets() {
		return nets;
	}

	public void setNets(Set<Network> nets) {
		this.nets = nets;
	}

	public String getArrival() {
		return arrival;
	}

	public void setArrival(String arrival) {
		this.arrival = arrival;
	}

	public String getLeaving() {
		return leaving;
	}

	public void setLeaving(String leaving) {
		this.leaving = leaving;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isConcidence() {
		return concidence;
	}

	public void setConcidence(boolean concidence) {
		this.concidence = concidence;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}
}
