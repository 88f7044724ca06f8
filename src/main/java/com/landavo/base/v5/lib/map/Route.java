package com.landavo.base.v5.lib.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A road route from the directions service: its points from start to end, its length in metres
 * and its driving time in seconds.
 */
public class Route {
	public List<LatLng> points;
	private final int distance;
	private final int duration;

	public Route(List<LatLng> points, int distance, int duration) {
		this.points = points;
		this.distance = distance;
		this.duration = duration;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}
}
