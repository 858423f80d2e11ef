/*
 * Network and cell-tower locating built on a shared static MapLocation together with YxdLocation's
 * GPS and cell data. init creates or rebinds the lbs instance, and baseLocation starts it.
 * getLocation builds a YxdSyncExecObj whose execproc polls lbs for a fix and stores an
 * LBSLocationItem in obj.result, and whose CallBack hands that result to the caller; both run
 * through PtExecBase.ExecuteRequest. getCityName answers from MapConfig when existLocation says
 * the cached data is fresh, and otherwise starts locating and waits for getLocation. getNetType,
 * getLBSInfo and getDeviceInfo format network, cell and location data as text, mostly with
 * HTML-like markup for display.
 */
package nortador.lbs;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;

import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.MLog;
import nortador.map.MapConfig;
import nortador.map.MapLocation;

/**
 * LBS定位服务.
 * 
 * <br>
 * 封装YxdLocation类。
 * 
 */
public class LBS {

    /**
     * 日志标签.
     */
    protected static final String TAG = LBS.class.getName();

    /**
     * 初始化标识.
     */
    private static boolean isInit = false;

    /**
     * 百度LBS定位服务.
     */
    public static MapLocation lbs = null;

    /**
     * 初始化LBS服务.
     * 
     * @param context
     *            系统Context.
     * 
     */
    private static void init(final Context context) {
        // The instance is recreated when it was never initialized, is missing, or is bound to a
        // different context. A null context skips all of this and leaves lbs unchanged, even if it
        // is still null.
        if ((!isInit ||
                lbs == null ||
                lbs.getContext() != context) &&
                context != null) {
            lbs = MapLocation.getInstance(context, true);

            // Cell data is refreshed only when YxdLocation has already created its base-station
            // object.
            if (YxdLocation.BaseStation != null)
                YxdLocation.BaseStation.refresh();
            isInit = true;
        }
    }

    /**
     * 百度LBS定位基站和WIFI.
     * 
     * @param context
     *            系统Context。
     * @return boolean
     *         <li>true 启动定位成功。
     *         <li>false 启动定位失败。
     * 
     */
    public static boolean baseLocation(final Context context) {
        boolean result = false;

        try {
            init(context);
            // Any exception, including one raised inside init, is logged and reported as false.
            result = lbs.startLocation();
        } catch (Exception e) {
            MLog.e("LBS", "baseLocation. " + e.getMessage());
        }

        return result;
    }

    /**
     * 停止LBS定位.
     * 
     * @param context
     *            系统Context。
     */
    public static void stopLocation(final Context context) {
        // The context is not used here; nothing happens if no instance was created.
        if (lbs != null)
            lbs.stopLocation();
    }

    /**
     * 检查当前是否存在LBS有效的位置数据，短于5分钟的数据有效.
     * 
     * @return boolean
     *         <li>true 有效。
     *         <li>false 无效。
     */
    public static boolean existLocation() {

        // Zero and negative coordinates both count as no data. Age is limited to 5*60*1000 =
        // 300000 ms, so a MapConfig.time from 4 minutes ago (240000 ms) passes and one from 6
        // minutes ago does not. A city name must also be present.
        return (lbs != null &&
                MapConfig.latitude > 0D &&
                MapConfig.longitude > 0D &&
                System.currentTimeMillis() - MapConfig.time < (5 * 60 * 1000l) &&
                !TextUtils.isEmpty(MapConfig.city));
    }

    /**
     * 异步获取当前地址所在的城市名称.
     * 
     * @param context
     *            系统Context。
     * @param callback
     *            结果回调事件。
     * 
     */
    public static void getCityName(final Context context,
            final INotifyEvent callback) {

        // With a null callback or context nothing happens at all, and the callback is never
        // called.
        if (callback != null && context != null) {

            // A fresh cached city is delivered synchronously, on the caller's thread.
            if (existLocation())
                callback.exec(MapConfig.city);
            else {
                // Locating is started first so that the polling in getLocation can pick up a new
                // fix; the start result is ignored.
                baseLocation(context);

                getLocation(context, new INotifyEvent() {
                    @Override
                    public void exec(final Object sender) {
                        // getLocation passes null when it found no usable fix, and the code then
                        // falls back to MapConfig.city, which may be empty or old. The exact class
                        // check means a subclass instance would also take the fallback.
                        if (sender != null &&
                                sender.getClass() == LBSLocationItem.class) {
                            LBSLocationItem his = (LBSLocationItem) sender;

                            callback.exec(his.city);
                        } else
                            callback.exec(MapConfig.city);
                    }
                });
            }
        }
    }

    /**
     * LBS位置对象.
     * 
     * <br>
     * 封装LBS位置相关属性.
     * 
     */
    public static class LBSLocationItem {

        /**
         * 定位时间.
         */
        public long lbstime;
        /**
         * GPS纬度.
         */
        public double lat;
        /**
         * GPS经度.
         */
        public double lng;
        /**
         * 城市.
         */
        public String city;
        /**
         * 省份信息.
         */
        public String province;
        /**
         * 所在区域名称.
         */
        public String county;
    }

    /**
     * 获取当前位置信息.
     * 
     * @param context
     *            系统Context.
     * @param callback
     *            {@link LBSLocationItem }
     */
    public static void getLocation(final Context context,
            final INotifyEvent callback) {

        // Unlike baseLocation, this reuses an existing instance even if it is bound to another
        // context.
        if (lbs == null)
            init(context);

        final YxdSyncExecObj obj = new YxdSyncExecObj();

        obj.context = context;
        // CallBack reads obj.result, so it sees the item only if it is invoked after execproc has
        // set it.
        obj.CallBack = new INotifyEvent() {
            @Override
            public void exec(final Object sender) {
                if (callback != null)
                    callback.exec(obj.result);
            }
        };

        obj.execproc = new INotifyEvent() {
            @Override
            public void exec(final Object sender) {
                LBSLocationItem his = null;
                Location loc = null;

                // Setting YxdLocation.context here is a side effect that other YxdLocation users
                // also see.
                YxdLocation.context = obj.context;

                loc = lbs.getLocation();

                // When no fix is ready, the code polls every 100 ms for up to 3200 ms, about 32
                // extra tries. An interrupted sleep is swallowed and the loop goes on.
                if (loc == null) {
                    long t = System.currentTimeMillis();
                    while (loc == null &&
                            System.currentTimeMillis() - t < 3200l) {
                        loc = lbs.getLocation();
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                }

                // A fix counts only with positive coordinates and accuracy below 80000 (Location
                // accuracy is in meters). For example, an accuracy of 1500 is accepted and one of
                // 90000 leaves the result null.
                if (loc != null &&
                        loc.getLongitude() > 0D &&
                        loc.getLatitude() > 0D &&
                        loc.getAccuracy() < 80000) {
                    his = new LBSLocationItem();
                    his.lat = loc.getLatitude();
                    his.lng = loc.getLongitude();
                    his.lbstime = loc.getTime();
                    // City, county and province are copied from MapConfig and are not derived from
                    // loc, so they reflect whatever MapConfig last stored.
                    his.city = MapConfig.city;
                    his.county = MapConfig.county;
                    his.province = MapConfig.province;
                }

                // This stays null when no acceptable fix was found within the polling window.
                obj.result = his;
            }
        };

        PtExecBase.ExecuteRequest(null, obj, 0);
    }

    /**
     * 获取网络类型的通用提示.
     * 
     * @param sb
     *            提示内容格式化对象.
     * @param bs
     *            基站定位相关对象.
     * @param cell
     *            基站定位相关参数.
     */
    private static void getNetType(final StringBuilder sb,
            final YxdLocationBasestation bs,
            YxdLocationInfo.CellIDInfo cell) {

        if (sb != null && bs != null && bs != null) {

            sb.append("<b>网络类型</b>：")
                    .append(bs.getNetworkTypeStr());

            // The 3G and 4G flags are read from YxdLocation.BaseStation, not from the bs
            // parameter, and both tags can be appended.
            if (YxdLocation.BaseStation.Network3G)
                sb.append("(3G)");

            if (YxdLocation.BaseStation.Network4G)
                sb.append("(4G)");

            // A null cell falls back to the first entry of YxdLocation's cell list.
            if (cell == null)
                cell = YxdLocation.getCellInfo();

            if (cell != null) {
                // For CDMA networks the fields are labelled differently: LAC is shown as SID,
                // cellId as BID, and MNC minus 20 as NID. Other networks show CID, LAC, MCC and
                // MNC unchanged.
                if (YxdLocationBasestation.isCdma(bs.getNetworkType())) {
                    sb.append("<br><br><b>基站信息</b>:\n<b>SID</b>: ")
                            .append(String.valueOf(cell.LAC));
                    sb.append("<br><b>BID</b>: ")
                            .append(String.valueOf(cell.cellId));
                    sb.append("<br><b>MCC</b>: ")
                            .append(String.valueOf(cell.MCC));
                    sb.append("  <b>NID</b>: ")
                            .append(String.valueOf(cell.MNC - 20));
                } else {
                    sb.append("<br><br><b>基站信息</b>:\n<b>CID</b>: ")
                            .append(String.valueOf(cell.cellId));
                    sb.append("<br><b>LAC</b>: ")
                            .append(String.valueOf(cell.LAC));
                    sb.append("<br><b>MCC</b>: ")
                            .append(String.valueOf(cell.MCC));
                    sb.append("  <b>MNC</b>: ")
                            .append(String.valueOf(cell.MNC));
                }
            } else
                sb.append(
                        "\n\n获取设备基站定位参数失败！");
        }
    }

    /**
     * LBS位置警告状态转为消息.
     * 
     * @param state
     *            位置状态.
     * @return String
     */
    public static String locMatchToMsg(final int state) {

        // State 0 means the location was not recognized (red), 1 means it matches the registered
        // city (green), and any other value, such as 2 or -1, means a mismatch (red).
        return (state == 0 ?
                "<font color='red'>位置未识别</font>" :
                (state == 1 ?
                        "<font color='green'>位置与注册城市匹配，可正常使用全部功能</font>"
                        : "<font color='red'>位置与注册城市不匹配</font>"));
    }

    /**
     * 获取设备的基站相关信息.
     * 
     * @param context
     *            系统Context.
     * @return String
     */
    public static String getLBSInfo(final Context context) {
        String msg = "";
        YxdLocationBasestation basestation = null;
        YxdLocationInfo.CellIDInfo cell = null;

        basestation = YxdLocation.BaseStation;
        cell = YxdLocation.getCellInfo();

        // This is a single-line plain-text form of the cell data, and it returns a fixed failure
        // message when either the cell or the base-station object is missing.
        if (cell == null || basestation == null)
            msg = "获取设备基站定位参数失败！";
        else if (YxdLocationBasestation.isCdma(basestation.getNetworkType()))
            msg = String.format(
                    "SID: %d, BID: %d, MCC: %d, NID: %d", cell.LAC,
                    cell.cellId, cell.MCC, cell.MNC - 20);
        else
            msg = String.format(
                    "CID: %d, LAC: %d, MCC: %d, MNC: %d", cell.cellId,
                    cell.LAC, cell.MCC, cell.MNC);

        return msg;
    }

    /**
     * 获取设备的最后一次位置信息.
     * 
     * @param context
     *            系统Context.
     * @return String
     */
    public static String getDeviceInfo(final Context context) {
        StringBuilder sb = new StringBuilder();

        try {
            YxdLocation.context = context;
            // Without a base-station object the result is an empty string.
            if (YxdLocation.BaseStation != null) {
                Location loc = null;
                getNetType(sb, YxdLocation.BaseStation, null);

                loc = lbs.getLocation();

                // The lbs fix is used when it has positive coordinates; otherwise the code falls
                // back to YxdLocation's GPS fix.
                if (loc != null &&
                        loc.getLongitude() > 0D && loc.getLatitude() > 0D) {
                    sb.append("<br><br>定位方式：").append(loc.getProvider());
                    sb.append("<br>纬度：").append(String.valueOf(loc
                            .getLatitude()));
                    sb.append("<br>经度：").append(String.valueOf(loc
                            .getLongitude()));
                    sb.append("<br>时间：").append(DateFormat.format(
                            "yyyy-MM-dd kk:mm:ss",
                            loc.getTime()));
                } else {
                    loc = YxdLocation.getLocation();

                    if (loc != null) {
                        // A timed-out GPS fix (checked with 120) gives only a notice. Otherwise
                        // details appear only when LocMode is 0, and speed is multiplied by 3.6 to
                        // turn m/s into km/h, so 10 m/s shows as 36.0.
                        if (YxdLocation.Gps.isLocTimeOut(120))
                            sb.append(
                                    "\n没有新的GPS定位结果");
                        else if (YxdLocation.LocMode == 0) {
                            sb.append("<br>纬度：").append(
                                    String.valueOf(loc.getLatitude()));
                            sb.append("<br>经度：").append(
                                    String.valueOf(loc.getLongitude()));
                            sb.append("<br>速度：").append(
                                    String.valueOf((loc.getSpeed() * 3.6)));
                            sb.append("<br>时间：").append(
                                    DateFormat.format(
                                            "yyyy-MM-dd kk:mm:ss",
                                            loc.getTime()));
                        }
                    }

                }

                sb.append("<br>");
            }
        } catch (Exception ex) {
            // The exception message is appended after whatever text was built before the failure.
            sb.append("<br>").append(ex.getMessage());
        }

        return sb.toString();
    }

    /**
     * 获取设备的最后一次位置信息.
     * 
     * @param context
     *            系统Context.
     * @param his
     *            位置信息.
     * @return String
     */
    public static String getDeviceInfo(final Context context,
            final LBSLocationItem his) {
        StringBuilder sb = new StringBuilder();

        try {
            YxdLocation.context = context;
            if (YxdLocation.BaseStation != null) {
                // Both branches end up with YxdLocation.getCellInfo(), because getNetType falls
                // back to it when the cell is null.
                if (his == null)
                    getNetType(sb, YxdLocation.BaseStation, null);
                else
                    getNetType(sb, YxdLocation.BaseStation,
                            YxdLocation.getCellInfo());

                // A supplied item with positive coordinates takes precedence and is labelled as
                // GPS or Baidu. Otherwise the code asks lbs for a fresh location with the given
                // context.
                if (his != null && his.lat > 0D && his.lng > 0D) {
                    sb.append("<br><br><b>定位方式</b>：").append("GPS或baidu定位");
                    sb.append("<br><b>纬度</b>：").append(String.valueOf(his.lat));
                    sb.append("<br><b>经度</b>：").append(String.valueOf(his.lng));
                    sb.append("<br><b>时间</b>：").append(DateFormat.format(
                            "yyyy-MM-dd kk:mm:ss",
                            his.lbstime));
                } else {
                    Location loc = lbs.getLocation(context);

                    if (loc != null &&
                            loc.getLongitude() > 0D && loc.getLatitude() > 0D) {
                        sb.append("<br><br><b>定位方式</b>：").append(loc
                                .getProvider());
                        sb.append("<br><b>纬度</b>：").append(String.valueOf(loc
                                .getLatitude()));
                        sb.append("<br><b>经度</b>：").append(String.valueOf(loc
                                .getLongitude()));
                        sb.append("<br><b>时间</b>：").append(DateFormat.format(
                                "yyyy-MM-dd kk:mm:ss",
                                loc.getTime()));
                    } else
                        sb.append(
                                "\n\n没有新的GPS定位结果");

                }

                // The place line appears only when a province is present; city and county are
                // appended directly with no separators.
                if (his != null && !TextUtils.isEmpty(his.province)) {
                    sb.append("<br><br><b>当前位置</b>: ").append(his.province);
                    if (!TextUtils.isEmpty(his.city))
                        sb.append(his.city);
                    if (!TextUtils.isEmpty(his.county))
                        sb.append(his.county);
                }

                sb.append("<br>");
            }
        } catch (Exception ex) {
            sb.append("<br>").append(ex.getMessage());
        }

        return sb.toString();
    }
}
