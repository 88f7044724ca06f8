package com.landavo.base.v5.activity.booking.homescreen;

import com.landavo.api.global.CarType;

/**
 * A car type offered on the home screen with its estimated fare range; "-" until an estimate
 * arrives.
 */
public class VehicleType {

    public CarType carType;
    public String fare = "-";

    public VehicleType(CarType carType) {
        this.carType = carType;
    }
}
