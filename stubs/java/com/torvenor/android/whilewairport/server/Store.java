/*
 * Stand-in for the While W Airport backend (see WWServer): the in-memory state, loaded at start from the
 * data files (airports, airlines, scheduled flights, tweets, users with trips and agendas, check-ins,
 * comments, messages), and the JSON shapes of the protocol built from it.
 */
package com.torvenor.android.whilewairport.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static class User {
        String id, username, name, image, md5;
        boolean validated = true;
        List<String> emails = new ArrayList<String>();
        List<String> nets = new ArrayList<String>();
        List<JSONObject> contacts = new ArrayList<JSONObject>();
        List<Trip> trips = new ArrayList<Trip>();
        Map<String, String> agenda = new LinkedHashMap<String, String>(); // e-mail -> id2invite
        Set<String> invited = new HashSet<String>();
        long lastCheckin, lastMessage;
        String pushToken;
    }

    static class Trip {
        int id;
        User owner;
        List<Step> going = new ArrayList<Step>(), back = new ArrayList<Step>();

        Step last() {
            List<Step> leg = back.isEmpty() ? going : back;
            return leg.get(leg.size() - 1);
        }
    }

    static class Step {
        int id;
        Trip trip;
        JSONObject airport, airline;
        long arrival, leaving;
    }

    static class Checkin {
        User user;
        JSONObject airport;
        long date;
        String message, nets, type = "CHECKIN", address, lat, lon;
    }

    static class Comment {
        String id, category, text;
        User user;
        JSONObject airport, airline;
        long date;
    }

    static class Message {
        String id, subject, content, fromReaded = "1", toReaded = "0";
        User from, to;
        long date;
        Message root;
        List<Message> replies = new ArrayList<Message>();

        long lastDate() {
            return replies.isEmpty() ? date : replies.get(replies.size() - 1).date;
        }
    }

    /** A user's stay at an airport: a trip step or a check-in, over [start, end]. */
    static class Presence {
        User user;
        long start, end;
        Step step;
        Checkin checkin;
    }

    List<JSONObject> airports = new ArrayList<JSONObject>(), airlines = new ArrayList<JSONObject>();
    List<JSONObject> flights = new ArrayList<JSONObject>(), tweets = new ArrayList<JSONObject>();
    Map<String, JSONObject> networks = new LinkedHashMap<String, JSONObject>();
    List<User> users = new ArrayList<User>();
    List<Checkin> checkins = new ArrayList<Checkin>();
    List<Comment> comments = new ArrayList<Comment>();
    List<Message> messages = new ArrayList<Message>();
    List<String[]> mails = new ArrayList<String[]>(); // {address, new password} of each password recovery
    static final String AVATAR = "/img/avatars/default.png"; // the picture of a user who gave none
    String airportsUpdated, airlinesUpdated, serviceIcons;
    int nextId = 1000;

    Store(String dir) throws IOException {
        try {
            JSONObject airportData = read(dir, "airports.json");
            airportsUpdated = airportData.getString("updated");
            serviceIcons = airportData.getString("service_icons");
            addAll(airports, airportData.getJSONArray("airports"));
            JSONObject airlineData = read(dir, "airlines.json");
            airlinesUpdated = airlineData.getString("updated");
            addAll(airlines, airlineData.getJSONArray("airlines"));
            addAll(flights, read(dir, "flights.json").getJSONArray("flights"));
            addAll(tweets, read(dir, "tweets.json").getJSONArray("tweets"));
            loadUsers(read(dir, "users.json"));
            loadCheckins(read(dir, "checkins.json").getJSONArray("checkins"));
            loadComments(read(dir, "comments.json").getJSONArray("comments"));
            loadMessages(read(dir, "messages.json").getJSONArray("messages"));
        } catch (JSONException e) {
            throw new IOException("bad data file: " + e.getMessage(), e);
        }
    }

    private static JSONObject read(String dir, String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
    }

    private static void addAll(List<JSONObject> into, JSONArray a) throws JSONException {
        for (int i = 0; i < a.length(); i++) into.add(a.getJSONObject(i));
    }

    private void loadUsers(JSONObject f) throws JSONException {
        JSONArray nets = f.getJSONArray("networks");
        for (int i = 0; i < nets.length(); i++) networks.put(nets.getJSONObject(i).getString("id"), nets.getJSONObject(i));
        JSONArray us = f.getJSONArray("users");
        int stepId = 1;
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getString("id");
            u.username = j.getString("username");
            u.emails.add(j.getString("email"));
            u.md5 = j.getString("password_md5");
            u.name = j.optString("name", null);
            u.image = j.optString("image", AVATAR);
            u.validated = j.optBoolean("validated", true);
            JSONArray n = j.getJSONArray("networks");
            for (int k = 0; k < n.length(); k++) u.nets.add(n.getString(k));
            addAll(u.contacts, j.getJSONArray("contacts"));
            JSONArray ag = j.getJSONArray("agenda");
            for (int k = 0; k < ag.length(); k++) u.agenda.put(ag.getString(k), String.valueOf(nextId++));
            JSONArray ts = j.getJSONArray("trips");
            for (int k = 0; k < ts.length(); k++) {
                JSONObject tj = ts.getJSONObject(k);
                Trip t = new Trip();
                t.id = tj.getInt("id");
                t.owner = u;
                for (String legName : new String[] {"going", "back"}) {
                    JSONArray leg = tj.optJSONArray(legName);
                    for (int s = 0; leg != null && s < leg.length(); s++) {
                        JSONObject sj = leg.getJSONObject(s);
                        Step st = new Step();
                        st.id = stepId++;
                        st.trip = t;
                        st.airport = airportByIata(sj.getString("airport"));
                        st.airline = sj.has("airline") ? airlineByIata(sj.getString("airline")) : null;
                        st.arrival = day(sj.optString("arrival", sj.optString("leaving")));
                        st.leaving = day(sj.optString("leaving", sj.optString("arrival")));
                        (legName.equals("going") ? t.going : t.back).add(st);
                    }
                }
                u.trips.add(t);
            }
            users.add(u);
        }
    }

    private void loadCheckins(JSONArray a) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Checkin c = new Checkin();
            c.user = userByUsername(j.getString("user"));
            c.airport = airportByIata(j.getString("airport"));
            c.date = day(j.getString("date"));
            c.message = j.getString("message");
            c.nets = j.getString("nets");
            c.type = j.optString("type", "CHECKIN");
            JSONObject taxi = j.optJSONObject("taxi");
            if (taxi != null) {
                c.address = taxi.getString("address");
                c.lat = taxi.getString("lat");
                c.lon = taxi.getString("lon");
            }
            checkins.add(c);
        }
    }

    private void loadComments(JSONArray a) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Comment c = new Comment();
            c.id = String.valueOf(nextId++);
            c.user = userByUsername(j.getString("user"));
            if (j.has("airport")) c.airport = airportByIata(j.getString("airport"));
            if (j.has("airline")) c.airline = airlineByIata(j.getString("airline"));
            c.category = j.getString("category");
            c.text = j.getString("text");
            c.date = day(j.getString("date"));
            comments.add(c);
        }
    }

    private void loadMessages(JSONArray a) throws JSONException {
        Map<String, Message> byFileId = new LinkedHashMap<String, Message>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Message m = new Message();
            m.id = String.valueOf(nextId++);
            m.from = userByUsername(j.getString("from"));
            m.to = userByUsername(j.getString("to"));
            m.content = j.getString("content");
            m.date = day(j.getString("date"));
            if (j.has("thread")) {
                m.root = byFileId.get(j.getString("thread"));
                m.subject = m.root.subject;
                m.root.replies.add(m);
            } else {
                m.subject = j.getString("subject");
                m.fromReaded = j.getString("from_readed");
                m.toReaded = j.getString("to_readed");
            }
            byFileId.put(j.getString("id"), m);
            messages.add(m);
        }
    }

    // ----- time -----

    static long now() {
        return System.currentTimeMillis();
    }

    static long today() {
        return LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** "<day offset> HH:mm" (UTC) to millis. */
    static long day(String s) {
        String[] p = s.trim().split("\\s+");
        String[] hm = p[1].split(":");
        return today() + Long.parseLong(p[0].replace("+", "")) * DAY
                + Integer.parseInt(hm[0]) * HOUR + Integer.parseInt(hm[1]) * 60000L;
    }

    static String date(long t) {
        return DF.format(Instant.ofEpochMilli(t));
    }

    static String dayOnly(long t) {
        return date(t).substring(0, 10);
    }

    // ----- look-ups -----

    JSONObject airportById(String id) {
        for (JSONObject a : airports) if (a.optString("id").equals(id)) return a;
        return null;
    }

    JSONObject airportByIata(String iata) {
        for (JSONObject a : airports) if (a.optString("iata").equalsIgnoreCase(iata)) return a;
        return null;
    }

    JSONObject airlineById(String id) {
        for (JSONObject a : airlines) if (a.optString("id").equals(id)) return a;
        return null;
    }

    JSONObject airlineByIata(String iata) {
        for (JSONObject a : airlines) if (a.optString("iata").equalsIgnoreCase(iata)) return a;
        return null;
    }

    User userById(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    User userByUsername(String name) {
        for (User u : users) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users) for (String e : u.emails) if (e.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    List<Step> steps(User u) {
        List<Step> all = new ArrayList<Step>();
        for (Trip t : u.trips) {
            all.addAll(t.going);
            all.addAll(t.back);
        }
        return all;
    }

    // ----- presence at airports and connections -----

    /** Every stay of every user at the airport (trip steps, and check-ins over 24 h). */
    List<Presence> presences(JSONObject airport) {
        List<Presence> all = new ArrayList<Presence>();
        for (User u : users) {
            for (Step s : steps(u)) {
                if (s.airport != airport) continue;
                Presence p = new Presence();
                p.user = u;
                p.step = s;
                p.start = s.arrival;
                p.end = s.leaving;
                all.add(p);
            }
        }
        for (Checkin c : checkins) {
            if (c.airport != airport) continue;
            Presence p = new Presence();
            p.user = c.user;
            p.checkin = c;
            p.start = c.date;
            p.end = c.date + DAY;
            all.add(p);
        }
        Collections.sort(all, new Comparator<Presence>() {
            public int compare(Presence a, Presence b) {
                return Long.compare(a.start, b.start);
            }
        });
        return all;
    }

    static boolean overlap(long s1, long e1, long s2, long e2) {
        return s1 <= e2 && s2 <= e1;
    }

    /**
     * People at the airport but me, one per user (the soonest window not over), optionally only those
     * overlapping [from, to].
     */
    List<Presence> people(JSONObject airport, User me, boolean onlyOverlap, long from, long to) {
        List<Presence> out = new ArrayList<Presence>();
        Set<User> seen = new HashSet<User>();
        long now = now();
        for (Presence p : presences(airport)) {
            if (p.user == me || p.end < now || seen.contains(p.user)) continue;
            if (onlyOverlap && !overlap(p.start, p.end, from, to)) continue;
            seen.add(p.user);
            out.add(p);
        }
        return out;
    }

    /** today, tomorrow, nextweek or later, from the start of a window. */
    static String period(long start) {
        long t = today();
        if (start < t + DAY) return "today";
        if (start < t + 2 * DAY) return "tomorrow";
        if (start < t + 9 * DAY) return "nextweek";
        return "later";
    }

    /** Users connected to u: WW users in his agenda, and users whose agenda holds one of his e-mails. */
    Set<User> connections(User u) {
        Set<User> out = new HashSet<User>();
        for (String e : u.agenda.keySet()) {
            User o = userByEmail(e);
            if (o != null && o != u) out.add(o);
        }
        for (User o : users) {
            if (o == u) continue;
            for (String e : u.emails) if (o.agenda.containsKey(e)) out.add(o);
        }
        return out;
    }

    /** Periods (PAST, TODAY, TOMORROW, NEXTWEEK, LATER) at which a and b are at the same airport together. */
    List<String> matchs(User a, User b) {
        List<long[]> found = new ArrayList<long[]>();
        for (JSONObject airport : airports) {
            List<Presence> all = presences(airport);
            for (Presence p : all) {
                if (p.user != a) continue;
                for (Presence q : all) {
                    if (q.user == b && overlap(p.start, p.end, q.start, q.end))
                        found.add(new long[] {Math.max(p.start, q.start), Math.min(p.end, q.end)});
                }
            }
        }
        final long now = now();
        Collections.sort(found, new Comparator<long[]>() {
            public int compare(long[] x, long[] y) {
                boolean px = x[1] < now, py = y[1] < now;
                if (px != py) return px ? 1 : -1;
                return px ? Long.compare(y[0], x[0]) : Long.compare(x[0], y[0]);
            }
        });
        List<String> out = new ArrayList<String>();
        for (long[] f : found) out.add(f[1] < now ? "PAST" : period(f[0]).toUpperCase());
        return out;
    }

    int unread(User u) {
        int n = 0;
        for (Message m : messages) {
            if (m.root != null) continue;
            if ((m.from == u && m.fromReaded.equals("0")) || (m.to == u && m.toReaded.equals("0"))) n++;
        }
        return n;
    }

    List<Trip> futureTrips(User u) {
        List<Trip> out = new ArrayList<Trip>();
        for (Trip t : u.trips) if (t.last().arrival >= now()) out.add(t);
        Collections.sort(out, new Comparator<Trip>() {
            public int compare(Trip a, Trip b) {
                return Long.compare(a.going.get(0).leaving, b.going.get(0).leaving);
            }
        });
        return out;
    }

    // ----- JSON shapes -----

    static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, from.get(k));
        return o;
    }

    JSONObject person(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("userID", u.id);
        o.put("username", u.username);
        if (u.name != null) o.put("name", u.name);
        if (u.image != null) o.put("imageURL", u.image);
        return o;
    }

    JSONArray nets(User u) {
        JSONArray a = new JSONArray();
        for (String id : u.nets) a.put(networks.get(id));
        return a;
    }

    JSONObject airport(JSONObject a) throws JSONException {
        JSONObject o = pick(a, "id", "name", "iata", "icao", "city", "country");
        o.put("latitude", String.valueOf(a.getDouble("lat")));
        o.put("longitude", String.valueOf(a.getDouble("lon")));
        return o;
    }

    JSONObject airline(JSONObject a) throws JSONException {
        return pick(a, "id", "name", "iata", "icao", "country");
    }

    int countComments(JSONObject airport, JSONObject airline) {
        int n = 0;
        for (Comment c : comments) if ((airport != null && c.airport == airport) || (airline != null && c.airline == airline)) n++;
        return n;
    }

    JSONObject comment(Comment c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("comment", c.text);
        o.put("username", c.user.username);
        if (c.user.name != null) o.put("name", c.user.name);
        if (c.user.image != null) o.put("imageURL", c.user.image);
        o.put("datePost", date(c.date));
        o.put("category", c.category);
        if (c.airport != null) o.put("airport", airport(c.airport));
        if (c.airline != null) o.put("airline", airline(c.airline));
        return o;
    }

    JSONObject step(Step s, User me) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", s.id);
        o.put("airport_id", s.airport.getString("id"));
        o.put("airport_IATA", s.airport.getString("iata"));
        o.put("airport_city", s.airport.get("city"));
        o.put("UTC_arrival_date", date(s.arrival));
        o.put("UTC_leaving_date", date(s.leaving));
        int people = 0, taxis = 0;
        for (Presence p : people(s.airport, me, true, s.arrival, s.leaving)) {
            people++;
            if (p.checkin != null && p.checkin.address != null) taxis++;
        }
        o.put("num_people", people);
        o.put("num_shared_taxis", taxis);
        o.put("num_airport_comments", String.valueOf(countComments(s.airport, null)));
        o.put("airline_id", s.airline == null ? "" : s.airline.getString("id"));
        o.put("airline_IATA", s.airline == null ? "" : s.airline.getString("iata"));
        o.put("airline_ICAO", s.airline == null ? "" : s.airline.getString("icao"));
        o.put("airline_name", s.airline == null ? JSONObject.NULL : s.airline.getString("name"));
        o.put("num_airline_comments", s.airline == null ? "0" : String.valueOf(countComments(null, s.airline)));
        return o;
    }

    JSONObject message(Message m, boolean withReplies, boolean emptyReplies) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("idMessage", m.id);
        o.put("subject", m.subject);
        o.put("content", m.content);
        o.put("date", date(m.date));
        o.put("sender", person(m.from));
        o.put("receiver", person(m.to));
        Message root = m.root == null ? m : m.root;
        o.put("from_readed", root.fromReaded);
        o.put("to_readed", root.toReaded);
        o.put("lastMessage", m.replies.isEmpty() ? m.content : m.replies.get(m.replies.size() - 1).content);
        if (withReplies && (emptyReplies || !m.replies.isEmpty())) {
            JSONArray r = new JSONArray();
            for (Message x : m.replies) r.put(message(x, false, false));
            o.put("replys", r);
        }
        return o;
    }
}
