package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's CoordinateConverter. The map and location stand-ins all work in
 * the host's own coordinates, so converting returns the point it is given.
 */
public class CoordinateConverter {

	public enum CoordType {
		GPS,
		COMMON
	}

	private LatLng source;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng point) {
		source = point;
		return this;
	}

	public LatLng convert() {
		return source;
	}
}
