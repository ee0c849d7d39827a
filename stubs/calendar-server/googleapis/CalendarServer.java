/*
 * A small working replacement for the Google Calendar API v3 (https://www.googleapis.com/calendar/v3),
 * which can't be had here. It is not part of the app: the start and the tests run it on 127.0.0.1,
 * and googleapis.https.Handler routes the app's requests to it.
 */
package googleapis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each account's calendar in memory. An account is known by the bearer token that the
 * sign-in stand-in issued, "tok.SERIAL.EMAIL"; a token whose serial is not above the last
 * expire() is refused, as an hour-old token is.
 */
public final class CalendarServer {
    private static final String BASE = "/calendar/v3";

    private final HttpServer http;
    /** account → event id → event */
    private final Map<String, Map<String, JSONObject>> calendars = new HashMap<>();
    private volatile long expiredUpTo;
    private long lastId;

    private CalendarServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("googleapis.port", String.valueOf(http.getAddress().getPort()));
    }

    public static CalendarServer start() throws IOException { return new CalendarServer(); }

    public void stop() { http.stop(0); }

    /** Every token issued so far gets 401 from now on. */
    public void expire() { expiredUpTo = System.nanoTime(); }

    private void handle(HttpExchange x) throws IOException {
        String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : x.getRequestMethod();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object out;
        try {
            String account = account(x.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                status = 401;
                out = error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            } else {
                out = route(account, method, x.getRequestURI().getPath(), query(x.getRequestURI().getRawQuery()), body);
                if (out == null) { status = 404; out = error(404, "NOT_FOUND", "Not Found"); }
                else if (out == Boolean.TRUE) status = 204;
            }
        } catch (JSONException | DateTimeParseException | IllegalArgumentException e) {
            status = 400;
            out = error(400, "INVALID_ARGUMENT", e.getMessage());
        }
        byte[] data = status == 204 ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = x.getResponseBody()) { os.write(data); }
    }

    /** The token's account, or null for a missing, unknown or expired token. */
    private String account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer tok.")) return null;
        String[] t = authorization.substring(7).split("\\.", 3);
        try {
            return t.length == 3 && t[2].contains("@") && Long.parseLong(t[1]) > expiredUpTo ? t[2] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The reply, Boolean.TRUE for 204 No Content, or null for 404. */
    private Object route(String account, String method, String path, Map<String, String> q, String body)
            throws JSONException {
        if (path.equals(BASE + "/users/me/calendarList") && method.equals("GET")) {
            JSONArray items = new JSONArray();
            if (Integer.parseInt(q.getOrDefault("maxResults", "250")) > 0) {
                items.put(new JSONObject().put("id", account).put("summary", account).put("primary", true));
            }
            return new JSONObject().put("items", items);
        }
        String[] s = path.split("/"); // "", calendar, v3, calendars, ID, events[, EVENT]
        if (s.length < 6 || s.length > 7 || !path.startsWith(BASE + "/calendars/") || !s[5].equals("events")
                || !(s[4].equals("primary") || s[4].equals(account))) {
            return null;
        }
        Map<String, JSONObject> events = calendars.computeIfAbsent(account, a -> new LinkedHashMap<>());
        if (s.length == 6) {
            if (method.equals("GET")) return list(events.values(), q);
            if (!method.equals("POST")) return null;
            // Any id in the posted body is overwritten with "ev" and a counter shared by all
            // accounts. The Calendar API instead accepts an id chosen by the client.
            JSONObject e = checked(new JSONObject(body).put("id", "ev" + ++lastId));
            events.put(e.getString("id"), e);
            return e;
        }
        JSONObject e = events.get(s[6]);
        if (e == null) return null;
        switch (method) {
            case "GET": return e;
            case "DELETE": events.remove(s[6]); return Boolean.TRUE;
            case "PATCH":
                JSONObject patch = new JSONObject(body), merged = new JSONObject(e.toString());
                for (Iterator<String> k = patch.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (!key.equals("id")) merged.put(key, patch.get(key));
                }
                events.put(s[6], checked(merged));
                return merged;
            default: return null;
        }
    }

    /** The events that overlap [timeMin, timeMax), ordered by start. */
    private static JSONObject list(Iterable<JSONObject> events, Map<String, String> q) throws JSONException {
        // singleEvents and orderBy are never read: recurring events are not expanded, and hits are
        // always sorted by start. The Calendar API expands recurrences only when singleEvents is
        // true.
        OffsetDateTime min = q.containsKey("timeMin") ? OffsetDateTime.parse(q.get("timeMin")) : null;
        // All-day dates are read in the zone of the asked range.
        ZoneOffset zone = min != null ? min.getOffset() : ZoneOffset.UTC;
        Instant from = min != null ? min.toInstant() : Instant.MIN;
        Instant to = q.containsKey("timeMax") ? OffsetDateTime.parse(q.get("timeMax")).toInstant() : Instant.MAX;
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject e : events) {
            if (time(e, "end", zone).isAfter(from) && time(e, "start", zone).isBefore(to)) hits.add(e);
        }
        hits.sort(Comparator.comparing(e -> time(e, "start", zone)));
        return new JSONObject().put("items", new JSONArray(hits));
    }

    /** The event, when its start and end parse; else the exception that handle() answers with 400. */
    private static JSONObject checked(JSONObject event) {
        time(event, "start", ZoneOffset.UTC);
        time(event, "end", ZoneOffset.UTC);
        return event;
    }

    /** The event's start or end: its dateTime, or its all-day date at midnight in that zone. */
    private static Instant time(JSONObject event, String key, ZoneOffset zone) {
        JSONObject t = event.optJSONObject(key);
        if (t == null) throw new IllegalArgumentException("Missing " + key + " time.");
        return t.has("dateTime") ? OffsetDateTime.parse(t.optString("dateTime")).toInstant()
                : LocalDate.parse(t.optString("date")).atStartOfDay(zone).toInstant();
    }

    private static JSONObject error(int code, String status, String message) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("code", code).put("status", status).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
