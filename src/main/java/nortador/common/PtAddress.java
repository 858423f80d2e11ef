/*
 * Plain holder for a reverse-geocoded address as filled by Common.getAddress, plus the queried
 * latitude and longitude.
 */
package nortador.common;

public final class PtAddress {
	public String province;
	public String city;
	public String district;
	public String address;
	public String street;
	public String street_number;
	/**
	 * 城市代码
	 */
	public int citycode;
	
	/**
	 * 纬度
	 */
	public double lat;
	/**
	 * 经度
	 */
	public double lng;
}
