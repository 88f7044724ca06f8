// Part of the stand-in for the app's backend server (see BackendStandIn.java).
package com.landavo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the backend stand-in (see BackendStandIn): the calls of the app's Retrofit services,
 * under "api/", "cabcharge/" and "mps/".
 */
class RestCalls implements BackendStandIn.Calls {

    /** The addresses the geocoder knows: place, number, street, suburb id, suburb, state, serviceable, fleet id, latitude, longitude. */
    private static final String[][] ADDRESSES = {
            {"Flinders Street Station", "", "Flinders St", "3000", "Melbourne", "VIC", "true", "1", "-37.8183", "144.9671"},
            {"", "120", "Collins St", "3000", "Melbourne", "VIC", "true", "1", "-37.8143", "144.9695"},
            {"", "100", "St Kilda Rd", "3006", "Southbank", "VIC", "true", "1", "-37.8226", "144.9689"},
            {"", "12", "Lygon St", "3053", "Carlton", "VIC", "true", "1", "-37.8030", "144.9668"},
            {"", "8", "Acland St", "3182", "St Kilda", "VIC", "true", "1", "-37.8676", "144.9770"},
            {"Melbourne Airport", "", "Departure Dr", "3045", "Melbourne Airport", "VIC", "true", "1", "-37.6690", "144.8410"},
            {"", "3", "Main St", "3340", "Bacchus Marsh", "VIC", "false", "1", "-37.6750", "144.4380"},
            {"", "1", "George St", "2000", "Sydney", "NSW", "true", "2", "-33.8610", "151.2080"},
            {"Adelaide Railway Station", "", "North Tce", "5000", "Adelaide", "SA", "true", "3", "-34.9210", "138.5960"},
            {"", "91", "King William St", "5000", "Adelaide", "SA", "true", "3", "-34.9255", "138.5999"},
            {"", "1", "Jetty Rd", "5045", "Glenelg", "SA", "true", "3", "-34.9806", "138.5135"},
    };

    /** Farthest a point may be from a known address to be geocoded, in km. */
    private static final double GEOCODE_RANGE_KM = 5;

    /** Car kind as the fare reply names it, flag fall and price per km in dollars. */
    private static final Object[][] TARIFF = {
            {"sedan", 4.20, 1.70}, {"limo", 15.00, 3.50}, {"suv", 6.00, 2.20}, {"MAXI", 6.00, 2.40},
            {"wagon", 5.00, 1.90}, {"wheelchair", 5.00, 1.80}, {"silverService", 10.00, 2.90},
    };

    private static final int POLYLINE_POINTS = 11;

    /** The addresses each user has posted, by user id, oldest first. */
    private final Map<Long, List<JsonObject>> postedAddresses = new HashMap<>();

    @Override
    public BackendStandIn.Reply serve(BackendStandIn backend, BackendStandIn.Request request) {
        String method = request.method;
        String path = request.path;
        String[] parts = request.parts;
        Map<String, String> query = request.query;

        if (method.equals("GET") && path.equals("api/address/reverse-geocode")) {
            double latitude = Double.parseDouble(query.get("latitude"));
            double longitude = Double.parseDouble(query.get("longitude"));
            String[] nearest = nearest(Arrays.asList(ADDRESSES), latitude, longitude);
            if (km(latitude, longitude, lat(nearest), lng(nearest)) > GEOCODE_RANGE_KM) {
                return backend.ok(failure("No address was found at this location."));
            }
            return backend.ok(success(address(nearest)));
        }
        if (method.equals("GET") && path.equals("api/address/search")) {
            List<String[]> matches = matching(query.get("query"));
            if (matches.isEmpty()) {
                return backend.ok(failure("No address matches \"" + query.get("query") + "\"."));
            }
            String bias = query.get("locationBias");
            String[] found = matches.get(0);
            if (Boolean.parseBoolean(query.get("hitGps")) && bias != null && !bias.isEmpty()) {
                String[] point = bias.split(",");
                found = nearest(matches, Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            }
            return backend.ok(success(address(found)));
        }
        if (method.equals("POST") && path.equals("api/fare/estimate")) {
            return backend.ok(success(fare(request.body)));
        }
        if (method.equals("GET") && path.equals("cabcharge/route/polyline")) {
            return backend.ok(polyline(query.get("origin"), query.get("destination")));
        }
        if (method.equals("PUT") && parts.length == 4 && parts[0].equals("mps") && parts[1].equals("users") && parts[3].equals("gpay-nonce")) {
            return putNonce(backend, parts[2], request.body);
        }

        if (!path.startsWith("api/address/") && !path.startsWith("api/bookings/")) {
            return null;
        }
        BackendStandIn.Account account = request.account;
        if (account == null) {
            return BackendStandIn.error(401, "Invalid username or password.");
        }
        List<JsonObject> posted = postedAddresses.computeIfAbsent(account.userId, id -> new ArrayList<>());
        // The pickups and destinations of the account's bookings, newest first, each place once and as an address, not a point.
        if (method.equals("GET") && path.equals("api/address/previous")) {
            Map<String, JsonObject> previous = new LinkedHashMap<>();
            for (JsonObject booking : account.bookings) {
                for (String ends : new String[]{"puLocations", "destLocations"}) {
                    for (JsonElement location : booking.has(ends) ? booking.getAsJsonArray(ends) : new JsonArray()) {
                        JsonObject address = location.getAsJsonObject().getAsJsonObject("address").deepCopy();
                        address.remove("addressPointID");
                        previous.putIfAbsent(address.get("geoPoint").toString(), address);
                    }
                }
            }
            JsonArray list = new JsonArray();
            previous.values().forEach(list::add);
            return backend.ok(list);
        }
        if (method.equals("GET") && path.equals("api/address/points")) {
            Map<Integer, JsonObject> points = new TreeMap<>();
            for (JsonObject address : posted) {
                points.put(address.get("addressPointID").getAsInt(), address);
            }
            JsonArray list = new JsonArray();
            points.values().forEach(list::add);
            return backend.ok(list);
        }
        if (method.equals("POST") && path.equals("api/address/points")) {
            JsonObject address = request.body.deepCopy();
            if (!address.has("addressDbId")) {
                address.addProperty("addressDbId", backend.ids.incrementAndGet());
            }
            posted.add(address);
            return backend.ok(success(address));
        }
        if (method.equals("GET") && parts.length == 4 && parts[3].equals("driver")) {
            return driverDetail(backend, account, parts[2]);
        }
        return BackendStandIn.error(404, "No such call: " + method + " " + path);
    }

    /** The addresses whose text holds every word of the query. */
    private static List<String[]> matching(String query) {
        List<String[]> matches = new ArrayList<>();
        String[] words = query.trim().toLowerCase().split("[\\s,]+");
        for (String[] row : ADDRESSES) {
            String text = (row[0] + " " + row[1] + " " + row[2] + " " + row[4] + " " + row[5]).toLowerCase();
            boolean all = !query.trim().isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                matches.add(row);
            }
        }
        return matches;
    }

    private static String[] nearest(List<String[]> rows, double latitude, double longitude) {
        String[] nearest = rows.get(0);
        for (String[] row : rows) {
            if (km(latitude, longitude, lat(row), lng(row)) < km(latitude, longitude, lat(nearest), lng(nearest))) {
                nearest = row;
            }
        }
        return nearest;
    }

    /** A row of the table as a BccAddress; its id is its place in the table. */
    private static JsonObject address(String[] row) {
        long id = Arrays.asList(ADDRESSES).indexOf(row) + 1;
        JsonObject geoPoint = new JsonObject();
        geoPoint.addProperty("latitude", lat(row));
        geoPoint.addProperty("longitude", lng(row));
        JsonObject suburb = new JsonObject();
        suburb.addProperty("id", Integer.parseInt(row[3]));
        suburb.addProperty("name", row[4]);
        suburb.addProperty("state", row[5]);
        suburb.addProperty("isServiceable", Boolean.parseBoolean(row[6]));
        JsonObject street = new JsonObject();
        street.addProperty("id", id);
        street.addProperty("name", row[2]);
        JsonObject address = new JsonObject();
        address.add("geoPoint", geoPoint);
        address.add("suburb", suburb);
        address.add("street", street);
        JsonObject place = new JsonObject();
        place.addProperty("id", row[0].isEmpty() ? 0 : id);
        if (!row[0].isEmpty()) {
            place.addProperty("name", row[0]);
        }
        address.add("place", place);
        address.addProperty("number", row[1]);
        address.addProperty("unit", "");
        address.addProperty("addressDbId", id);
        address.addProperty("fleetId", Integer.parseInt(row[7]));
        return address;
    }

    /** A price range for each car kind, from the straight-line distance of the trip. */
    private static JsonObject fare(JsonObject request) {
        double km = km(request.get("puLat").getAsDouble(), request.get("puLng").getAsDouble(),
                request.get("destLat").getAsDouble(), request.get("destLng").getAsDouble());
        JsonObject fares = new JsonObject();
        for (Object[] kind : TARIFF) {
            double price = price((String) kind[0], km);
            JsonObject range = new JsonObject();
            range.addProperty("range", "$" + Math.round(price) + " - $" + (long) Math.ceil(price * 1.2));
            fares.add((String) kind[0], range);
        }
        JsonObject result = new JsonObject();
        result.add("fare", fares);
        return result;
    }

    /** The price in dollars of a trip of km in a car kind or type ("MAXI", "SILVER_SERVICE"); sedan's for one the tariff does not name. */
    static double price(String car, double km) {
        Object[] tariff = TARIFF[0];
        for (Object[] kind : TARIFF) {
            if (car.replace("_", "").toLowerCase().contains(((String) kind[0]).toLowerCase())) {
                tariff = kind;
            }
        }
        return (Double) tariff[1] + (Double) tariff[2] * km;
    }

    /** Evenly spaced points on the straight line from origin to destination. */
    private static JsonObject polyline(String origin, String destination) {
        String[] from = origin.split(",");
        String[] to = destination.split(",");
        double fromLat = Double.parseDouble(from[0]);
        double fromLng = Double.parseDouble(from[1]);
        double toLat = Double.parseDouble(to[0]);
        double toLng = Double.parseDouble(to[1]);
        JsonArray points = new JsonArray();
        for (int i = 0; i < POLYLINE_POINTS; i++) {
            double share = i / (double) (POLYLINE_POINTS - 1);
            JsonObject point = new JsonObject();
            point.addProperty("latitude", fromLat + (toLat - fromLat) * share);
            point.addProperty("longitude", fromLng + (toLng - fromLng) * share);
            points.add(point);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("polyline", points);
        return reply;
    }

    private static BackendStandIn.Reply putNonce(BackendStandIn backend, String userId, JsonObject card) {
        String nonce = BackendStandIn.str(card, "nonce");
        if (nonce == null || nonce.isEmpty()) {
            return BackendStandIn.error(400, "The Google Pay nonce is required.");
        }
        for (BackendStandIn.Account account : backend.accounts.values()) {
            if (String.valueOf(account.userId).equals(userId)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("cardId", backend.addCard(account, "GPAY", nonce, "Google Pay", null, false));
                return backend.ok(reply);
            }
        }
        return BackendStandIn.error(404, "No such user.");
    }

    private static BackendStandIn.Reply driverDetail(BackendStandIn backend, BackendStandIn.Account account, String bookingId) {
        for (JsonObject booking : account.bookings) {
            if (BackendStandIn.str(booking, "bookingID").equals(bookingId)) {
                String carNumber = BackendStandIn.str(booking, "carNumber");
                JsonObject vehicle = carNumber == null ? null : backend.vehicles.get(carNumber);
                JsonObject driver = vehicle == null ? null : backend.drivers.get(BackendStandIn.str(vehicle, "driverNumber"));
                if (driver == null) {
                    return BackendStandIn.error(404, "This booking has no driver yet.");
                }
                JsonObject detail = new JsonObject();
                detail.add("displayName", driver.get("driver_name"));
                return backend.ok(detail);
            }
        }
        return BackendStandIn.error(404, "No such booking.");
    }

    private static JsonObject success(JsonObject result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("result", result);
        return reply;
    }

    private static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        return reply;
    }

    private static double lat(String[] row) {
        return Double.parseDouble(row[8]);
    }

    private static double lng(String[] row) {
        return Double.parseDouble(row[9]);
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
