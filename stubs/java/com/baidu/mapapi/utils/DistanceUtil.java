package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's DistanceUtil: the great-circle (haversine) distance on a sphere
 * of the Earth's mean radius.
 */
public class DistanceUtil {
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * @return the distance in metres, or -1 when a point is missing
	 */
	public static double getDistance(LatLng p1, LatLng p2) {
		if (p1 == null || p2 == null) {
			return -1;
		}
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(p2.longitude - p1.longitude);
		double sLat = Math.sin(dLat / 2);
		double sLng = Math.sin(dLng / 2);
		double h = sLat * sLat + Math.cos(lat1) * Math.cos(lat2) * sLng * sLng;
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
