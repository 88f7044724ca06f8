/*
 * Builds org.json objects from cards, bookings and ratings for the server, with one public method
 * per kind. serializeBooking hands both stop lists to serializeLocations, which nests
 * serializeAddress and serializeGeoPoint, so every stop and address has the same shape. Enums go
 * out by name(), and nested parts come back as null when absent. Because JSONObject.put drops a
 * key whose value is null, missing fields are left out of the JSON rather than sent as JSON null.
 * No state is kept, and each method may throw JSONException from put.
 */
package com.landavo.api.converter;

import com.landavo.api.global.Condition;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BookingRating;
import com.landavo.api.ro.Card;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the app's objects into the JSON that the server takes.
 */
public class Serializer {

    /**
     * Copies the card fields one to one. The two enum fields are sent by name(), so CardType.VISA
     * goes out as "VISA", and a null enum leaves its key out.
     */
    public static JSONObject serializeCard(Card card) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cardId", card.cardId);
        json.put("cardName", card.cardName);
        json.put("cardNumber", card.cardNumber);
        json.put("cardType", card.cardType == null ? null : card.cardType.name());
        json.put("securityOption", card.securityOption == null ? null : card.securityOption.name());
        json.put("isDefault", card.isDefault);
        json.put("expiryMonth", card.expiryMonth);
        json.put("expiryYear", card.expiryYear);
        return json;
    }

    /** A new booking: its stops, payment, time and car, with the conditions its car type asks for as ids. */
    public static JSONObject serializeBooking(BccBooking booking) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("contactName", booking.contactName);
        json.put("contactPhone", booking.contactPhone);
        // Pickup and destination lists share serializeLocations, so each becomes a JSON array with
        // one object per stop, in iteration order.
        json.put("puLocations", serializeLocations(booking.puLocations));
        json.put("destLocations", serializeLocations(booking.destLocations));
        json.put("paymentCardId", booking.paymentCardId);
        json.put("deviceData", booking.deviceData);
        json.put("timeMode", booking.timeMode == null ? null : booking.timeMode.name());
        // A null pickupTime leaves the key out. Otherwise it is written in DB_DATE_TIME_FORMAT in
        // the calendar's own time zone, which LibUtilities.dateFormat sets.
        json.put("pickupTime", booking.pickupTime == null ? null : LibUtilities.dateFormat(booking.pickupTime, LibUtilities.DB_DATE_TIME_FORMAT));
        json.put("carType", booking.carType == null ? null : booking.carType.name());
        JSONArray conditions = new JSONArray();
        // Conditions go out as their numeric server ids, not their names: FOUR_SEATER becomes 104
        // and WAGON becomes 4. With no conditions, an empty array is still sent.
        for (Condition condition : booking.getConditions()) {
            conditions.put(condition.id);
        }
        json.put("conditions", conditions);
        json.put("buildFlavour", booking.buildFlavour);
        json.put("reqDriverNo", booking.reqDriverNo);
        json.put("fleetID", booking.fleetID);
        return json;
    }

    /**
     * Sends only the booking id and the two ratings.
     */
    public static JSONObject serializeRating(BookingRating rating) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bookingID", rating.bookingID);
        json.put("driverRating", rating.driverRating);
        json.put("carRating", rating.carRating);
        return json;
    }

    private static JSONArray serializeLocations(Iterable<BccLocation> locations) throws JSONException {
        JSONArray list = new JSONArray();
        for (BccLocation location : locations) {
            JSONObject json = new JSONObject();
            // The nested address object is built only when the address is present; a null address
            // drops the key.
            json.put("address", location.address == null ? null : serializeAddress(location.address));
            json.put("geoPoint", serializeGeoPoint(location.geoPoint));
            json.put("customerName", location.customerName);
            json.put("customerEmail", location.customerEmail);
            json.put("customerPhone", location.customerPhone);
            json.put("locationType", location.locationType == null ? null : location.locationType.name());
            json.put("pax", location.pax);
            json.put("remark", location.remark);
            list.put(json);
        }
        return list;
    }

    /**
     * Suburb, place and street become nested objects only when set. The plain fields follow and,
     * as elsewhere, drop out when null.
     */
    private static JSONObject serializeAddress(BccAddress address) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("geoPoint", serializeGeoPoint(address.geoPoint));
        if (address.suburb != null) {
            JSONObject suburb = new JSONObject();
            suburb.put("id", address.suburb.id);
            suburb.put("name", address.suburb.name);
            suburb.put("state", address.suburb.state);
            suburb.put("isServiceable", address.suburb.isServiceable);
            json.put("suburb", suburb);
        }
        if (address.place != null) {
            // put returns the same JSONObject, so the chain builds the id and name pair in one
            // expression.
            json.put("place", new JSONObject().put("id", address.place.id).put("name", address.place.name));
        }
        if (address.street != null) {
            json.put("street", new JSONObject().put("id", address.street.id).put("name", address.street.name));
        }
        json.put("number", address.number);
        json.put("unit", address.unit);
        json.put("name", address.name);
        json.put("addressPointID", address.addressPointID);
        json.put("addressDbId", address.addressDbId);
        json.put("fleetId", address.fleetId);
        return json;
    }

    private static JSONObject serializeGeoPoint(GeoPoint point) throws JSONException {
        // Returns null for a missing point, which the caller's put then turns into an absent key.
        return point == null ? null : new JSONObject().put("latitude", point.latitude).put("longitude", point.longitude);
    }
}
