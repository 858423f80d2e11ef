package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu map SDK's MKOLSearchRecord: an offline map package offered for a city or
 * province (size in bytes, cityType 1 for a province with child cities, 2 for a city). The
 * stand-in's MKOfflineMap also notes the province and the places of interest of a city.
 */
public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int cityType;
	public int size;
	public ArrayList<MKOLSearchRecord> childCities;
	final String province;
	int places;

	MKOLSearchRecord(int cityID, String cityName, int cityType, String province) {
		this.cityID = cityID;
		this.cityName = cityName;
		this.cityType = cityType;
		this.province = province;
	}
}
