/*
 * Singleton facade for the instant-messaging layer. It builds PtChatManage request objects for
 * user search, sending and fetching messages, heartbeats, nearby users and a remote key-value
 * cache, and hands each to the PtExecBase executor set through getInstance(exec). Host-specific
 * data and actions come from one static OnIMNotifyEvent registered with setOnIMNotifyEvent: user
 * identity, location, notification icon, service control, payment and map screens. While none is
 * set, delegates return 0, an empty or null string or false, or do nothing, or call their callback
 * with null. Many request methods with missing input also call the callback with null instead of
 * sending anything.
 */
package nortador.im;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.base.YxdNetExecuteObj;
import nortador.frame.common.MCommon;

public final class IM {
    /**
     * Volatile so the lock-guarded creation in getInstance publishes a fully built object. After
     * free clears it, the next getInstance builds a new instance with default listeners and no
     * executor.
     */
    protected static volatile IM im = null;
    /**
     * While this is null, Execute does nothing, so requests are not run and their callbacks are
     * never called.
     */
    public PtExecBase exec = null;

    public static final String csExecIng = "正在处理，请稍等...";
    public static final String csExecFaild = "操作失败，请稍候再试。";
    /**
     * Static, so these two listeners outlive free(), unlike the instance listeners below.
     */
    public static INotifyEvent onNewMsg = null; //当有新消息来的时候，提醒。
    public static INotifyEvent onKick = null;   //用户被踢了
    public INotifyEvent OnHeart = null;         //心跳
    /**
     * Set by the constructor and attached as OnComplete to both sent and fetched message requests.
     */
    public INotifyEvent OnSendMsg = null;       //当发了个消息以后，处理这个业务。
    public INotifyEvent OnRecvMsg = null;       //接收了新消息

    /**
     * Heartbeat objects are reused across calls, and only UserName and CallBack are overwritten,
     * so a later heartbeat replaces the callback held by an earlier one of the same kind.
     */
    private PtChatManage.PtExecHeart OnHeartObj = null;
    private PtChatManage.PtExecUdpHeart OnUdpHeartObj = null;

    //预设第一个对象，要进行全局值得初始化
    private IM() {
        OnSendMsg = new PtChatData.OnSendMsg();
    }

    //活动定义要执行的YxdExecuteObj任务的PtExecBase对象
    public static IM getInstance(PtExecBase exec) {
        // The executor is reassigned on every call, so the last caller's executor serves all later
        // requests, including those made through getInstance().
        IM inst = im;
        if (inst == null)
            synchronized (Common.syncLock) {
                if (im == null) im = new IM();
                inst = im;
            }
        inst.exec = exec;
        return inst;
    }

    /**
     * Leaves exec unchanged, so requests run only if some earlier getInstance(exec) supplied one.
     */
    public static IM getInstance() {
        if (im == null)
            synchronized (Common.syncLock) {
                if (im == null) im = new IM();
            }
        return im;
    }

    /* 释放所有资源与数据 */
    public static void free() {
        // Takes the same lock as getInstance, so a concurrent creation cannot be half-cleared.
        synchronized (Common.syncLock) {
            im = null;
        }
    }

    /**
     * @Title: setOnIMNotifyEvent
     * @Description: 设置IM接口实例
     */
    private static OnIMNotifyEvent mOnInterface = null;

    public static void setOnIMNotifyEvent(OnIMNotifyEvent v) {
        // Replaces any previous host; passing null returns every delegate to its default.
        mOnInterface = v;
    }

    /**
     * @return the userIcon
     */
    public static int getUserIcon() {
        return mOnInterface == null ? 0 : mOnInterface.getUserIcon();
    }

    /**
     * @return the userName
     */
    public static String getUserName() {
        return mOnInterface == null ? "" : mOnInterface.getUserName();
    }

    /**
     * @return the userNick
     */
    public static String getUserNick() {
        return mOnInterface == null ? null : mOnInterface.getUserNick();
    }

    /**
     * @return the UID
     */
    public static int getUID() {
        return mOnInterface == null ? 0 : mOnInterface.getUID();
    }

    /**
     * @return the userLevel
     */
    public static int getUserLevel() {
        return mOnInterface == null ? 0 : mOnInterface.getUserLevel();
    }

    /**
     * @Title: Execute
     * @Description: 执行执行器对象所对应的任务
     */
    public void Execute(final YxdExecuteObj execObj, final boolean Async) {
        // Async is passed through unchanged; every request method in this class passes true.
        if (exec != null) exec.DoExecute(execObj, Async);
    }

    /**
     * @Title: getHeartParam
     * @Description: 取得心跳的参数
     */
    protected static String getHeartParam() {
        // Hands the current singleton to the host, which can be null after free().
        return mOnInterface == null ? null : mOnInterface.onGetHeatParams(im);
    }

    protected static final String getVerStr(int level) {
        return mOnInterface == null ? null : mOnInterface.onGetVerStr(level);
    }

    /**
     * @Title: getNewMsgNotifyIcon
     * @Description: 取得IM的新消息的提醒图标
     */
    protected static int getNewMsgNotifyIcon() {
        return mOnInterface == null ? 0 : mOnInterface.onGetNewMsgNotifyIcon();
    }

    /**
     * @Title: onUpdateNotification
     * @Description: 服务端绘制消息提醒的时候使用
     */
    protected static void onUpdateNotification(final Context context) {
        // Lets callers refresh the notification from a context alone, without a service instance.
        GetMsgServiceBase.updateNotification(context, getNewMsgNotifyIcon());
    }

    protected static void OnInitFriendHeader(final PtFirendList owner, final List<PtFirendListBase.FriendItem> list) {
        if (mOnInterface != null) mOnInterface.onInitFriendHeader(owner, list);
    }

    //显示个人资料，因为比较灵活，所以Activity的关联由底层发起
    protected static void onShowSelfInfo(Context context) {
        if (mOnInterface != null) mOnInterface.onShowSelfInfo(context);
    }

    protected static boolean startSvr(Context context) {
        return mOnInterface == null ? false : mOnInterface.startSvr(context);
    }

    protected static void unbindSvr(Context context) {
        if (mOnInterface != null) mOnInterface.unbindSvr(context);
    }

    protected static void setMsgSvrBgMode(final boolean v) {
        if (mOnInterface != null) mOnInterface.setMsgSvrBgMode(v);
    }

    protected static void onItemClickEvent(final Context context, final PtChatData.MsgRec msg, final int which,
                                           final INotifyEvent callback) {
        if (mOnInterface == null) {
            // Without a host the callback still runs with null, so the caller's follow-up is not
            // left waiting.
            if (callback != null) callback.exec(null);
        } else mOnInterface.onItemClickEvent(context, msg, which, callback);
    }

    protected static void onLBSUser(Context context, PtFirendListBase.FriendItem item) {
        if (mOnInterface != null) mOnInterface.onLBSUser(context, item);
    }

    protected static double getLat() {
        return mOnInterface == null ? 0 : mOnInterface.getLat();
    }

    protected static double getLng() {
        return mOnInterface == null ? 0 : mOnInterface.getLng();
    }

    protected static long getLBSTime() {
        return mOnInterface == null ? 0 : mOnInterface.getLBSTime();
    }

    protected static String getLBSAddress() {
        return mOnInterface == null ? "" : mOnInterface.getLBSAddress();
    }

    protected static void getLocation(Context context, INotifyEvent callback) {
        if (mOnInterface != null) mOnInterface.getLocation(context, callback);
    }

    protected static void onShowMap(Context context, double lat, double lng, String title, String msg) {
        if (mOnInterface != null) mOnInterface.onShowMap(context, lat, lng, title, msg);
    }

    protected static boolean onExistCars(Context context, String username) {
        // Returns false without asking the host when no host is set or the name is empty.
        return (mOnInterface == null || TextUtils.isEmpty(username)) ?
                false : mOnInterface.onExistCars(context, username);
    }

    protected static void onAddUserToCars(Context context, String username, INotifyEvent callback) {
        if (mOnInterface == null || TextUtils.isEmpty(username)) {
            if (callback != null) callback.exec(null);
        } else mOnInterface.onAddUserToCars(context, username, callback);
    }

    public static void onGetSysMsg(Context context, String msg, int playCount) {
        if (mOnInterface != null && !TextUtils.isEmpty(msg)) {
            // Clamped to at least one play, e.g. 0 or -3 becomes 1. Empty messages never reach the
            // host.
            if (playCount < 1) playCount = 1;
            mOnInterface.onGetSysMsg(context, msg, playCount);
        }
    }

    public static boolean supportPayMent(Context context, String user) {
        return (mOnInterface == null || TextUtils.isEmpty(user)) ?
                false : mOnInterface.supportPayMent(context, user);
    }

    public static void onShowPayMent(Context context, String user, String ident,
                                     String remark, boolean canChange) {
        if (mOnInterface != null && !TextUtils.isEmpty(user)) {
            mOnInterface.onShowPayMent(context, user, ident, remark, canChange);
        }
    }

    /**
     * @param context
     * @param item    Description: 启动聊天窗口
     */
    public void onStartChat(final Context context, final PtFirendListBase.FriendItem item) {
        // item must be non-null. msg_usertype is always ut_User here, while the notification path
        // passes the sender's real type.
        Intent m_Intent = new Intent(context, ui_Chat.class);
        m_Intent.putExtra("username", item.name);
        m_Intent.putExtra("usericon", item.icon);
        m_Intent.putExtra("usertype", item.usertype);
        m_Intent.putExtra("msg_usertype", PtChatData.IMUserType.ut_User.ordinal());
        context.startActivity(m_Intent);
    }

    /**
     * Public and non-final command codes, so they can be set at run time; all begin at 0.
     */
    public static int cs_User_FindUser = 0;               //查找用户
    public static int cs_User_SendMsg = 0;                //发送消息
    public static int cs_User_GetMsg = 0;                 //请求多个消息
    public static int cs_User_TcpHeart = 0;               //TCP的心跳
    public static int cs_User_UdpHeart = 0;               //UDP的心跳
    public static int cs_Phone_GetNearUser = 0;           //取附近的人
    public static int cs_CacheData_Get = 0;               //取缓存
    public static int cs_CacheData_Put = 0;               //设置缓存
    public static int cs_RespEvent_AddToCars = 0;         //是否加入调度组

    public void findUser(String username, int usertype, boolean matchall,
                         boolean readCache, INotifyEvent callback) {

        // An empty search name ends at once with a null callback.
        if ((username == null) || (username.length() == 0)) {
            if (callback != null) callback.exec(null);
            return;
        }
        PtChatManage.PtExecFindUser execObj = new PtChatManage.PtExecFindUser();
        execObj.isCacheRead = readCache;
        // UserName is the signed-in account; findUser holds the name being searched for.
        execObj.UserName = getUserName();
        execObj.usertype = usertype;
        execObj.findUser = username;
        execObj.matchall = matchall;
        execObj.CallBack = callback;

        Execute(execObj, true);
    }

    public void SendMsg(final String toUserName, final String toRealName, final String msg,
                        final int msgChatDataType, final PtChatData.MsgRec msgrec, final INotifyEvent callback) {
        // Rejected only when text or recipient is missing and there is no msgrec with flags 0.
        // Example: an empty msg with a msgrec whose flags is 0 is still sent, while the same
        // msgrec with flags 1 is rejected.
        if (((msg == null) || (toUserName == null) ||
                (msg.length() == 0) || (toUserName.length() == 0)) &&
                ((msgrec == null) || (msgrec.flags != 0))) {
            if (callback != null) callback.exec(null);
            return;
        }
        //通过IO交互，这部分采用异步技术。OnSendMsg是系统提供的缺省方式。
        PtChatManage.PtExecSendMsg execObj = new PtChatManage.PtExecSendMsg();
        execObj.UserName = getUserName();
        execObj.nick = getUserNick();
        execObj.msg = msg;
        execObj.remsg = msgrec;
        execObj.msgChatDataType = msgChatDataType;
        execObj.icon = getUserIcon();
        execObj.toUserName = toUserName;
        execObj.toRealName = toRealName;
        execObj.CallBack = callback;
        execObj.OnComplete = OnSendMsg;
        Execute(execObj, true);
    }

    //向服务器请求具体的消息实体
    public void GetMsg(final INotifyEvent callback) {
        // No input check: an empty account name is sent as is.
        PtChatManage.PtExecGetMsg execObj = new PtChatManage.PtExecGetMsg();
        execObj.UserName = getUserName();
        execObj.CallBack = callback;
        execObj.OnComplete = OnSendMsg; //重定义这个事件
        Execute(execObj, true);
    }

    private YxdNetExecuteObj getHeartObj(final Context context, final String user,
                                         final boolean autoUseUdp, final INotifyEvent callback) {
        YxdNetExecuteObj netObj = null;
        // Example: autoUseUdp true on mobile data without Wi-Fi still uses the TCP heartbeat
        // object.
        if (autoUseUdp && MCommon.existWifiConnect(context)) {
            if (OnUdpHeartObj == null) OnUdpHeartObj = new PtChatManage.PtExecUdpHeart();
            OnUdpHeartObj.UserName = user;
            OnUdpHeartObj.CallBack = callback;
            netObj = OnUdpHeartObj;
        } else {
            if (OnHeartObj == null) OnHeartObj = new PtChatManage.PtExecHeart();
            OnHeartObj.UserName = user;
            OnHeartObj.CallBack = callback;
            netObj = OnHeartObj;
        }
        return netObj;
    }

    public void Heart(final Context context, final boolean autoUseUdp, final INotifyEvent callback) {
        String user = getUserName();
        // With no user name, nothing is sent and the callback is never called.
        if (!TextUtils.isEmpty(user)) {
            //处理心跳
            Execute(getHeartObj(context, user, autoUseUdp, callback), true);
        }
    }

    public void ClearNearLBS(final Context context, final INotifyEvent callback) {
        // The host clears its location first; then a TCP heartbeat is sent, and its result goes to
        // the callback.
        if (mOnInterface != null) mOnInterface.onClearNearLBS(context);
        Heart(context, false, callback);
    }

    public void GetNearUser(double lat, double lng, final int flags, final int startindex,
                            final boolean readCache, final ArrayList<PtFirendListBase.FriendItem> outdata,
                            final INotifyEvent callback) {
        // Coordinates below 1 count as no position, so 0,0 from the default getters is rejected,
        // and so is any negative latitude or longitude.
        if ((outdata == null) || (lat < 1) || (lng < 1)) {
            if (callback != null) callback.exec(null);
            return;
        }
        PtChatManage.PtExecNearUser execObj = new PtChatManage.PtExecNearUser();

        execObj.UserName = getUserName();
        execObj.lat = lat;
        execObj.lng = lng;
        execObj.startindex = startindex;
        execObj.data = outdata;
        execObj.flags = flags;
        execObj.CallBack = callback;
        // Replies can be read from a 10-second cache when readCache is set, but are never written
        // to it.
        execObj.cacheTimeOut = 10 * 1000;
        execObj.isCacheRead = readCache;
        execObj.isCacheWrite = false;
        Execute(execObj, true);
    }

    //delete：是否清除已读数据
    public void RemoteCacheGet(final String key, final boolean delete, final INotifyEvent callback) {
        // With no callback there is nowhere to deliver the value, so nothing is requested.
        if (callback == null) return;
        if (TextUtils.isEmpty(key)) callback.exec(null);
        else {
            PtChatManage.PtExecRemoteGetCache execObj = new PtChatManage.PtExecRemoteGetCache();
            execObj.delete = delete;
            execObj.key = key;
            execObj.CallBack = callback;
            // Caps the received payload at 1 MiB (1024 × 1024 bytes).
            execObj.maxRecvDataSize = 1024 * 1024;
            Execute(execObj, true);
        }
    }

    //往服务器存放缓存，使用zlib压缩
    public void RemoteCachePut(final String key, final String value,
                               final int timeout, final INotifyEvent callback) {
        // Only a null value is rejected; an empty string is stored. timeout is passed through
        // unchanged.
        if (TextUtils.isEmpty(key) || (value == null)) {
            if (callback != null) callback.exec(null);
            return;
        }
        PtChatManage.PtExecRemotePutCache execObj = new PtChatManage.PtExecRemotePutCache();
        execObj.timeout = timeout;
        execObj.key = key;
        execObj.value = value;
        execObj.ZlibParam = true;
        execObj.CallBack = callback;
        Execute(execObj, true);
    }

    /**
     * @ClassName: OnIMNotifyEvent
     * @Description: 用于通知底层IM通信用的某些接口的的事件
     */
    public interface OnIMNotifyEvent {
        /**
         * Callers receive 0 from IM.getUserIcon when no host is registered, so hosts should return
         * 0 only when no icon applies.
         */
        int getUserIcon();

        String getUserName();

        String getUserNick();

        int getUID();

        int getUserLevel();

        //返回循环心跳中用的参数信息
        String onGetHeatParams(Object param);

        String onGetVerStr(int level);

        int onGetNewMsgNotifyIcon();

        /**
         * Called with the friend list owner and its items so the host can add header entries.
         */
        void onInitFriendHeader(PtFirendList owner, List<PtFirendListBase.FriendItem> list);

        void onShowSelfInfo(Context context);

        /**
         * Its result is returned by IM.startSvr; without a host that is always false.
         */
        boolean startSvr(Context context);

        void unbindSvr(Context context);

        void setMsgSvrBgMode(boolean bgMode);

        void onItemClickEvent(Context context, PtChatData.MsgRec msg, int which, INotifyEvent callback);

        void onLBSUser(Context context, PtFirendListBase.FriendItem item);

        double getLat();

        double getLng();

        long getLBSTime();

        String getLBSAddress();

        void getLocation(Context context, INotifyEvent callback);

        void onClearNearLBS(Context context);

        void onShowMap(Context context, double lat, double lng, String title, String msg);

        boolean onExistCars(Context context, String username);

        void onAddUserToCars(Context context, String username, INotifyEvent callback);

        /**
         * Called only with a non-empty msg and a playCount of at least 1.
         */
        void onGetSysMsg(final Context context, final String msg, final int playCount);

        boolean supportPayMent(Context context, String user);

        /**
         * Called only when user is non-empty; ident, remark and canChange are passed on unchecked.
         */
        void onShowPayMent(Context context, String user, String ident,
                           String remark, boolean canChange);
    }
}
