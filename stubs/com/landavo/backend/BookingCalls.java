// Part of the stand-in for the app's backend server (see BackendStandIn.java).
package com.landavo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Part of the backend stand-in (see BackendStandIn): bookings (made, dispatched to the nearest free
 * vehicle that fits, tracked, rated, cancelled), the suburbs' features and car conditions, subsidy
 * schemes, reverse geocoding against the seeded suburbs, and a directions service that drives a
 * straight line between two points.
 */
class BookingCalls implements BackendStandIn.Calls {

    /** A future booking is dispatched this long before its pickup time. */
    private static final long DISPATCH_LEAD_SEC = 15 * 60;
    /** Average driving speed of the directions service, in metres a second (40 km/h). */
    private static final double DRIVING_SPEED = 40 / 3.6;

    /** A suburb the service knows: id, name, state, centre, fleet, its app features and its cars' condition ids. */
    static class Suburb {
        final int id;
        final String name;
        final String state;
        final double latitude;
        final double longitude;
        final int fleetId;
        final List<String> features;
        final List<Integer> conditions;

        Suburb(int id, String name, String state, double latitude, double longitude, int fleetId, List<String> features, List<Integer> conditions) {
            this.id = id;
            this.name = name;
            this.state = state;
            this.latitude = latitude;
            this.longitude = longitude;
            this.fleetId = fleetId;
            this.features = features;
            this.conditions = conditions;
        }
    }

    private static final List<Integer> CITY_CONDITIONS = Arrays.asList(101, 102, 103, 104, 105, 16, 17, 18, 19, 20, 21, 1, 2, 3, 4, 6, 8, 9, 10);

    static final List<Suburb> SUBURBS = Arrays.asList(
            new Suburb(3000, "Melbourne", "VIC", -37.8136, 144.9631, 1, Arrays.asList("PaymentV2", "myDriver"), CITY_CONDITIONS),
            new Suburb(3141, "South Yarra", "VIC", -37.8390, 144.9920, 1, Arrays.asList("PaymentV2", "myDriver"), Arrays.asList(101, 102, 103, 104, 1, 4, 9)),
            new Suburb(2000, "Sydney", "NSW", -33.8688, 151.2093, 2, Arrays.asList("PaymentV2"), CITY_CONDITIONS),
            new Suburb(5000, "Adelaide", "SA", -34.9285, 138.6007, 3, Arrays.asList("PaymentV2"), Arrays.asList(101, 102, 103, 104, 1, 2, 4, 7, 9)),
            new Suburb(2600, "Canberra", "ACT", -35.2809, 149.1300, 4, Arrays.<String>asList(), Arrays.asList(101, 102, 103, 104, 4, 9)),
            new Suburb(4217, "Surfers Paradise", "QLD", -28.0027, 153.4300, 5, Arrays.asList("PaymentV2", "myDriver"), Arrays.asList(101, 102, 103, 104, 105, 16, 17, 1, 3, 4, 5, 9, 10)));

    /** Taxi subsidy schemes: id, name, state, whether the app takes them. */
    private static final Object[][] SUBSIDY_SCHEMES = {
            {1, "Multi Purpose Taxi Program", "VIC", true},
            {2, "Taxi Transport Subsidy Scheme", "NSW", true},
            {3, "South Australian Transport Subsidy Scheme", "SA", true},
            {4, "ACT Taxi Subsidy Scheme", "ACT", false},
            {5, "Taxi Subsidy Scheme", "QLD", true}};

    private static final List<String> WAITING = Arrays.asList("NOT_DISPATCHED", "DISPATCHING", "ACKNOWLEDGED", "ASSIGNED", "REJECT", "RECALL");
    private static final List<String> ON_TRIP = Arrays.asList("ACCEPTED", "PICKED_UP");

    @Override
    public BackendStandIn.Reply serve(BackendStandIn backend, BackendStandIn.Request request) {
        String[] parts = request.parts;
        if (request.method.equals("GET") && request.path.equals("maps/api/directions/json")) {
            return directions(backend, request);
        }
        if (!parts[0].equals("booking") || request.path.equals("booking/summary")) {
            return null;
        }
        if (request.method.equals("GET") && parts.length == 4 && parts[1].equals("suburbs")) {
            Suburb suburb = suburb(Integer.parseInt(parts[2]));
            JsonArray list = new JsonArray();
            if (parts[3].equals("features") && suburb != null) {
                for (String feature : suburb.features) {
                    JsonObject json = new JsonObject();
                    json.addProperty("name", feature);
                    list.add(json);
                }
            } else if (parts[3].equals("conditions") && suburb != null) {
                suburb.conditions.forEach(list::add);
            }
            return backend.ok(list);
        }
        if (request.method.equals("GET") && request.path.equals("booking/subsidy-schemes")) {
            JsonArray list = new JsonArray();
            for (Object[] scheme : SUBSIDY_SCHEMES) {
                JsonObject json = new JsonObject();
                json.addProperty("schemeId", (Integer) scheme[0]);
                json.addProperty("name", (String) scheme[1]);
                json.addProperty("state", (String) scheme[2]);
                json.addProperty("isEnabled", (Boolean) scheme[3]);
                list.add(json);
            }
            return backend.ok(list);
        }
        if (request.method.equals("GET") && request.path.equals("booking/reverse-geocode")) {
            return backend.ok(reverseGeocode(Double.parseDouble(request.query.get("latitude")), Double.parseDouble(request.query.get("longitude"))));
        }

        BackendStandIn.Account account = request.account;
        if (account == null) {
            return BackendStandIn.error(401, "Username or password incorrect.");
        }
        if (request.method.equals("POST") && parts.length == 1) {
            return create(backend, account, request.body);
        }
        JsonObject booking = null;
        for (JsonObject each : account.bookings) {
            if (parts.length > 1 && BackendStandIn.str(each, "bookingID").equals(parts[1])) {
                booking = each;
            }
        }
        if (booking == null) {
            return BackendStandIn.error(404, "The requested bookings not found.");
        }
        dispatchIfDue(backend, booking);
        String call = request.method + " " + (parts.length > 2 ? parts[2] : "");
        String status = BackendStandIn.str(booking, "status");
        switch (call) {
            case "GET ":
                return backend.ok(detail(backend, booking));
            case "GET status":
                return backend.ok(status(backend, booking));
            case "GET driver": {
                JsonObject driver = driver(backend, booking);
                if (driver == null) {
                    return BackendStandIn.error(404, "No driver has taken this booking yet.");
                }
                JsonObject reply = new JsonObject();
                reply.add("displayName", driver.get("driver_name"));
                return backend.ok(reply);
            }
            case "GET pax-connect-phone": {
                if (ON_TRIP.contains(status) && !booking.has("paxConnectPhone")) {
                    booking.addProperty("paxConnectPhone", String.format("+61 3 9%03d %04d", backend.ids.incrementAndGet() % 1000, booking.get("bookingID").getAsLong() % 10000));
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("phoneNumber", ON_TRIP.contains(status) ? BackendStandIn.str(booking, "paxConnectPhone") : "");
                return backend.ok(reply);
            }
            case "PUT notes": {
                JsonArray pickups = booking.getAsJsonArray("puLocations");
                if (pickups == null || pickups.size() == 0) {
                    return BackendStandIn.error(400, "This booking has no pickup to add notes to.");
                }
                pickups.get(0).getAsJsonObject().add("remark", request.body.get("notes"));
                return backend.ok(new JsonObject());
            }
            case "POST rating": {
                int driverRating = request.body.get("driverRating").getAsInt();
                int carRating = request.body.get("carRating").getAsInt();
                if (!"COMPLETED".equals(status)) {
                    return BackendStandIn.error(409, "Only a completed trip can be rated.");
                }
                if (driverRating < 1 || driverRating > 5 || carRating < 1 || carRating > 5) {
                    return BackendStandIn.error(400, "Ratings go from 1 to 5.");
                }
                booking.addProperty("driverRating", driverRating);
                return backend.ok(new JsonObject());
            }
            case "POST wrong-pickup":
                if (!"PICKED_UP".equals(status)) {
                    return BackendStandIn.error(409, "Only a booking that has been picked up can be reported as a wrong pickup.");
                }
                booking.addProperty("status", "CANCELLED");
                return backend.ok(new JsonObject());
            case "DELETE ":
                if (!WAITING.contains(status) && !"ACCEPTED".equals(status)) {
                    return BackendStandIn.error(409, "This booking can no longer be cancelled.");
                }
                booking.addProperty("status", "CANCELLED");
                return backend.ok(new JsonObject());
            default:
                return BackendStandIn.error(404, "No such call: " + request.method + " " + request.path);
        }
    }

    private BackendStandIn.Reply create(BackendStandIn backend, BackendStandIn.Account account, JsonObject body) {
        JsonArray pickups = body.getAsJsonArray("puLocations");
        JsonObject pickup = pickups == null || pickups.size() == 0 ? null : pickups.get(0).getAsJsonObject();
        JsonObject address = pickup == null || !pickup.has("address") ? null : pickup.getAsJsonObject("address");
        if (address == null || !address.has("geoPoint")) {
            return BackendStandIn.error(400, "Please enter a pickup address.");
        }
        if (BackendStandIn.str(body, "carType") == null || BackendStandIn.str(body, "timeMode") == null) {
            return BackendStandIn.error(400, "Please select a car type and a pickup time.");
        }
        String cardId = BackendStandIn.str(body, "paymentCardId");
        if (cardId != null && !cardId.isEmpty()) {
            JsonObject card = null;
            for (JsonObject each : account.cards) {
                if (BackendStandIn.str(each, "cardId").equals(cardId)) {
                    card = each;
                }
            }
            if (card == null) {
                return BackendStandIn.error(400, "The selected payment card was not found.");
            }
            if (card.get("isBlocked").getAsBoolean()) {
                return BackendStandIn.error(400, "The selected payment card is blocked.");
            }
        }
        long now = System.currentTimeMillis() / 1000;
        long pickupTime = "SPECIFIC_TIME".equals(BackendStandIn.str(body, "timeMode")) ? seconds(BackendStandIn.str(body, "pickupTime")) : now;
        if (pickupTime < now - 60) {
            return BackendStandIn.error(400, "The pickup time has passed.");
        }

        long bookingId = backend.addBooking(account, "NOT_DISPATCHED", null);
        JsonObject booking = account.bookings.get(0);
        for (String key : new String[]{"contactName", "contactPhone", "puLocations", "destLocations", "paymentCardId", "timeMode", "carType", "conditions", "reqDriverNo", "fleetID"}) {
            booking.add(key, body.get(key));
        }
        booking.addProperty("dispatchBookingID", bookingId + 500000);
        booking.addProperty("pickupTimeSec", pickupTime);
        booking.addProperty("dispatchAtSec", pickupTime - DISPATCH_LEAD_SEC);
        booking.add("pickupGeoPoint", address.get("geoPoint"));
        booking.addProperty("driverRating", 0);
        dispatchIfDue(backend, booking);
        return backend.ok(status(backend, booking));
    }

    /**
     * A booking waiting for its time is dispatched once the time has come: to the nearest vehicle
     * of its car type (any type for ANY and TAXI), driven by the requested driver if there is one,
     * that is not on another trip. With none it ends as NO_CAR_AVAILABLE.
     */
    private void dispatchIfDue(BackendStandIn backend, JsonObject booking) {
        if (!"NOT_DISPATCHED".equals(BackendStandIn.str(booking, "status")) || !booking.has("dispatchAtSec")
                || booking.get("dispatchAtSec").getAsLong() > System.currentTimeMillis() / 1000) {
            return;
        }
        String carType = BackendStandIn.str(booking, "carType");
        String driverNumber = BackendStandIn.str(booking, "reqDriverNo");
        JsonObject pickup = booking.getAsJsonObject("pickupGeoPoint");
        JsonObject nearest = null;
        for (JsonObject vehicle : backend.vehicles.values()) {
            boolean fits = carType.equals("ANY") || carType.equals("TAXI") || BackendStandIn.str(vehicle, "type").replace(' ', '_').equalsIgnoreCase(carType);
            boolean driver = driverNumber == null || driverNumber.isEmpty() || driverNumber.equals(BackendStandIn.str(vehicle, "driverNumber"));
            if (fits && driver && !onTrip(backend, BackendStandIn.str(vehicle, "carNumber"))
                    && (nearest == null || metres(vehicle.getAsJsonObject("coords"), pickup) < metres(nearest.getAsJsonObject("coords"), pickup))) {
                nearest = vehicle;
            }
        }
        if (nearest == null) {
            booking.addProperty("status", "NO_CAR_AVAILABLE");
            return;
        }
        booking.addProperty("status", "ACCEPTED");
        booking.add("carNumber", nearest.get("carNumber"));
        booking.addProperty("dispatchSystemID", Integer.parseInt(BackendStandIn.str(nearest, "dispatchSystemId")));
    }

    private static boolean onTrip(BackendStandIn backend, String carNumber) {
        for (BackendStandIn.Account account : backend.accounts.values()) {
            for (JsonObject booking : account.bookings) {
                if (carNumber.equals(BackendStandIn.str(booking, "carNumber")) && ON_TRIP.contains(BackendStandIn.str(booking, "status"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject driver(BackendStandIn backend, JsonObject booking) {
        String carNumber = BackendStandIn.str(booking, "carNumber");
        JsonObject vehicle = carNumber == null ? null : backend.vehicles.get(carNumber);
        return vehicle == null ? null : backend.drivers.get(BackendStandIn.str(vehicle, "driverNumber"));
    }

    /** The booking as it was made, with its ids, its status now and where its car is; a completed trip with its total in cents, by the fare rule (RestCalls.price). */
    private static JsonObject detail(BackendStandIn backend, JsonObject booking) {
        JsonObject detail = status(backend, booking);
        for (String key : new String[]{"contactName", "contactPhone", "puLocations", "destLocations", "paymentCardId", "timeMode", "carType", "driverRating"}) {
            if (booking.has(key)) {
                detail.add(key, booking.get(key));
            }
        }
        detail.add("reqDriverNo", booking.get("reqDriverNo"));
        JsonArray destinations = booking.getAsJsonArray("destLocations");
        if ("COMPLETED".equals(BackendStandIn.str(booking, "status")) && destinations != null && destinations.size() > 0) {
            JsonObject from = booking.getAsJsonArray("puLocations").get(0).getAsJsonObject().getAsJsonObject("address");
            JsonObject to = destinations.get(0).getAsJsonObject().getAsJsonObject("address");
            double km = metres(from.getAsJsonObject("geoPoint"), to.getAsJsonObject("geoPoint")) / 1000;
            detail.addProperty("total", Math.round(100 * RestCalls.price(BackendStandIn.str(booking, "carType"), km)));
        }
        if (booking.has("pickupTimeSec")) {
            detail.addProperty("pickupTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(booking.get("pickupTimeSec").getAsLong() * 1000)));
        }
        return detail;
    }

    private static JsonObject status(BackendStandIn backend, JsonObject booking) {
        long now = System.currentTimeMillis() / 1000;
        String status = BackendStandIn.str(booking, "status");
        JsonObject reply = new JsonObject();
        for (String key : new String[]{"bookingID", "dispatchBookingID", "dispatchSystemID", "fleetID", "status", "carNumber", "pickupGeoPoint"}) {
            if (booking.has(key)) {
                reply.add(key, booking.get(key));
            }
        }
        reply.add("reqdriverNumber", booking.get("reqDriverNo"));
        reply.addProperty("displayStatus", displayStatus(status));
        String carNumber = BackendStandIn.str(booking, "carNumber");
        if (carNumber != null && backend.vehicles.containsKey(carNumber) && ON_TRIP.contains(status)) {
            reply.add("vehicleGeoPoint", backend.vehicles.get(carNumber).get("coords"));
        }
        if (booking.has("dispatchAtSec")) {
            reply.addProperty("dispatchInSec", Math.max(0, booking.get("dispatchAtSec").getAsLong() - now));
            reply.addProperty("delayInSec", WAITING.contains(status) ? Math.max(0, now - booking.get("pickupTimeSec").getAsLong()) : 0);
        }
        return reply;
    }

    private static String displayStatus(String status) {
        switch (status) {
            case "NOT_DISPATCHED":
                return "Booking scheduled";
            case "ACCEPTED":
                return "Your cab is on its way";
            case "PICKED_UP":
                return "On your way";
            case "COMPLETED":
                return "Trip completed";
            case "CANCELLED":
                return "Booking cancelled";
            case "NO_CAR_AVAILABLE":
                return "No cab is available";
            default:
                return WAITING.contains(status) ? "Finding you a cab" : status;
        }
    }

    /** The address at a point: the point, in the nearest known suburb. */
    private static JsonObject reverseGeocode(double latitude, double longitude) {
        JsonObject point = point(latitude, longitude);
        Suburb nearest = SUBURBS.get(0);
        for (Suburb suburb : SUBURBS) {
            if (metres(point(suburb.latitude, suburb.longitude), point) < metres(point(nearest.latitude, nearest.longitude), point)) {
                nearest = suburb;
            }
        }
        JsonObject suburb = new JsonObject();
        suburb.addProperty("id", nearest.id);
        suburb.addProperty("name", nearest.name);
        suburb.addProperty("state", nearest.state);
        suburb.addProperty("isServiceable", true);
        JsonObject address = new JsonObject();
        address.add("geoPoint", point);
        address.add("suburb", suburb);
        address.addProperty("fleetId", nearest.fleetId);
        return address;
    }

    private static Suburb suburb(int id) {
        for (Suburb suburb : SUBURBS) {
            if (suburb.id == id) {
                return suburb;
            }
        }
        return null;
    }

    /**
     * A directions reply for a straight drive from origin to destination ("lat,lng" each): a point
     * about every 50 metres, driven at DRIVING_SPEED.
     */
    private static BackendStandIn.Reply directions(BackendStandIn backend, BackendStandIn.Request request) {
        // Unlike the Google Directions API, which routes along roads and also accepts addresses or
        // place ids as origin and destination, this stub takes only "lat,lng" pairs and answers
        // with a single straight-line route, ignoring every other query parameter such as mode,
        // waypoints or alternatives.
        JsonObject reply = new JsonObject();
        String origin = request.query.get("origin");
        String destination = request.query.get("destination");
        // Google also answers a missing origin or destination with INVALID_REQUEST, but here an
        // origin or destination without a comma, such as a plain address that Google would
        // geocode, lands here too.
        if (origin == null || destination == null || !origin.contains(",") || !destination.contains(",")) {
            reply.addProperty("status", "INVALID_REQUEST");
            return backend.ok(reply);
        }
        JsonObject from = point(Double.parseDouble(origin.split(",")[0]), Double.parseDouble(origin.split(",")[1]));
        JsonObject to = point(Double.parseDouble(destination.split(",")[0]), Double.parseDouble(destination.split(",")[1]));
        double metres = metres(from, to);
        // Google's overview polyline follows the roads, while this one is a straight line of at
        // most 51 evenly spaced points. For example, 1200 m gives round(24) = 24 steps and 25
        // points, and 10 km is capped at 50 steps.
        int steps = (int) Math.max(1, Math.min(50, Math.round(metres / 50)));
        double[][] points = new double[steps + 1][];
        for (int i = 0; i <= steps; i++) {
            points[i] = new double[]{lerp(from, to, "latitude", i, steps), lerp(from, to, "longitude", i, steps)};
        }
        JsonObject leg = new JsonObject();
        // Google gives each leg's distance and duration as both text and value, plus addresses and
        // turn-by-turn steps. This stub gives only the numeric values, and the duration comes from
        // the constant DRIVING_SPEED rather than from traffic or road speeds.
        leg.add("distance", value((int) Math.round(metres)));
        leg.add("duration", value((int) Math.round(metres / DRIVING_SPEED)));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(points));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        JsonArray routes = new JsonArray();
        routes.add(route);
        reply.add("routes", routes);
        reply.addProperty("status", "OK");
        return backend.ok(reply);
    }

    private static JsonElement value(int value) {
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        return json;
    }

    private static double lerp(JsonObject from, JsonObject to, String key, int i, int steps) {
        double a = from.get(key).getAsDouble();
        return a + (to.get(key).getAsDouble() - a) * i / steps;
    }

    /** The encoded polyline format: 1e-5 degree steps, 5 bits a character. */
    private static String encode(double[][] points) {
        StringBuilder text = new StringBuilder();
        long[] last = new long[2];
        for (double[] point : points) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(point[i] * 1e5);
                long delta = value - last[i];
                last[i] = value;
                delta = delta < 0 ? ~(delta << 1) : delta << 1;
                while (delta >= 0x20) {
                    text.append((char) ((0x20 | (delta & 0x1f)) + 63));
                    delta >>= 5;
                }
                text.append((char) (delta + 63));
            }
        }
        return text.toString();
    }

    private static JsonObject point(double latitude, double longitude) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", latitude);
        point.addProperty("longitude", longitude);
        return point;
    }

    /** Great-circle distance between two {latitude, longitude} objects. */
    private static double metres(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long seconds(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(dateTime).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("pickupTime must be a date and time");
        }
    }
}
