/*
 * Wraps one Baidu LocationClient in a process-wide instance that asks for a fix every 10 seconds.
 * Each fix becomes an Android Location and an MPoint, and new fixes are copied into MapConfig.
 * getInstance creates or reuses the instance and reapplies the client options, and startLocation
 * starts the client. Each callback then decides, through the registered OnLocationListenner,
 * whether to keep requesting or stop. The isRequest flag and the lastReqLoc timestamp keep
 * requests from overlapping.
 */
package nortador.map;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MyLocationConfiguration;

import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;

/**
 * 自定义基站
 */
public class MapLocation {
	private Context context = null;
	
	/**
	 * 获取实例
	 * @param context
	 * @param useGps 是否使用GPS
	 * @return
	 */
	public static MapLocation getInstance(Context context,boolean useGps) {
		// Only one instance exists; a later call swaps in the new context and reapplies the
		// options, which registers the listener again.
		if (mInstance == null) {
			mInstance = new MapLocation(context);
		} else {
			mInstance.context = context;
		}
		try {
			mInstance.mUseGps = useGps;
			mInstance.initSvr(useGps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mInstance;
	}
	
	public Context getContext(){
		return context;
	}
	
	private static MapLocation mInstance = null;
	// 定位相关
	protected long lastReqLoc = 0;
	protected MyLocationListenner myListener = new MyLocationListenner();
	protected LocationClient mLocClient = null;
	/**
	 * 锁定地图位置移动时跟随移动 ,FOLLOWING 定位跟随态，NORMAL 定位态，COMPASS 罗盘态
	 */
	protected MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	protected BitmapDescriptor mCurrentMarker;
	protected Location lastLocation = null;
	private BDLocation location = null;
	private boolean mUseGps = true;
	private MPoint point = null;
	
	private OnLocationListenner onLocationListenner = null;
	
	private MapLocation(Context context) {
		this.context = context;
	}

	private MapLocation(Context context,boolean useGps) {
		this.context = context;
	}
	
	/**
	 * The client is created once, on the application context, and reused; later calls only
	 * re-register the listener and replace its options.
	 */
	private void initSvr(boolean useGps) {
		if (null == this.context) {
			return;
		}
		if (mLocClient == null) {
			try {
				mLocClient = new LocationClient(MCommon.getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(useGps);// 是否打开GPS
		option.setCoorType("bd09ll");// 返回经纬度
		option.setScanSpan(10000);// 定位周期10秒
		option.setIsNeedAddress(true);//返回地址信息
		mLocClient.setLocOption(option);
	}
	
	public void setUseGps(boolean useGps) {
		if (useGps != mUseGps) {
			mUseGps = useGps;
			initSvr(mUseGps);
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation locInfo) {
			if (MapLocation.this == null) {
				mInstance = null;
				return;
			}
			isRequest = false;
			if (locInfo == null) {
				return;
			}
			boolean mustStop = false;
			// Compared by reference: the same BDLocation object delivered again is not copied into
			// MapConfig.
			boolean isNotChange = (locInfo == location);
			location = locInfo;
			point = new MPoint(locInfo.getLatitude(), locInfo.getLongitude());

			// A listener that returns false stops the client; with no listener, the client stops
			// while the mode is NORMAL, the mode it starts in.
			if (onLocationListenner != null) {
				lastLocation = BDLocationToLocation(location);
				mustStop = !onLocationListenner.onLocationChange(lastLocation, point);
			} else {
				mustStop = (mCurrentMode == MyLocationConfiguration.LocationMode.NORMAL);
			}
			if (mustStop) {
				stopLocation();
			} else {
				// To keep fixes coming, another request goes out only when more than 5000 has
				// elapsed since lastReqLoc, as measured by DateHelper.getDateMillSecond.
				if (DateHelper.getDateMillSecond(lastReqLoc, System.currentTimeMillis()) > 5000) {
					mRequestLocation();
				}
			}
			if (!isNotChange) {
				setMapConfig(location);
			}

			// Cleared after the listener runs, so the listener still sees isFirstLoc as true
			// during the first fix.
			isFirstLoc = false;
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	public boolean isRequest = false;
	public boolean isFirstLoc = true;

	/**
	 * 开始百度定位
	 * @return 
	 */
	public boolean startLocation() {
		boolean ret = true;
		// Creates the client with GPS on when none exists yet; the result is false only if the
		// client could not be created.
		if (mLocClient == null) {
			initSvr(true);
		}
		if (mLocClient != null) {
			mLocClient.registerLocationListener(myListener);
			mLocClient.start();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 停止百度定位
	 */
	public void stopLocation() {
		try {
			isRequest = false;
			if (mLocClient != null) {
				mLocClient.stop();
			}

		} catch (Exception e) {
			Log.d(getClass().getName(), "stopLocation error. " + e.getMessage());
		}
	}

	private final void mRequestLocation() {
		// isRequest blocks a second request until a fix arrives, stopLocation runs, or
		// requestLocation finds the pending request older than 10 seconds.
		if ((mLocClient != null) && !isRequest) {
			isRequest = true;
			if (mLocClient != null) {
				mLocClient.start();
				mLocClient.requestLocation();
			}
			lastReqLoc = System.currentTimeMillis();
		}
	}

	public void requestLocation() {
		requestLocation(true);
	}

	public void requestLocation(boolean showMsg) {
		if (isRequest) {
			// Clears a request left pending for more than 10*1000, so a lost callback cannot block
			// requests for good.
			if (DateHelper.getDateMillSecond(lastReqLoc, System.currentTimeMillis())>10*1000) {
				isRequest = false;
			}
		}
		mRequestLocation();
		if (showMsg) {
			try {
				MCommon.Hint(context, "正在定位……");
			} catch (Exception e) {
			}
		}
	}
	
	public BDLocation getBDLocation() {
		return getBDLocation(this.context);
	}
	
	/**
	 * Returns the cached fix, or the client's last known location when no fix has arrived yet, and
	 * in both cases also sends a new request with the hint message; null when neither exists.
	 */
	public BDLocation getBDLocation(Context context) {
		BDLocation result = null;
		if (location != null) {
			requestLocation();
			result = location;
		} else if (mLocClient != null) {
			requestLocation();
			result = mLocClient.getLastKnownLocation();
		}
		return result;
	}
	
	public static Location BDLocationToLocation(BDLocation loc) {
		if (loc == null) {
			return null;
		}
		Location l = new Location("baidu");
		l.setAccuracy(loc.getRadius());
		l.setAltitude(loc.getAltitude());
		l.setLatitude(loc.getLatitude());
		l.setLongitude(loc.getLongitude());
		// Speed is copied, but bearing is not set.
		l.setSpeed(loc.getSpeed());
		l.setTime((DateHelper.StrToDate(loc.getTime(), "yyyy-MM-dd kk:mm:ss")).getTime());
		return l;
	}
	
	public Location getLocation() {
		// Refreshes when nothing is cached or the cached fix time is more than 60 seconds behind
		// the device clock; for example, a fix stamped 61 seconds ago is replaced.
		if ((lastLocation == null) || (System.currentTimeMillis() - lastLocation.getTime())>(60*1000)) {
			lastLocation = BDLocationToLocation(getBDLocation(this.context));
		}
		return lastLocation;
	}
	
	public Location getLocation(Context context) {
		// Unlike getLocation(), this overload refreshes only when nothing is cached, so the result
		// may be of any age.
		if (lastLocation == null) {
			lastLocation = BDLocationToLocation(getBDLocation(context));
		}
		return lastLocation;
	}

	public MPoint getPoint() {
		return point;
	}

	/**
	 * 设置位置变化监听器
	 * @param listener
	 */
	public void setOnLocationListenner(OnLocationListenner listener) {
		onLocationListenner = listener;
		// Clearing the listener also stops location updates.
		if (listener == null) {
			stopLocation();
		}
	}
	/**
	 * 位置变化监听器
	 */
	public interface OnLocationListenner {
		public boolean onLocationChange(Location location,MPoint point);
	}
	
	/**
	 * Uses the point field set by the latest callback, not one derived from the argument.
	 */
	public final void setMapConfig(BDLocation location) {
		MapConfig.setLBSData(location, point);
	}
}
