package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption: whether satellite fixes may be used,
 * the coordinate type asked for, the report period (milliseconds; below 1000 means one report per
 * start or request) and whether the address is wanted.
 */
public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;
	boolean isNeedAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
