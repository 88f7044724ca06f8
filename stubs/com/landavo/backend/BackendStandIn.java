/*
 * Stand-in for the app's own backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps accounts, cards, bookings, vehicles and drivers in memory and serves the
 * calls of the app's API clients (com.landavo.api.client) from that data. Run alone, it listens on
 * the port the clients use by default (8089) with a few vehicles and drivers around Melbourne and
 * Adelaide.
 */
package com.landavo.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BackendStandIn {

    public static final int DEFAULT_PORT = 8089;

    /** A passenger's account and what belongs to it. */
    public static class Account {
        public long userId;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String phone;
        public String region;
        public boolean phoneVerified;
        public int resetLinksSent;
        public final List<JsonObject> cards = new ArrayList<>();
        public final List<JsonObject> bookings = new ArrayList<>();
        public final List<String> preferredDrivers = new ArrayList<>();
        /** When each preferred driver was added, in the server's date form. */
        public final Map<String, String> preferredSince = new LinkedHashMap<>();
        /** The user's stored settings, by UserSettingType name. */
        public final Map<String, String> settings = new LinkedHashMap<>();
    }

    private final Gson gson = new Gson();
    final AtomicLong ids = new AtomicLong(1000);
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    /** The verification codes the stand-in's SMS gateway has sent, by mobile number in international form. */
    public final Map<String, String> sentCodes = new LinkedHashMap<>();
    /** The push tokens that requests gave in their NotificationPushId header: the devices it could push to. */
    public final Set<String> pushIds = new LinkedHashSet<>();
    /** The newest version of the app in the store. */
    public String latestAppVersion = "5.3.1";
    private volatile HttpServer server;

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.addVehicle("T100", "Sedan", "1", "9001", -37.8136, 144.9631);
        backend.addVehicle("T200", "Maxi", "1", "9002", -37.8180, 144.9560);
        backend.addDriver("9001", "1", "Alex Driver", "4.8");
        backend.addDriver("9002", "1", "Sam Driver", "4.6");
        backend.addVehicle("T300", "Sedan", "3", "9003", -34.9230, 138.5990);
        backend.addVehicle("T400", "Maxi", "3", "9004", -34.9790, 138.5150);
        backend.addDriver("9003", "3", "Jo Driver", "4.7");
        backend.addDriver("9004", "3", "Lee Driver", "4.5");
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in listening on " + backend.url());
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not synchronized: stopping waits for a call in progress, which needs the lock. */
    public void stop() {
        server.stop(0);
    }

    /** The address to give the clients, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Account account(String email) {
        return accounts.get(email.toLowerCase());
    }

    public synchronized Account addAccount(String email, String password, String fullName) {
        Account account = new Account();
        account.userId = ids.incrementAndGet();
        account.email = email;
        account.password = password;
        String[] names = fullName.trim().split("\\s+", 2);
        account.firstName = names[0];
        account.lastName = names.length > 1 ? names[1] : "";
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    /** Adds a card as the server lists it and returns its new id. */
    public synchronized String addCard(Account account, String cardType, String cardNumber, String cardName, String expiryDate, boolean isDefault) {
        JsonObject card = new JsonObject();
        card.addProperty("cardId", "C" + ids.incrementAndGet());
        card.addProperty("cardType", cardType);
        card.addProperty("cardName", cardName);
        card.addProperty("cardNumberDisplay", mask(cardNumber));
        card.addProperty("expiryDate", expiryDate);
        card.addProperty("securityOption", "AUTO");
        card.addProperty("isBlocked", false);
        account.cards.add(card);
        if (isDefault || account.cards.size() == 1) {
            makeDefault(account, card);
        }
        return card.get("cardId").getAsString();
    }

    public synchronized void addVehicle(String carNumber, String type, String dispatchSystemId, String driverNumber, double latitude, double longitude) {
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("carNumber", carNumber);
        vehicle.addProperty("type", type);
        vehicle.addProperty("direction", 0f);
        vehicle.addProperty("dispatchSystemId", dispatchSystemId);
        vehicle.addProperty("driverNumber", driverNumber);
        vehicle.add("geoPoints", new JsonArray());
        vehicles.put(carNumber, vehicle);
        moveVehicle(carNumber, latitude, longitude);
    }

    /** Records a new position of the vehicle; its track keeps every position, newest last. */
    public synchronized void moveVehicle(String carNumber, double latitude, double longitude) {
        JsonObject vehicle = vehicles.get(carNumber);
        JsonObject point = new JsonObject();
        point.addProperty("latitude", latitude);
        point.addProperty("longitude", longitude);
        point.addProperty("updatedTime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
        vehicle.getAsJsonArray("geoPoints").add(point);
        vehicle.add("coords", point);
    }

    public synchronized void addDriver(String driverNumber, String dispatchSystemId, String name, String rating) {
        JsonObject driver = new JsonObject();
        driver.addProperty("preferred_driver_id", "D" + driverNumber);
        driver.addProperty("dispatch_system_id", dispatchSystemId);
        driver.addProperty("master_fleet_id", dispatchSystemId);
        driver.addProperty("dispatch_driver_number", driverNumber);
        driver.addProperty("driver_name", name);
        driver.addProperty("rating", rating);
        drivers.put(driverNumber, driver);
    }

    /** Adds a booking of the account, served by the given vehicle (may be null), and returns its id. */
    public synchronized long addBooking(Account account, String status, String carNumber) {
        JsonObject booking = new JsonObject();
        long bookingId = ids.incrementAndGet();
        booking.addProperty("bookingID", bookingId);
        booking.addProperty("status", status);
        booking.addProperty("carNumber", carNumber);
        account.bookings.add(0, booking);
        return bookingId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            Reply reply = route(exchange);
            code = reply.code;
            body = reply.body;
        } catch (RuntimeException e) {
            code = 400;
            body = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public Reply ok(Object json) {
        return new Reply(200, json instanceof JsonElement ? json.toString() : gson.toJson(json));
    }

    public static Reply error(int code, String text) {
        return new Reply(code, message(text));
    }

    private static String message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json.toString();
    }

    /** One request as the call groups see it. */
    public static class Request {
        public String method;
        public String path;
        public String[] parts;
        public Map<String, String> query;
        public JsonObject body;
        /** The account whose email and password the request's headers give; null if none. */
        public Account account;
    }

    /** A group of calls in its own file; serve answers null for a call that is not its own. */
    public interface Calls {
        Reply serve(BackendStandIn backend, Request request);
    }

    private final Calls[] callGroups = {new UserCalls(), new BookingCalls(), new RestCalls()};

    private synchronized Reply route(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        request.parts = request.path.split("/");
        request.query = query(exchange.getRequestURI().getRawQuery());
        String text = read(exchange.getRequestBody());
        request.body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        request.account = signedIn(exchange);
        String pushId = exchange.getRequestHeaders().getFirst("NotificationPushId");
        if (pushId != null && !pushId.isEmpty()) {
            pushIds.add(pushId);
        }
        for (Calls calls : callGroups) {
            Reply reply = calls.serve(this, request);
            if (reply != null) {
                return reply;
            }
        }
        return serve(request);
    }

    private Reply serve(Request request) {
        String method = request.method;
        String path = request.path;
        String[] parts = request.parts;
        Map<String, String> query = request.query;
        JsonObject body = request.body;

        if (method.equals("POST") && path.equals("user/v2/accounts")) {
            return createAccount(body);
        }
        if (method.equals("POST") && path.equals("user/v2/password-reset")) {
            Account account = account(str(body, "email"));
            if (account == null) {
                return error(404, "No account uses this email address.");
            }
            account.resetLinksSent++;
            return ok(new JsonObject());
        }
        if (parts[0].equals("vehicle")) {
            return vehicle(method, parts, query, body);
        }

        Account account = request.account;
        if (account == null) {
            return error(401, "Username or password incorrect.");
        }
        if (method.equals("GET") && path.equals("booking/summary")) {
            boolean activeOnly = Boolean.parseBoolean(query.get("activeOnly"));
            JsonArray list = new JsonArray();
            for (JsonObject booking : account.bookings) {
                String status = str(booking, "status");
                if (!activeOnly || !(status.equals("COMPLETED") || status.equals("CANCELLED"))) {
                    JsonObject summary = new JsonObject();
                    summary.add("bookingID", booking.get("bookingID"));
                    summary.add("status", booking.get("status"));
                    list.add(summary);
                }
            }
            return ok(list);
        }
        if (parts[0].equals("payment") && parts.length > 1 && parts[1].equals("cards")) {
            return cards(account, method, parts, query, body);
        }
        if (method.equals("POST") && parts[0].equals("passenger")) {
            return passenger(account, parts[1], body);
        }
        return error(404, "No such call: " + method + " " + path);
    }

    private Reply createAccount(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || !email.contains("@")) {
            return error(400, "A valid email address is required.");
        }
        if (password == null || password.length() < 4) {
            return error(400, "Password must be at least 4 characters long");
        }
        if (account(email) != null) {
            return error(409, "An account with this email address already exists.");
        }
        Account account = addAccount(email, password, str(body, "fullName") == null ? "" : str(body, "fullName"));
        account.region = str(body, "twoLetterRegionName");
        String mobile = UserCalls.mobile(account.region, str(body, "phoneNumber"));
        account.phone = mobile != null ? mobile : str(body, "phoneNumber");
        account.phoneVerified = mobile != null && sentCodes.containsKey(mobile) && sentCodes.get(mobile).equals(str(body, "verificationCode"));
        return ok(user(account));
    }

    JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", account.userId);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        user.addProperty("contactEmail", account.email);
        user.addProperty("contactPhone", account.phone);
        user.addProperty("twoLetterRegionCode", account.region);
        user.addProperty("isContactPhoneVerified", account.phoneVerified);
        return user;
    }

    private Reply cards(Account account, String method, String[] parts, Map<String, String> query, JsonObject body) {
        String cardId = parts.length > 2 ? parts[2] : query.get("cardId");
        JsonObject card = null;
        for (JsonObject each : account.cards) {
            if (str(each, "cardId").equals(cardId)) {
                card = each;
            }
        }
        switch (method) {
            case "GET":
                JsonArray list = new JsonArray();
                for (JsonObject each : account.cards) {
                    if (cardId == null || each == card) {
                        list.add(each);
                    }
                }
                return ok(list);
            case "POST":
                if (str(body, "cardNumber") == null || str(body, "cardType") == null) {
                    return error(400, "The card type and number are required.");
                }
                String expiry = str(body, "expiryMonth") == null ? null : str(body, "expiryMonth") + "/" + str(body, "expiryYear");
                addCard(account, str(body, "cardType"), str(body, "cardNumber"), str(body, "cardName"), expiry, body.has("isDefault") && body.get("isDefault").getAsBoolean());
                return ok(new JsonObject());
            case "PUT":
                if (card == null) {
                    return error(404, "No such card.");
                }
                if (str(body, "cardName") != null) {
                    card.addProperty("cardName", str(body, "cardName"));
                }
                if (body.has("isDefault") && body.get("isDefault").getAsBoolean()) {
                    makeDefault(account, card);
                } else {
                    card.addProperty("isDefault", false);
                }
                return ok(new JsonObject());
            case "DELETE":
                if (card == null) {
                    return error(404, "No such card.");
                }
                account.cards.remove(card);
                return ok(new JsonObject());
            default:
                return error(405, "Method not allowed.");
        }
    }

    private Reply vehicle(String method, String[] parts, Map<String, String> query, JsonObject body) {
        if (method.equals("GET") && parts.length == 2 && parts[1].equals("Nearby")) {
            final double latitude = Double.parseDouble(query.get("latitude"));
            final double longitude = Double.parseDouble(query.get("longitude"));
            int limit = Integer.parseInt(query.get("limit"));
            List<JsonObject> sorted = new ArrayList<>(vehicles.values());
            sorted.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
            JsonArray list = new JsonArray();
            for (JsonObject vehicle : sorted.subList(0, Math.min(limit, sorted.size()))) {
                list.add(carInfo(vehicle));
            }
            return list.size() == 0 ? new Reply(204, "") : ok(list);
        }
        if (method.equals("POST") && parts.length == 2 && parts[1].equals("geopoints")) {
            JsonObject vehicle = vehicles.get(str(body, "CarNumber"));
            if (vehicle == null || !str(vehicle, "dispatchSystemId").equals(str(body, "DispatchSystemId"))) {
                return error(404, "No such vehicle.");
            }
            return ok(vehicle.get("geoPoints"));
        }
        JsonObject vehicle = parts.length == 3 ? vehicles.get(parts[1]) : null;
        if (method.equals("GET") && vehicle != null && parts[2].equals("details")) {
            return ok(carInfo(vehicle));
        }
        if (method.equals("GET") && vehicle != null && parts[2].equals("geopoints")) {
            return ok(vehicle.get("geoPoints"));
        }
        return error(404, "No such vehicle.");
    }

    private Reply passenger(Account account, String call, JsonObject body) {
        JsonObject booking = null;
        for (JsonObject each : account.bookings) {
            if (str(each, "bookingID").equals(str(body, "booking_id"))) {
                booking = each;
            }
        }
        JsonObject vehicle = booking == null || str(booking, "carNumber") == null ? null : vehicles.get(str(booking, "carNumber"));
        String driverNumber = vehicle == null ? null : str(vehicle, "driverNumber");
        switch (call) {
            case "preferred-drivers":
                return ok(preferredDrivers(account));
            case "preferred-driver-status": {
                JsonObject reply = new JsonObject();
                JsonObject status = new JsonObject();
                if (booking != null) {
                    String requested = str(booking, "reqDriverNo");
                    String bookingStatus = str(booking, "status");
                    String preferred;
                    if (requested == null || requested.isEmpty()) {
                        preferred = "UNASSIGNED";
                    } else if ("CANCELLED".equals(bookingStatus) || "NO_CAR_AVAILABLE".equals(bookingStatus)) {
                        preferred = "EXPIRED";
                    } else if (driverNumber == null) {
                        preferred = "OFFERED";
                    } else {
                        preferred = requested.equals(driverNumber) ? "ACCEPTED" : "RELEASED";
                    }
                    status.addProperty("booking_id", str(booking, "bookingID"));
                    status.addProperty("dispatch_driver_number", requested);
                    status.addProperty("preferred_status", preferred);
                }
                reply.add("preferred-driver-status", status);
                return ok(reply);
            }
            case "add-preferred-driver-by-booking-id":
                if (driverNumber == null || !drivers.containsKey(driverNumber)) {
                    return error(404, "This booking has no driver.");
                }
                account.preferredDrivers.remove(driverNumber);
                if (Boolean.parseBoolean(str(body, "add_driver"))) {
                    account.preferredDrivers.add(driverNumber);
                    account.preferredSince.put(driverNumber, new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
                }
                return ok(preferredDrivers(account));
            default:
                return error(404, "No such call.");
        }
    }

    private JsonObject preferredDrivers(Account account) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < account.preferredDrivers.size(); i++) {
            JsonObject driver = drivers.get(account.preferredDrivers.get(i)).deepCopy();
            driver.addProperty("user_id", String.valueOf(account.userId));
            driver.addProperty("priority_order", String.valueOf(i + 1));
            driver.addProperty("created_timestamp_utc", account.preferredSince.get(account.preferredDrivers.get(i)));
            list.add(driver);
        }
        JsonObject reply = new JsonObject();
        reply.add("preferred_drivers", list);
        return reply;
    }

    private static JsonObject carInfo(JsonObject vehicle) {
        JsonObject carInfo = new JsonObject();
        for (String key : new String[]{"carNumber", "type", "direction", "coords", "geoPoints"}) {
            carInfo.add(key, vehicle.get(key));
        }
        JsonObject reply = new JsonObject();
        reply.add("carInfo", carInfo);
        return reply;
    }

    private static double distance(JsonObject vehicle, double latitude, double longitude) {
        JsonObject coords = vehicle.getAsJsonObject("coords");
        return Math.hypot(coords.get("latitude").getAsDouble() - latitude, coords.get("longitude").getAsDouble() - longitude);
    }

    private void makeDefault(Account account, JsonObject card) {
        for (JsonObject each : account.cards) {
            each.addProperty("isDefault", each == card);
        }
    }

    /** The account whose email and password the request's headers give. */
    private Account signedIn(HttpExchange exchange) {
        String username = exchange.getRequestHeaders().getFirst("Username");
        Account account = username == null ? null : account(username);
        return account != null && account.password.equals(exchange.getRequestHeaders().getFirst("Password")) ? account : null;
    }

    private static String mask(String cardNumber) {
        return cardNumber.length() <= 4 ? cardNumber : "**** " + cardNumber.substring(cardNumber.length() - 4);
    }

    public static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
