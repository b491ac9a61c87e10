package com.torvenor.android.whilewairport.sync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.AirportService;
import com.torvenor.android.whilewairport.model.BoardFlight;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.model.Flight;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.model.Match;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.Network;
import com.torvenor.android.whilewairport.model.Step;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.model.Trip;
import com.torvenor.android.whilewairport.model.Tweet;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.model.Version;
import com.torvenor.android.whilewairport.utils.WWLog;

/**
 * Client of the While W Airport server. Each method is one POST to {server}/api/{name} with
 * form parameters; the reply is {"status":"OK","data":...} or {"status":"ERROR","error":CODE}.
 * The session is the cookie WWSESSION set by the server at login.
 */
public class WithingsAPI {

	private static final String TAG = "WithingsAPI";
	private static final String SESSION_COOKIE = "WWSESSION";
	/**
	 * Milliseconds. Applied to both connect and read, so one call can wait at least 20 s for each.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * One instance, so mSession is shared by every caller.
	 */
	private static WithingsAPI instance;

	/**
	 * Value of the WWSESSION cookie, sent with every call while non-null. Any reply that sets the
	 * cookie replaces it; logout clears it.
	 */
	private String mSession;

	private WithingsAPI() {
	}

	public static synchronized WithingsAPI getInstance() {
		if (instance == null) {
			instance = new WithingsAPI();
		}
		return instance;
	}

	/** Address of the server, e.g. http://localhost:8080 */
	public static String getServerUrl() {
		// No trailing slash, since "/api/" is appended to it.
		return System.getProperty("whilewairport.server", "http://localhost:8080");
	}

	/** md5 of the text, in lower-case hex */
	public static String md5(String s) {
		// UTF-8 and MD5 are required on every Java platform, so the catches below should not run.
		// Each byte gives two hex digits (-1 → "ff", 10 → "0a"); 16 bytes give 32 characters.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/* ------------------------------------------------------------------ account */

	public User loginUser(User u, WhileWairport app) throws NetworkConnetionException {
		// The reply data must be an object, or JSON_ERROR is thrown.
		return loginData(object(call("login", "username", u.getUsername(), "password", u.getPassword())));
	}

	public User loginRpx(String provider, String authInfo, WhileWairport app, String language)
			throws NetworkConnetionException, JSONException {
		return loginData(object(call("login_rpx", "provider", provider, "auth_info", authInfo, "language", language)));
	}

	public boolean registerUser(User u, WhileWairport app, String language) throws NetworkConnetionException {
		// the register screen adds the typed e-mail on every try: the last one is the current one
		String email = (u.getEmails() != null && !u.getEmails().isEmpty()) ? u.getEmails().get(u.getEmails().size() - 1) : "";
		// True only when data is JSON true. Any other data gives false, and an ERROR status
		// throws.
		return Boolean.TRUE.equals(call("register", "username", u.getUsername(), "email", email, "password", u.getPassword(),
				"password_confirm", u.getPassword_confirm(), "accept_tos", String.valueOf(u.isAccept_tos()),
				"language", language));
	}

	public boolean recoverPassword(String username, String email, WhileWairport app) throws NetworkConnetionException {
		return Boolean.TRUE.equals(call("recover_password", "username", username, "email", email));
	}

	public void logout(WhileWairport app) {
		// A failed logout call is only logged. The session and the app's user are cleared
		// regardless.
		try {
			call("logout");
		} catch (NetworkConnetionException e) {
			WWLog.e(TAG, "logout: " + e.getMessage());
		}
		mSession = null;
		app.setUserLogin(null);
	}

	/** Fills the given user with his public data (name, image, networks). */
	public void getUserInfo(User u, WhileWairport app) throws NetworkConnetionException {
		// A null id or username is simply left out of the request.
		JSONObject o = object(call("user_info", "user_id", u.getUserID(), "username", u.getUsername()));
		fillPerson(u, o);
		// Stays null when the reply has no "nets" array.
		u.setNets(nets(o.optJSONArray("nets")));
	}

	/* ------------------------------------------------------------------ airports */

	public ArrayList<Airport> getAirports(String lat, String lon, String radius, WhileWairport app)
			throws NetworkConnetionException {
		return airports(call("airports_near", "lat", lat, "lon", lon, "radius", radius));
	}

	public ArrayList<Airport> getAirports(WhileWairport app) throws NetworkConnetionException {
		return airports(call("airports_all"));
	}

	public ArrayList<Airport> getFutureAirports(WhileWairport app) throws NetworkConnetionException {
		return airports(call("future_airports"));
	}

	public ArrayList<Airport> getFrecAirports(String frec, WhileWairport app) throws NetworkConnetionException {
		return airports(call("frec_airports", "frec", frec));
	}

	public Airport getAirportDetails(String airportId, WhileWairport app) throws NetworkConnetionException {
		return airport(object(call("airport_details", "airport_id", airportId)));
	}

	/** type: "arrivals" or "departures" */
	public ArrayList<BoardFlight> getBoardTimes(Airport a, String type, WhileWairport app)
			throws NetworkConnetionException {
		JSONArray array = array(call("board_times", "iata", a.getIata(), "type", type));
		ArrayList<BoardFlight> list = new ArrayList<BoardFlight>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			BoardFlight f = new BoardFlight();
			f.setHour(str(o, "hour"));
			// optInt gives 0 when the key is absent or not a number.
			f.setDelay(o.optInt("delay"));
			f.setFlight(str(o, "flight"));
			f.setDestiny(str(o, "destiny"));
			f.setGate(str(o, "gate"));
			f.setObss(str(o, "obss"));
			list.add(f);
		}
		return list;
	}

	/* ------------------------------------------------------------------ airlines */

	/** type: "get_airlines" (all) or "future_airlines" (airlines of my next flights) */
	public ArrayList<Airline> getAirlines(String type, String arg, WhileWairport app) throws NetworkConnetionException {
		JSONArray array = array(call("airlines", "type", type, "arg", arg));
		ArrayList<Airline> list = new ArrayList<Airline>();
		for (int i = 0; i < array.length(); i++) {
			list.add(airline(array.optJSONObject(i)));
		}
		return list;
	}

	public Airline getAirlineDetails(String airlineId, WhileWairport app) throws NetworkConnetionException {
		return airline(object(call("airline_details", "airline_id", airlineId)));
	}

	/* ------------------------------------------------------------------ comments */

	public ArrayList<Group> getNumCommentsAtAirport(String airportId, WhileWairport app)
			throws NetworkConnetionException {
		return groups(call("num_comments_at_airport", "airport_id", airportId));
	}

	/** category "" gives the comments of every category */
	public ArrayList<Comment> getAirportComments(Airport a, String category, WhileWairport app)
			throws NetworkConnetionException {
		return comments(call("airport_comments", "airport_id", a.getId(), "category", category));
	}

	public ArrayList<Comment> getAirlineComments(Airline a, WhileWairport app) throws NetworkConnetionException {
		return comments(call("airline_comments", "airline_id", a.getId()));
	}

	public void addComment(Airport a, String category, String content, WhileWairport app)
			throws NetworkConnetionException {
		call("add_comment", "airport_id", a.getId(), "category", category, "content", content);
	}

	public void addCommentAirline(Airline a, String category, String content, WhileWairport app)
			throws NetworkConnetionException {
		call("add_comment_airline", "airline_id", a.getId(), "category", category, "content", content);
	}

	/* ------------------------------------------------------------------ tweets */

	/** type: twitters_mix, twitters_for_hashtag, twitters_near_airport or twitters_on_airport */
	public ArrayList<Tweet> getTweets(Airport a, String type, WhileWairport app) throws NetworkConnetionException {
		return tweets(call("tweets", "airport_id", a.getId(), "iata", a.getIata(), "type", type));
	}

	/** type: mix, hashtag or airline */
	public ArrayList<Tweet> getTweetsAirline(Airline a, String type, WhileWairport app)
			throws NetworkConnetionException {
		return tweets(call("tweets_airline", "airline_id", a.getId(), "name", a.getName(), "type", type));
	}

	/* ------------------------------------------------------------------ people and taxis */

	/** step: my step at this airport, or -1 */
	public ArrayList<Group> getNumTaxiAtAirport(String airportId, int step, WhileWairport app)
			throws NetworkConnetionException {
		// -1 is sent as the text "-1".
		return groups(call("num_taxi_at_airport", "airport_id", airportId, "step", String.valueOf(step)));
	}

	/**
	 * period: "" (all) or today, tomorrow, nextweek, later; stepId: null, or my step to get
	 * the people coinciding with it.
	 */
	public ArrayList<Taxi> getTaxiAtAirport(Airport a, String period, String stepId, boolean withStep,
			WhileWairport app, boolean coincidence) throws NetworkConnetionException {
		// A null stepId is left out of the form. The booleans are sent as "true" or "false".
		JSONArray array = array(call("taxi_at_airport", "airport_id", a.getId(), "period", period, "step_id", stepId,
				"with_step", String.valueOf(withStep), "coincidence", String.valueOf(coincidence)));
		ArrayList<Taxi> list = new ArrayList<Taxi>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			JSONObject u = o.optJSONObject("user");
			User user = person(u);
			// str and opt differ on JSON null: arrival and leaving become the text "null", type
			// becomes null.
			user.setArrival(str(u, "arrival"));
			user.setLeaving(str(u, "leaving"));
			user.setType(opt(u, "type"));
			user.setFriend(u.optBoolean("friend"));
			Taxi t = new Taxi();
			t.setUser(user);
			t.setDirection(str(o, "direction"));
			t.setLatitude(opt(o, "latitude"));
			t.setLongitude(opt(o, "longitude"));
			list.add(t);
		}
		return list;
	}

	/* ------------------------------------------------------------------ check-in */

	/**
	 * date: "" (now) or the arrival date; nets: ids of the networks to publish in, "1,2,";
	 * taxiDir: address, latitude, longitude of the taxi destination.
	 * Returns "OK", or the name of what was wrong ("message", "TIME_DELAY"...).
	 */
	public String doCheckin(String airportId, String msg, String date, String nets, String[] taxiDir,
			WhileWairport app) throws NetworkConnetionException {
		// taxiDir needs at least three elements, and null entries are left out. String.valueOf
		// turns a JSON null reply into "null".
		return String.valueOf(call("checkin", "airport_id", airportId, "message", msg, "date", date, "nets", nets,
				"taxi_address", taxiDir[0], "taxi_lat", taxiDir[1], "taxi_lon", taxiDir[2]));
	}

	/* ------------------------------------------------------------------ trips */

	public ArrayList<Flight> getFutureFlights(WhileWairport app) throws NetworkConnetionException {
		JSONArray array = array(call("future_flights"));
		ArrayList<Flight> list = new ArrayList<Flight>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Flight f = new Flight();
			f.setId(o.optInt("id"));
			f.setName(str(o, "name"));
			f.setReturnFlight(o.optBoolean("returnFlight"));
			f.setStartDate(str(o, "startDate"));
			f.setEndDate(str(o, "endDate"));
			f.setScale(opt(o, "scale"));
			list.add(f);
		}
		return list;
	}

	public Trip getTripDetails(int tripId, WhileWairport app) throws NetworkConnetionException {
		// JSON null data means no such trip and gives null rather than an exception.
		Object data = call("trip_details", "trip_id", String.valueOf(tripId));
		if (data == null) {
			return null;
		}
		JSONObject o = object(data);
		Trip trip = new Trip();
		// An absent "going" or "back" array gives a null list, not an empty one.
		trip.setGoing(steps(o.optJSONArray("going")));
		trip.setBack(steps(o.optJSONArray("back")));
		return trip;
	}

	/* ------------------------------------------------------------------ messages */

	/** type: "received" or "sent" */
	public ArrayList<MessageW> getThreads(String type, int offset, int limit, WhileWairport app)
			throws NetworkConnetionException {
		return messages(array(call("threads", "type", type, "offset", String.valueOf(offset), "limit",
				String.valueOf(limit))));
	}

	/** The thread (first message and replies) the message belongs to, null where the id names none. */
	public MessageW getThread(String messageId, WhileWairport app) throws NetworkConnetionException {
		Object data = call("thread", "message_id", messageId);
		return data == null ? null : message(object(data));
	}

	/** New message to msg's receiver; idField is "to_id". Returns "OK&lt;id&gt;" or what was wrong. */
	public String sendMessage(MessageW msg, String idField, WhileWairport app) throws NetworkConnetionException {
		// A JSON null reply becomes the text "null".
		return String.valueOf(call("send_message", "id_field", idField, "to_id", msg.getReceiver().getUserID(),
				"subject", msg.getSubject(), "content", msg.getContent()));
	}

	/** Reply after lastMsg in its thread; idField is "message_id". Returns "OK&lt;id&gt;" or what was wrong. */
	public String sendMessage(MessageW msg, MessageW lastMsg, String idField, WhileWairport app)
			throws NetworkConnetionException {
		return String.valueOf(call("send_message", "id_field", idField, "message_id", lastMsg.getIdMessage(),
				"to_id", msg.getReceiver().getUserID(), "subject", msg.getSubject(), "content", msg.getContent(),
				"date", msg.getDate()));
	}

	public void message_mark_read(MessageW m, WhileWairport app) throws NetworkConnetionException {
		call("message_mark_read", "message_id", m.getIdMessage());
	}

	/* ------------------------------------------------------------------ contacts */

	/** Sends the e-mails of the phone agenda (a comma separated file). */
	public boolean uploadAgenda(File csv, WhileWairport app) throws NetworkConnetionException {
		String agenda;
		try {
			// The whole file is read into memory. An unreadable file is reported as FILE_ERROR,
			// not as a connection error.
			agenda = new String(read(new FileInputStream(csv)), "UTF-8");
		} catch (IOException e) {
			WWLog.e(TAG, "uploadAgenda", e);
			throw new NetworkConnetionException("FILE_ERROR");
		}
		return Boolean.TRUE.equals(call("upload_agenda", "agenda", agenda));
	}

	/** source "FILE" (the uploaded agenda), filter "ALL": e-mail -&gt; contact */
	public HashMap<String, UserAgenda> getContactListByType(String source, String filter, WhileWairport app)
			throws NetworkConnetionException {
		// Each key is an e-mail and is also added to that contact's e-mails. The map's order is
		// not the reply's.
		JSONObject map = object(call("contact_list", "source", source, "filter", filter));
		HashMap<String, UserAgenda> contacts = new HashMap<String, UserAgenda>();
		Iterator<?> keys = map.keys();
		while (keys.hasNext()) {
			String email = (String) keys.next();
			JSONObject o = map.optJSONObject(email);
			UserAgenda ua = new UserAgenda();
			fillPerson(ua, o);
			ua.addEmail(email);
			ua.setUserOfWW(str(o, "userOfWW"));
			ua.setInvited(str(o, "invited"));
			ua.setId2invite(str(o, "id2invite"));
			ua.setNets(nets(o.optJSONArray("nets")));
			JSONArray matchs = o.optJSONArray("matchs");
			// Without "matchs" the contact's matches are left unset.
			if (matchs != null) {
				ArrayList<Match> list = new ArrayList<Match>();
				for (int i = 0; i < matchs.length(); i++) {
					Match m = new Match();
					m.setPeriod(str(matchs.optJSONObject(i), "period"));
					list.add(m);
				}
				ua.setMatchs(list);
			}
			contacts.put(email, ua);
		}
		return contacts;
	}

	public boolean sendInvitation(String id2invite, WhileWairport app) throws NetworkConnetionException {
		return Boolean.TRUE.equals(call("send_invitation", "id2invite", id2invite));
	}

	/* ------------------------------------------------------------------ HTTP */

	/**
	 * POSTs the name/value pairs (null values are left out) to {server}/api/{name} and
	 * returns the "data" of the reply (null for JSON null).
	 */
	private Object call(String name, String... params) throws NetworkConnetionException {
		String reply;
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Parameters come as name, value, name, value…; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < params.length; i += 2) {
				// Null values are left out entirely, while "" is sent as "name=".
				if (params[i + 1] != null) {
					if (body.length() > 0) {
						body.append('&');
					}
					// Only the value is encoded: ("email", "a b@x") gives "email=a+b%40x".
					body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(getServerUrl() + "/api/" + name).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (mSession != null) {
				conn.setRequestProperty("Cookie", SESSION_COOKIE + "=" + mSession);
			}
			// The body must be written before getResponseCode, which sends the request.
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Any status other than 200 ends in the IOException catch, so it is reported as
			// ERROR_CONNECTION.
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " for " + name);
			}
			// Header names are compared ignoring case. The status line's null key never matches.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String cookie : header.getValue()) {
						if (cookie.startsWith(SESSION_COOKIE + "=")) {
							// "WWSESSION=abc; Path=/" gives "abc". An empty value, as when the
							// server clears the cookie, sets mSession to null.
							String value = cookie.substring(SESSION_COOKIE.length() + 1).split(";")[0];
							mSession = value.length() > 0 ? value : null;
						}
					}
				}
			}
			// Read only after the cookies, so a session set by a reply is kept even when its body
			// turns out bad.
			reply = new String(read(conn.getInputStream()), "UTF-8");
			conn.disconnect();
		} catch (IOException e) {
			WWLog.e(TAG, name, e);
			throw new NetworkConnetionException(NetworkConnetionException.ERROR_CONNECTION);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// The whole reply, including any data it holds, goes to the debug log.
		WWLog.d(TAG, name + " -> " + reply);
		try {
			JSONObject json = new JSONObject(reply);
			// A reply that is not JSON, or lacks "status" or "error", gives JSON_ERROR. Otherwise
			// the server's error code becomes the exception message, which callers compare with
			// constants such as NOT_LOGGED.
			if (!"OK".equals(json.getString("status"))) {
				throw new NetworkConnetionException(json.getString("error"));
			}
			Object data = json.opt("data");
			// An absent "data" key also gives null.
			return (data == JSONObject.NULL) ? null : data;
		} catch (JSONException e) {
			throw new NetworkConnetionException(NetworkConnetionException.JSON_ERROR);
		}
	}

	/**
	 * Reads to the end and closes the stream even when a read fails.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	private static JSONObject object(Object data) throws NetworkConnetionException {
		// Null data fails here too, so callers of object() and array() never get null.
		if (!(data instanceof JSONObject)) {
			throw new NetworkConnetionException(NetworkConnetionException.JSON_ERROR);
		}
		return (JSONObject) data;
	}

	private static JSONArray array(Object data) throws NetworkConnetionException {
		if (!(data instanceof JSONArray)) {
			throw new NetworkConnetionException(NetworkConnetionException.JSON_ERROR);
		}
		return (JSONArray) data;
	}

	/* ------------------------------------------------------------------ parsing */

	/** absent: null; JSON null: "null" (as org.json's getString gives it) */
	private static String str(JSONObject o, String key) {
		// For example, {"a":3} gives "3", {"a":null} gives "null", and {} gives null.
		if (!o.has(key)) {
			return null;
		}
		return o.isNull(key) ? "null" : o.optString(key);
	}

	/** absent or JSON null: null */
	private static String opt(JSONObject o, String key) {
		// isNull is also true when the key is absent.
		return o.isNull(key) ? null : o.optString(key);
	}

	private static User loginData(JSONObject o) {
		User u = person(o);
		// The password is taken from the reply, null when it has none.
		u.setPassword(str(o, "password"));
		JSONArray emails = o.optJSONArray("emails");
		if (emails != null) {
			for (int i = 0; i < emails.length(); i++) {
				u.addEmail(emails.optString(i));
			}
		}
		// Absent counts become 0.
		u.setUnread(o.optInt("unread"));
		u.setMatch(o.optInt("match"));
		u.setNumFlights(o.optInt("numFlights"));
		JSONObject v = o.optJSONObject("version");
		if (v != null) {
			Version version = new Version();
			version.setAirport_table_update(str(v, "airport_table_update"));
			version.setAirline_table_update(str(v, "airline_table_update"));
			version.setNum_airports(v.optInt("num_airports"));
			version.setNum_airlines(v.optInt("num_airlines"));
			version.setVersion(str(v, "version"));
			u.setVersion(version);
		}
		u.setNets(nets(o.optJSONArray("nets")));
		return u;
	}

	private static User person(JSONObject o) {
		User u = new User();
		fillPerson(u, o);
		return u;
	}

	private static void fillPerson(User u, JSONObject o) {
		u.setUserID(str(o, "userID"));
		u.setUsername(str(o, "username"));
		u.setName(opt(o, "name"));
		u.setImageURL(opt(o, "imageURL"));
	}

	private static Set<Network> nets(JSONArray array) {
		if (array == null) {
			return null;
		}
		// Keeps the reply's order. Duplicates by Network's equals and hashCode are dropped.
		Set<Network> nets = new LinkedHashSet<Network>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Network n = new Network();
			n.setId(str(o, "id"));
			n.setName(str(o, "name"));
			n.setImage(str(o, "image"));
			nets.add(n);
		}
		return nets;
	}

	private static ArrayList<Airport> airports(Object data) throws NetworkConnetionException {
		JSONArray array = array(data);
		ArrayList<Airport> list = new ArrayList<Airport>();
		for (int i = 0; i < array.length(); i++) {
			list.add(airport(array.optJSONObject(i)));
		}
		return list;
	}

	private static Airport airport(JSONObject o) {
		Airport a = new Airport();
		a.setId(str(o, "id"));
		a.setName(str(o, "name"));
		a.setIata(str(o, "iata"));
		a.setIcao(str(o, "icao"));
		a.setCity(str(o, "city"));
		a.setCountry(str(o, "country"));
		a.setLatitude(str(o, "latitude"));
		a.setLongitude(str(o, "longitude"));
		a.setAddress(str(o, "address"));
		a.setPhone(str(o, "phone"));
		a.setLink(str(o, "link"));
		// numComments and uses become 0 when absent.
		a.setNumComments(o.optInt("numComments"));
		a.setDistance(str(o, "distance"));
		a.setArrivalFuture(str(o, "arrivalFuture"));
		a.setUses(o.optInt("uses"));
		JSONArray services = o.optJSONArray("services");
		if (services != null) {
			ArrayList<AirportService> list = new ArrayList<AirportService>();
			for (int i = 0; i < services.length(); i++) {
				AirportService s = new AirportService();
				s.setImage_url(str(services.optJSONObject(i), "image_url"));
				list.add(s);
			}
			a.setServices(list);
		}
		return a;
	}

	private static Airline airline(JSONObject o) {
		Airline a = new Airline();
		a.setId(str(o, "id"));
		a.setName(str(o, "name"));
		a.setIata(str(o, "iata"));
		a.setIcao(str(o, "icao"));
		a.setCountry(str(o, "country"));
		a.setPhone(str(o, "phone"));
		a.setLink(str(o, "link"));
		a.setImageURL(opt(o, "imageURL"));
		a.setNext_utc_arrival_date(str(o, "next_utc_arrival_date"));
		return a;
	}

	private static ArrayList<Group> groups(Object data) throws NetworkConnetionException {
		JSONArray array = array(data);
		ArrayList<Group> list = new ArrayList<Group>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Group g = new Group();
			g.setType(str(o, "type"));
			g.setNum(o.optInt("num"));
			list.add(g);
		}
		return list;
	}

	private static ArrayList<Comment> comments(Object data) throws NetworkConnetionException {
		JSONArray array = array(data);
		ArrayList<Comment> list = new ArrayList<Comment>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Comment c = new Comment();
			c.setComment(str(o, "comment"));
			c.setName(str(o, "name"));
			c.setUsername(str(o, "username"));
			c.setDatePost(str(o, "datePost"));
			c.setCategory(str(o, "category"));
			c.setImageURL(opt(o, "imageURL"));
			// Only present when the comment is shown outside its own airport or airline list.
			if (o.optJSONObject("airport") != null) {
				c.setAirport(airport(o.optJSONObject("airport")));
			}
			if (o.optJSONObject("airline") != null) {
				c.setAirline(airline(o.optJSONObject("airline")));
			}
			list.add(c);
		}
		return list;
	}

	private static ArrayList<Tweet> tweets(Object data) throws NetworkConnetionException {
		JSONArray array = array(data);
		ArrayList<Tweet> list = new ArrayList<Tweet>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Tweet t = new Tweet();
			t.setType(str(o, "type"));
			t.setDate(str(o, "date"));
			t.setAuthor(str(o, "author"));
			t.setTweetText(str(o, "tweetText"));
			t.setImageURL(opt(o, "imageURL"));
			list.add(t);
		}
		return list;
	}

	private static ArrayList<Step> steps(JSONArray array) {
		if (array == null) {
			return null;
		}
		// Step ids and counts become 0 when absent.
		ArrayList<Step> list = new ArrayList<Step>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Step s = new Step();
			s.setId(o.optInt("id"));
			s.setAirport_id(str(o, "airport_id"));
			s.setAirport_IATA(str(o, "airport_IATA"));
			s.setAirport_city(str(o, "airport_city"));
			s.setUTC_arrival_date(str(o, "UTC_arrival_date"));
			s.setUTC_leaving_date(str(o, "UTC_leaving_date"));
			s.setNum_people(o.optInt("num_people"));
			s.setNum_shared_taxis(o.optInt("num_shared_taxis"));
			s.setNum_airport_comments(str(o, "num_airport_comments"));
			s.setAirline_id(str(o, "airline_id"));
			s.setAirline_IATA(str(o, "airline_IATA"));
			s.setAirline_ICAO(str(o, "airline_ICAO"));
			s.setAirline_name(str(o, "airline_name"));
			s.setNum_airline_comments(str(o, "num_airline_comments"));
			list.add(s);
		}
		return list;
	}

	private static ArrayList<MessageW> messages(JSONArray array) {
		ArrayList<MessageW> list = new ArrayList<MessageW>();
		for (int i = 0; i < array.length(); i++) {
			list.add(message(array.optJSONObject(i)));
		}
		return list;
	}

	/**
	 * Replies are parsed in the same way, including their own "replys".
	 */
	private static MessageW message(JSONObject o) {
		MessageW m = new MessageW();
		m.setIdMessage(str(o, "idMessage"));
		m.setSubject(str(o, "subject"));
		m.setContent(str(o, "content"));
		m.setDate(str(o, "date"));
		m.setSender(person(o.optJSONObject("sender")));
		m.setReceiver(person(o.optJSONObject("receiver")));
		m.setFrom_readed(str(o, "from_readed"));
		m.setTo_readed(str(o, "to_readed"));
		m.setLastMessage(str(o, "lastMessage"));
		if (o.optJSONArray("replys") != null) {
			m.setReplys(messages(o.optJSONArray("replys")));
		}
		return m;
	}
}
