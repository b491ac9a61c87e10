/*
 * Stand-in for the While W Airport backend (see WWServer): accounts. Login, social login (Janrain auth_info),
 * registration with its validation codes, password recovery, logout, user info, and the push (C2DM)
 * registration of a device token.
 */
package com.torvenor.android.whilewairport.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.torvenor.android.whilewairport.server.Store.User;
import com.torvenor.android.whilewairport.server.WWServer.ApiError;
import com.torvenor.android.whilewairport.server.WWServer.Call;
import com.torvenor.android.whilewairport.server.WWServer.Req;

class AccountCalls {

    static void register(final WWServer server) {
        final Store st = server.store;

        server.add("login", new Call() {
            public Object run(Req r) throws ApiError {
                String name = r.get("username").trim();
                User u = st.userByUsername(name);
                if (u == null) u = st.userByEmail(name);
                if (u == null || !u.md5.equalsIgnoreCase(r.get("password").trim())) throw new ApiError("INVALID_USERNAME_OR_PASSWORD");
                if (!u.validated) throw new ApiError("NOT_VALID_USER");
                return login(server, r, u);
            }
        });

        server.add("login_rpx", new Call() {
            public Object run(Req r) throws ApiError {
                JSONObject profile;
                try {
                    profile = new JSONObject(r.get("auth_info")).getJSONObject("profile");
                } catch (JSONException e) {
                    throw new ApiError("ERROR_NO_EMAIL_FOUND");
                }
                String email = profile.optString("email", "").trim();
                if (email.length() == 0 || email.equals("null")) throw new ApiError("ERROR_NO_EMAIL_FOUND");
                User u = st.userByEmail(email);
                if (u != null && !u.validated) throw new ApiError("ERROR_EMAIL_PENDING_VALIDATION");
                if (u == null) {
                    u = new User();
                    u.id = String.valueOf(st.nextId++);
                    String base = profile.optString("preferredUsername", "").replaceAll("[^A-Za-z0-9_.-]", "");
                    if (base.length() == 0) base = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
                    u.username = base;
                    for (int i = 1; st.userByUsername(u.username) != null; i++) u.username = base + i;
                    u.emails.add(email);
                    u.name = profile.optString("displayName", u.username);
                    u.image = profile.optString("photo", Store.AVATAR);
                    u.md5 = md5(Long.toHexString(Double.doubleToLongBits(Math.random())));
                    st.users.add(u);
                }
                String provider = r.get("provider").toUpperCase();
                for (Map.Entry<String, JSONObject> n : st.networks.entrySet()) {
                    if (n.getValue().optString("name").equals(provider) && !u.nets.contains(n.getKey())) u.nets.add(n.getKey());
                }
                return login(server, r, u);
            }
        });

        server.add("register", new Call() {
            public Object run(Req r) throws ApiError {
                String username = r.text("username").trim();
                String email = r.text("email").trim();
                String password = r.text("password");
                if (!username.matches("[A-Za-z0-9_.-]{3,}") || st.userByUsername(username) != null) throw new ApiError("USERNAME_ERROR");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("EMAIL_ERROR");
                if (st.userByEmail(email) != null) throw new ApiError("EMAIL_ALREADY_IN_USE_BY_ANOTHER_PERSON");
                if (password.length() < 4) throw new ApiError("PASSWORD_ERROR");
                if (!password.equals(r.text("password_confirm"))) throw new ApiError("PASSWORD_CONFIRMATION_ERROR");
                if (!"true".equals(r.opt("accept_tos"))) throw new ApiError("ACCEPT_TOS_ERROR");
                User u = new User();
                u.id = String.valueOf(st.nextId++);
                u.username = username;
                u.name = username;
                u.image = Store.AVATAR;
                u.emails.add(email);
                u.md5 = md5(password);
                st.users.add(u);
                return true;
            }
        });

        server.add("recover_password", new Call() {
            public Object run(Req r) throws ApiError {
                String username = r.text("username").trim(), email = r.text("email").trim();
                User u = username.length() > 0 ? st.userByUsername(username) : email.length() > 0 ? st.userByEmail(email) : null;
                if (u == null || (email.length() > 0 && st.userByEmail(email) != u)) throw new ApiError("USER_NOT_FOUND");
                String password = md5(Long.toHexString(Double.doubleToLongBits(Math.random()))).substring(0, 8);
                u.md5 = md5(password);
                String[] mail = { email.length() > 0 ? email : u.emails.get(0), password };
                st.mails.add(mail);
                System.out.println("recover_password: mail to " + mail[0] + ", new password " + password);
                return true;
            }
        });

        server.add("logout", new Call() {
            public Object run(Req r) {
                server.dropSession(r.opt("_session"));
                return null;
            }
        });

        server.add("user_info", new Call() {
            public Object run(Req r) throws ApiError {
                r.me();
                String id = r.opt("user_id");
                User u = id != null && id.length() > 0 ? st.userById(id) : st.userByUsername(r.get("username"));
                if (u == null) throw new ApiError("USER_NOT_FOUND");
                try {
                    return st.person(u).put("nets", st.nets(u));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Push registration as the app's C2DM receiver sends it: GET /c2dm.php?task=register|unregister
        // &devicetoken=...&appusername=...; the token is kept for that user.
        server.add("c2dm", new Call() {
            public Object run(Req r) throws ApiError {
                User u = st.userByUsername(r.get("appusername"));
                if (u == null) throw new ApiError("USER_NOT_FOUND");
                u.pushToken = r.get("task").equals("register") ? r.get("devicetoken") : null;
                return null;
            }
        });
    }

    static JSONObject login(WWServer server, Req r, User u) {
        Store st = server.store;
        r.newSession = server.newSession(u);
        try {
            JSONObject o = st.person(u);
            o.put("password", u.md5);
            o.put("emails", new org.json.JSONArray(u.emails));
            o.put("unread", st.unread(u));
            int match = 0;
            for (User c : st.connections(u)) {
                if (st.matchs(u, c).size() > 0 && !st.matchs(u, c).get(0).equals("PAST")) match++;
            }
            o.put("match", match);
            o.put("numFlights", st.futureTrips(u).size());
            JSONObject v = new JSONObject();
            v.put("airport_table_update", st.airportsUpdated);
            v.put("airline_table_update", st.airlinesUpdated);
            v.put("num_airports", st.airports.size());
            v.put("num_airlines", st.airlines.size());
            v.put("version", "1.0");
            o.put("version", v);
            o.put("nets", st.nets(u));
            return o;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
