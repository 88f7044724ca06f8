package com.landavo.api.ro;

import com.landavo.api.global.CarType;
import com.landavo.api.global.Condition;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.base.V3GeoPoint;
import com.landavo.api.newmodels.getaddress.GeoPoint;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A booking as it is created on the home screen and as the server returns it. The defaults keep
 * the screens that read a booking before its detail has loaded (status polls, onMapReady) away
 * from null: strings are "", lists are empty, pickupGeoPoint exists with null coordinates and the
 * status is NOT_DISPATCHED.
 */
public class BccBooking {
    public long bookingID;
    public long dispatchBookingID;
    public int dispatchSystemID;
    public int fleetID;
    /** The requested driver's number, "" for none. */
    public String reqDriverNo = "";
    public DispatchStatus status = DispatchStatus.NOT_DISPATCHED;
    public String displayStatus = "";
    public String carNumber = "";
    public CarType carType;
    public TimeMode timeMode;
    /** The time the cab is wanted; for NEXT_AVAILABLE the time the booking was made. */
    public GregorianCalendar pickupTime = new GregorianCalendar();
    /** Its coordinates are boxed: null until the server has sent them. */
    public V3GeoPoint pickupGeoPoint = new V3GeoPoint();
    /** The car's last position, null until a car is assigned. */
    public GeoPoint vehicleGeoPoint;
    public long dispatchInSec;
    public long delayInSec;
    public ArrayList<BccLocation> puLocations = new ArrayList<>();
    public ArrayList<BccLocation> destLocations = new ArrayList<>();
    public String contactName;
    public String contactPhone;
    /** The card paid with, "" or null for cash. */
    public String paymentCardId = "";
    public String deviceData = "";
    public String buildFlavour;
    /** 0 while the passenger has not rated the driver. */
    public int driverRating;
    /** The fare in cents. */
    public int total;

    public BccBooking() {
    }

    /**
     * The conditions the car type asks for: the condition of the same name (WAGON, LIMO,
     * ONE_WHEELCHAIR...) and, for a MAXI, the seat condition for the first pickup's passenger
     * count (1-11). TAXI and ANY ask for nothing.
     */
    public List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<>();
        if (carType == null) {
            return conditions;
        }
        for (Condition condition : Condition.values()) {
            if (condition.name().equals(carType.name())) {
                conditions.add(condition);
            }
        }
        if (carType == CarType.MAXI && !puLocations.isEmpty() && puLocations.get(0) != null) {
            Condition seats = seatCondition(puLocations.get(0).pax);
            if (seats != null) {
                conditions.add(seats);
            }
        }
        return conditions;
    }

    private static Condition seatCondition(int pax) {
        switch (pax) {
            case 1: return Condition.ONE_SEATER;
            case 2: return Condition.TWO_SEATER;
            case 3: return Condition.THREE_SEATER;
            case 4: return Condition.FOUR_SEATER;
            case 5: return Condition.FIVE_SEATER;
            case 6: return Condition.SIX_SEATER;
            case 7: return Condition.SEVEN_SEATER;
            case 8: return Condition.EIGHT_SEATER;
            case 9: return Condition.NINE_SEATER;
            case 10: return Condition.TEN_SEATER;
            case 11: return Condition.ELEVEN_SEATER;
            default: return null;
        }
    }

    /**
     * True when the booking can be sent: see getError.
     */
    public boolean isValid() {
        return getError().isEmpty();
    }

    /**
     * What is missing for the booking to be sent, "" when nothing is: a pickup location with an
     * address, a car type, a time mode, and a pickup time when the time is specific.
     */
    public String getError() {
        if (puLocations == null || puLocations.isEmpty() || puLocations.get(0) == null
                || puLocations.get(0).address == null) {
            return "Please enter a pickup address.";
        }
        if (carType == null) {
            return "Please select a car type.";
        }
        if (timeMode == null) {
            return "Please select a pickup time.";
        }
        if (timeMode == TimeMode.SPECIFIC_TIME && pickupTime == null) {
            return "Please select a pickup time.";
        }
        return "";
    }
}
