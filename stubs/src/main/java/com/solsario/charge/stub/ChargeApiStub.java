/*
 * STAND-IN: the charge library's HTTP JSON API can't be reached from here. It is a billing and
 * sign-in service, so this is a plain in-memory stand-in, not a rebuild of it. It answers every
 * route the library calls, in the shapes the library parses ({"error":false,"data":...} or
 * {"error":true,"msg":code or text}), computed from the request. The catalogs (markets, gateways,
 * internet packages, antivirus) come from catalog.json beside it. It answers unpaid: a new user
 * has 0 credit and no bank payment completes; only a caller's own setCredit sets credit. It
 * listens on a free port of the loopback address only.
 */
package com.solsario.charge.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeApiStub {

    // The library's ApiClient.ERROR_ codes that this server answers.
    private static final int UNSOFFICIENT_INFO = -3, UNAUTHORIZED_USER = -4, CREDENTIALS_INCORRECT = -10,
            UNSOFFICIENT_CREDIT = -11, INVALID_PRICE = -50, INVALID_PHONE_NUMBER = -51, INVALID_MARKET = -52,
            BANK_ERROR = -55;

    // Routes that need the token and userId headers of a signed-up user.
    private static final List<String> SIGNED_IN = Arrays.asList("POST user/update/password",
            "POST user/update/email", "GET report", "GET credit/report", "GET transaction",
            "POST credit/purchase", "POST credit/increase");

    private static class User {
        String id, phone, password, email, token;
        long credit;
    }

    private final HttpServer server;
    private final JSONObject catalog;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int lastId;

    public ChargeApiStub() throws IOException, JSONException {
        catalog = new JSONObject(new String(getClass().getResourceAsStream("catalog.json").readAllBytes(),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give the library's sayan.api setting. */
    public String address() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets a user's credit. No route does this: the server itself never takes a payment. */
    public synchronized void setCredit(String userId, long credit) {
        users.get(userId).credit = credit;
    }

    /** Every request answered so far, as method and path: "GET /report/20". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        JSONObject in = new JSONObject();
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isEmpty())
                in = new JSONObject(body);
            if (query != null)
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    in.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), in, ex.getRequestHeaders());
        } catch (JSONException e) {
            answer = fail(UNSOFFICIENT_INFO);
        }
        byte[] out = (answer == null ? fail("not found") : answer).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request, or null for a route or record that isn't here (404). */
    private JSONObject route(String method, String path, JSONObject in, Headers headers) throws JSONException {
        // Numeric segments are the route's parameters: "/credit/report/50/1" is "credit/report" [50, 1].
        StringBuilder name = new StringBuilder(method + " ");
        List<Integer> n = new ArrayList<>();
        for (String segment : path.split("/"))
            if (segment.matches("\\d+"))
                n.add(Integer.parseInt(segment));
            else if (!segment.isEmpty())
                name.append(name.charAt(name.length() - 1) == ' ' ? "" : "/").append(segment);
        String route = name.toString();

        User user = users.get(headers.getFirst("userId"));
        if (user != null && !user.token.equals(headers.getFirst("token")))
            user = null;
        if (SIGNED_IN.contains(route) && user == null)
            return fail(UNAUTHORIZED_USER);
        if (in.has("prc") && in.getLong("prc") <= 0)
            return fail(INVALID_PRICE);

        switch (route) {
            case "GET gateways":
                if (!isMarket(n.get(0)))
                    return fail(INVALID_MARKET);
                return ok(new JSONObject().put("gateways", catalog.get("gateways"))
                        .put("call_center", catalog.get("call_center"))
                        .put("support_email", catalog.get("support_email")));
            case "GET internet_packages":
                return isMarket(n.get(0)) ? ok(catalog.get("internet_packages")) : fail(INVALID_MARKET);
            case "GET av_packages":
                return isMarket(in.getInt("marketId")) ? ok(catalog.get("antivirus")) : fail(INVALID_MARKET);
            case "POST signup": {
                String phone = in.getString("phn");
                if (!phone.matches("09\\d{9}"))
                    return fail(INVALID_PHONE_NUMBER);
                if (!isMarket(in.getInt("mkt")))
                    return fail(INVALID_MARKET);
                if (byPhone(phone) != null)
                    return fail("This phone number is already registered");
                User u = new User();
                u.id = String.valueOf(++lastId);
                u.phone = phone;
                u.password = in.getString("pass");
                u.email = in.optString("eml");
                users.put(u.id, u);
                return session(u);
            }
            case "POST login": {
                User u = byPhone(in.getString("phn"));
                if (u == null || !u.password.equals(in.getString("pass")))
                    return fail(CREDENTIALS_INCORRECT);
                return session(u);
            }
            case "POST user/update/password":
                if (!user.password.equals(in.getString("password_current")))
                    return fail(CREDENTIALS_INCORRECT);
                user.password = in.getString("password_new");
                return ok(new JSONObject());
            case "POST user/update/email":
                if (!user.password.equals(in.getString("password")))
                    return fail(CREDENTIALS_INCORRECT);
                user.email = in.getString("email");
                return ok(new JSONObject().put("email", user.email));
            case "POST user/reset/password":
                // Nothing is sent from here: the request is only checked and acknowledged.
                if (byPhone(in.getString("phoneNumber")) == null)
                    return fail(UNAUTHORIZED_USER);
                return ok(new JSONObject().put("phoneNumber", in.getString("phoneNumber")));
            case "GET report":
                return ok(new JSONObject().put("records", records(user, null, n.get(0), 1)));
            case "GET credit/report": {
                int total = records(user, "credit", Integer.MAX_VALUE, 1).length();
                return ok(new JSONObject().put("totalPages", (total + n.get(0) - 1) / n.get(0))
                        .put("records", records(user, "credit", n.get(0), n.get(1))));
            }
            case "GET transaction": {
                JSONObject t = transactions.get(String.valueOf(n.get(0)));
                return t == null || !user.id.equals(t.getString("usrid")) ? null : ok(t);
            }
            case "POST credit/purchase": {
                if (!user.password.equals(in.getString("pass")))
                    return fail(CREDENTIALS_INCORRECT);
                if (user.credit < in.getLong("prc"))
                    return fail(UNSOFFICIENT_CREDIT);
                user.credit -= in.getLong("prc");
                JSONObject t = record(in, user.id, "credit", "done");
                return ok(new JSONObject().put("tid", t.get("tid")).put("credit", user.credit));
            }
            case "POST credit/increase":
                return bank(headers, record(in, user.id, "bank", "pending"));
            case "POST purchase":
            case "POST bill":
                return bank(headers, record(in, in.optString("usrid"), "bank", "pending"));
            case "POST mpl/purchase": {
                JSONObject t = record(in, in.optString("usrid"), "mpl", "pending");
                return ok(new JSONObject().put("tid", t.get("tid")).put("prc", t.get("prc")));
            }
            case "POST mpl/verify":
                // No payment completes here, so a known transaction is never verified.
                return fail(transactions.containsKey(in.getString("tid")) ? BANK_ERROR : UNSOFFICIENT_INFO);
            default:
                return null;
        }
    }

    private boolean isMarket(int market) throws JSONException {
        JSONArray markets = catalog.getJSONArray("markets");
        for (int i = 0; i < markets.length(); i++)
            if (markets.getInt(i) == market)
                return true;
        return false;
    }

    private User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    private JSONObject session(User u) throws JSONException {
        u.token = UUID.randomUUID().toString().replace("-", "");
        return ok(new JSONObject().put("token", u.token).put("usrid", u.id).put("credit", u.credit));
    }

    /** Records the request as a transaction of the user, without its password. */
    private JSONObject record(JSONObject in, String userId, String way, String state) throws JSONException {
        JSONObject t = new JSONObject(in.toString());
        t.remove("pass");
        String tid = String.valueOf(++lastId);
        t.put("tid", tid).put("usrid", userId).put("chw", way).put("stt", state)
                .put("tim", System.currentTimeMillis() / 1000);
        transactions.put(tid, t);
        return t;
    }

    /** One page of the user's transactions, newest first; way null takes every way. */
    private JSONArray records(User user, String way, int count, int page) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject t : transactions.values())
            if (user.id.equals(t.getString("usrid")) && (way == null || way.equals(t.getString("chw"))))
                mine.add(0, t);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * count; i >= 0 && i < mine.size() && i < page * (long) count; i++)
            out.put(mine.get(i));
        return out;
    }

    /** The bank's address and the form to post there, for a payment that stays pending. */
    private JSONObject bank(Headers headers, JSONObject t) throws JSONException {
        return ok(new JSONObject().put("url", "http://" + headers.getFirst("Host") + "/bank/pay")
                .put("values", new JSONObject().put("amount", t.get("prc")).put("invoice", t.get("tid"))
                        .put("phone", t.optString("phn"))));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("error", false).put("data", data);
    }

    private static JSONObject fail(Object msg) {
        try {
            return new JSONObject().put("error", true).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
