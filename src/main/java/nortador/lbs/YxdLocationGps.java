/*
 * Wraps LocationManager to keep the most recent fix from the best provider meeting a
 * fine-accuracy, low-power criteria. openGPSLocation first removes any earlier listener, then
 * registers a new one that stores each fix in mobileLocation and passes it to the optional
 * INotifyEvent callback; disabling the provider clears the fix and passes null. isLocTimeOut
 * reports whether the stored fix is missing or older than a limit, so getLocation is non-null only
 * after a successful openGPSLocation and at least one fix.
 */
package nortador.lbs;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;

/// <summary>GPS定位信息</summary>
public class YxdLocationGps {

	private LocationManager locManager;
	private LocationListener mListener;
	private Location mobileLocation;
	private INotifyEvent CallBack_LocationChanged = null;
	
	public Context context;

	/// <summary>GPS定位信息对象</summary>
	public YxdLocationGps(Context pContext) {
		context = pContext;
	}

	/// <summary> GPS位置信息更新 </summary>
	public boolean isLocTimeOut(){
		// Uses a 60-second limit.
		return isLocTimeOut(60);
	}
	/// <summary> GPS位置信息更新 </summary>
	public boolean isLocTimeOut(int tmOut){
		//定位对象为空;或者超过tmOut秒没有更新过位置，认为GPS模块出错,返回true
		return (mobileLocation == null || DateHelper.getDateSecond(System.currentTimeMillis(), mobileLocation.getTime()) > tmOut);
	}

	/// <summary> 获取GPS的设置状态，是否已打开 </summary>
	public boolean getGPSSettings() {
		// Looked up lazily, so this method can be called before openGPSLocation.
		if(locManager == null)
			locManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	/// <summary> 打开GPS位置设定设置 </summary>
	public void openGPSSettings() {
		try {  
			  context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));  
		} catch (Exception e) {  
		  e.printStackTrace();  
		}
	}
	
	/// <summary>是否已启动gps定位，并取回坐标</summary>
	public boolean openGPSLocation(INotifyEvent onLocationChanged){
		CallBack_LocationChanged = onLocationChanged;
		return openGPSLocation();
	}

	/// <summary>是否已启动gps定位，并取回坐标</summary>
	public boolean openGPSLocation() {
		try {
			// Removing the previous listener first keeps at most one listener registered by this
			// object when opening repeatedly.
			closeGPSLocation();
			if(context != null){
				if(locManager == null)
					locManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				// 判断GPS模块是否开启
				if (!getGPSSettings()){ 
					return false;
				}else{ 
					mListener = new LocationListener() {
						/**
						 * 当某个位置提供者的状态发生改变时
						 */
						public void onStatusChanged(String provider, int status,
								Bundle extras) {
						}

						/** provider被enable时触发此函数，比如GPS被打开 */
						public void onProviderEnabled(String provider) {
						}

						/** provider被disable时触发此函数，比如GPS被关闭 */
						public void onProviderDisabled(String provider) {
							// Clearing the fix makes isLocTimeOut report true until a new fix
							// arrives.
							mobileLocation = null;
							if (CallBack_LocationChanged != null)
								CallBack_LocationChanged.exec(null); // null means location disabled
						}

						/** 当坐标改变时触发此函数 */
						public void onLocationChanged(Location location) {
							mobileLocation = location;
							if (CallBack_LocationChanged != null)
								CallBack_LocationChanged.exec(location);
						}
					};
														
					// 设置定位的规则 
					Criteria locationCriteria = new Criteria(); 
					locationCriteria.setAccuracy(Criteria.ACCURACY_FINE); // 精确 
					locationCriteria.setAltitudeRequired(true); 
					locationCriteria.setBearingRequired(true); 
					locationCriteria.setCostAllowed(true); 
					locationCriteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗 
					// 获取最佳服务对象 
					String provider = locManager.getBestProvider(locationCriteria, true); 
					// Asks for updates at least every 2000 ms with no minimum distance; a null
					// provider from getBestProvider throws and the method returns false.
					locManager.requestLocationUpdates(provider, 2000, 0, mListener);
					return true;
				}
			}			
		} catch (Exception ex) {
			// 权限或接口不支持
			return false;
		}
		return false;
	}

	public void closeGPSLocation() {
		// Does nothing before the first successful openGPSLocation, since no listener exists yet.
		if (locManager != null && mListener != null)
			locManager.removeUpdates(mListener);
	}

	/// <summary>返回当前位置</summary>
	public Location getLocation() {
		return mobileLocation;
	}

	public INotifyEvent getOnLocationChanged() {
		return CallBack_LocationChanged;
	}

	public void setOnLocationChanged(INotifyEvent value) {
		CallBack_LocationChanged = value;		
	}

}
