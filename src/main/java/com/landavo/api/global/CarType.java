/*
 * Car kinds for a booking. Serializer sends name(), such as "PRIVATE_HIRE", while display holds
 * the label shown to people, "Private Hire".
 */
package com.landavo.api.global;

public enum CarType {
    ANY("Any"),
    TAXI("Taxi"),
    SEDAN("Sedan"),
    WAGON("Wagon"),
    MAXI("Maxi"),
    SUV("SUV"),
    LIMO("Limo"),
    SCOOTER("Scooter"),
    PRIVATE_HIRE("Private Hire"),
    ONE_WHEELCHAIR("One Wheelchair"),
    TWO_WHEELCHAIRS("Two Wheelchairs"),
    SILVER_SERVICE("Silver Service");

    public final String display;

    CarType(String display) {
        this.display = display;
    }
}
