package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu map SDK's MKOLSearchRecord: an offline map package offered for a city or
 * province (size in bytes, cityType 1 for a province with child cities). The stand-in offers none.
 */
public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int cityType;
	public int size;
	public ArrayList<MKOLSearchRecord> childCities;
}
