/*
 * Adds live positioning to the map screen. onCreate takes the shared MapLocation, installs a
 * listener that draws each fix and passes it to onLocationChanged, starts location, and shows the
 * last stored MapConfig position. The mode decides whether updates go on: FOLLOWING keeps
 * requesting and recentres the map on every fix, while other modes stop after one fix.
 */
package nortador.map;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

/**
 * 百度基站基类
 *
 */
public abstract class MapLocationBase extends MapBase {

	public MapLocation lbs = null;
	
	@Override
	protected void onDestroy() {
		// With lbs dropped, a late callback returns false, which stops the client.
		if (null != lbs) {
			lbs.stopLocation();
			lbs = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		lbs = MapLocation.getInstance(this, true);
		lbs.setOnLocationListenner(new MapLocation.OnLocationListenner() {
			
			@Override
			public boolean onLocationChange(final Location loc, MPoint point) {
				//位置变化
				if ((lbs == null) || (loc == null)) {
					return false;
				} else {
					setLBSPoint(loc.getLatitude(),loc.getLongitude(),loc.getAccuracy(),loc.getBearing());
					onLocationChanged(loc);
					return (mCurrentMode == MyLocationConfiguration.LocationMode.FOLLOWING);
				}
			}
		});
		changeLocationMode();
		this.setBasestationVisible(true);
		// Shows the stored position at once, with direction 100; setLBSPoint ignores it if nothing
		// valid was stored.
		setLBSPoint(MapConfig.latitude, MapConfig.longitude, MapConfig.accuracy, 100);
	}
	
	/**
	 * 位置变化
	 * @param loc
	 */
	protected abstract void onLocationChanged(Location loc);
	/**
	 * 设置定位坐标
	 * @param lat 纬度
	 * @param lng 经度
	 * @param accuracy 精度
	 * @param direction 方向
	 */
	protected void setLBSPoint(double lat,double lng,float accuracy,float direction) {
		
		// Coordinates below 1 are treated as no fix, as in MapConfig.
		if ((lat<1) || (lng<1)) {
			return;
		}
		if ((mBaiduMap != null) && (lbs != null)) {
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(accuracy)
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(direction).latitude(lat)
					.longitude(lng).build();
			// 设置定位数据
			mBaiduMap.setMyLocationData(locData);
			
			// The map recentres on the first fix, since MapLocation clears isFirstLoc only after
			// this listener runs, and on every fix while in FOLLOWING mode.
			if (lbs.isFirstLoc
					|| (mCurrentMode == MyLocationConfiguration.LocationMode.FOLLOWING)) {
				LatLng ll = new LatLng(lat,
						lng);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}
	}
	/**
	 * 定位模式
	 * 锁定地图位置移动时跟随移动 
	 */
	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	/**
	 * 设置定位模式
	 */
	private void changeLocationMode() {
		// Without a map nothing starts, so location updates begin only once mBaiduMap exists.
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
			if (lbs != null) {
				lbs.startLocation();
			}
		}
	}

	@Override
	protected void onClickBasestation(View v) {
		startLocation();
		// This Location may be up to 60 seconds old, because getLocation reuses a cached fix; the
		// new request updates the marker later through the listener.
		Location loc = getLocation();
		if (null != loc) {
			setCenter(new LatLng(loc.getLatitude(), loc.getLongitude()),true);
		}
	}
	@Override
	protected void onClickLocation(View v) {
		setCenter(getPopupPosition(), true);
		showPopup();
	}
	/**
	 * 开始定位
	 */
	public void startLocation() {
		
		// Needs lbs, which is set from onCreate until onDestroy.
		lbs.startLocation();
		lbs.requestLocation(false);
	}
	/**
	 * 停止定位
	 */
	public void stopLocation() {
		lbs.stopLocation();
	}
	
	public Location getLocation() {
		return lbs.getLocation();
	}
	/**
	 * 获取定位模式
	 * @return 
	 */
	public MyLocationConfiguration.LocationMode getLocationMode() {
		return mCurrentMode;
	}
	/**
	 * 设置定位模式
	 * @param mode 
	 */
	public void setLocationMode(MyLocationConfiguration.LocationMode mode) {
		mCurrentMode = mode;
		changeLocationMode();
	}
}
