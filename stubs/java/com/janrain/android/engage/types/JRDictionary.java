// Stand-in for Janrain Engage (com.janrain.android.engage): auth_info and profile maps, written out as JSON.
package com.janrain.android.engage.types;

import java.util.HashMap;

import org.json.JSONObject;

public class JRDictionary extends HashMap<String, Object> {

	public JRDictionary getAsDictionary(String key) {
		return (JRDictionary) get(key);
	}

	public String toJSON() {
		return new JSONObject(this).toString();
	}
}
