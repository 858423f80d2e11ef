package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's PoiInfo: one point of interest found by a search (from the
 * stand-in's place table).
 */
public class PoiInfo {
	public String name;
	public String address;
	public String city;
	public String phoneNum;
	public LatLng location;
}
