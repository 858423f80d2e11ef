package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's PoiNearbySearchOption: what a nearby search looks for (one or
 * more comma-separated keywords), around which point, within which radius (metres), and which page
 * of the answer (pageNum from 0, pageCapacity POIs a page).
 */
public class PoiNearbySearchOption {
	LatLng location;
	String keyword;
	int radius = 1000;
	int pageCapacity = 10;
	int pageNum = 0;

	public PoiNearbySearchOption location(LatLng location) {
		this.location = location;
		return this;
	}

	public PoiNearbySearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public PoiNearbySearchOption radius(int radius) {
		this.radius = radius;
		return this;
	}

	public PoiNearbySearchOption pageCapacity(int pageCapacity) {
		this.pageCapacity = pageCapacity;
		return this;
	}

	public PoiNearbySearchOption pageNum(int pageNum) {
		this.pageNum = pageNum;
		return this;
	}
}
