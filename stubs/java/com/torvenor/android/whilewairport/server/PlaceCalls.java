/*
 * Stand-in for the While W Airport backend (see WWServer): airports (all, near a point, next and frequent
 * ones of the caller, details, departures/arrivals board), airlines, comments and tweets.
 */
package com.torvenor.android.whilewairport.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvenor.android.whilewairport.server.Store.Checkin;
import com.torvenor.android.whilewairport.server.Store.Comment;
import com.torvenor.android.whilewairport.server.Store.Step;
import com.torvenor.android.whilewairport.server.Store.User;
import com.torvenor.android.whilewairport.server.WWServer.ApiError;
import com.torvenor.android.whilewairport.server.WWServer.Req;

class PlaceCalls {

    static final List<String> CATEGORIES = Arrays.asList("ALL", "GIFTSHOP", "TRANSPORT", "RESTAURANT", "AIRLINE", "");

    /** A call whose JSON building may throw JSONException. */
    abstract static class JCall implements WWServer.Call {
        public Object run(Req r) throws ApiError {
            try {
                return json(r);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        abstract Object json(Req r) throws ApiError, JSONException;
    }

    static void register(WWServer server) {
        final Store st = server.store;

        server.add("airports_all", new JCall() {
            Object json(Req r) throws JSONException {
                JSONArray a = new JSONArray();
                for (JSONObject ap : st.airports) a.put(st.airport(ap));
                return a;
            }
        });

        server.add("airports_near", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                double lat, lon, radius;
                try {
                    lat = Double.parseDouble(r.get("lat"));
                    lon = Double.parseDouble(r.get("lon"));
                    radius = Double.parseDouble(r.get("radius"));
                } catch (NumberFormatException e) {
                    throw new ApiError("NOT_LOCATION_POSSIBLE");
                }
                final Map<JSONObject, Double> near = new LinkedHashMap<JSONObject, Double>();
                for (JSONObject ap : st.airports) {
                    double d = km(lat, lon, ap.getDouble("lat"), ap.getDouble("lon"));
                    if (d <= radius) near.put(ap, d);
                }
                if (near.isEmpty()) throw new ApiError("NOT_LOCATION_POSSIBLE");
                List<JSONObject> sorted = new ArrayList<JSONObject>(near.keySet());
                Collections.sort(sorted, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return Double.compare(near.get(a), near.get(b));
                    }
                });
                JSONArray a = new JSONArray();
                for (JSONObject ap : sorted) a.put(st.airport(ap).put("distance", String.format(Locale.US, "%.1f", near.get(ap))));
                return a;
            }
        });

        server.add("future_airports", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                Map<JSONObject, Long> next = new LinkedHashMap<JSONObject, Long>();
                for (Step s : sortedSteps(st, me, true)) {
                    if (s.arrival > Store.now() && !next.containsKey(s.airport)) next.put(s.airport, s.arrival);
                }
                JSONArray a = new JSONArray();
                for (Map.Entry<JSONObject, Long> e : next.entrySet()) a.put(st.airport(e.getKey()).put("arrivalFuture", Store.date(e.getValue())));
                return a;
            }
        });

        server.add("frec_airports", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                final Map<JSONObject, Integer> uses = new LinkedHashMap<JSONObject, Integer>();
                List<JSONObject> visited = new ArrayList<JSONObject>();
                for (Step s : st.steps(me)) if (s.arrival <= Store.now()) visited.add(s.airport);
                for (Checkin c : st.checkins) if (c.user == me) visited.add(c.airport);
                for (JSONObject ap : visited) uses.put(ap, uses.containsKey(ap) ? uses.get(ap) + 1 : 1);
                List<JSONObject> sorted = new ArrayList<JSONObject>(uses.keySet());
                Collections.sort(sorted, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return uses.get(b) - uses.get(a);
                    }
                });
                JSONArray a = new JSONArray();
                for (JSONObject ap : sorted) a.put(st.airport(ap).put("uses", uses.get(ap)));
                return a;
            }
        });

        server.add("airport_details", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject ap = airport(st, r);
                JSONObject o = st.airport(ap);
                o.put("address", ap.getString("address"));
                o.put("phone", ap.get("phone"));
                o.put("link", ap.getString("link"));
                JSONArray services = new JSONArray();
                JSONArray s = ap.getJSONArray("services");
                for (int i = 0; i < s.length(); i++) {
                    services.put(new JSONObject().put("name", s.getString(i)).put("image_url", st.serviceIcons + s.getString(i) + ".png"));
                }
                o.put("services", services);
                o.put("numComments", st.countComments(ap, null));
                return o;
            }
        });

        server.add("board_times", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject ap = st.airportByIata(r.get("iata"));
                if (ap == null) throw new ApiError("AIRPORT_NOT_FOUND");
                String type = r.get("type");
                if (!type.equals("arrivals") && !type.equals("departures")) throw new ApiError("TYPE_ERROR");
                boolean dep = type.equals("departures");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                long nowMin = (Store.now() - Store.today()) / 60000;
                for (JSONObject f : st.flights) {
                    if (!f.getString(dep ? "from" : "to").equals(ap.getString("iata"))) continue;
                    JSONObject other = st.airportByIata(f.getString(dep ? "to" : "from"));
                    String hour = f.getString(dep ? "dep" : "arr");
                    int delay = f.getInt("delay");
                    long t = Integer.parseInt(hour.substring(0, 2)) * 60 + Integer.parseInt(hour.substring(3)) + delay;
                    String obss = t <= nowMin ? "LANDED" : t <= nowMin + 30 ? "ACTIVE" : delay > 15 ? "DELAYED" : "SCHEDULED";
                    JSONObject row = new JSONObject();
                    row.put("hour", hour);
                    row.put("delay", delay);
                    row.put("flight", f.getString("flight"));
                    row.put("destiny", other.getString("city") + " (" + other.getString("iata") + ")");
                    row.put("gate", f.getString(dep ? "gate_dep" : "gate_arr"));
                    row.put("obss", obss);
                    rows.add(row);
                }
                Collections.sort(rows, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return a.optString("hour").compareTo(b.optString("hour"));
                    }
                });
                return new JSONArray(rows);
            }
        });

        server.add("airlines", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                String type = r.get("type");
                JSONArray a = new JSONArray();
                if (type.equals("get_airlines")) {
                    for (JSONObject al : st.airlines) a.put(st.airline(al));
                } else if (type.equals("future_airlines")) {
                    Map<JSONObject, Long> next = new LinkedHashMap<JSONObject, Long>();
                    for (Step s : sortedSteps(st, r.me(), false)) {
                        if (s.airline != null && s.leaving > Store.now() && !next.containsKey(s.airline)) next.put(s.airline, s.leaving);
                    }
                    for (Map.Entry<JSONObject, Long> e : next.entrySet()) {
                        a.put(st.airline(e.getKey()).put("next_utc_arrival_date", Store.date(e.getValue())));
                    }
                } else {
                    throw new ApiError("TYPE_ERROR");
                }
                return a;
            }
        });

        server.add("airline_details", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject al = airline(st, r);
                JSONObject o = st.airline(al);
                o.put("phone", al.get("phone"));
                o.put("link", al.getString("link"));
                o.put("imageURL", al.getString("logo"));
                return o;
            }
        });

        server.add("num_comments_at_airport", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject ap = airport(st, r);
                JSONArray a = new JSONArray();
                for (String cat : CATEGORIES) {
                    int n = 0;
                    for (Comment c : st.comments) if (c.airport == ap && c.category.equals(cat)) n++;
                    if (n > 0) a.put(new JSONObject().put("type", cat).put("num", n));
                }
                return a;
            }
        });

        server.add("airport_comments", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                return comments(st, airport(st, r), null, r.get("category"));
            }
        });

        server.add("airline_comments", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                return comments(st, null, airline(st, r), "");
            }
        });

        server.add("add_comment", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                r.me();
                addComment(st, r, airport(st, r), null);
                return null;
            }
        });

        server.add("add_comment_airline", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                r.me();
                addComment(st, r, null, airline(st, r));
                return null;
            }
        });

        server.add("tweets", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject ap = r.opt("airport_id") != null ? st.airportById(r.opt("airport_id")) : null;
                if (ap == null) ap = st.airportByIata(r.get("iata"));
                if (ap == null) throw new ApiError("AIRPORT_NOT_FOUND");
                String type = r.get("type");
                JSONArray a = new JSONArray();
                for (JSONObject t : byAge(st.tweets)) {
                    String text = t.getString("text");
                    boolean hashtag = text.toLowerCase().contains("#ww" + ap.getString("iata").toLowerCase());
                    boolean near = t.has("lat") && km(t.getDouble("lat"), t.getDouble("lon"), ap.getDouble("lat"), ap.getDouble("lon")) <= 10;
                    boolean on = text.toLowerCase().contains(ap.getString("name").toLowerCase()) || text.matches("(?s).*\\b" + ap.getString("iata") + "\\b.*");
                    boolean take;
                    if (type.equals("twitters_for_hashtag")) take = hashtag;
                    else if (type.equals("twitters_near_airport")) take = near;
                    else if (type.equals("twitters_on_airport")) take = on;
                    else if (type.equals("twitters_mix")) take = hashtag || near || on;
                    else throw new ApiError("TYPE_ERROR");
                    if (take) a.put(tweet(t, type));
                }
                return a;
            }
        });

        server.add("tweets_airline", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONObject al = r.opt("airline_id") != null ? st.airlineById(r.opt("airline_id")) : null;
                String name = al != null ? al.getString("name") : r.get("name");
                String iata = al != null ? al.getString("iata") : null;
                String type = r.get("type");
                JSONArray a = new JSONArray();
                for (JSONObject t : byAge(st.tweets)) {
                    String text = t.getString("text");
                    boolean hashtag = text.toLowerCase().contains("#ww" + name.replace(" ", "").toLowerCase());
                    boolean on = text.toLowerCase().contains(name.toLowerCase()) || (iata != null && text.matches("(?s).*\\b" + iata + "\\b.*"));
                    String kind;
                    boolean take;
                    if (type.equals("hashtag")) { kind = "twitters_for_hashtag"; take = hashtag; }
                    else if (type.equals("airline")) { kind = "twitters_on_airline"; take = on; }
                    else if (type.equals("mix")) { kind = "twitters_mix"; take = hashtag || on; }
                    else throw new ApiError("TYPE_ERROR");
                    if (take) a.put(tweet(t, kind));
                }
                return a;
            }
        });
    }

    static JSONObject airport(Store st, Req r) throws ApiError {
        JSONObject ap = st.airportById(r.get("airport_id"));
        if (ap == null) throw new ApiError("AIRPORT_NOT_FOUND");
        return ap;
    }

    static JSONObject airline(Store st, Req r) throws ApiError {
        JSONObject al = st.airlineById(r.get("airline_id"));
        if (al == null) throw new ApiError("AIRLINE_NOT_FOUND");
        return al;
    }

    /** The caller's steps by arrival (byArrival) or by leaving time. */
    static List<Step> sortedSteps(Store st, User me, final boolean byArrival) {
        List<Step> steps = st.steps(me);
        Collections.sort(steps, new Comparator<Step>() {
            public int compare(Step a, Step b) {
                return byArrival ? Long.compare(a.arrival, b.arrival) : Long.compare(a.leaving, b.leaving);
            }
        });
        return steps;
    }

    static JSONArray comments(Store st, JSONObject ap, JSONObject al, String category) throws JSONException {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : st.comments) {
            if ((ap != null && c.airport == ap || al != null && c.airline == al) && (category.length() == 0 || c.category.equals(category))) list.add(c);
        }
        Collections.sort(list, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                return Long.compare(b.date, a.date);
            }
        });
        JSONArray a = new JSONArray();
        for (Comment c : list) a.put(st.comment(c));
        return a;
    }

    static void addComment(Store st, Req r, JSONObject ap, JSONObject al) throws ApiError {
        User me = r.me();
        String category = r.get("category");
        if (!CATEGORIES.contains(category)) throw new ApiError("COMMENT_TYPE_ERROR");
        String content = r.get("content").trim();
        if (content.length() == 0) throw new ApiError("CONTENT_ERROR");
        Comment c = new Comment();
        c.id = String.valueOf(st.nextId++);
        c.user = me;
        c.airport = ap;
        c.airline = al;
        c.category = category;
        c.text = content;
        c.date = Store.now();
        st.comments.add(c);
    }

    static List<JSONObject> byAge(List<JSONObject> tweets) {
        List<JSONObject> list = new ArrayList<JSONObject>(tweets);
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("ago") - b.optInt("ago");
            }
        });
        return list;
    }

    static JSONObject tweet(JSONObject t, String type) throws JSONException {
        java.text.SimpleDateFormat twitter = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        twitter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("date", twitter.format(new java.util.Date(Store.now() - t.getInt("ago") * 60000L)));
        o.put("author", t.getString("author"));
        o.put("tweetText", t.getString("text"));
        o.put("imageURL", t.getString("image"));
        return o;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
