package com.torvenor.android.whilewairport.model;

import java.io.Serializable;

/**
 * A social network linked to a user (FACEBOOK, TWITTER...).
 */
public class Network implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/** URL of the network's icon */
	private String image;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Network other = (Network) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
