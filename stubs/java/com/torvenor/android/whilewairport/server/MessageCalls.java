/*
 * Stand-in for the While W Airport backend (see WWServer): message threads (received/sent, paged), a thread
 * with its replies, read flags, new messages and replies; the uploaded phone agenda matched with the users,
 * invitations, and the social contacts.
 */
package com.torvenor.android.whilewairport.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvenor.android.whilewairport.server.PlaceCalls.JCall;
import com.torvenor.android.whilewairport.server.Store.Message;
import com.torvenor.android.whilewairport.server.Store.User;
import com.torvenor.android.whilewairport.server.WWServer.ApiError;
import com.torvenor.android.whilewairport.server.WWServer.Req;

class MessageCalls {

    static void register(WWServer server) {
        final Store st = server.store;

        server.add("threads", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                String type = r.get("type");
                int offset = r.getInt("offset"), limit = r.getInt("limit");
                List<Message> list = new ArrayList<Message>();
                for (Message m : st.messages) {
                    if (m.root != null) continue;
                    boolean in = type.equals("received") ? m.to == me : m.from == me;
                    for (Message x : m.replies) in |= type.equals("received") ? x.to == me : x.from == me;
                    if (in) list.add(m);
                }
                Collections.sort(list, new Comparator<Message>() {
                    public int compare(Message a, Message b) {
                        return Long.compare(b.lastDate(), a.lastDate());
                    }
                });
                JSONArray a = new JSONArray();
                for (int i = offset; i < list.size() && i < offset + limit; i++) a.put(st.message(list.get(i), true, false));
                return a;
            }
        });

        server.add("thread", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                try {
                    return st.message(root(st, me, r.get("message_id"), "MESSAGE_NOT_FOUND"), true, true);
                } catch (ApiError e) {
                    return null; // an id that names no thread of the caller: no thread
                }
            }
        });

        server.add("message_mark_read", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                Message root = root(st, me, r.get("message_id"), "MESSAGE_NOT_FOUND");
                if (root.from == me) root.fromReaded = "1";
                if (root.to == me) root.toReaded = "1";
                return null;
            }
        });

        server.add("send_message", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                boolean reply = r.get("id_field").equals("message_id");
                String content = r.get("content").trim();
                if (content.length() == 0) return "message";
                Message m = new Message();
                if (reply) {
                    Message root;
                    try {
                        root = root(st, me, r.get("message_id"), "message_id");
                    } catch (ApiError e) {
                        return "message_id";
                    }
                    m.root = root;
                    m.to = root.from == me ? root.to : root.from;
                } else {
                    String toId = r.get("to_id");
                    m.to = st.userById(toId);
                    if (m.to == null || m.to == me) return "to_id";
                }
                String subject = r.text("subject").trim();
                if (subject.length() == 0) {
                    if (!reply) return "SUBJECT_ERROR";
                    subject = m.root.subject;
                }
                if (Store.now() - me.lastMessage < PeopleCalls.DELAY) return "TIME_DELAY";
                m.id = String.valueOf(st.nextId++);
                m.from = me;
                m.subject = subject;
                m.content = content;
                m.date = Store.now();
                if (reply) {
                    m.root.replies.add(m);
                    if (m.root.to == m.to) {
                        m.root.toReaded = "0";
                        m.root.fromReaded = "1";
                    } else {
                        m.root.fromReaded = "0";
                        m.root.toReaded = "1";
                    }
                }
                st.messages.add(m);
                me.lastMessage = Store.now();
                return "OK" + m.id;
            }
        });

        server.add("upload_agenda", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                Map<String, String> old = me.agenda;
                me.agenda = new java.util.LinkedHashMap<String, String>();
                for (String e : r.get("agenda").split("[,;\\s]+")) {
                    e = e.trim();
                    if (e.length() == 0 || me.agenda.containsKey(e)) continue;
                    me.agenda.put(e, old.containsKey(e) ? old.get(e) : String.valueOf(st.nextId++));
                }
                return true;
            }
        });

        server.add("contact_list", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                String source = r.get("source");
                JSONObject out = new JSONObject();
                if (source.equals("FILE")) {
                    for (Map.Entry<String, String> e : me.agenda.entrySet()) {
                        User u = st.userByEmail(e.getKey());
                        JSONObject o = contact(st, me, u, u == null ? null : st.nets(u));
                        o.put("invited", u == null && me.invited.contains(e.getKey()) ? "true" : "false");
                        o.put("id2invite", e.getValue());
                        out.put(e.getKey(), o);
                    }
                    return out;
                }
                // Social contacts (not in the agenda protocol): source = a network name (FACEBOOK, ...) or
                // SOCIAL for all; key = the contact's e-mail, or his name when the network gave none.
                boolean found = source.equals("SOCIAL");
                for (JSONObject net : st.networks.values()) found |= net.getString("name").equals(source);
                if (!found) throw new ApiError("SOURCE_ERROR");
                for (JSONObject c : me.contacts) {
                    JSONObject net = st.networks.get(c.getString("network"));
                    if (!source.equals("SOCIAL") && !net.getString("name").equals(source)) continue;
                    String email = c.getString("email");
                    User u = email.length() == 0 ? null : st.userByEmail(email);
                    JSONArray nets = new JSONArray().put(net);
                    if (u != null) for (String id : u.nets) if (!id.equals(c.getString("network"))) nets.put(st.networks.get(id));
                    JSONObject o = contact(st, me, u, nets);
                    if (u == null) o.put("username", c.getString("name")).put("nets", nets);
                    o.put("invited", "false");
                    o.put("id2invite", "");
                    out.put(email.length() == 0 ? c.getString("name") : email, o);
                }
                return out;
            }
        });

        server.add("send_invitation", new JCall() {
            Object json(Req r) throws ApiError, JSONException {
                User me = r.me();
                String id = r.get("id2invite");
                for (Map.Entry<String, String> e : me.agenda.entrySet()) {
                    if (e.getValue().equals(id)) {
                        me.invited.add(e.getKey());
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The root of the thread holding message id, if the caller takes part in it. */
    static Message root(Store st, User me, String id, String error) throws ApiError {
        for (Message m : st.messages) {
            if (!m.id.equals(id)) continue;
            Message root = m.root == null ? m : m.root;
            if (root.from == me || root.to == me) return root;
        }
        throw new ApiError(error);
    }

    static JSONObject contact(Store st, User me, User u, JSONArray nets) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("userOfWW", u != null ? "true" : "false");
        if (u == null) return o;
        JSONObject p = st.person(u);
        for (String k : new String[] {"userID", "username", "name", "imageURL"}) if (p.has(k)) o.put(k, p.get(k));
        o.put("nets", nets);
        List<String> periods = st.matchs(me, u);
        if (!periods.isEmpty()) {
            JSONArray m = new JSONArray();
            for (String period : periods) m.put(new JSONObject().put("period", period));
            o.put("matchs", m);
        }
        return o;
    }
}
