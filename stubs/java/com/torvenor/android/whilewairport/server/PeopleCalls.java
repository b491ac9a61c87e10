/*
 * Stand-in for the While W Airport backend (see WWServer): check-ins, the people at an airport (by period
 * and by coincidence with the caller's trip step, with their shared taxis) and the caller's trips.
 */
package com.torvenor.android.whilewairport.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvenor.android.whilewairport.server.PlaceCalls.JCall;
import com.torvenor.android.whilewairport.server.Store.Checkin;
import com.torvenor.android.whilewairport.server.Store.Presence;
import com.torvenor.android.whilewairport.server.Store.Step;
import com.torvenor.android.whilewairport.server.Store.Trip;
import com.torvenor.android.whilewairport.server.Store.User;
import com.torvenor.android.whilewairport.server.WWServer.ApiError;
import com.torvenor.android.whilewairport.server.WWServer.Req;

class PeopleCalls {

    static final String[] PERIODS = {"today", "tomorrow", "nextweek", "later"};
    /** Milliseconds between two check-ins (or two messages) of a user; whilewairport.delaySeconds gives it in seconds. */
    static final long DELAY = Long.getLong("whilewairport.delaySeconds", 10) * 1000;

    static void register(WWServer server) {
        final Store st = server.store;

        server.add("num_taxi_at_airport", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                JSONObject ap = PlaceCalls.airport(st, r);
                int stepId = r.getInt("step");
                List<Presence> people = st.people(ap, me, false, 0, 0);
                JSONArray a = new JSONArray();
                for (String period : PERIODS) {
                    int n = 0;
                    for (Presence p : people) if (Store.period(p.start).equals(period)) n++;
                    if (n > 0) a.put(new JSONObject().put("type", period).put("num", n));
                }
                if (stepId != -1) {
                    Step s = step(st, me, stepId);
                    a.put(new JSONObject().put("type", "coincidence").put("num", st.people(ap, me, true, s.arrival, s.leaving).size()));
                }
                return a;
            }
        });

        server.add("taxi_at_airport", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                JSONObject ap = PlaceCalls.airport(st, r);
                String period = r.get("period");
                List<Presence> people;
                if (r.opt("step_id") != null) {
                    Step s = step(st, me, Integer.parseInt(r.opt("step_id")));
                    people = st.people(ap, me, true, s.arrival, s.leaving);
                    period = "";
                } else {
                    people = st.people(ap, me, false, 0, 0);
                }
                JSONArray a = new JSONArray();
                for (Presence p : people) {
                    if (period.length() > 0 && !Store.period(p.start).equals(period)) continue;
                    a.put(taxi(st, p, me));
                }
                return a;
            }
        });

        server.add("checkin", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                JSONObject ap = PlaceCalls.airport(st, r);
                String message = r.text("message").trim();
                if (message.length() == 0) return "message";
                if (Store.now() - me.lastCheckin < DELAY) return "TIME_DELAY";
                Checkin c = new Checkin();
                c.user = me;
                c.airport = ap;
                c.message = message;
                c.date = Store.now();
                String date = r.text("date").trim();
                if (date.length() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d H:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        c.date = df.parse(date).getTime();
                    } catch (ParseException e) {
                        throw new ApiError("PARAM_ERROR");
                    }
                }
                c.nets = r.text("nets");
                String address = r.text("taxi_address").trim();
                if (address.length() > 0) {
                    c.address = address;
                    c.lat = r.opt("taxi_lat");
                    c.lon = r.opt("taxi_lon");
                }
                st.checkins.add(c);
                me.lastCheckin = Store.now();
                return "OK";
            }
        });

        server.add("future_flights", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                JSONArray a = new JSONArray();
                for (Trip t : st.futureTrips(r.me())) {
                    JSONObject o = new JSONObject();
                    o.put("id", t.id);
                    o.put("name", t.going.get(0).airport.getString("iata") + " &rarr; " + t.going.get(t.going.size() - 1).airport.getString("iata"));
                    o.put("returnFlight", !t.back.isEmpty());
                    o.put("startDate", Store.dayOnly(t.going.get(0).leaving));
                    o.put("endDate", Store.dayOnly(t.back.isEmpty() ? t.going.get(t.going.size() - 1).arrival : t.back.get(0).leaving));
                    if (t.going.size() > 2) o.put("scale", t.going.get(1).airport.getString("iata"));
                    a.put(o);
                }
                return a;
            }
        });

        server.add("trip_details", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                int id = r.getInt("trip_id");
                for (Trip t : me.trips) {
                    if (t.id != id) continue;
                    JSONObject o = new JSONObject();
                    o.put("going", steps(st, t.going, me));
                    if (!t.back.isEmpty()) o.put("back", steps(st, t.back, me));
                    return o;
                }
                throw new ApiError("TRIP_NOT_FOUND");
            }
        });
    }

    static Step step(Store st, User me, int id) throws ApiError {
        for (Step s : st.steps(me)) if (s.id == id) return s;
        throw new ApiError("STEP_NOT_FOUND");
    }

    static JSONArray steps(Store st, List<Step> leg, User me) throws JSONException {
        JSONArray a = new JSONArray();
        for (Step s : leg) a.put(st.step(s, me));
        return a;
    }

    static JSONObject taxi(Store st, Presence p, User me) throws JSONException {
        JSONObject u = st.person(p.user);
        u.put("arrival", Store.date(p.start));
        u.put("leaving", p.step != null ? Store.date(p.end) : "");
        if (p.checkin != null) u.put("type", p.checkin.type);
        u.put("friend", st.connections(me).contains(p.user));
        JSONObject o = new JSONObject();
        o.put("user", u);
        o.put("direction", p.checkin != null && p.checkin.address != null ? p.checkin.address : JSONObject.NULL);
        if (p.checkin != null && p.checkin.lat != null && p.checkin.lon != null) {
            o.put("latitude", p.checkin.lat);
            o.put("longitude", p.checkin.lon);
        }
        return o;
    }
}
