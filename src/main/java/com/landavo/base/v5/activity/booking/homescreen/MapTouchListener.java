package com.landavo.base.v5.activity.booking.homescreen;

/**
 * What the user does to the map: a finger goes down (MapTouched, MapUnSettled), lifts
 * (MapReleased), and the camera comes to rest afterwards (MapSettled).
 */
public interface MapTouchListener {

    void MapTouched();

    void MapSettled();

    void MapUnSettled();

    void MapReleased();
}
