/*
 * Runs nearby queries for cars (category 1) and sites (category 2) through MpClnt. Each request is
 * an MpcExecObj queued with addTask, and a callback reads its result. A successful query parses
 * "items" into NearbyItem objects stamped with the requested category, and keeps the returned
 * "session" token so getNearbyMore can fetch the next page. On error -21 the last login task is
 * re-queued with a callback that repeats the same request. GetExInfo fetches one item's detail by
 * ident and labels it with the caller's name and category.
 */
package phb.data;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyderia.mpc.MpClnt;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.List;

import phb.cet.model.ExNearbyInfo;
import phb.cet.model.NearbyItem;

import nortador.frame.base.INotifyEvent;
import nortador.map.MapConfig;

public class NearbyServer extends MpcTaskBase {

    /**
     * 普通加载
     */
    public static final int LOAD_NORMAL = 1;
    /**
     * 刷新加载
     */
    public static final int LOAD_REFRESH = 2;
    /**
     * 下一页加载
     */
    public static final int LOAD_MORE = 3;

    public NearbyServer(Context context) {
        super(context);
    }

    /**
     * 附近车源
     *
     * @param rad               半径
     * @param len               车长
     * @param load              载重
     * @param dest              卸车号
     * @param isDistanceOrder   是否按距离排序
     * @param nearbyServerCallback NearbyServerCallback
     */
    public void getCar(int rad, float len, float load, int dest, boolean isDistanceOrder, NearbyServerCallback nearbyServerCallback) {
        // Category 1 selects cars. Sites use category 2 through getSite.
        getNearby(1, rad, len, load, dest, isDistanceOrder, nearbyServerCallback);
    }

    /**
     * @param cat               来源
     * @param rad               半径
     * @param len               车长
     * @param load              载重
     * @param dest              卸车号
     * @param isDistanceOrder   是否按距离排序
     * @param nearbyServerCallback NearbyServerCallback
     */
    public void getNearby(final int cat, int rad, float len, float load, int dest, boolean isDistanceOrder, final NearbyServerCallback nearbyServerCallback) {
        // Location comes from the current MpcTask user location and MapConfig coordinates, so
        // those must be set before the query runs.
        GetNearbyObj getNearbyObj = new GetNearbyObj();
        getNearbyObj.cat = cat;
        getNearbyObj.loc = MpcTask.getUserLocID();
        getNearbyObj.rad = rad;
        getNearbyObj.x_lng = MapConfig.longitude;
        getNearbyObj.y_lat = MapConfig.latitude;
        // Type is 0 only when MapConfig.lbssrc equals 1; any other source sends 2.
        getNearbyObj.type = MapConfig.lbssrc == 1 ? 0 : 2;
        getNearbyObj.len = len;
        getNearbyObj.load = load;
        getNearbyObj.dest = dest;
        // Order 2 requests distance sorting; otherwise 0 is sent.
        getNearbyObj.order = isDistanceOrder ? 2 : 0;
        getNearbyObj.callback = new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                // The task object itself comes back as sender, so its result and error fields are
                // read from it.
                GetNearbyObj obj = (GetNearbyObj) sender;
                if (obj.isOK()) {
                    String itemsJson = obj.result.getString("items");
                    // Overwritten on every success, even with null. A later getNearbyMore for
                    // sites then falls back to getSite.
                    session = obj.result.getString("session");
                    if (itemsJson != null) {
                        List<NearbyItem> dataList = JSON.parseArray(itemsJson, NearbyItem.class);
                        for (NearbyItem nearbyItem : dataList) {
                            // Every parsed item is overwritten with the requested category,
                            // whatever the server returned.
                            nearbyItem.cat = cat;
                        }
                        // Always reports LOAD_NORMAL, including when reached through a re-login
                        // retry or the site fallback in getNearbyMore.
                        nearbyServerCallback.onSuccess(dataList, NearbyServer.LOAD_NORMAL);
                    } else {
                        nearbyServerCallback.onFail(0, "数据为空");
                    }
                } else {
                    //如果掉线，则继续登录执行
                    if (obj.getErrorCode() == -21) {
                        final MpcTaskManage.LoginExecObj lastLoginObj = MpcTaskManage.getLastLoginExecObj();
                        if (lastLoginObj != null) {
                            lastLoginObj.callback = new INotifyEvent() {
                                @Override
                                public void exec(Object sender) {
                                    getNearby(cat, rad, len, load, dest, isDistanceOrder, nearbyServerCallback);
                                }
                            };
                            addTask(lastLoginObj);
                            return;
                        }
                    }
                    nearbyServerCallback.onFail(obj.getErrorCode(), obj.getErrorMsg());
                }
            }
        };
        addTask(getNearbyObj);
    }

    /**
     * 附近站点
     *
     * @param nearbyServerCallback NearbyServerCallback
     */
    public void getSite(NearbyServerCallback nearbyServerCallback) {
        // Sites use category 2 with zero radius, length, load and destination, sorted by distance.
        getNearby(2, 0, 0, 0, 0, true, nearbyServerCallback);
    }

    /**
     * Paging token from the latest successful query on this instance. Car and site queries share
     * it, so whichever finished last decides what getNearbyMore continues.
     */
    private String session;

    /**
     * 继续获取数据
     */
    public void getNearbyMore(final int cat,final NearbyServerCallback nearbyServerCallback) {
        // With no session held, a site request starts a site query, which reports
        // LOAD_NORMAL rather than LOAD_MORE. Other categories report no data.
        if (session == null) {
            if (cat == 2) {
                getSite(nearbyServerCallback);
            } else {
                nearbyServerCallback.onFail(0, "数据为空");
            }
        } else {
            GetNearbyMoreObj obj = new GetNearbyMoreObj();
            // Only the token is sent. Filters and sort order come from whatever query created it.
            obj.session = session;
            obj.callback = new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    GetNearbyMoreObj obj = (GetNearbyMoreObj) sender;
                    if (obj.isOK()) {
                        String itemsJson = obj.result.getString("items");
                        // Refreshed on every page. A null token makes the next call take the
                        // fallback branch above.
                        session = obj.result.getString("session");
                        if (itemsJson != null) {
                            List<NearbyItem> dataList = JSON.parseArray(itemsJson, NearbyItem.class);
                            for (NearbyItem nearbyItem : dataList) {
                                nearbyItem.cat = cat;
                            }
                            // Pages report LOAD_MORE so the caller can append instead of replace.
                            nearbyServerCallback.onSuccess(dataList, NearbyServer.LOAD_MORE);
                        } else {
                            nearbyServerCallback.onFail(0, "数据为空");
                        }
                    } else {
                        //如果掉线，则继续登录执行
                        if (obj.getErrorCode() == -21) {
                            MpcTaskManage.LoginExecObj obj1 = MpcTaskManage.getLastLoginExecObj();
                            if (obj1 != null) {
                                obj1.callback = new INotifyEvent() {
                                    @Override
                                    public void exec(Object sender) {
                                        // The retry reads the session field at the moment it runs,
                                        // not the token this request used.
                                        getNearbyMore(cat,nearbyServerCallback);
                                    }
                                };
                                addTask(obj1);
                                return;
                            }
                        }
                        nearbyServerCallback.onFail(obj.getErrorCode(), obj.getErrorMsg());
                    }
                }
            };
            addTask(obj);
        }
    }

    /**
     * 获取信息详情
     */
    public void GetExInfo(String ident, final String name, final int cat, final ExNearbyInfoCallback callback) {
        GetExInfoObj obj = new GetExInfoObj();
        obj.ident = ident;
        obj.callback = new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                GetExInfoObj obj = (GetExInfoObj) sender;
                if (obj.isOK()) {
                    // The result object is re-serialized to text and parsed into ExNearbyInfo.
                    ExNearbyInfo info = JSON.parseObject(obj.result.toJSONString(), ExNearbyInfo.class);

                    if (info == null) {
                        callback.onFail(0, "数据为空");
                    } else {
                        info.title = name;
                        info.cat = cat;
                        callback.onSuccess(info);
                    }
                } else {
                    // Unlike the list queries, error -21 gets no re-login retry here and goes
                    // straight to onFail.
                    callback.onFail(obj.getErrorCode(), obj.getErrorMsg());
                }
            }
        };
        addTask(obj);
    }

    /**
     * Each task class overrides Execute to make one MpClnt call from fields filled in before
     * addTask.
     */
    private class GetNearbyMoreObj extends MpcExecObj {
        public String session;

        @Override
        public String Execute() {
            return MpClnt.IdStSeekMore(session);
        }
    }

    private class GetNearbyObj extends MpcExecObj {
        public int cat;
        public int loc;
        public int rad;
        public double x_lng;
        public double y_lat;
        public int type;
        public float len;  //车长
        public float load;  //载重
        public int dest;  //卸车号
        public int order;

        @Override
        public String Execute() {
            return MpClnt.IdStSeekOrder(cat, loc, rad, x_lng, y_lat, type, len, load, dest, order);
        }
    }

    private class GetExInfoObj extends MpcExecObj {

        public String ident;

        @Override
        public String Execute() {
            return MpClnt.IdStGet(ident);
        }
    }

    /**
     * loadState is LOAD_NORMAL for a first query and LOAD_MORE for a following page. Empty data
     * arrives as onFail with code 0.
     */
    public interface NearbyServerCallback {
        void onSuccess(List<NearbyItem> dataList, int loadState);

        void onFail(int errorCode, String errMsg);
    }

    public interface ExNearbyInfoCallback {
        void onSuccess(ExNearbyInfo info);

        void onFail(int errorCode, String errMsg);
    }
}
