package com.landavo.base.v5.global;

import com.landavo.base.v5.lib.map.Route;

/**
 * A route found for one vehicle, and whether following it in time needs more than the speed limit.
 */
public class RouteWithVehicleID {
    public String vehicleID;
    public Route mRoute;
    public boolean exceedSpeed;
}
