/*
 * Connects the IM module to this app's user, location and service state. A static block copies
 * request-type indexes from MsgRequestType into IM's static fields when the class loads. The
 * constructor then creates IM for the current PtUser.User and registers itself as IM's notify
 * callback. From then on, IM calls back into this object: location comes from MapConfig, user data
 * from PtUser.User, service control goes through PtCommon, and heartbeat parameters depend on
 * CommonState flags and PtCommon.ClearLocationState.
 */
package phb.data;

import android.content.Context;
import android.content.Intent;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import phb.cet.ui_SelfInfo;
import phb.cet.ui_UserLocation;
import phb.olpay.wallet.ui_OLPay_PayMent;

import nortador.common.PtFirendListBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.cethet.MsgRequestType;
import nortador.frame.common.MLog;
import nortador.frame.common.PascalDateTime;
import nortador.frame.config.CommonState;
import nortador.im.IM;
import nortador.im.PtChatData;
import nortador.im.PtFirendList;
import nortador.lbs.LBS;
import nortador.map.MapConfig;

public class PtInitIM implements IM.OnIMNotifyEvent {
	/**
	 * Only the first call builds the instance and registers the callback; later calls leave it in
	 * place and just call IM.getInstance().
	 */
	public static void init(Context context) {
		if (instance == null)
			instance = new PtInitIM(context);
		else
			IM.getInstance();
	}

	private static PtInitIM instance;

	static {
		// The static block runs at class load, before any constructor, so IM's request codes are
		// already set when IM.getInstance(PtUser.User) runs in the constructor.
		IM.cs_CacheData_Get = MsgRequestType.cs_CacheData_Get.getIndex();
		IM.cs_CacheData_Put = MsgRequestType.cs_CacheData_Put.getIndex();
		IM.cs_User_UdpHeart = MsgRequestType.cs_User_Heart.getIndex();
		IM.cs_Phone_GetNearUser = MsgRequestType.cs_Phone_GetNearUser.getIndex();
		IM.cs_RespEvent_AddToCars = MsgRequestType.cs_RespEvent_AddToCars
				.getIndex();
		IM.cs_User_FindUser = MsgRequestType.cs_User_FindUser.getIndex();
		IM.cs_User_SendMsg = MsgRequestType.cs_User_SendMsg.getIndex();
		IM.cs_User_GetMsg = MsgRequestType.cs_User_GetMsg.getIndex();
		IM.cs_User_TcpHeart = MsgRequestType.cs_User_TcpHeart.getIndex();
	}

	public PtInitIM(Context context) {
		IM.getInstance(PtUser.User);
		// Registers this object after IM has been created for the current user, so callbacks go to
		// an IM that already has that user.
		IM.setOnIMNotifyEvent(this);
	}

	@Override
	public String onGetHeatParams(Object obj) {
		// Builds the heartbeat parameters from only the parts that changed, plus "devno" every
		// time. Example: with locationChange true, no empty-state change and ClearLocationState 0,
		// the string holds lat, lng, time and devno.
		JSONObject json = new JSONObject();
		if (CommonState.locationChange) {
			json.put("lat", MapConfig.latitude);
			json.put("lng", MapConfig.longitude);
			json.put("time", PascalDateTime.encode(MapConfig.time));
			MLog.d("heart", "update location.");
		}
		// Empty-car state is sent only for a logged-in user who needs car auth. "uempty" marks
		// that "empty" is present, and "empty" is true when either isEmpty or isEmptyCar is set.
		if (CommonState.emptyChange && PtUser.User != null
				&& PtUser.User.needCarAuth()) {
			json.put("uempty", true);
			json.put(
					"empty",
					PtConfig.Config.isEmpty
							|| PtConfig.Config.isEmptyCar ? true : false);
		}

		// A non-zero clear-location state set by onClearNearLBS (value 2) goes out as "cps". The
		// flags are read here but not reset.
		if (PtCommon.ClearLocationState != 0) {
			json.put("cps", PtCommon.ClearLocationState);
			MLog.d("heart", "clear location state.");
		}

		json.put("devno", MapConfig.DevKey);
		return json.toJSONString();
	}

	@Override
	public String onGetVerStr(int level) {
		return PtUser.getVerStr(2, level);
	}

	@Override
	public int onGetNewMsgNotifyIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public void onInitFriendHeader(PtFirendList list,
			List<PtFirendListBase.FriendItem> data) {
	}

	@Override
	public void onShowSelfInfo(Context context) {
		Intent intent = new Intent(context, ui_SelfInfo.class);
		context.startActivity(intent);
	}

	@Override
	public boolean startSvr(Context context) {
		// Returns true only when it had to start the message service, and false when
		// PtCommon.msgSvr already exists.
		if (PtCommon.msgSvr == null) {
			PtCommon.startSvr(context);
			return true;
		}
		return false;
	}

	@Override
	public void unbindSvr(Context context) {
		PtCommon.unbindSvr(context);
	}

	@Override
	public void setMsgSvrBgMode(boolean bg) {
		if (PtCommon.msgSvr != null)
			PtCommon.msgSvr.setbgMode(bg);
	}

	@Override
	public void onItemClickEvent(Context context, PtChatData.MsgRec msg, int p,
			INotifyEvent event) {
		// Only messages with wp 7 (add-to-cars responses) are acted on; clicks on any other kind
		// are ignored.
		if (msg.wp == 7) {
			PtUserRespEvent.RespAddToCars(msg.tmpData, p, event);
			return;
		}
	}

	@Override
	public void onLBSUser(Context context, PtFirendListBase.FriendItem item) {
		if (PtUser.User != null)
			PtUser.User.getLbsUser(context, item);
	}

	@Override
	public double getLat() {
		return MapConfig.latitude;
	}

	@Override
	public double getLng() {
		return MapConfig.longitude;
	}

	@Override
	public long getLBSTime() {
		return MapConfig.time;
	}

	@Override
	public String getLBSAddress() {
		return MapConfig.address;
	}

	@Override
	public void getLocation(Context context, INotifyEvent event) {
		LBS.baseLocation(context);
		LBS.getLocation(context, event);
	}

	@Override
	public int getUserIcon() {
		// This and the user getters below fall back to 0, an empty string or null when no user is
		// logged in.
		return PtUser.User == null ? 0 : PtUser.User.getIcon();
	}

	@Override
	public int getUID() {
		return PtUser.User == null ? 0 : PtUser.User.UID;
	}

	@Override
	public int getUserLevel() {
		return PtUser.User == null ? 0 : PtUser.User.getLevel();
	}

	@Override
	public String getUserName() {
		return PtUser.User == null ? "" : PtUser.User.UserName;
	}

	@Override
	public String getUserNick() {
		return PtUser.User == null ? null : PtUser.User.getViewName();
	}

	@Override
	public void onShowMap(Context context, double lat, double lng,
			String title, String address) {
		ui_UserLocation.showLatLng(context, lat, lng, title, address);
	}

	@Override
	public boolean onExistCars(Context context, String user) {
		// A user counts as already in the car list when findBindUser returns a non-negative index.
		return LBMP.MyCars.findBindUser(user) >= 0;
	}

	@Override
	public void onAddUserToCars(Context context, String user,
			INotifyEvent event) {
		if (PtUser.User != null)
			PtUser.User.AddUser(user, event);
	}

	@Override
	public boolean supportPayMent(Context context, String user) {
		// Reports payment support for every user, whatever the argument.
		return true;
	}

	@Override
	public void onShowPayMent(Context context, String user, String username,
			String desc, boolean bzf) {
		ui_OLPay_PayMent.showPayMent(context, user, username, desc, bzf);
	}

	@Override
	public void onGetSysMsg(Context context, String data, int playcount) {
		PtSysMsg.add(data, playcount);
	}

	@Override
	public void onClearNearLBS(Context context) {
		// Only records the request; the next heartbeat from onGetHeatParams sends it as "cps".
		PtCommon.ClearLocationState = 2;
	}
}
