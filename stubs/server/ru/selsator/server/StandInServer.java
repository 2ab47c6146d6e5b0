/*
 * Stand-in for the site's REST server, for the tests and the README's start command.
 * The app talks to it at R.string.baseUrl (http://127.0.0.1:8765): JSON routes under /rest/... and
 * placeholder images under /images/.... Its data starts from seed.json beside this file and lives in
 * memory; reset() reloads the seed. Every route takes POST and GET, reads the query string and the
 * form body together, and answers app-level errors as HTTP 200 JSON.
 * Times in the seed are given as hours before the moment the seed is loaded.
 */
package ru.selsator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance per class loader serves every request from the in-memory JSON tables below; route
 * handlers, reset() and the accessors all run under the instance's lock, so they never interleave.
 */
public class StandInServer {
    /**
     * Bound only on the loopback interface; if another process already holds this port, the
     * constructor's bind failure reaches start() as an IllegalStateException.
     */
    public static final int PORT = 8765;
    // Robolectric may load this class again in another sandbox class loader; the JDK server bound by
    // an earlier copy is kept here, so that start() can stop it and serve this copy's state.
    private static final String RUNNING_KEY = "ru.selsator.server.StandInServer";
    /**
     * The copy serving this class loader; start() creates it at most once per loader.
     */
    private static StandInServer running;

    /**
     * Created after reset(), so the seed is loaded before any request can arrive.
     */
    private final HttpServer http;

    /**
     * Live tables loaded from seed.json. Handlers change these arrays and the objects in them in
     * place, and the public accessors return these same objects, so a test sees live state.
     */
    private JSONArray geoplaces, categories, companies, vacancies, users, resumes, views, responses, dialogs;
    /**
     * selectors maps a selector key such as worktime to its options; statuses maps a resume's
     * show_type to the label used once it is filled; notFilledStatus is the label for an unfilled
     * resume.
     */
    private JSONObject selectors, statuses, notFilledStatus;
    /**
     * Avatar image bytes by file name; serveImage looks here before the class-path images.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Token to user id. An access token lasts until reset() or logout; a refresh token lasts until
     * reset() or its single use in refreshToken.
     */
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    /**
     * Highest id used per table. reset() sets them from the seed, and each new row takes the next
     * value, so new ids never collide with seeded ones.
     */
    private int lastUserId, lastResumeId, lastResponseId, lastMessageId;

    /**
     * Returns the running copy, creating it on the first call in this class loader. A JDK server
     * left in the system properties by another loader's copy is stopped first so the port is free;
     * stop(0) waits no time for exchanges in progress.
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            Object earlier = System.getProperties().get(RUNNING_KEY);
            if (earlier instanceof HttpServer) ((HttpServer) earlier).stop(0);
            try {
                running = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server: cannot listen on 127.0.0.1:" + PORT, e);
            }
            // The HttpServer itself is stored because its class is shared by every loader, so a
            // later copy can recognise it with instanceof and stop it.
            System.getProperties().put(RUNNING_KEY, running.http);
        }
        return running;
    }

    private StandInServer() throws IOException {
        reset();
        // A backlog of 0 lets the JDK choose its default queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // One context for every path; handle() separates the REST routes from the images.
        http.createContext("/", this::handle);
        // The cached pool runs each exchange on its own thread; daemon threads keep the server
        // from holding the JVM open once the tests finish.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Drops everything stored since and reloads seed.json (new tokens are needed after it). */
    public synchronized void reset() {
        // The seed is parsed afresh on every call, so no change made by handlers survives a reset.
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // One base time for all tables keeps relative times consistent: a row seeded 2 hours
            // ago is always older than one seeded 1 hour ago.
            long base = now();
            geoplaces = seed.getJSONArray("geoplaces");
            categories = seed.getJSONArray("categories");
            selectors = seed.getJSONObject("selectors");
            statuses = seed.getJSONObject("statuses");
            notFilledStatus = seed.getJSONObject("notFilledStatus");
            companies = seed.getJSONArray("companies");
            vacancies = seed.getJSONArray("vacancies");
            users = seed.getJSONArray("users");
            resumes = seed.getJSONArray("resumes");
            views = seed.getJSONArray("views");
            responses = seed.getJSONArray("responses");
            dialogs = seed.getJSONArray("dialogs");
            // Each ...HoursAgo field becomes a unix time in seconds under the key the rest of the
            // server reads; e.g. publishedHoursAgo 1.5 with base 1,000,000 gives publicUnixTime
            // 1,000,000 - 5,400 = 994,600.
            hoursToTime(vacancies, "publishedHoursAgo", "publicUnixTime", base);
            hoursToTime(resumes, "bumpedHoursAgo", "bumpedUnixTime", base);
            hoursToTime(resumes, "vbrSeenHoursAgo", "vbrSeenUnixTime", base);
            hoursToTime(views, "viewedHoursAgo", "viewUnixTime", base);
            hoursToTime(responses, "respondedHoursAgo", "unixTime", base);
            // Message ids are counted across all dialogs, because addMessage takes the next id
            // whatever dialog it writes to.
            lastMessageId = 0;
            for (int i = 0; i < dialogs.length(); i++) {
                JSONArray messages = dialogs.getJSONObject(i).getJSONArray("messages");
                hoursToTime(messages, "createdHoursAgo", "createdUnixDate", base);
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject m = messages.getJSONObject(j);
                    // The seed's boolean read becomes readDate: the formatted creation time when
                    // read, an empty string when not. Everywhere else an empty readDate means
                    // unread.
                    m.put("readDate", m.optBoolean("read") ? dateTime(m.getLong("createdUnixDate")) : "");
                    m.remove("read");
                    lastMessageId = Math.max(lastMessageId, m.getInt("id"));
                }
            }
            // maxId gives 0 for an empty table, so the first new row gets id 1.
            lastUserId = maxId(users);
            lastResumeId = maxId(resumes);
            lastResponseId = maxId(responses);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server: bad seed.json", e);
        }
        // Cleared after the seed is loaded, so tokens issued before a reset no longer resolve to a
        // user and a test must log in again.
        uploads.clear();
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** Stored users: id, login, password, fio, avatar, authKey, settings, favorites, searchHistory, appId... */
    public synchronized JSONArray users() {
        // This is the live array that handlers change.
        return users;
    }

    /** Stored responses to vacancies: id, userId, vacancyId, resumeId, comment, subscribe, unixTime. */
    public synchronized JSONArray responses() {
        return responses;
    }

    /** Stored resumes, with the fields as the app reads them plus userId, bumpedUnixTime, vbrSeenUnixTime. */
    public synchronized JSONArray resumes() {
        return resumes;
    }

    /** Stored views of resumes by companies: resumeId, companyId, viewUnixTime, isNew. */
    public synchronized JSONArray views() {
        return views;
    }

    /** Stored dialogs: id, userId, memberId, companyId, vacancyId, messages [{id, tag, mine, readDate, createdUnixDate, message}]. */
    public synchronized JSONArray dialogs() {
        return dialogs;
    }

    // ---------------------------------------------------------------------------------------------
    // transport

    /** One request: the query string and the form body read together. */
    static final class Req {
        /**
         * Non-empty path segments: /rest/vacancy/search gives [rest, vacancy, search], so seg(1)
         * is the group and seg(2) the method.
         */
        final String[] segs;
        /**
         * A LinkedHashMap keeps keys in arrival order, which list() follows when it gathers key
         * and key[] values.
         */
        final Map<String, List<String>> params = new LinkedHashMap<>();
        /**
         * Set by route() from access_token; null when the token is missing or unknown.
         */
        Integer userId;

        Req(String path, String query, String body) {
            List<String> s = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) s.add(p);
            segs = s.toArray(new String[0]);
            // The query is parsed before the body, so str() returns a key's query value when both
            // carry it.
            parse(query);
            parse(body);
        }

        /**
         * Splits pairs on & and each pair on its first =: 'a=1&b&a=2' gives a [1, 2] and b [""],
         * and 'x=a=b' gives x the value a=b.
         */
        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String seg(int i) {
            // Missing segments read as empty, so a short path falls through to route()'s 404
            // error.
            return i < segs.length ? segs[i] : "";
        }

        String str(String key) {
            List<String> v = params.get(key);
            // A missing key or a key with no values gives an empty string, never null, so callers
            // test isEmpty().
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        /** A value the app URL-encodes before the form encoding: decoded once more. */
        String twice(String key) {
            // e.g. a body 'username=a%2540b' gives str() 'a%40b' and twice() 'a@b'.
            return decode(str(key));
        }

        int num(String key, int def) {
            try {
                // Surrounding spaces are trimmed; blank or non-numeric text gives def.
                return Integer.parseInt(str(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean has(String key) {
            // Uses list(), which drops empty values, so 'key=' counts as absent.
            return !list(key).isEmpty();
        }

        /** Values sent as key, key[] (in order) or key[0], key[1]... (by index). */
        List<String> list(String key) {
            // Plain and key[] values come first in entry order, then indexed ones sorted by index,
            // and empty values are dropped; e.g. 'g[1]=b&g[0]=a&g=c' gives [c, a, b].
            List<String> result = new ArrayList<>();
            TreeMap<Integer, String> indexed = new TreeMap<>();
            Pattern p = Pattern.compile(Pattern.quote(key) + "\\[(\\d*)\\]");
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                if (e.getKey().equals(key)) {
                    result.addAll(e.getValue());
                    continue;
                }
                Matcher m = p.matcher(e.getKey());
                if (!m.matches()) continue;
                if (m.group(1).isEmpty()) result.addAll(e.getValue());
                else indexed.put(Integer.parseInt(m.group(1)), e.getValue().get(0));
            }
            result.addAll(indexed.values());
            result.removeIf(String::isEmpty);
            return result;
        }

        /** True when the app sent the key in its array form (key[] or key[n]). */
        boolean isArray(String key) {
            // A prefix test on key + "[", so any bracketed form counts, even when a plain key is
            // also sent.
            for (String k : params.keySet()) if (k.startsWith(key + "[")) return true;
            return false;
        }

        static String decode(String s) {
            try {
                // URLDecoder also turns + into a space; a malformed escape such as '%zz' makes it
                // throw, and the raw text is kept instead.
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    /**
     * Images are served outside the lock apart from the upload lookup; REST requests run route()
     * under the instance lock. Any exception from a handler becomes a JSON body with error 500 and
     * the exception's text, still sent with HTTP status 200.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/rest/")) {
                serveImage(ex, path);
                return;
            }
            // The body is read before the lock is taken, so other requests are served while it
            // arrives.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req req = new Req(path, ex.getRequestURI().getRawQuery(), body);
            String answer;
            synchronized (this) {
                Object out;
                try {
                    out = route(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    out = "{\"error\":\"500\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
                answer = out.toString();
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Ends the exchange even when reading or sending throws, releasing its connection.
            ex.close();
        }
    }

    /**
     * Only the last path segment is used, so /images/avatars/x.png and /x.png serve the same file.
     * An upload of that name wins over a class-path file under images/; a name containing '..' is
     * never looked up on the class path. Every hit is labelled image/png.
     */
    private void serveImage(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(name);
        }
        if (bytes == null && !name.isEmpty() && !name.contains("..")) {
            try (InputStream in = StandInServer.class.getResourceAsStream("images/" + name)) {
                if (in != null) bytes = in.readAllBytes();
            }
        }
        if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A positive length sets Content-Length; for an empty array the JDK reads 0 as a body of
        // unknown length and uses chunked encoding.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Dispatches on the group and method segments after /rest/. An unknown access token leaves
     * userId null, so each handler decides whether a guest may proceed. A path no case returns
     * from ends in the 404 error.
     */
    private Object route(Req r) throws JSONException {
        String access = r.str("access_token");
        if (!access.isEmpty()) r.userId = accessTokens.get(access);
        String group = r.seg(1), method = r.seg(2);
        switch (group) {
            case "user":
                switch (method) {
                    case "login": return login(r);
                    case "refreshToken": return refreshToken(r);
                    case "logout": return logout(r);
                    case "checkEmail": return checkEmail(r);
                    case "registerApplicant": return registerApplicant(r);
                    case "registerApp": return registerApp(r);
                    case "sendPass": return sendPass(r);
                    case "settings": return settings(r);
                    case "toggleFavorite": return toggleFavorite(r);
                    case "favorites": return favorites(r);
                    case "responses": return userResponses(r);
                    case "resumes": return userResumes(r);
                    case "responseResumes": return responseResumes(r);
                }
                break;
            case "list":
                if (method.equals("getSelectorsOptions")) return selectorsOptions();
                break;
            case "category":
                return category(r);
            case "search":
                if (method.equals("suggest")) return suggest(r);
                if (method.equals("clearSearchHistory")) return clearSearchHistory(r);
                break;
            case "vacancy":
                if (method.equals("search")) return search(r);
                if (method.equals("company")) return company(r);
                if (method.equals("response")) return vacancyResponse(r);
                // Any other non-empty method is taken as a vacancy id, e.g. /rest/vacancy/42.
                if (!method.isEmpty()) return vacancy(r);
                break;
            case "resume":
                switch (method) {
                    case "create": return resumeCreate(r);
                    case "bump": return resumeBump(r);
                    case "views": return resumeViews(r);
                    case "removeView": return removeView(r);
                    case "view": return resumeView(r);
                }
                break;
            case "chat":
                switch (method) {
                    case "memberList": return memberList(r);
                    case "dialogUpdates": return dialogUpdates(r);
                    case "addMessage": return addMessage(r);
                }
                break;
        }
        return error("404", "Неизвестный метод");
    }

    // ---------------------------------------------------------------------------------------------
    // user

    private Object login(Req r) throws JSONException {
        // These values arrive URL-encoded inside the form encoding, hence twice().
        String login = r.twice("username"), password = r.twice("password"), authKey = r.twice("authKey");
        JSONObject user = userByLogin(login);
        // Either the password or the e-mailed authKey logs in: the key is compared ignoring case,
        // the password exactly, and an empty value never matches.
        boolean ok = user != null && (!password.isEmpty() && password.equals(user.optString("password"))
                || !authKey.isEmpty() && authKey.equalsIgnoreCase(user.optString("authKey")));
        if (!ok) return error("401", "Неверный логин или пароль");
        rememberApp(user, r);
        // Each login issues a fresh token pair; tokens issued earlier for the user stay valid.
        return tokens(user.getInt("id"));
    }

    private Object refreshToken(Req r) throws JSONException {
        // remove() makes a refresh token single-use: a second refresh with it fails with
        // invalid_grant. The access token issued alongside it is not revoked.
        Integer id = refreshTokens.remove(r.str("refresh_token"));
        JSONObject user = id == null ? null : byId(users, id);
        if (user == null) return error("invalid_grant", "Требуется авторизация");
        rememberApp(user, r);
        JSONObject result = tokens(id);
        // Unlike login, the answer also carries the full user in the shape the app reads.
        result.put("user", userJson(user));
        return result;
    }

    private Object logout(Req r) throws JSONException {
        // Only the access token is dropped; the user's refresh tokens keep working.
        Integer id = accessTokens.remove(r.str("access_token"));
        return status(id != null ? "success" : "error");
    }

    private Object checkEmail(Req r) throws JSONException {
        // Status 1 when a user with that login exists, 0 otherwise; the login is compared trimmed
        // and ignoring case.
        return new JSONObject().put("status", userByLogin(r.twice("addr")) == null ? "0" : "1");
    }

    private Object registerApplicant(Req r) throws JSONException {
        // The e-mail is trimmed and lower-cased before the checks, so an upper-case variant of a
        // stored login counts as taken.
        String email = r.twice("email").trim().toLowerCase(Locale.ROOT), password = r.twice("password"), fio = r.twice("fio").trim();
        // The checks run in this order, so a taken e-mail is reported before a malformed address,
        // a short password or a one-word name.
        if (userByLogin(email) != null) return error("401", "Такой e-mail уже используется");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("400", "Неверный e-mail");
        // length <= 4 rejects up to four characters; five is the shortest password accepted.
        if (password.length() <= 4) return error("400", "Пароль короче 5 символов");
        // Needs at least two words: 'A B' passes, 'A' fails.
        if (fio.split("\\s+").length < 2) return error("400", "Укажите фамилию и имя");
        // A new user starts with an empty avatar, settings, favourites and history and a fresh
        // authKey; the token pair returned means the user is logged in at once.
        JSONObject user = new JSONObject()
                .put("id", ++lastUserId).put("login", email).put("password", password).put("fio", fio).put("avatar", "")
                .put("authKey", newKey()).put("settings", new JSONObject()).put("favorites", new JSONArray())
                .put("searchHistory", new JSONArray());
        users.put(user);
        return tokens(lastUserId);
    }

    private Object registerApp(Req r) throws JSONException {
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        // Only non-empty app_id, app_type and app_version overwrite what the user has stored.
        rememberApp(user, r);
        return status("success");
    }

    /** Issues a new login key for the e-mailed link (kept on the user as authKey and mailLink). */
    private Object sendPass(Req r) throws JSONException {
        JSONObject user = userByLogin(r.twice("login"));
        // An unknown login is answered with a status and message rather than the error shape.
        if (user == null) return new JSONObject().put("status", "error").put("message", "Пользователь с таким e-mail не найден");
        String key = newKey();
        // The new key replaces the old one, so only the most recent link logs in.
        user.put("authKey", key);
        // The link is kept on the user, where a test can read it through users().
        user.put("mailLink", "http://127.0.0.1:" + PORT + "/cabinet/resume?authLogin=" + user.optString("login") + "&authKey=" + key);
        return new JSONObject().put("status", "success").put("message", "Ссылка для входа отправлена на " + user.optString("login"));
    }

    private Object settings(Req r) throws JSONException {
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        JSONObject settings;
        try {
            // The JSON text replaces the stored settings whole, not key by key; text that is not a
            // JSON object gives error 400.
            settings = new JSONObject(r.str("settings"));
        } catch (JSONException e) {
            return error("400", "Неверные настройки");
        }
        user.put("settings", settings);
        return status("success");
    }

    private Object toggleFavorite(Req r) throws JSONException {
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        // The vacancy id is the segment after the method, e.g. /rest/user/toggleFavorite/7.
        int vacancyId = parse(r.seg(3));
        if (byId(vacancies, vacancyId) == null) return error("404", "Вакансия не найдена");
        JSONArray favorites = user.getJSONArray("favorites");
        int at = indexOf(favorites, vacancyId);
        JSONArray result = new JSONArray();
        // Builds a new array: an absent id goes first, followed by the old ids; a present id is
        // left out. e.g. [3, 5] toggling 7 gives [7, 3, 5], toggling 3 gives [5].
        if (at < 0) result.put(vacancyId);
        for (int i = 0; i < favorites.length(); i++) if (i != at) result.put(favorites.getInt(i));
        user.put("favorites", result);
        // isFavorite true means the vacancy was just added.
        return status("success").put("isFavorite", at < 0);
    }

    /** Exactly the doc_id[] asked for (calls history, guests' favourites), else the user's favourites. */
    private Object favorites(Req r) throws JSONException {
        JSONObject user = user(r);
        // Ids are looked up in the order given and unknown ones are skipped before paging; a guest
        // sending no doc_id gets an empty page.
        List<String> ids = r.list("doc_id");
        List<JSONObject> found = new ArrayList<>();
        if (ids.isEmpty() && user != null) {
            JSONArray favorites = user.getJSONArray("favorites");
            for (int i = 0; i < favorites.length(); i++) ids.add(String.valueOf(favorites.getInt(i)));
        }
        for (String id : ids) {
            JSONObject v = byId(vacancies, parse(id));
            if (v != null) found.add(vacancyJson(v, user, true));
        }
        return page(found, r);
    }

    /** The vacancies the user responded to, one row per response, newest first. */
    private Object userResponses(Req r) throws JSONException {
        // A vacancy answered with two resumes appears twice. Equal times fall back to the higher
        // response id first. Responses whose vacancy is no longer stored are left out, so
        // count_all can be below the number of responses.
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        List<JSONObject> mine = userRows(responses, r.userId);
        mine.sort((a, b) -> a.optLong("unixTime") != b.optLong("unixTime")
                ? Long.compare(b.optLong("unixTime"), a.optLong("unixTime")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject resp : mine) {
            JSONObject v = byId(vacancies, resp.getInt("vacancyId"));
            // responseUnixTime is sent as a string of seconds.
            if (v != null) items.add(vacancyJson(v, user, true).put("responseUnixTime", String.valueOf(resp.getLong("unixTime"))));
        }
        return page(items, r);
    }

    private Object userResumes(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        return new JSONObject().put("resumes", resumesJson(r.userId));
    }

    /** Resumes the user may still send to this vacancy: filled ones not sent to it yet. */
    private Object responseResumes(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        JSONObject v = byId(vacancies, parse(r.seg(3)));
        JSONArray list = new JSONArray();
        // An unknown or hidden vacancy gives an empty list, not an error; the access token is
        // echoed back either way.
        if (v != null && v.optBoolean("isShow")) {
            for (JSONObject resume : userRows(resumes, r.userId)) {
                // An unfilled resume is never offered, nor one already sent to this vacancy.
                if (isCreated(resume) && findResponse(r.userId, v.getInt("id"), resume.getInt("id")) == null)
                    list.put(new JSONObject().put("id", String.valueOf(resume.getInt("id"))).put("position", resume.optString("position")));
            }
        }
        return new JSONObject().put("access_token", r.str("access_token")).put("resumes", list);
    }

    // ---------------------------------------------------------------------------------------------
    // lists

    private Object selectorsOptions() throws JSONException {
        // Copies each selector array under its own key and adds geoplaces and categories; the
        // arrays themselves are the ones the server holds.
        JSONObject result = new JSONObject();
        for (java.util.Iterator<String> it = selectors.keys(); it.hasNext(); ) {
            String key = it.next();
            result.put(key, selectors.getJSONArray(key));
        }
        result.put("geoplaces", geoplaces);
        result.put("categories", categories);
        return result;
    }

    /** The category itself (or "all vacancies" at the top) first, then its children, with counts. */
    private Object category(Req r) throws JSONException {
        // No id or 0 means the top level, whose first row counts every shown vacancy. Children are
        // the categories whose pid equals the id, so the top level lists those with pid 0.
        String id = r.seg(2).isEmpty() ? "0" : r.seg(2);
        JSONArray items = new JSONArray();
        if (id.equals("0")) {
            items.put(new JSONObject().put("id", "0").put("name", "Все вакансии").put("count_total", countInCategory(null)));
        } else {
            JSONObject self = byStringId(categories, id);
            // An unknown id gives error 404 with an empty items array.
            if (self == null) return error("404", "Раздел не найден").put("items", items);
            items.put(new JSONObject().put("id", id).put("name", self.optString("name")).put("count_total", countInCategory(id)));
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.optString("pid").equals(id))
                items.put(new JSONObject().put("id", c.optString("id")).put("name", c.optString("name"))
                        .put("count_total", countInCategory(c.optString("id"))));
        }
        return new JSONObject().put("items", items);
    }

    private Object suggest(Req r) throws JSONException {
        // Case-insensitive substring match on titles with ё read as е, in seed order; names
        // already listed are skipped, at most 10 are returned, and an empty term gives an empty
        // array.
        String term = norm(r.str("term")).trim();
        JSONArray result = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < vacancies.length() && !term.isEmpty() && seen.size() < 10; i++) {
            JSONObject v = vacancies.getJSONObject(i);
            String name = v.optString("name");
            if (v.optBoolean("isShow") && norm(name).contains(term) && !seen.contains(name)) {
                seen.add(name);
                result.put(new JSONObject().put("name", name));
            }
        }
        return result;
    }

    private Object clearSearchHistory(Req r) throws JSONException {
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        user.put("searchHistory", new JSONArray());
        return status("success");
    }

    // ---------------------------------------------------------------------------------------------
    // vacancies

    private static final String[] FILTER_KEYS = {"request", "salary[min]", "geoplaces", "category", "worktime", "workplan",
            "education", "rest_social_groups", "created", "how", "where"};

    /**
     * With doc_id given, exactly those vacancies are returned, shown or not, and no other
     * criterion applies; without it, shown vacancies that pass matches(). Results are newest
     * first. The filter echo repeats each criterion as sent, arrays as arrays.
     */
    private Object search(Req r) throws JSONException {
        JSONObject user = user(r);
        List<String> docIds = r.list("doc_id");
        JSONObject vbrResume = null;
        if (user != null && r.has("vbr_resume_id")) {
            vbrResume = byId(resumes, r.num("vbr_resume_id", 0));
            // The recommendation resume must belong to the caller; otherwise the parameter is
            // ignored.
            if (vbrResume != null && vbrResume.optInt("userId") != r.userId) vbrResume = null;
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : sortedVacancies()) {
            if (!docIds.isEmpty() ? docIds.contains(String.valueOf(v.getInt("id"))) : v.optBoolean("isShow") && matches(v, r))
                found.add(vacancyJson(v, user, true));
        }
        // Marks the recommendations as seen now, so the resume's vbrCounter from resumeJson counts
        // only vacancies published after this moment.
        if (vbrResume != null) vbrResume.put("vbrSeenUnixTime", now());
        JSONObject result = page(found, r);
        JSONObject filter = new JSONObject();
        for (String key : FILTER_KEYS) {
            if (!r.has(key)) continue;
            if (r.isArray(key)) filter.put(key, new JSONArray(r.list(key)));
            else filter.put(key, r.str(key));
        }
        // filter is copied through text before offset and perPage are added, so the history item
        // built from filter below does not carry them.
        result.put("filter", new JSONObject(filter.toString()).put("offset", r.num("offset", 0)).put("perPage", r.num("perPage", 30)));
        String label = historyLabel(r);
        // Only the first page with criteria makes a history item, so paging through results
        // records one entry; it is stored only for a signed-in user.
        if (r.num("offset", 0) == 0 && !label.isEmpty()) {
            JSONObject item = new JSONObject().put("additionalText", label).put("query", filter);
            result.put("searchHistoryItem", item);
            if (user != null) addSearchHistory(user, item);
        }
        return result;
    }

    private Object company(Req r) throws JSONException {
        JSONObject c = byId(companies, parse(r.seg(3)));
        // An unknown company still carries the list envelope fields, with zero counts and no
        // items.
        if (c == null) return error("404", "Компания не найдена").put("count_all", 0).put("count", 0).put("items", new JSONArray());
        JSONObject user = user(r);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : sortedVacancies()) {
            // Only shown vacancies of this company whose anonymous value starts with 0 are listed.
            if (v.optBoolean("isShow") && v.optInt("companyId") == c.getInt("id") && v.optString("anonymous").startsWith("0"))
                found.add(vacancyJson(v, user, true));
        }
        JSONObject result = page(found, r);
        // cityName is the name of the company's own geoplace, not of its city root.
        result.put("company", new JSONObject().put("id", String.valueOf(c.getInt("id"))).put("name", c.optString("name"))
                .put("url", c.optString("url")).put("description", c.optString("description"))
                .put("logoUrl", c.optString("logo")).put("cityName", placeName(c.optString("geoplace"))));
        return result;
    }

    private Object vacancy(Req r) throws JSONException {
        JSONObject v = byId(vacancies, parse(r.seg(2)));
        if (v == null) return error("404", "Вакансия не найдена");
        // Hidden vacancies are returned too, with isShow false; listItem false adds the texts,
        // contact and the caller's responses.
        return vacancyJson(v, user(r), false);
    }

    private Object vacancyResponse(Req r) throws JSONException {
        // Checks in this order: the vacancy is shown, the resume is the caller's and filled, and
        // it was not sent to this vacancy before. One vacancy may get several of the caller's
        // resumes, but each resume only once.
        if (user(r) == null) return unauthorized();
        JSONObject v = byId(vacancies, r.num("vacancyId", 0));
        JSONObject resume = byId(resumes, r.num("resumeId", 0));
        if (v == null || !v.optBoolean("isShow")) return status("error").put("message", "Вакансия неактуальна");
        if (resume == null || resume.optInt("userId") != r.userId || !isCreated(resume))
            return status("error").put("message", "Выберите заполненное резюме");
        if (findResponse(r.userId, v.getInt("id"), resume.getInt("id")) != null)
            return status("error").put("message", "Это резюме уже отправлено на вакансию");
        // The comment is decoded twice like other free text; subscribe is stored as sent.
        responses.put(new JSONObject().put("id", ++lastResponseId).put("userId", r.userId).put("vacancyId", v.getInt("id"))
                .put("resumeId", resume.getInt("id")).put("comment", r.twice("Response[comment]"))
                .put("subscribe", r.str("Response[subscribe]")).put("unixTime", now()));
        return status("success").put("message", "Резюме отправлено");
    }

    // ---------------------------------------------------------------------------------------------
    // resumes

    private static final String[] SIMPLE_FIELDS = {"geoplace_id", "birthday", "gender", "position", "pay_sum", "education_id",
            "skills", "wishes", "details", "worktime", "marital_status", "child_status", "language_skills", "computer_use_level",
            "car", "read_for_trips", "employment_level", "show_type", "locale"};
    /**
     * Replaced on every save by the values of key, key[] or key[n], so a save that omits one
     * empties it.
     */
    private static final String[] ID_ARRAYS = {"geoplaces", "categories", "driving_license", "social_status"};
    /**
     * Each value is one JSON object as text; values that do not parse are dropped.
     */
    private static final String[] OBJECT_ARRAYS = {"experience", "education", "courses", "recommendations", "phoneNumbers"};

    /** Stores the fields as the app posts them and answers the resume as the app reads it. */
    private Object resumeCreate(Req r) throws JSONException {
        JSONObject user = user(r);
        if (user == null) return unauthorized();
        // The id comes from the path segment or the id parameter; a missing, zero or non-numeric
        // id creates a new resume for the caller.
        String id = !r.seg(3).isEmpty() ? r.seg(3) : r.str("id");
        JSONObject resume;
        if (!id.isEmpty() && parse(id) > 0) {
            resume = byId(resumes, parse(id));
            // Another user's resume answers 404, as if it did not exist.
            if (resume == null || resume.optInt("userId") != r.userId) return error("404", "Резюме не найдено");
        } else {
            resume = new JSONObject().put("id", ++lastResumeId).put("userId", r.userId).put("avatarUrl", "")
                    .put("vbrSeenUnixTime", now());
            resumes.put(resume);
        }
        // The name parts are always overwritten, with empty strings when not sent; simple fields
        // change only when their key is present.
        resume.put("firstName", r.str("_fio[name]")).put("middleName", r.str("_fio[secondName]")).put("sureName", r.str("_fio[sureName]"));
        for (String key : SIMPLE_FIELDS) if (r.params.containsKey(key)) resume.put(key, r.str(key));
        for (String key : ID_ARRAYS) resume.put(key, new JSONArray(r.list(key)));
        for (String key : OBJECT_ARRAYS) {
            JSONArray items = new JSONArray();
            for (String text : r.list(key)) {
                try {
                    items.put(new JSONObject(text));
                } catch (JSONException ignored) {
                }
            }
            resume.put(key, items);
        }
        // avatarUpload is base64 read with the MIME decoder, so line breaks are accepted;
        // malformed input throws and handle() answers the 500 error body. The bytes are stored
        // under a name made of the resume id and the time.
        String avatar = r.str("avatarUpload").trim();
        if (!avatar.isEmpty()) {
            String name = "resume-" + resume.getInt("id") + "-" + System.currentTimeMillis() + ".png";
            uploads.put(name, Base64.getMimeDecoder().decode(avatar));
            resume.put("avatarUrl", "/images/avatars/" + name);
        }
        // Every save counts as a bump.
        resume.put("bumpedUnixTime", now());
        return resumeJson(resume);
    }

    private Object resumeBump(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        JSONObject resume = byId(resumes, parse(r.seg(3)));
        // Only the caller's filled resume can be bumped; the message is the new text from
        // actionTime.
        if (resume == null || resume.optInt("userId") != r.userId) return status("error").put("message", "Резюме не найдено");
        if (!isCreated(resume)) return status("error").put("message", "Заполните резюме");
        resume.put("bumpedUnixTime", now());
        return status("success").put("message", actionTime(resume));
    }

    private Object resumeView(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        JSONObject resume = byId(resumes, parse(r.seg(3)));
        // Another user's resume answers 404, as if it did not exist.
        if (resume == null || resume.optInt("userId") != r.userId) return error("404", "Резюме не найдено");
        return resumeJson(resume);
    }

    /** Companies' views of the user's resumes, newest first; a page once sent is no longer new. */
    private Object resumeViews(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        List<JSONObject> mine = userViews(r.userId);
        // Newest view first; the order is on the stored objects, so the marking below follows the
        // same order.
        mine.sort((a, b) -> Long.compare(b.optLong("viewUnixTime"), a.optLong("viewUnixTime")));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject view : mine) {
            JSONObject resume = byId(resumes, view.getInt("resumeId"));
            JSONObject c = byId(companies, view.getInt("companyId"));
            items.add(new JSONObject().put("isNew", view.optBoolean("isNew")).put("viewDate", dateTime(view.getLong("viewUnixTime")))
                    .put("mysqlViewDate", mysql(view.getLong("viewUnixTime"))).put("companyName", c == null ? "" : c.optString("name"))
                    .put("companyId", String.valueOf(view.getInt("companyId"))).put("resumeId", String.valueOf(view.getInt("resumeId")))
                    .put("resumePosition", resume.optString("position")));
        }
        JSONObject result = page(items, r);
        // Marks only the slice just returned, with the same offset and perPage as page(); e.g.
        // offset 30 and perPage 30 over 45 views mark entries 30 to 44. The items were built
        // first, so this page still shows them as new and the next request does not.
        int from = Math.min(r.num("offset", 0), mine.size()), to = Math.min(from + r.num("perPage", 30), mine.size());
        for (JSONObject view : mine.subList(Math.max(from, 0), to)) view.put("isNew", false);
        return result;
    }

    /** Removes the user's view of the resume by the company at viewDate ("yyyy-MM-dd HH:mm:ss"). */
    private Object removeView(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        String viewDate = r.str("viewDate").trim();
        for (int i = 0; i < views.length(); i++) {
            JSONObject view = views.getJSONObject(i);
            JSONObject resume = byId(resumes, view.getInt("resumeId"));
            // A view matches on the caller owning the resume, resumeId, companyId and the exact
            // second as mysql() formats it; only the first match is removed.
            if (resume != null && resume.optInt("userId") == r.userId && view.getInt("resumeId") == r.num("resumeId", 0)
                    && view.getInt("companyId") == r.num("companyId", 0) && mysql(view.getLong("viewUnixTime")).equals(viewDate)) {
                views.remove(i);
                return status("success");
            }
        }
        return status("error").put("message", "Просмотр не найден");
    }

    // ---------------------------------------------------------------------------------------------
    // chat

    private Object memberList(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        // The user id in the path must be the caller's own.
        if (parse(r.seg(3)) != r.userId) return error("403", "Чужие диалоги");
        List<JSONObject> mine = userRows(dialogs, r.userId);
        // Dialogs with the latest message first.
        mine.sort((a, b) -> Long.compare(lastTime(b), lastTime(a)));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject d : mine) {
            JSONArray messages = d.getJSONArray("messages");
            String tag = "text";
            int unread = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // tag ends as the tag of the last non-text message in the dialog, or text if there
                // is none.
                if (!m.optString("tag").equals("text")) tag = m.optString("tag");
                // Unread means an incoming message with an empty readDate.
                if (!m.optBoolean("mine") && m.optString("readDate").isEmpty()) unread++;
            }
            items.add(dialogHead(d).put("tag", tag).put("updateTime", dateTime(lastTime(d))).put("newMessagesCount", unread));
        }
        return page(items, r);
    }

    /** Messages newer than lastMessageId; the user's unread incoming messages count as read after this. */
    private Object dialogUpdates(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        JSONObject d = byId(dialogs, parse(r.seg(3)));
        if (d == null || d.optInt("userId") != r.userId) return error("404", "Диалог не найден");
        // lastMessageId 0 or absent returns the whole dialog.
        int after = r.num("lastMessageId", 0);
        JSONArray messages = d.getJSONArray("messages");
        JSONArray out = new JSONArray();
        int lastRead = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // The highest id among the user's own messages that have a readDate, whatever
            // lastMessageId is.
            if (m.optBoolean("mine") && !m.optString("readDate").isEmpty()) lastRead = Math.max(lastRead, m.getInt("id"));
            if (m.getInt("id") > after)
                out.put(new JSONObject().put("id", String.valueOf(m.getInt("id"))).put("tag", m.optString("tag"))
                        .put("isMyMessage", String.valueOf(m.optBoolean("mine"))).put("readDate", m.optString("readDate"))
                        .put("createdUnixDate", String.valueOf(m.getLong("createdUnixDate"))).put("message", m.optString("message")));
        }
        // Every unread incoming message is marked, not only those returned; this happens after the
        // answer is built, so this answer still shows them unread and the next one does not.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!m.optBoolean("mine") && m.optString("readDate").isEmpty()) m.put("readDate", dateTime(now()));
        }
        return dialogHead(d).put("lastReadedMessageId", lastRead).put("messages", out);
    }

    /** Stores the message in the user's latest dialog with that member (the app sends no dialog id). */
    private Object addMessage(Req r) throws JSONException {
        if (user(r) == null) return unauthorized();
        String text = r.str("message").trim();
        JSONObject dialog = null;
        for (JSONObject d : userRows(dialogs, r.userId)) {
            // memberID is compared as text with the dialog's memberId; among several dialogs with
            // that member, the one with the latest message wins.
            if (String.valueOf(d.optInt("memberId")).equals(r.str("memberID")) && (dialog == null || lastTime(d) > lastTime(dialog)))
                dialog = d;
        }
        // A missing dialog is reported before an empty message.
        if (dialog == null) return status("error").put("message", "Диалог не найден");
        if (text.isEmpty()) return status("error").put("message", "Пустое сообщение");
        // & is escaped first so the entities added after it are not escaped again; line breaks
        // become <br>.
        String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        // New messages are the user's own and unread, and take the next id of the counter shared
        // by all dialogs.
        dialog.getJSONArray("messages").put(new JSONObject().put("id", ++lastMessageId).put("tag", "text").put("mine", true)
                .put("readDate", "").put("createdUnixDate", now()).put("message", html));
        return status("success").put("id", String.valueOf(lastMessageId));
    }

    // ---------------------------------------------------------------------------------------------
    // shapes the app reads

    private JSONObject userJson(JSONObject user) throws JSONException {
        // Counts come from views of the user's resumes and from the user's responses; favourites
        // are copied into a new array, while settings, history and statuses are passed as stored.
        int id = user.getInt("id");
        int viewsCount = 0, newViews = 0;
        for (JSONObject view : userViews(id)) {
            viewsCount++;
            if (view.optBoolean("isNew")) newViews++;
        }
        JSONArray favorites = new JSONArray();
        JSONArray stored = user.getJSONArray("favorites");
        for (int i = 0; i < stored.length(); i++) favorites.put(stored.getInt(i));
        return new JSONObject().put("id", String.valueOf(id)).put("name", user.optString("fio")).put("login", user.optString("login"))
                .put("avatar", user.optString("avatar")).put("companyViewsCount", viewsCount).put("companyNewViewsCount", newViews)
                .put("responsesCount", userRows(responses, id).size()).put("settings", user.optJSONObject("settings"))
                .put("searchHistory", user.optJSONArray("searchHistory")).put("resumes", resumesJson(id))
                .put("statuses", statuses).put("favorites", favorites);
    }

    private JSONArray resumesJson(int userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject resume : userRows(resumes, userId)) list.put(resumeJson(resume));
        return list;
    }

    private JSONObject resumeJson(JSONObject stored) throws JSONException {
        // A deep copy made through text, so dropping the server-only fields leaves the stored
        // resume intact.
        JSONObject resume = new JSONObject(stored.toString());
        resume.remove("userId");
        resume.remove("bumpedUnixTime");
        resume.remove("vbrSeenUnixTime");
        int id = stored.getInt("id");
        resume.put("id", String.valueOf(id));
        boolean created = isCreated(stored);
        resume.put("is_created", created ? "1" : "0");
        // A filled resume gets the status for its show_type, falling back to the one under key 1;
        // an unfilled one gets notFilledStatus.
        JSONObject status = statuses.optJSONObject(stored.optString("show_type"));
        if (status == null) status = statuses.optJSONObject("1");
        resume.put("currentShowSwitchLabel", created ? status : notFilledStatus);
        // Surname, first and middle name joined by single spaces; with none set, the owner's fio
        // is used.
        String name = (stored.optString("sureName") + " " + stored.optString("firstName") + " " + stored.optString("middleName")).trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
            JSONObject user = byId(users, stored.optInt("userId"));
            if (user != null) name = user.optString("fio");
        }
        resume.put("name", name);
        resume.put("actionTimeString", actionTime(stored));
        // vbrFilter describes the recommendation search built from the resume; for an unfilled
        // resume it stays empty and vbrCounter stays 0.
        JSONObject vbr = new JSONObject().put("searchQuery", "").put("request", "");
        int vbrCounter = 0;
        if (created) {
            StringBuilder query = new StringBuilder();
            // e.g. categories [4, 9] and geoplaces [2] give
            // 'category[]=4&category[]=9&geoplaces[]=2'.
            for (String c : strings(stored.optJSONArray("categories"))) query.append(query.length() > 0 ? "&" : "").append("category[]=").append(c);
            for (String g : strings(stored.optJSONArray("geoplaces"))) query.append(query.length() > 0 ? "&" : "").append("geoplaces[]=").append(g);
            vbr.put("searchQuery", query.toString()).put("request", stored.optString("position"))
                    .put("category", new JSONArray(strings(stored.optJSONArray("categories"))))
                    .put("geoplaces", new JSONArray(strings(stored.optJSONArray("geoplaces"))));
            // Reparsed as a Req so the count uses the same matches() as a search. With no
            // categories or places the text starts with '&', whose empty pair parse() skips.
            Req vbrReq = new Req("/", query + "&request=" + enc(stored.optString("position")), "");
            for (int i = 0; i < vacancies.length(); i++) {
                JSONObject v = vacancies.getJSONObject(i);
                // Counts shown matching vacancies published after vbrSeenUnixTime, which a search
                // with vbr_resume_id moves to now.
                if (v.optBoolean("isShow") && v.optLong("publicUnixTime") > stored.optLong("vbrSeenUnixTime") && matches(v, vbrReq)) vbrCounter++;
            }
        }
        resume.put("vbrFilter", vbr);
        resume.put("vbrCounter", vbrCounter);
        return resume;
    }

    /** Filled as ResumeModel.validatePropertyValue asks: only such a resume can be shown, bumped and sent. */
    private static boolean isCreated(JSONObject r) {
        // e.g. a position of four characters, a birthday of 0000-00-00, a geoplace_id of 0, fewer
        // than ten skill characters or an empty phone list each leave the resume unfilled.
        String birthday = r.optString("birthday");
        return r.optString("position").trim().length() >= 5 && r.optString("position").trim().length() <= 255
                && !birthday.isEmpty() && !birthday.equals("0000-00-00")
                && filled(r.optString("geoplace_id")) && filled(r.optString("education_id")) && filled(r.optString("pay_sum"))
                && filled(r.optString("gender")) && r.optString("skills").trim().length() >= 10
                && length(r.optJSONArray("categories")) > 0 && length(r.optJSONArray("phoneNumbers")) > 0
                && length(r.optJSONArray("geoplaces")) > 0;
    }

    private static boolean filled(String s) {
        // Blank and 0 both count as unset.
        return !s.trim().isEmpty() && !s.trim().equals("0");
    }

    private static String actionTime(JSONObject resume) {
        // Empty when never bumped; formatted in the JVM's default time zone.
        long t = resume.optLong("bumpedUnixTime");
        return t == 0 ? "" : "Обновлено " + new SimpleDateFormat("dd.MM.yyyy 'в' HH:mm", Locale.ROOT).format(new Date(t * 1000));
    }

    private JSONObject vacancyJson(JSONObject v, JSONObject user, boolean listItem) throws JSONException {
        // Only a value starting with 0 is public, and a missing value defaults to 0; an anonymous
        // vacancy, or one whose company is missing, shows company id 0, the hidden-employer name
        // and no logo.
        boolean anonymous = !v.optString("anonymous", "0").startsWith("0");
        JSONObject c = byId(companies, v.optInt("companyId"));
        // The city is the root of the first geoplace; both city fields carry its name.
        String city = placeCity(strings(v.optJSONArray("geoplaces")).isEmpty() ? "" : strings(v.optJSONArray("geoplaces")).get(0));
        JSONArray photos = v.optJSONArray("photos");
        JSONObject out = new JSONObject()
                .put("id", v.getInt("id")).put("name", v.optString("name")).put("isShow", v.optBoolean("isShow"))
                .put("isPhotoShowed", length(photos) > 0 ? 1 : 0).put("photos", photos == null ? new JSONArray() : photos)
                .put("isExclusive", v.optString("isExclusive", "0")).put("boldTitle", v.optBoolean("boldTitle"))
                .put("anonymous", anonymous ? "1" : "0")
                .put("companyId", anonymous || c == null ? "0" : String.valueOf(c.getInt("id")))
                .put("companyName", anonymous || c == null ? "Работодатель скрыт" : c.optString("name"))
                .put("companyCityName", placeName(city)).put("geoplaceCityString", placeName(city))
                .put("company", new JSONObject().put("logoUrl", anonymous || c == null ? "" : c.optString("logo")))
                .put("salaryHtml", salaryHtml(v.optInt("salaryMin"), v.optInt("salaryMax")))
                .put("publicDateTime", date(v.optLong("publicUnixTime")));
        // A list row stops here; the card adds the texts and the caller's responses.
        if (listItem) return out;
        out.put("hint", v.optString("hint")).put("description", v.optString("description"))
                .put("qualification", v.optString("qualification")).put("duties", v.optString("duties"))
                .put("conditions", v.optString("conditions")).put("work_location", v.optString("work_location"))
                .put("map", v.optString("map")).put("contact", v.optJSONObject("contact"));
        // One entry per response of the caller to this vacancy, with its resume's position; a
        // guest gets an empty array.
        JSONArray sent = new JSONArray();
        if (user != null) {
            for (JSONObject resp : userRows(responses, user.getInt("id"))) {
                if (resp.getInt("vacancyId") != v.getInt("id")) continue;
                JSONObject resume = byId(resumes, resp.getInt("resumeId"));
                sent.put(new JSONObject().put("responseTimestamp", resp.getLong("unixTime"))
                        .put("position", resume == null ? "" : resume.optString("position")).put("responseDate", dateTime(resp.getLong("unixTime"))));
            }
        }
        out.put("responseResumes", sent);
        return out;
    }

    private static String salaryHtml(int min, int max) {
        // Zero means an open bound: min only gives the from-form, max only the up-to form, both
        // the range, neither the negotiable text; e.g. (25000, 40000) gives от 25 000 до 40 000
        // followed by the rouble tag.
        if (min == 0 && max == 0) return "по договорённости";
        String rub = " <small>руб.</small>";
        if (max == 0) return "от " + money(min) + rub;
        if (min == 0) return "до " + money(max) + rub;
        return "от " + money(min) + " до " + money(max) + rub;
    }

    private static String money(int n) {
        // Locale.ROOT groups thousands with commas, which become spaces: 1234567 gives 1 234 567.
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    private JSONObject dialogHead(JSONObject d) throws JSONException {
        JSONObject c = byId(companies, d.optInt("companyId"));
        JSONObject v = byId(vacancies, d.optInt("vacancyId"));
        // A missing company or vacancy gives an empty name rather than an error.
        return new JSONObject().put("id", String.valueOf(d.getInt("id"))).put("memberId", String.valueOf(d.optInt("memberId")))
                .put("companyName", c == null ? "" : c.optString("name")).put("vacancyName", v == null ? "" : v.optString("name"));
    }

    private static long lastTime(JSONObject dialog) {
        JSONArray messages = dialog.optJSONArray("messages");
        long t = 0;
        // The latest createdUnixDate, 0 for a dialog without messages; orders memberList and picks
        // addMessage's dialog.
        for (int i = 0; i < length(messages); i++) t = Math.max(t, messages.optJSONObject(i).optLong("createdUnixDate"));
        return t;
    }

    /** The list envelope of VacancySearchFragment and the other paged lists. */
    private static JSONObject page(List<JSONObject> all, Req r) throws JSONException {
        // A negative offset becomes 0 and perPage below 1 becomes 1; e.g. 45 items with offset 30
        // and perPage 30 give count_all 45 and count 15.
        int offset = Math.max(0, r.num("offset", 0)), perPage = Math.max(1, r.num("perPage", 30));
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + perPage; i++) items.put(all.get(i));
        return new JSONObject().put("count_all", all.size()).put("count", items.length()).put("items", items);
    }

    // ---------------------------------------------------------------------------------------------
    // search

    private List<JSONObject> sortedVacancies() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < vacancies.length(); i++) list.add(vacancies.getJSONObject(i));
        // Every vacancy, hidden ones too, newest publicUnixTime first and ties by higher id;
        // callers filter afterwards.
        list.sort((a, b) -> a.optLong("publicUnixTime") != b.optLong("publicUnixTime")
                ? Long.compare(b.optLong("publicUnixTime"), a.optLong("publicUnixTime")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        return list;
    }

    private boolean matches(JSONObject v, Req r) throws JSONException {
        // Every criterion given must hold and each absent one is skipped. Salary passes when the
        // larger bound reaches the minimum: min 30000 passes 20000–35000 but not 0–25000.
        String request = r.str("request").trim();
        if (!request.isEmpty() && !textMatches(v, request, r.str("how"), r.str("where"))) return false;
        int salary = r.num("salary[min]", 0);
        if (salary > 0 && Math.max(v.optInt("salaryMin"), v.optInt("salaryMax")) < salary) return false;
        if (!inTree(strings(v.optJSONArray("geoplaces")), r.list("geoplaces"), geoplaces)) return false;
        if (!inTree(strings(v.optJSONArray("categories")), r.list("category"), categories)) return false;
        // Each of these is one value on the vacancy, which must be among those asked for.
        for (String key : new String[]{"worktime", "workplan", "education"}) {
            List<String> wanted = r.list(key);
            if (!wanted.isEmpty() && !wanted.contains(v.optString(key))) return false;
        }
        List<String> groups = r.list("rest_social_groups");
        // Passes when the vacancy shares at least one group with the request.
        if (!groups.isEmpty() && Collections.disjoint(groups, strings(v.optJSONArray("rest_social_groups")))) return false;
        int days = r.num("created", 0);
        // created is a count of days back from now; 0 or less applies no limit.
        return days <= 0 || v.optLong("publicUnixTime") >= now() - days * 86400L;
    }

    /**
     * how: 1 all words (default), 2 any word, 3 the exact phrase; where: 1 the title, 2 the title and
     * the texts (default), 3 the company name. "a|b" asks for either request.
     */
    private boolean textMatches(JSONObject v, String request, String how, String where) throws JSONException {
        String text;
        JSONObject c = byId(companies, v.optInt("companyId"));
        switch (where) {
            case "1":
                text = v.optString("name");
                break;
            case "3":
                text = c == null || !v.optString("anonymous", "0").startsWith("0") ? "" : c.optString("name");
                break;
            default:
                text = v.optString("name") + " " + v.optString("description") + " " + v.optString("qualification") + " "
                        + v.optString("duties") + " " + v.optString("conditions");
        }
        // Markup becomes spaces and the text is normalised like the request, so case and ё/е
        // differences do not matter.
        text = norm(text.replaceAll("<[^>]*>", " "));
        for (String alternative : request.split("\\|")) {
            String phrase = norm(alternative).trim();
            if (phrase.isEmpty()) continue;
            if (how.equals("3")) {
                if (text.contains(phrase)) return true;
                continue;
            }
            // Words are runs of letters and digits, each tested as a substring, so 'sale' matches
            // 'salesman'.
            String[] words = phrase.split("[^\\p{L}\\p{N}]+");
            boolean all = true, any = false;
            for (String w : words) {
                if (w.isEmpty()) continue;
                boolean in = text.contains(w);
                all &= in;
                any |= in;
            }
            // all && any makes a phrase with no words fail instead of matching everything.
            if (how.equals("2") ? any : all && any) return true;
        }
        return false;
    }

    /** A wanted id matches the item's own id or its parent's (a city covers its districts). */
    private boolean inTree(List<String> own, List<String> wanted, JSONArray tree) throws JSONException {
        // An empty wanted list accepts any item; otherwise an item with no ids of its own fails.
        if (wanted.isEmpty()) return true;
        for (String id : own) {
            if (wanted.contains(id)) return true;
            JSONObject node = byStringId(tree, id);
            // Only one level up is checked: a wanted grandparent id does not match.
            if (node != null && wanted.contains(node.optString("pid"))) return true;
        }
        return false;
    }

    /**
     * Counts shown vacancies with the same matches() as search, through a synthetic category[]=id
     * request; a null id gives an empty request that every shown vacancy passes. A vacancy in a
     * child category counts toward its parent.
     */
    private int countInCategory(String id) throws JSONException {
        int n = 0;
        Req req = new Req("/", id == null ? "" : "category[]=" + id, "");
        for (int i = 0; i < vacancies.length(); i++) {
            JSONObject v = vacancies.getJSONObject(i);
            if (v.optBoolean("isShow") && matches(v, req)) n++;
        }
        return n;
    }

    /** The history label: the request in bold, then the other criteria by name. */
    private String historyLabel(Req r) throws JSONException {
        List<String> parts = new ArrayList<>();
        for (String g : r.list("geoplaces")) parts.add(placeName(g));
        for (String c : r.list("category")) {
            JSONObject node = byStringId(categories, c);
            if (node != null) parts.add(node.optString("name"));
        }
        if (r.num("salary[min]", 0) > 0) parts.add("от " + money(r.num("salary[min]", 0)) + " руб.");
        // Selector values show their option's name in lower case; unknown ids are left out.
        for (String key : new String[]{"worktime", "workplan", "education", "rest_social_groups", "created"}) {
            for (String id : r.list(key)) {
                JSONObject option = byStringId(selectors.optJSONArray(key), id);
                if (option != null) parts.add(option.optString("name").toLowerCase(Locale.ROOT));
            }
        }
        parts.removeIf(String::isEmpty);
        String request = r.str("request").trim();
        // The request is bold with < escaped; the criteria follow on a new line, comma-separated
        // in small type. With neither, the label is empty and search() makes no history item.
        String label = request.isEmpty() ? "" : "<b>" + request.replace("<", "&lt;") + "</b>";
        if (!parts.isEmpty()) label += (label.isEmpty() ? "" : "<br>") + "<small>" + String.join(", ", parts) + "</small>";
        return label;
    }

    /** Kept oldest first, as BaseApplication.setSearchHistory turns it round; a repeat moves to the end; at most 10. */
    private static void addSearchHistory(JSONObject user, JSONObject item) throws JSONException {
        JSONArray old = user.optJSONArray("searchHistory");
        JSONArray history = new JSONArray();
        String query = item.getJSONObject("query").toString();
        for (int i = 0; i < length(old); i++) {
            JSONObject h = old.optJSONObject(i);
            // A repeat is found by comparing the query objects as JSON text and is dropped here,
            // so it reappears only at the end.
            if (h != null && (h.optJSONObject("query") == null || !h.optJSONObject("query").toString().equals(query))) history.put(h);
        }
        // A copy is stored, so later changes to the answer do not reach the history; then the
        // oldest entries are dropped down to 10.
        history.put(new JSONObject(item.toString()));
        while (history.length() > 10) history.remove(0);
        user.put("searchHistory", history);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private JSONObject user(Req r) throws JSONException {
        // Null for a guest, an unknown token or a token whose user is gone.
        return r.userId == null ? null : byId(users, r.userId);
    }

    private JSONObject userByLogin(String login) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            // Trimmed and ignoring case; a blank login never matches.
            if (!login.trim().isEmpty() && u.optString("login").equalsIgnoreCase(login.trim())) return u;
        }
        return null;
    }

    private JSONObject tokens(int userId) throws JSONException {
        // Two random keys of 32 hex characters, each mapped to the user id.
        String access = newKey(), refresh = newKey();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    private static void rememberApp(JSONObject user, Req r) throws JSONException {
        if (!r.str("app_id").isEmpty()) user.put("appId", r.str("app_id"));
        if (!r.str("app_type").isEmpty()) user.put("appType", r.str("app_type"));
        if (!r.str("app_version").isEmpty()) user.put("appVersion", r.str("app_version"));
    }

    private List<JSONObject> userRows(JSONArray rows, int userId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // Rows whose userId equals the id, in stored order; a row without userId reads as 0.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optInt("userId") == userId) list.add(rows.getJSONObject(i));
        return list;
    }

    private List<JSONObject> userViews(int userId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
            // Views carry no userId, so ownership comes from the viewed resume.
            JSONObject resume = byId(resumes, views.getJSONObject(i).optInt("resumeId"));
            if (resume != null && resume.optInt("userId") == userId) list.add(views.getJSONObject(i));
        }
        return list;
    }

    private JSONObject findResponse(int userId, int vacancyId, int resumeId) throws JSONException {
        for (JSONObject resp : userRows(responses, userId))
            if (resp.optInt("vacancyId") == vacancyId && resp.optInt("resumeId") == resumeId) return resp;
        return null;
    }

    private String placeName(String id) throws JSONException {
        JSONObject node = byStringId(geoplaces, id);
        return node == null ? "" : node.optString("name");
    }

    /** The city (root) of a place id. */
    private String placeCity(String id) throws JSONException {
        JSONObject node = byStringId(geoplaces, id);
        if (node == null) return "";
        // A root, with pid 0 or none, is its own city; otherwise its parent is taken, one level
        // up. An unknown id gives an empty string.
        return node.optString("pid", "0").equals("0") ? id : node.optString("pid");
    }

    private static JSONObject byId(JSONArray rows, int id) throws JSONException {
        // Rows without an id read as -1, so they never match a lookup for 0; a null array finds
        // nothing.
        for (int i = 0; i < length(rows); i++) if (rows.getJSONObject(i).optInt("id", -1) == id) return rows.getJSONObject(i);
        return null;
    }

    private static JSONObject byStringId(JSONArray rows, String id) throws JSONException {
        // Ids are compared as text, so '07' does not find 7.
        for (int i = 0; i < length(rows); i++) if (rows.getJSONObject(i).optString("id").equals(id)) return rows.getJSONObject(i);
        return null;
    }

    private static int indexOf(JSONArray ints, int value) throws JSONException {
        for (int i = 0; i < ints.length(); i++) if (ints.getInt(i) == value) return i;
        return -1;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < length(array); i++) list.add(array.optString(i));
        return list;
    }

    private static int length(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    private static int maxId(JSONArray rows) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).optInt("id"));
        return max;
    }

    private static void hoursToTime(JSONArray rows, String hoursKey, String timeKey, long base) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // The hours field is removed once converted; rows without it keep any time field they
            // already have.
            if (row.has(hoursKey)) row.put(timeKey, base - Math.round(row.getDouble(hoursKey) * 3600)).remove(hoursKey);
        }
    }

    private static int parse(String s) {
        try {
            // Invalid or blank text gives 0, which resumeCreate reads as a request for a new
            // resume.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String norm(String s) {
        // Lower-cases with the root locale and folds ё to е so either spelling matches.
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    private static String enc(String s) {
        try {
            // Form-encodes the position for the synthetic recommendation query, so & or = in it
            // cannot split the request.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        // Unix time in seconds, the unit of every stored time.
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long unix) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(unix * 1000));
    }

    private static String dateTime(long unix) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(unix * 1000));
    }

    /**
     * Like date() and dateTime(), formats in the JVM's default time zone; removeView compares
     * viewDate with this output.
     */
    private static String mysql(long unix) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(unix * 1000));
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject error(String code, String message) throws JSONException {
        // The app-level error shape, sent with HTTP 200 like every REST answer.
        return new JSONObject().put("error", code).put("message", message);
    }

    private static JSONObject unauthorized() throws JSONException {
        return error("401", "Требуется авторизация");
    }
}
