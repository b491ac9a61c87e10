package com.torvenor.android.whilewairport.model;

import java.util.List;

/**
 * A contact of the phone agenda, with what the server knows about him.
 */
public class UserAgenda extends User implements Comparable<UserAgenda> {

	private static final long serialVersionUID = 1L;

	private String userOfWW = "false";
	private String invited;
	private String id2invite;
	private List<Match> matchs;

	public String getUserOfWW() {
		return userOfWW;
	}

	public void setUserOfWW(String userOfWW) {
		this.userOfWW = userOfWW;
	}

	public String getInvited() {
		return invited;
	}

	public void setInvited(String invited) {
		this.invited = invited;
	}

	public String getId2invite() {
		return id2invite;
	}

	public void setId2invite(String id2invite) {
		this.id2invite = id2invite;
	}

	public List<Match> getMatchs() {
		return matchs;
	}

	public void setMatchs(List<Match> matchs) {
		this.matchs = matchs;
	}

	@Override
	public int compareTo(UserAgenda another) {
		return getUsername().compareToIgnoreCase(another.getUsername());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUsername() == null) ? 0 : getUsername().hashCode());
		result = prime * result + ((getEmails() == null) ? 0 : getEmails().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserAgenda other = (UserAgenda) obj;
		if (getUsername() == null) {
			if (other.getUsername() != null)
				return false;
		} else if (!getUsername().equals(other.getUsername()))
			return false;
		if (getEmails() == null) {
			if (other.getEmails() != null)
				return false;
		} else if (!getEmails().equals(other.getEmails()))
			return false;
		return true;
	}
}
