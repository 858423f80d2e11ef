/*
 * Static wrapper that runs GPS locating through YxdLocation and keeps the latest fix for the rest
 * of the app. startGps stores the follow flag, registers OnLocationChange as the location
 * callback, initializes YxdLocation and starts GPS, then seeds lastloc with whatever fix
 * YxdLocation already holds. Each non-null callback re-reads YxdLocation's location, pauses GPS
 * unless follow is on, pushes the fix into MapConfig and caches it in lastloc. The getters read
 * lastloc and return zeros while no fix has been cached.
 */
package nortador.lbs;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import nortador.frame.base.INotifyEvent;
import nortador.map.MapConfig;

/**
 * GPS定位类.
 * 
 * <br>
 * 封装YxdLocation类。
 * 
 */
public final class GPS {

    /**
     * 日志标签.
     */
    protected static final String TAG = GPS.class.getName();

    /**
     * 初始化GPS服务.
     * 
     * @param context
     *            系统Context.
     * 
     */
    private static void init(final Context context) {
        // The callback is registered before initialization and start, so the first fix delivered
        // after StartGPS already reaches OnLocationChange.
        YxdLocation.setOnLocationChanged(new OnLocationChange(context));
        YxdLocation.InitLocaction(context);
    }

    /**
     * GPS的定位的点是否跟随地图视图保持始终处于地图视图的中.
     * 
     */
    private static boolean gpsFollow = false;

    /**
     * 设置GPS的定位的点是否跟随地图视图保持始终处于地图视图的中.
     * 
     * @param value
     *            <li>true 跟随.
     *            <li>false 不跟随.
     */
    public static void setGpsFollow(final boolean value) {
        gpsFollow = value;
    }

    /**
     * 获取GPS的定位的点是否跟随地图视图保持始终处于地图视图的中.
     * 
     * @return <li>true 跟随.
     *         <li>false 不跟随.
     */
    public static boolean isGpsFollow() {
        return gpsFollow;
    }

    /**
     * 返回GPS是否在定位中.
     * 
     * @return boolean.
     *         <li><b>true</b> 是.
     *         <li><b>false</b> 否.
     */
    public static boolean isGpsing() {
        // Gps is only created by YxdLocation.InitLocaction, so this reports false until startGps
        // has run; after that it is true while the GPS has not timed out.
        if (YxdLocation.Gps == null)
            return false;

        return !YxdLocation.Gps.isLocTimeOut();
    }

    /**
     * 上一次的GPS位置.
     * 
     */
    private static Location lastloc = null;

    /**
     * .获得当前位置的移动速度.
     * 
     * @return float 移动速度, 单位是米/秒.
     */
    public static float getSpeed() {
        // Before the first fix this returns 0, so a zero speed does not tell apart standing still
        // and having no fix.
        return (lastloc == null ? 0 : lastloc.getSpeed());
    }

    /**
     * .获得当前位置.
     * 
     * @return {@link Location }
     */
    public static Location getLocation() {
        return lastloc;
    }

    /**
     * .获得当前位置纬度.
     * 
     * @return double
     */
    public static double getLatitude() {
        return (lastloc == null ? 0.0 : lastloc.getLatitude());
    }

    /**
     * .获得当前位置经度.
     * 
     * @return double
     */
    public static double getLongitude() {
        return (lastloc == null ? 0.0 : lastloc.getLongitude());
    }

    /**
     * .获得当前方向.
     * 
     * @return double
     */
    public static double getBearing() {
        return (lastloc == null ? 0.0 : lastloc.getBearing());
    }

    /**
     * .获取当前GPS定位时间.
     * 
     * @return long 时间戳.
     */
    public static long getTime() {
        return (lastloc == null ? 0 : lastloc.getTime());
    }

    /**
     * 启动GPS定位.
     * 
     * @param context
     *            系统Context.
     * @param gpsFollow
     *            boolean定位点是否跟随定位视图窗口.
     */
    public static void startGps(final Context context, final boolean gpsFollow) {
        setGpsFollow(gpsFollow);
        init(context);
        YxdLocation.StartGPS();
        // This may still be null if YxdLocation holds no fix yet; lastloc then stays null until
        // the first callback, and the getters keep returning zeros.
        lastloc = YxdLocation.getLocation();
    }

    /**
     * 停止GPS定位.
     * 
     */
    public static void stopGps() {
        // lastloc is kept, so the getters go on returning the last fix after a stop.
        YxdLocation.PasueGPS();
    }

    /**
     * 位置改变刷新.
     * 
     */
    private static class OnLocationChange implements INotifyEvent {

        /**
         * @param context
         *            系统Context.
         */
        public OnLocationChange(final Context context) {
        }

        /**
         * @param sender
         *            定位结果.
         */
        @Override
        public void exec(final Object sender) {
            // YxdLocation passes null when no valid Location arrived, and such calls are ignored;
            // the fix itself is re-read from YxdLocation rather than taken from sender.
            if (sender != null) {
                Location loc = YxdLocation.getLocation();
                if (loc != null) {
                    // With follow off, GPS works in single-shot mode: the first fix pauses it.
                    // With follow on, updates keep coming.
                    if (!GPS.gpsFollow)
                        YxdLocation.PasueGPS();
                    // The accuracy is truncated to an int before it is stored.
                    MapConfig.setLBSData(
                            loc.getLatitude(), loc.getLongitude(),
                            loc.getTime(),
                            (int) loc.getAccuracy(), loc.getAltitude());
                }
                if (loc != null)
                    lastloc = loc;

                Log.d(TAG, "GPS.setOnLocationChanged.");
            }
        }
    }
}
