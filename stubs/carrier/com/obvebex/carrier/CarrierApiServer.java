/*
 * Stand-in for the carrier's account server, which can't be had here. A small working
 * replacement on the JDK's own HTTP server, with no dependencies: a sample user with three
 * accounts (one on a known plan with an add-on and magic rewards, one whose subscription name is
 * unknown, one expired), their call, text and data records over the last two months dated from
 * today, OAuth sign-in with single-use codes and expiring, refreshable tokens, and the API the
 * app reads. Usage and history are computed from the records.
 *
 * Run: java stubs/carrier/com/obvebex/carrier/CarrierApiServer.java [port]   (default 8089)
 * Sample sign-in: sam@example.com / samara-demo
 */
package com.obvebex.carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CarrierApiServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String EMAIL = "sam@example.com";
    public static final String PASSWORD = "samara-demo";
    public static final int USER_ID = 1001;
    static final long TOKEN_SECONDS = 7200;

    /** One account: its fields, device, services and subscriptions, and its usage records. */
    static class Account {
        int id;
        String name, phone, status, msid;
        double balance;
        Instant registered;
        List<Sub> subs = new ArrayList<>();
        List<Map<String, Object>> calls = new ArrayList<>(), texts = new ArrayList<>(),
                data = new ArrayList<>();
        int[] services;
    }

    /** A billing subscription; usage counts only records of its kind inside its dates. */
    static class Sub {
        int id, schemeId;
        String name, kind;  // kind: "base", "magic" or "add-on"
        Instant start, end;
        boolean recurring;
    }

    private static HttpServer running;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Boolean> codes = new ConcurrentHashMap<>();
    final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();
    final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new CarrierApiServer().start(port);
        System.out.println("Carrier API stand-in on http://localhost:" + port + "/");
    }

    /** Starts one server on the port for this process; a port already serving is left as it is. */
    public static synchronized void ensureRunning(int port) throws IOException {
        if (running == null) {
            try {
                running = new CarrierApiServer().start(port);
            } catch (BindException alreadyServing) {
                // Another copy (the one .ci/run starts) is answering on this port.
            }
        }
    }

    HttpServer start(int port) throws IOException {
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        Account home = account(2001, "Home", "5551230001", "live", 12.50, today.minus(400, ChronoUnit.DAYS));
        home.subs.add(sub(3001, 5101, "Basic Plan - Base Package", "base", today.minus(10, ChronoUnit.DAYS), 30, true));
        home.subs.add(sub(3002, 5101, "Basic Plan - Magic 0\u00a2 Package", "magic", today.minus(10, ChronoUnit.DAYS), 30, true));
        home.subs.add(sub(3003, 5201, "Add-on - 1 GB of Data", "add-on", today.minus(3, ChronoUnit.DAYS), 30, false));
        home.services = new int[]{1, 2, 29, 150};
        Account work = account(2002, "Work", "5551230002", "live", 3.25, today.minus(90, ChronoUnit.DAYS));
        work.subs.add(sub(3004, 5301, "Mystery Talk 300 - Initial Amounts", "base", today.minus(20, ChronoUnit.DAYS), 30, true));
        work.services = new int[]{103, 155};
        Account old = account(2003, "Old Phone", "5551230003", "expired", 0.00, today.minus(700, ChronoUnit.DAYS));
        old.subs.add(sub(3005, 5101, "Basic Plan - Base Package", "base", today.minus(75, ChronoUnit.DAYS), 30, false));
        old.services = new int[0];
        Random random = new Random(7);
        for (Account a : accounts.values()) {
            makeRecords(a, random, "expired".equals(a.status) ? today.minus(45, ChronoUnit.DAYS) : Instant.now());
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"error\":\"" + e + "\"}", "application/json");
            }
        });
        server.start();
        return server;
    }

    private Account account(int id, String name, String phone, String status, double balance, Instant registered) {
        Account a = new Account();
        a.id = id;
        a.name = name;
        a.phone = phone;
        a.status = status;
        a.balance = balance;
        a.registered = registered;
        a.msid = "0000" + phone;
        accounts.put(id, a);
        return a;
    }

    private static Sub sub(int id, int schemeId, String name, String kind, Instant start, int days, boolean recurring) {
        Sub s = new Sub();
        s.id = id;
        s.schemeId = schemeId;
        s.name = name;
        s.kind = kind;
        s.start = start;
        s.end = start.plus(days, ChronoUnit.DAYS);
        s.recurring = recurring;
        return s;
    }

    /** Spreads a few calls, texts and data sessions a day over the 60 days before the end. */
    private static void makeRecords(Account a, Random random, Instant until) {
        int callId = a.id * 10000, textId = callId + 3000, dataId = callId + 6000;
        for (int day = 60; day >= 0; day--) {
            Instant dayStart = until.minus(day, ChronoUnit.DAYS);
            for (int i = 0; i < 2 + random.nextInt(3); i++) {
                Instant at = dayStart.minus(random.nextInt(20 * 60), ChronoUnit.MINUTES);
                boolean out = random.nextBoolean();
                String other = "555" + (1000000 + random.nextInt(8999999));
                // Calls to the carrier's own numbers are magic: free and counted apart.
                boolean magic = random.nextInt(5) == 0;
                if (magic) other = "555123" + (1000 + random.nextInt(8999));
                Map<String, Object> call = record(++callId, a, at, out, other, "start_time");
                call.put("status", random.nextInt(10) == 0 ? "missed" : "completed");
                call.put("total_time_in_ms", "missed".equals(call.get("status")) ? 0L : 5000L + random.nextInt(25 * 60000));
                call.put("cost", 0.0);
                call.put("magic", magic);
                a.calls.add(call);
            }
            for (int i = 0; i < 3 + random.nextInt(4); i++) {
                Instant at = dayStart.minus(random.nextInt(20 * 60), ChronoUnit.MINUTES);
                Map<String, Object> text = record(++textId, a, at, random.nextBoolean(),
                        "555" + (1000000 + random.nextInt(8999999)), "occurred_at");
                text.put("mode", random.nextInt(6) == 0 ? "mms" : "sms");
                text.put("cost", 0.0);
                a.texts.add(text);
            }
            for (int i = 0; i < 1 + random.nextInt(3); i++) {
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("id", ++dataId);
                session.put("account_id", a.id);
                session.put("mode", random.nextInt(4) == 0 ? "3g" : "lte");
                session.put("occurred_at", dayStart.minus(random.nextInt(20 * 60), ChronoUnit.MINUTES));
                session.put("quantity_in_bytes", (long) (random.nextInt(40) + 1) * 1024 * 1024 / 2);
                a.data.add(session);
            }
        }
    }

    private static Map<String, Object> record(int id, Account a, Instant at, boolean out, String other, String dateField) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("account_id", a.id);
        r.put("originating_phone_number", out ? a.phone : other);
        r.put("destination_phone_number", out ? other : a.phone);
        r.put("direction", out ? "outbound" : "inbound");
        r.put(dateField, at);
        return r;
    }

    // ------------------------------------------------------------------
    // Routes

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.equals("/oauth/authorize")) {
            String redirect = query.getOrDefault("redirect_uri", "");
            send(ex, 200, "<html><body><h1>Sign in</h1><form method=\"post\" action=\"/users/sign_in\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect.replace("\"", "&quot;") + "\">"
                    + "<p>Email <input name=\"email\" type=\"email\"></p>"
                    + "<p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form></body></html>", "text/html");
        } else if (method.equals("POST") && path.equals("/users/sign_in")) {
            Map<String, String> f = form(body(ex));
            String redirect = f.getOrDefault("redirect_uri", "");
            String target;
            if (EMAIL.equals(f.get("email")) && PASSWORD.equals(f.get("password"))) {
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, true);
                target = redirect + "?code=" + code;
            } else {
                target = redirect + "?error=access_denied";
            }
            ex.getResponseHeaders().set("Location", target);
            send(ex, 302, "", "text/plain");
        } else if (method.equals("POST") && path.equals("/oauth/token")) {
            token(ex, form(body(ex)));
        } else if (method.equals("GET") && path.startsWith("/api/v1/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Instant expiry = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (expiry == null || Instant.now().isAfter(expiry)) {
                send(ex, 401, "{\"error\":\"invalid_token\"}", "application/json");
            } else {
                api(ex, path.substring("/api/v1/".length()).split("/"), query);
            }
        } else {
            send(ex, 404, "{\"error\":\"not_found\"}", "application/json");
        }
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String grant = f.getOrDefault("grant_type", "");
        boolean valid = false;
        if (grant.equals("authorization_code")) {
            valid = codes.remove(f.getOrDefault("code", "")) != null;  // single use
        } else if (grant.equals("refresh_token")) {
            valid = refreshTokens.remove(f.getOrDefault("refresh_token", "")) != null;
        }
        if (!valid) {
            send(ex, 401, "{\"error\":\"invalid_grant\"}", "application/json");
            return;
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, Instant.now().plusSeconds(TOKEN_SECONDS));
        refreshTokens.put(refresh, true);
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + TOKEN_SECONDS + ",\"refresh_token\":\"" + refresh + "\",\"created_at\":"
                + Instant.now().getEpochSecond() + "}", "application/json");
    }

    private void api(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
        if (parts.length == 1 && parts[0].equals("users")) {
            send(ex, 200, "{\"users\":[" + userJson() + "]}", "application/json");
        } else if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("accounts")
                && parts[1].equals(String.valueOf(USER_ID))) {
            send(ex, 200, "{\"accounts\":" + accountsJson() + "}", "application/json");
        } else if (parts.length >= 2 && parts[0].equals("accounts") && accounts.containsKey(intOf(parts[1]))) {
            Account a = accounts.get(intOf(parts[1]));
            if (parts.length == 2) {
                send(ex, 200, "{\"account\":" + accountDetailJson(a) + "}", "application/json");
            } else if (parts.length == 3 && parts[2].equals("phone_calls")) {
                history(ex, "phone_calls", a.calls, "start_time", query);
            } else if (parts.length == 3 && parts[2].equals("phone_texts")) {
                history(ex, "phone_texts", a.texts, "occurred_at", query);
            } else if (parts.length == 3 && parts[2].equals("phone_data")) {
                history(ex, "phone_data", a.data, "occurred_at", query);
            } else {
                send(ex, 404, "{\"error\":\"not_found\"}", "application/json");
            }
        } else {
            send(ex, 404, "{\"error\":\"not_found\"}", "application/json");
        }
    }

    /** Rows dated inside start_date..end_date (both included), newest first, one page of them. */
    private void history(HttpExchange ex, String table, List<Map<String, Object>> rows, String dateField,
                         Map<String, String> query) throws IOException {
        Instant start = query.containsKey("start_date") ? Instant.parse(query.get("start_date")) : Instant.EPOCH;
        Instant end = query.containsKey("end_date") ? Instant.parse(query.get("end_date")) : Instant.now();
        int perPage = Math.max(1, intOf(query.getOrDefault("per_page", "25")));
        int page = Math.max(1, intOf(query.getOrDefault("page", "1")));
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Instant at = (Instant) row.get(dateField);
            if (!at.isBefore(start) && !at.isAfter(end)) matching.add(row);
        }
        matching.sort((x, y) -> ((Instant) y.get(dateField)).compareTo((Instant) x.get(dateField)));
        StringBuilder json = new StringBuilder("{\"meta\":{\"count\":" + matching.size() + "},\"" + table + "\":[");
        int from = (page - 1) * perPage;
        for (int i = from; i < Math.min(matching.size(), from + perPage); i++) {
            if (i > from) json.append(',');
            Map<String, Object> row = new LinkedHashMap<>(matching.get(i));
            row.remove("magic");
            json.append(json(row));
        }
        send(ex, 200, json.append("]}").toString(), "application/json");
    }

    // ------------------------------------------------------------------
    // JSON

    private String userJson() {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", USER_ID);
        user.put("email", EMAIL);
        user.put("role", "customer");
        user.put("preferred_language", "en");
        user.put("registered_on", Instant.now().truncatedTo(ChronoUnit.DAYS).minus(800, ChronoUnit.DAYS));
        return json(user).replaceFirst("}$", ",\"accounts\":" + accountsJson() + "}");
    }

    private String accountsJson() {
        StringBuilder json = new StringBuilder("[");
        for (Account a : accounts.values()) {
            if (json.length() > 1) json.append(',');
            json.append(json(accountFields(a)));
        }
        return json.append(']').toString();
    }

    private static Map<String, Object> accountFields(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("balance", a.balance);
        m.put("phone_number", a.phone);
        m.put("status", a.status);
        m.put("user_id", USER_ID);
        m.put("msid", a.msid);
        m.put("registered_on", a.registered);
        return m;
    }

    private String accountDetailJson(Account a) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("id", a.id + 7000);
        device.put("account_id", a.id);
        device.put("model_name", "Sample Phone " + (a.id % 10));
        device.put("device_esn", "2700000000" + a.id);
        device.put("registered_on", a.registered);
        device.put("device_iccid", "8901000000000" + a.id);
        StringBuilder services = new StringBuilder("[");
        for (int id : a.services) {
            if (services.length() > 1) services.append(',');
            services.append("{\"id\":").append(id).append(",\"name\":\"service ").append(id).append("\"}");
        }
        StringBuilder subs = new StringBuilder("[");
        for (Sub s : a.subs) {
            if (subs.length() > 1) subs.append(',');
            subs.append(json(subFields(a, s)));
        }
        return json(accountFields(a)).replaceFirst("}$", ",\"active_device\":" + json(device)
                + ",\"account_services\":" + services + "]"
                + ",\"active_billing_subscriptions\":" + subs + "]}");
    }

    /** Usage fields sit in the subscription's "usage" object, counted from the records of its kind in its dates. */
    private static Map<String, Object> subFields(Account a, Sub s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("billing_scheme_id", s.schemeId);
        m.put("name", s.name);
        m.put("start_date", s.start);
        m.put("end_date", s.end);
        m.put("recur_until_date", s.recurring ? s.end.plus(365, ChronoUnit.DAYS) : s.end);
        m.put("next_billed_at", s.recurring ? s.end : null);
        long minutes = 0, in = 0, out = 0, sms = 0, smsIn = 0, smsOut = 0, mms = 0, mmsIn = 0, mmsOut = 0;
        long bytes = 0, bytes3g = 0, bytesLte = 0;
        if (!s.kind.equals("add-on")) {
            boolean magic = s.kind.equals("magic");
            for (Map<String, Object> c : a.calls) {
                if (inside(c, "start_time", s) && magic == (Boolean) c.get("magic")) {
                    minutes += (long) Math.ceil((Long) c.get("total_time_in_ms") / 60000.0);
                    if ("inbound".equals(c.get("direction"))) in++; else out++;
                }
            }
            if (!magic) {
                for (Map<String, Object> t : a.texts) {
                    if (inside(t, "occurred_at", s)) {
                        boolean inbound = "inbound".equals(t.get("direction"));
                        if ("mms".equals(t.get("mode"))) {
                            mms++; if (inbound) mmsIn++; else mmsOut++;
                        } else {
                            sms++; if (inbound) smsIn++; else smsOut++;
                        }
                    }
                }
                for (Map<String, Object> d : a.data) {
                    if (inside(d, "occurred_at", s)) {
                        long q = (Long) d.get("quantity_in_bytes");
                        bytes += q;
                        if ("3g".equals(d.get("mode"))) bytes3g += q; else bytesLte += q;
                    }
                }
            }
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("voice_usage_in_mins", minutes);
        u.put("inbound_domestic_voice_count", in);
        u.put("outbound_domestic_voice_count", out);
        u.put("inbound_international_voice_count", 0);
        u.put("outbound_international_voice_count", 0);
        u.put("sms_usage_in_count", sms);
        u.put("inbound_domestic_sms_count", smsIn);
        u.put("outbound_domestic_sms_count", smsOut);
        u.put("inbound_international_sms_count", 0);
        u.put("outbound_international_sms_count", 0);
        u.put("mms_usage_in_count", mms);
        u.put("inbound_domestic_mms_count", mmsIn);
        u.put("outbound_domestic_mms_count", mmsOut);
        u.put("inbound_international_mms_count", 0);
        u.put("outbound_international_mms_count", 0);
        u.put("data_usage_in_bytes", bytes);
        u.put("data_2g_count", 0);
        u.put("data_3g_count", bytes3g);
        u.put("data_wimax_count", 0);
        u.put("data_lte_count", bytesLte);
        m.put("usage", u);
        return m;
    }

    private static boolean inside(Map<String, Object> row, String field, Sub s) {
        Instant at = (Instant) row.get(field);
        return !at.isBefore(s.start) && at.isBefore(s.end);
    }

    static String json(Map<String, Object> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v == null) {
                out.append("null");
            } else if (v instanceof Map) {
                out.append(json((Map<String, Object>) v));
            } else if (v instanceof Number || v instanceof Boolean) {
                out.append(v);
            } else {
                String s = (v instanceof Instant) ? ((Instant) v).truncatedTo(ChronoUnit.SECONDS).toString() : v.toString();
                out.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return out.append('}').toString();
    }

    // ------------------------------------------------------------------
    // HTTP helpers

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
