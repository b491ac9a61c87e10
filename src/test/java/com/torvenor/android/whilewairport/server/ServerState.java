package com.torvenor.android.whilewairport.server;

import org.json.JSONException;
import org.json.JSONObject;

/** What the tests read from or add to the stand-in server's memory. */
public class ServerState {

	/** The push token the server keeps for the user. */
	public static String pushToken(WWServer s, String username) {
		return s.store.userByUsername(username).pushToken;
	}

	/** The last password recovery mail the server sent: {address, new password}. */
	public static String[] lastMail(WWServer s) {
		// With no mail sent this asks for index -1 and throws.
		return s.store.mails.get(s.store.mails.size() - 1);
	}

	/** n old read threads (a month ago and before) from one user to another, subjects "Note 1".."Note n". */
	public static void addThreads(WWServer s, String from, String to, int n) {
		for (int i = 1; i <= n; i++) {
			Store.Message m = new Store.Message();
			// Ids come from the store's shared counter, so they cannot clash with ids the calls
			// hand out.
			m.id = String.valueOf(s.store.nextId++);
			m.from = s.store.userByUsername(from);
			m.to = s.store.userByUsername(to);
			m.subject = "Note " + i;
			m.content = "Note number " + i;
			// Thread i is 30 + i days old, so Note 1 is 31 days old and Note 3 is 33; higher
			// numbers are older.
			m.date = Store.now() - (30 + i) * Store.DAY;
			// Only the recipient's read flag is set here.
			m.toReaded = "1";
			s.store.messages.add(m);
		}
	}

	/** The user has no trips any more. */
	public static void dropTrips(WWServer s, String username) {
		s.store.userByUsername(username).trips.clear();
	}

	/** A social network with the id and name, which the user has too. */
	public static void addNetwork(WWServer s, String username, String id, String name) throws JSONException {
		// An id that is already there replaces that network's entry.
		s.store.networks.put(id, new JSONObject().put("id", id).put("name", name).put("image", "/img/nets/" + id + ".png"));
		s.store.userByUsername(username).nets.add(id);
	}

	/** The networks of the last check-in, as the app sent them. */
	public static String lastCheckinNets(WWServer s) {
		// With no check-in yet this asks for index -1 and throws.
		return s.store.checkins.get(s.store.checkins.size() - 1).nets;
	}
}
