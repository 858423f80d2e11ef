/*
 * Keeps the app-wide last known position and address in static fields. They are filled either from
 * a Baidu location fix or from raw coordinates, and saved to and restored from SharedPreferences.
 * Both setLBSData overloads accept a fix only when no time is stored yet or the new timestamp is
 * not older, and only when latitude and longitude are both at least 1. Each accepted fix sets
 * CommonState.locationChange and fires onLocationChangeEvent.
 */
package nortador.map;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;
import nortador.frame.config.CommonState;

/**
 * 全局地图配置
 */
public class MapConfig {
	
	/**
	 * Called with a null argument after every accepted fix; null means no callback is made.
	 */
	public static INotifyEvent onLocationChangeEvent = null;
	
	public static LatLng getLatLng(){		
		// Any coordinate below 1, including the 0.0 defaults before a fix or restore, counts as no
		// position.
		if ((latitude<1) || (longitude<1)) {
			return null;
		}
		return new LatLng(latitude,longitude);
	}
	
	private static void doLocationChange() {
		CommonState.locationChange = true;
		if (onLocationChangeEvent != null) {
			onLocationChangeEvent.exec(null);
		}
	}
	
	public static double latitude = 0.0d;
	public static double longitude = 0.0d;
	public static double altitude = 0.0d;
	public static long time = 0l;
	/**
	 * 定位精度
	 */
	public static int accuracy = 999999;
	/**
	 * LBS 数据来源 0:没有 1:GSP 2:网络
	 */
	public static int lbssrc = 0;
	
	/**
	 * 
	 * @param location
	 * @param point
	 */
	public static void setLBSData(BDLocation location,MPoint point) {
		// Location type 61 marks the source as 1, and 65 to 68 or 161 mark it as 2; any other type
		// returns here and leaves every field untouched.
		switch (location.getLocType()) {
		case 61:
			lbssrc = 1;
			break;
		case 65:
			case 66:
			case 67:
			case 68:
			case 161:
				lbssrc = 2;
				break;
				default:
					return;
		}
		
		long t = (DateHelper.StrToDate(location.getTime(), "yyyy-MM-dd kk:mm:ss")).getTime();
		double lat = point.getLatitude();
		double lng = point.getLongitude();
		// Out-of-order fixes are dropped: with time 1000 stored, t 900 is ignored, while 1000 or
		// later is taken.
		if ((time<=0) || (t>=time)) {
			if ((lat<1) || (lng<1)) {
				return;
			}
			latitude = lat;
			longitude = lng;
			altitude = location.getAltitude();
			accuracy = (int)location.getRadius();
			time = t;
			// Address fields are replaced only when both province and city are present, so a fix
			// without them keeps the previous address.
			if (!TextUtils.isEmpty(location.getProvince()) && !TextUtils.isEmpty(location.getCity())) {
				province = location.getProvince();
				city = location.getCity();
				county = location.getDistrict();
				street = location.getStreet();
				address = location.getAddrStr();
			}
			doLocationChange();
		}
	}
	
	public static void setLBSData(double lat,double lng,long t,int acc,double alt) {
		if ((time<=0) || (t>=time)) {
			if ((lat<1) || (lng<1)) {
				return;
			}
			latitude = lat;
			longitude = lng;
			time = t;
			accuracy = acc;
			altitude = alt;
			// Raw coordinates are always recorded as source 1.
			lbssrc = 1;
			
			doLocationChange();
		}
	}
	
	/**
	 * 省.市.县.街道
	 */
	public static String province;
	public static String city;
	public static String county;
	public static String street;
	
	public static String address;
	
	public static String DevKey = null;
	
	/**
	 * Restores only what saveState writes, so altitude and lbssrc keep their current values;
	 * coordinates come back at float precision.
	 */
	public static void readState(SharedPreferences cfg){
		latitude = cfg.getFloat("lat", 0f);
		longitude = cfg.getFloat("lng", 0f);
		time = cfg.getLong("time", 0l);
		province = cfg.getString("province", "");
		city = cfg.getString("city", "");
		county = cfg.getString("county", "");
		street = cfg.getString("street", "");
		address = cfg.getString("address", "");		
		accuracy = cfg.getInt("accuracy", 0);
	}

	public static void saveState(SharedPreferences.Editor edit){
		edit.putFloat("lat", (float)latitude);
		edit.putFloat("lng", (float)longitude);
		edit.putLong("time", time);
		edit.putString("province", province);
		edit.putString("city", city);
		edit.putString("county", county);
		edit.putString("street", street);
		edit.putString("address", address);
		edit.putInt("accuracy", accuracy);
	}
}
