/*
 * Abstract Android service base that polls for instant messages and shows them as one status-bar
 * notification. A subclass calls Heart, which sends a heartbeat through IM with a
 * HeartBaseCallBack. When the reply parses as a number, that callback asks IM for messages with a
 * GetMsgCallBack. When records arrive, the notification is rebuilt from PtChatData.chat. A reply
 * of KICK instead sets the logout flags in CommonState and fires IM.onKick. The notification
 * manager, notification id and both timestamps are static, so every instance shares them, as does
 * the static updateNotification that IM.onUpdateNotification calls without a running service.
 */
package nortador.im;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;

/**
 * @ClassName: GetMsgServiceBase
 * @Description: 把IM有关的功能独立出来作一个可能独立服务用的类
 */
public abstract class GetMsgServiceBase extends Service {
    /**
     * TAG also seeds notifyId through hashCode, so changing it changes the id under which the
     * notification is posted and cancelled.
     */
    protected final static String TAG = "GetMsgService";
    protected Context context; //它带有用户上下文的意义。
    /**
     * Created lazily by whichever of onCreate or the static updateNotification runs first; until
     * then cancelNotification does nothing.
     */
    private static NotificationManager mNotificationManager = null; //系统提示状态栏
    /**
     * Written at the end of every heartbeat callback, whether or not the heartbeat succeeded.
     */
    protected static long lastgettime = 0;  //最后一次请求数据的时间
    /**
     * Written only when the heartbeat returned a non-empty response.
     */
    protected static long lastheartime = 0;//最后一次心跳的时间
    /**
     * A single fixed id means each new notification replaces the previous one instead of stacking.
     */
    private static final int notifyId = TAG.hashCode();
    AlarmManager mAlarmManager = null;
    PendingIntent mPendingIntent = null;

    public static void cancelNotification() {
        if (mNotificationManager != null) mNotificationManager.cancel(notifyId);
    }

    /**
     * Uses the context saved in onCreate; before that the static form returns early unless the
     * manager already exists.
     */
    public final void updateNotification() {
        updateNotification(context, IM.getNewMsgNotifyIcon());
    }

    /**
     * Posts only when the manager exists or can be made, chat data exists or can be created, and
     * there is a newest message with a count of at least 1. Otherwise it returns without posting
     * or firing onNewMsg.
     */
    public static void updateNotification(Context context, int newMsgNotifyIcon) {
        if (mNotificationManager == null) {
            if (context == null)
                return;
            mNotificationManager = (NotificationManager)
                    context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        }
        // Chat data can still be null after this when IM.getUserName is empty, hence the check on
        // the next line.
        checkChatObj(context);
        if (PtChatData.chat == null) return;
        PtChatData.UserMsgRec newmsg = PtChatData.chat.newMsg();
        if (newmsg != null) {
            int newmsgcount = PtChatData.chat.newMsgCount();
            // Example: newMsg returns a record but newMsgCount is 0, so nothing is posted.
            if (newmsgcount < 1) return;
            checkChatObj(context);
            String content = "";
            PtChatData.MsgRec rec = newmsg.getLastMsg();
            if (rec != null) {
                // For chat records, wp 1 and 2 replace the text with a fixed label and any other
                // value shows rec.msg; other record types use getMsg().
                if (rec.type == PtChatData.MsgType.msg_Chat) {
                    if (rec.wp == 1) content = "[声音]";
                    else if (rec.wp == 2) content = "[图像]";
                    else content = rec.msg;
                } else {
                    content = rec.getMsg();
                }
            }
            //只处理系统消息的播放
            if (newmsg.usertype == PtChatData.IMUserType.ut_System &&
                    !TextUtils.isEmpty(content)) {
                // Errors from the host's system-message handler are swallowed so the notification
                // is still posted.
                try {
                    IM.onGetSysMsg(context, content, 2);
                } catch (Exception ex) { }
            }
            //标题显示的内容
            CharSequence tickerText = newmsg.getTitle() + ":" + content;
            final Notification mNotification = new Notification();
            mNotification.icon = newMsgNotifyIcon;
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            mNotification.ledARGB = Color.BLUE;
            mNotification.ledOnMS = 5000;
            // 点击转到聊天窗口来，必须带参数传输
            Intent intent = new Intent(context, YxdChatInfoList.getChatClass(newmsg.usertype));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("username", newmsg.username);
            intent.putExtra("msg_usertype", newmsg.usertype.ordinal());
            intent.putExtra("usertype", -1);
            intent.putExtra("realname", newmsg.realname);
            intent.putExtra("usericon", newmsg.icon);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest sender on each update.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // The title joins the account name and the unread count, e.g. 3 new messages gives
                // "name (3条新消息)". A failure here is printed and the notification is still posted.
                mNotification.setLatestEventInfo(context,
                        PtChatData.chat.getUserName() + " (" + String.valueOf(newmsgcount) + "条新消息)",
                        tickerText, contentIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // 运用挂到服务中的NotificationManager来发布Notification
            mNotificationManager.notify(notifyId, mNotification);
            // 通知更新的消息事件报出来。
            if (IM.onNewMsg != null) {
                // Listeners are told through MsgEventHandler with null sender and args, after the
                // notification is already shown.
                MsgEventHandler.postNotify(context, null, null, IM.onNewMsg);
            }
        }
    }

    @Override
    public void onCreate() {
        MLog.d(TAG, "onCreate.");
        super.onCreate();
        // Saved so updateNotification() and Heart() have a context to pass on.
        context = this;
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        MLog.d(TAG, "onStart: (startId: " + String.valueOf(startId));
        // Each start request tries to create the chat data in case nothing else has yet.
        checkChatObj(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the shared notification when the service ends.
        mNotificationManager.cancel(notifyId);
    }

    /**
     * Creates PtChatData.chat at most once, under Common.syncLock, the same lock IM uses for its
     * singleton. It does nothing while the user name is empty, and exceptions are printed rather
     * than thrown.
     */
    protected static void checkChatObj(Context context) {
        //如果程序未启动，则这个消息要处理
        try {
            synchronized (Common.syncLock) {
                if (PtChatData.chat == null) {
                    String user = IM.getUserName();
                    if (!TextUtils.isEmpty(user))
                        PtChatData.chat = new PtChatData(context, user);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reacts only to a sender whose class is exactly PtExecGetMsg and that received at least one
     * record; other senders are ignored.
     */
    private class GetMsgCallBack implements INotifyEvent {
        @Override
        public void exec(Object sender) {
            if ((sender != null) && (sender.getClass() == PtChatManage.PtExecGetMsg.class)) {
                PtChatManage.PtExecGetMsg obj = (PtChatManage.PtExecGetMsg) sender;
                if (obj.recvCount > 0) updateNotification();
            }
        }
    }

    /**
     * @ClassName: HeartBaseCallBack
     * @Description: 心跳事件
     */
    protected class HeartBaseCallBack implements INotifyEvent {
        @Override
        public void exec(Object sender) {
            // Exact class comparisons mean any other sender type leaves isOK false and respStr
            // null, but still updates lastgettime and reaches OnHearted.
            if (sender == null) return;
            String respStr = null;
            boolean isOK = false;
            if (sender.getClass() == PtChatManage.PtExecHeart.class) {
                PtChatManage.PtExecHeart obj = (PtChatManage.PtExecHeart) sender;
                isOK = obj.IsOK;
                if (isOK) respStr = obj.ResultContent;
            } else if (sender.getClass() == PtChatManage.PtExecUdpHeart.class) {
                PtChatManage.PtExecUdpHeart obj = (PtChatManage.PtExecUdpHeart) sender;
                isOK = obj.IsOK;
                if (isOK) respStr = obj.ResultContent;
            }
            if (isOK) MLog.d(TAG, "Heart OK. ");
            if (!TextUtils.isEmpty(respStr)) {
                lastheartime = System.currentTimeMillis();
                // strToInt falls back to -1, so any integer reply such as "0" or "5" fetches
                // messages. A literal "-1" counts as not numeric and then fails the KICK test, so
                // it does nothing.
                int i = MCommon.strToInt(respStr, -1);
                if (i != -1) { //取消息
                    IM.getInstance().GetMsg(new GetMsgCallBack());
                } else if (respStr.equalsIgnoreCase("KICK")) {
                    MLog.d(TAG, "Kick.");
                    CommonState.isExitLogin = true;
                    CommonState.isKick = true; //被踢了
                    if (IM.onKick != null) IM.onKick.exec(sender);
                }
            }
            // Runs for every non-null sender, then hands the outcome to the OnHearted hook for
            // subclasses.
            lastgettime = System.currentTimeMillis();
            OnHearted(sender, isOK);
        }
    }

    /**
     * @Title: Heart
     * @Description: 心跳
     */
    protected void Heart(String user, boolean autoUseUdp) {
        // A fresh callback is made per call; IM picks UDP only when autoUseUdp is set and Wi-Fi is
        // connected, and sends nothing while the user name is empty.
        IM.getInstance().Heart(context, autoUseUdp, new HeartBaseCallBack());
    }

    //基类不提供函数
    protected void OnHearted(Object sender, boolean isOK) {
    }
}
