package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one location report of a LocationClient. The
 * locType tells its kind: 61 a satellite (GPS) fix, 161 a network fix, 62 no location could be
 * had. time is "yyyy-MM-dd HH:mm:ss", radius the accuracy in metres, speed in km/h; province,
 * city, district and addrStr describe the area of the fix (null when unknown).
 */
public class BDLocation {
	int locType;
	double latitude;
	double longitude;
	double altitude;
	float radius;
	float speed;
	String time;
	String province;
	String city;
	String district;
	String street;
	String addrStr;

	BDLocation() {
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getSpeed() {
		return speed;
	}

	public String getTime() {
		return time;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
