/*
 * Wraps a remote payment and wallet service behind asynchronous request objects that are queued on
 * the MpcTaskBase task runner. Each public action method fills a nested exec object and posts it.
 * The object's Execute builds a JSON request, Base64-encodes it as gb2312 and posts it, and isOK
 * reads the numeric "result" field of the reply. A static session id, SID, is set by the login
 * object and read by every request at execute time, so all OLPay instances share one session. When
 * a request fails while SID is empty, ErrorProc queues that request again behind a fresh login.
 */
package phb.olpay.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTaskBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.Base64;
import nortador.frame.common.MCommon;
import nortador.frame.common.MD5;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.YxdHttp;

public class OLPay extends MpcTaskBase {

	/**
	 * Page size stamped onto every list request built by getPayList, getInfoTransPayList and
	 * getWCHYMsgList.
	 */
	public static final int PageSize = 20;

	/**
	 * Display names of banks; entry i pairs with BankIDList[i], so both arrays must keep the same
	 * length (17) and order.
	 */
	public static final String[] BankList = new String[] { "邮政银行", "工商银行",
			"农业银行", "中国银行", "建设银行", "交通银行", "中信银行", "光大银行", "华夏银行",
			"民生银行", "发展银行", "深圳发展银行", "招商银行", "兴业银行", "浦发银行", "东亚银行",
			"徽商银行" };

	/**
	 * Bank codes parallel to BankList by index; getBankName and getBankID translate between the
	 * two arrays.
	 */
	public static final String[] BankIDList = new String[] { "101", "102",
			"103", "104", "105", "301", "302", "303", "304", "305", "306",
			"307", "308", "309", "310", "403", "404" };

	/**
	 * Transfer-way display names; each entry pairs by index with TransferWayIdList, whose id is
	 * what transferMoney sends as PayType.
	 */
	public static final String[] TransferWayList = new String[] { "支付宝", "微信" };
	public static final String[] TransferWayIdList = new String[] { "12", "13" };

	/**
	 * Truck type names, 21 entries, paired by index with TruckTypeIdList; keep both arrays in step
	 * when adding a type.
	 */
	public static final String[] TruckTypeNameList = new String[] { "普通货车",
			"厢式货车", "罐式货车", "牵引车", "普通挂车", "罐式挂车", "集装箱挂车", "仓栅式货车", "封闭货车",
			"平板货车", "集装箱车", "自卸货车", "特殊结构货车", "专项作业车", "厢式挂车", "仓栅式挂车", "平板挂车",
			"自卸挂车", "专项作业挂车", "车辆运输车", "车辆运输车(单排)" };

	public static final String[] TruckTypeIdList = new String[] { "H01", "H02",
			"H04", "Q00", "G01", "G03", "G05", "H09", "H03", "H05", "H06",
			"H07", "H08", "Z00", "G02", "G07", "G04", "G06", "G09", "X91",
			"X92" };

	/**
	 * Linear search of BankIDList returning the name at the same index, for example "102" gives
	 * BankList[1]. A null or empty id is returned unchanged, and an unknown id gives null.
	 */
	public static String getBankName(String bankID) {
		if (bankID == null || bankID.length() == 0)
			return bankID;
		for (int i = 0; i < BankIDList.length; i++) {
			if (bankID.equals(BankIDList[i])) {
				return BankList[i];
			}
		}
		return null;
	}

	/**
	 * Reverse of getBankName: finds the name in BankList and returns the code at the same index.
	 * Null or empty input comes back as is, and an unknown name gives null.
	 */
	public static String getBankID(String bankName) {
		if (bankName == null || bankName.length() == 0)
			return bankName;
		for (int i = 0; i < BankList.length; i++) {
			if (bankName.equals(BankList[i])) {
				return BankIDList[i];
			}
		}
		return null;
	}

	/**
	 * SharedPreferences file holding the saved user list; the sExist flag marks that data was
	 * written at least once.
	 */
	private static final String sFile = "olpay_userlist";
	private static final String sExist = "exist";

	private OLPayLoginExecObj loginObj = null;
	private OLPayQueryMenoryExecObj queryMenoryObj = null;
	/**
	 * Static, like SID, so the pay-password flag follows the shared session; it is set on login
	 * and after a successful password change, and cleared when Init drops the session.
	 */
	private static boolean extisPayPwd = false;
	private String user = null;
	private String ident = null;
	private String pwd = null;
	/**
	 * Session id from the last successful login, shared by all instances and read by every
	 * request's Execute; null or empty means not logged in.
	 */
	private static String SID = null;
	/**
	 * Balance in yuan, taken from the "info" field of the balance query divided by 100; reset to 0
	 * before each parse and on logout.
	 */
	public double Monery = 0;

	/**
	 * Hint texts filled from the login reply; they stay null until a login succeeds.
	 */
	public static String PayMentHint = null;
	public static String ExtractHint = null;

	/**
	 * Second balance figure, taken from the "account" field of the balance query and also divided
	 * by 100.
	 */
	public double AccountMonery = 0;
	/**
	 * Maps user name to display name; OLPayReadUserList fills it from preferences and
	 * OLPaySaveUserList writes it back.
	 */
	public HashMap<String, String> OLPayUserList = new HashMap<String, String>();

	public OLPay(Context context, String user, String pwd, String ident,
			INotifyEvent callback) {
		super(context);
		// Clears the shared session so the Init call below always posts a fresh login for a newly
		// built instance.
		SID = null;
		Init(context, user, pwd, ident, callback);
	}

	/**
	 * Formats a date as yyyy-MM-dd for list queries; a null date becomes an empty string, so an
	 * open time bound is sent as "".
	 */
	private static String getDateStr(Date v) {
		return v == null ? "" : DateFormat.format("yyyy-MM-dd", v).toString();
	}

	/**
	 * Keeps the current session only when SID is set, all three credentials are non-empty, and
	 * user and ident match the values stored by the previous Init. Otherwise it clears SID and the
	 * pay-password flag. With no session it posts the login object carrying the callback. With a
	 * session it calls the callback at once with a null sender.
	 */
	public void Init(Context context, String user, String pwd, String ident,
			INotifyEvent callback) {
		this.context = context;
		if (!TextUtils.isEmpty(SID)) {
			if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)
					&& !TextUtils.isEmpty(ident)) {
				if (!user.equals(this.user) || !ident.equals(this.ident)) {
					SID = null;
					extisPayPwd = false;
				}
			} else {
				SID = null;
				extisPayPwd = false;
			}
		}
		this.user = user;
		this.ident = ident;
		this.pwd = pwd;

		// Must follow the credential assignments above, because getLoginObj copies this.user,
		// this.ident and this.pwd into the login object.
		if (TextUtils.isEmpty(SID)) {
			OLPayLoginExecObj obj = getLoginObj();
			obj.callback = callback;
			post(obj);
		} else {
			// A null sender here signals "already logged in" rather than a finished login request.
			if (callback != null) {
				callback.exec(null);
			}
		}
	}

	/**
	 * Builds the label for a saved user, for example user "abc" with real name "XY" gives "abc
	 * (XY)". An empty user gives "" and an empty real name gives the bare user.
	 */
	public static String getOLPayUserListText(String user, String realname) {
		if (TextUtils.isEmpty(user))
			return "";
		if (TextUtils.isEmpty(realname))
			return user;
		return String.format("%s (%s)", user, realname);
	}

	/**
	 * Loads the list from preferences only when the map is null; otherwise it returns the
	 * in-memory map itself, not a copy.
	 */
	public synchronized Map<String, String> OLPayGetUserList() {
		if (OLPayUserList == null)
			OLPayReadUserList();
		return OLPayUserList;
	}

	/**
	 * True when the map is null or empty, meaning a read from preferences would not discard
	 * entries.
	 */
	public synchronized boolean OLPayAllowReadUserList() {
		return OLPayUserList == null || OLPayUserList.size() == 0;
	}

	/**
	 * Stores the map as {"items":[{"u":user,"n":name},...]} under "data" and sets the exist flag
	 * to 1. commit writes synchronously on the calling thread.
	 */
	public synchronized void OLPaySaveUserList() {
		SharedPreferences.Editor cfg = MCommon.getApplicationContext()
				.getSharedPreferences(sFile, Context.MODE_PRIVATE).edit();
		cfg.putInt(sExist, 1);
		JSONObject json = new JSONObject();
		JSONArray ja = new JSONArray();
		if (OLPayUserList != null) {
			Set<Map.Entry<String, String>> entrySet = OLPayUserList.entrySet();
			for (Map.Entry<String, String> item : entrySet) {
				JSONObject v = new JSONObject();
				v.put("u", item.getKey());
				v.put("n", item.getValue());
				ja.add(v);
			}
		}
		json.put("items", ja);
		cfg.putString("data", json.toJSONString());
		cfg.commit();
	}

	/**
	 * Clears the map before reading, so saved entries replace rather than merge with it. Entries
	 * with an empty user are skipped. On a parse error the stack trace is printed and the entries
	 * read so far are kept.
	 */
	public synchronized void OLPayReadUserList() {
		if (OLPayUserList == null) {
			OLPayUserList = new HashMap<String, String>();
		} else {
			OLPayUserList.clear();
		}

		SharedPreferences cfg = MCommon.getApplicationContext()
				.getSharedPreferences(sFile, Context.MODE_PRIVATE);
		// Without the exist flag nothing has been saved yet, and the map is left empty.
		if (cfg.getInt(sExist, 0) >= 1) {
			try {
				JSONObject json = JSONObject
						.parseObject(cfg.getString("data", ""));
				JSONArray ja = json.getJSONArray("items");
				for (int i = 0; i < ja.size(); i++) {
					JSONObject v = ja.getJSONObject(i);
					String user = v.getString("u");
					if (!TextUtils.isEmpty(user)) {
						OLPayUserList.put(user, v.getString("n"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reuses one login object per instance and refreshes its credentials from the fields on each
	 * call. The callback is reset to null, so only Init's own login attaches a caller callback;
	 * the relogin from ErrorProc runs without one.
	 */
	private OLPayLoginExecObj getLoginObj() {
		if (loginObj == null) {
			loginObj = new OLPayLoginExecObj();
		}
		loginObj.ident = ident;
		loginObj.pwd = pwd;
		loginObj.user = user;
		loginObj.context = context;
		loginObj.callback = null;
		return loginObj;
	}

	/**
	 * Reuses one balance-query object and replaces its callback on each call, so only the latest
	 * caller's callback is attached to it.
	 */
	private OLPayQueryMenoryExecObj getQueryMenoryObj(final INotifyEvent callback) {
		if (queryMenoryObj == null) {
			queryMenoryObj = new OLPayQueryMenoryExecObj();
		}
		queryMenoryObj.callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// Both balances are zeroed first, so a failed or unparsable query leaves 0 rather
				// than a stale figure.
				Monery = 0;
				AccountMonery = 0;
				if (sender != null) {
					OLPayQueryMenoryExecObj obj = (OLPayQueryMenoryExecObj) sender;
					if (obj.isOK()) {
						try {
							// Server amounts are in cents; for example an "info" of 12345 becomes
							// 123.45. Parse exceptions are swallowed and leave the zeros set
							// above.
							Monery = obj.result.getDoubleValue("info") / 100;
							AccountMonery = obj.result.getDoubleValue("account") / 100;
						} catch (Exception e) {
						}
					}
				}
				// The caller's callback runs after the balances are updated, whether or not the
				// query succeeded.
				if (callback != null) {
					callback.exec(sender);
				}
			}
		};
		queryMenoryObj.context = context;
		return queryMenoryObj;
	}

	/**
	 * Re-queues a failed request via addTask. Login objects are excluded here because ErrorProc
	 * adds the login separately.
	 */
	private void pushTask(MpcExecObj execObj) {
		if (!(execObj instanceof OLPayLoginExecObj)) {
			execObj.executeCallBack = false;
			addTask(execObj, 0);
		}
	}

	/**
	 * Recovery applies only when the session is missing: the failed request is queued again first,
	 * then a login built from the stored credentials. With a valid SID, errors are not retried
	 * here.
	 */
	@Override
	protected void ErrorProc(MpcExecObj execObj) {
		if (execObj != null && TextUtils.isEmpty(SID)) {
			this.pushTask(execObj);
			addTask(getLoginObj(), 0);
		}
	}

	/**
	 * Returns the platform API level from Build.VERSION.SDK_INT, or 0 if the conversion throws
	 * NumberFormatException.
	 */
	public static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			sdkVersion = 0;
		}
		return sdkVersion;
	}

	/**
	 * True only after a login has stored a non-empty SID.
	 */
	public boolean isInitOK() {
		return SID != null && SID.length() > 0;
	}

	public boolean extisPayPwd() {
		return extisPayPwd;
	}

	/**
	 * Balances are updated in Monery and AccountMonery before the callback runs; see
	 * getQueryMenoryObj.
	 */
	public void queryMenory(INotifyEvent callback) {
		post(getQueryMenoryObj(callback));
	}

	/**
	 * Local balances are zeroed right away. The logout request sends loginout only if SID is still
	 * set and clears SID after execution in either case.
	 */
	public void logout() {
		doClear(true);
		Monery = 0;
		AccountMonery = 0;
		post(new OLPayLogoutExecObj());
	}

	/**
	 * The amount is in yuan and is sent as whole cents; see OLPayRechargeExecObj.
	 */
	public void recharge(double menory, INotifyEvent callback) {
		OLPayRechargeExecObj obj = new OLPayRechargeExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.menory = menory;
		post(obj);
	}

	/**
	 * The ident sent with this check is PtUser.User.Ident, not the ident given to Init.
	 */
	public void checkOrder(String msgId, String msgContent, int msgCityCode,
			INotifyEvent callback) {
		OLCheckOrderExecObj obj = new OLCheckOrderExecObj();
		obj.msgId = msgId;
		obj.msgContent = msgContent;
		obj.msgCityCode = msgCityCode;
		obj.callback = callback;
		post(obj);
	}

	/**
	 * Posts a transfer to another user. The amount, remark, pay type and pay password are
	 * normalised inside OLPayMentExecObj.Execute.
	 */
	public void payment(String user, String paypwd, int paytype,
			int paymenttypeId, double menory, String remark,
			INotifyEvent callback) {
		OLPayMentExecObj obj = new OLPayMentExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.menory = menory;
		obj.userTo = user;
		obj.payPwd = paypwd;
		obj.remark = remark;
		obj.payType = paytype;
		obj.paymenttypeId = paymenttypeId;
		post(obj);
	}

	/**
	 * Creates an information-fee transfer record. The remark is truncated to 255 characters at
	 * execute time, and the server's order number can be read with getONumber after success.
	 */
	public void infotrans(double menory, int msgCity, String userTo,
			String userToID, String msgID, String msgContent, String remark,
			INotifyEvent callback) {
		OLPayInfoTransExecObj obj = new OLPayInfoTransExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.menory = menory;
		obj.userTo = userTo;
		obj.userToID = userToID;
		obj.msgID = msgID;
		obj.msgContent = msgContent;
		obj.remark = remark;
		obj.msgCity = msgCity;
		// Uses the ident stored by Init as UniKey for the sender; userToID identifies the
		// receiver.
		obj.ident = ident;
		post(obj);
	}

	/**
	 * 信息费支付
	 */
	public void infotransPay(String onumber, String paypwd, int paytype,
			int paymenttypeId, INotifyEvent callback) {
		// onumber is sent under the key TNumber together with the hashed pay password.
		OLPayInfoTransPayExecObj obj = new OLPayInfoTransPayExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.ONumber = onumber;
		obj.payType = paytype;
		obj.paymenttypeId = paymenttypeId;
		obj.payPwd = paypwd;
		post(obj);
	}

	/**
	 * Remark is Base64-encoded before it is embedded in the request.
	 */
	public void backpayment(String onumber, String remark, INotifyEvent callback) {
		OLPayBackMentExecObj obj = new OLPayBackMentExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.ONumber = onumber;
		obj.remark = remark;
		post(obj);
	}

	/**
	 * Sends the state as a quoted number under TState, with a Base64-encoded remark.
	 */
	public void changeState(String tnumber, int state, String remark,
			INotifyEvent callback) {
		OLPayChangeStateExecObj obj = new OLPayChangeStateExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.tNumber = tnumber;
		obj.remark = remark;
		obj.state = state;
		post(obj);
	}

	public void paybank(String paypwd, double menory, INotifyEvent callback) {
		// Amounts below one cent, for example 0.005, are rejected before any request: the callback
		// receives null and nothing is posted.
		if (menory < 0.01) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		OLPayBankExecObj obj = new OLPayBankExecObj();
		obj.callback = callback;
		obj.context = context;
		obj.menory = menory;
		obj.payPwd = paypwd;
		post(obj);
	}

	public void resetPwd(String last, String value, INotifyEvent callback) {
		// Once a pay password exists, the old one is required; an empty old password ends with a
		// null callback and no request.
		if (this.extisPayPwd && TextUtils.isEmpty(last)) {
			if (callback != null)
				callback.exec(null);
			return;
		}
		// The new pay password must be exactly 6 characters; null or any other length is rejected
		// the same way.
		if (value == null || value.length() != 6) {
			if (callback != null)
				callback.exec(null);
			return;
		}
		OLPayRePwdExecObj obj = new OLPayRePwdExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.isPayPwd = true;
		obj.lastPwd = last;
		obj.newPwd = value;
		post(obj);
	}

	public void updateBankCard(String bankName, String bankNo,
			String bankMobile, INotifyEvent callback) {
		// All three card fields must be non-empty, otherwise the callback gets null and no request
		// is sent.
		if (TextUtils.isEmpty(bankName) || TextUtils.isEmpty(bankNo)
				|| TextUtils.isEmpty(bankMobile)) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		OLPayUpdateCardExecObj obj = new OLPayUpdateCardExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.BankName = bankName;
		obj.BankMobile = bankMobile;
		obj.BankNo = bankNo;
		post(obj);
	}

	/**
	 * The user and ident passed here are sent as given; a null ident becomes "" at execute time.
	 */
	public void getUserInfo(String user, String ident, INotifyEvent callback) {
		OLPayGetUserInfoExecObj obj = new OLPayGetUserInfoExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.user = user;
		obj.ident = ident;
		post(obj);
	}

	public void getPayList(int pageIndex, int type, Date stime, Date etime,
			INotifyEvent callback) {
		// Page numbers start at 1 here; 0 or negative values are raised to 1.
		if (pageIndex < 1)
			pageIndex = 1;
		OLPayGetPayListExecObj obj = new OLPayGetPayListExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.pageSise = OLPay.PageSize;
		obj.pageIndex = pageIndex;
		obj.stime = stime;
		obj.etime = etime;
		obj.type = type;
		post(obj);
	}

	/**
	 * Same page clamping as getPayList; a type below 1 is raised to 1 later in Execute.
	 */
	public void getInfoTransPayList(int pageIndex, int type, int state,
			Date stime, Date etime, INotifyEvent callback) {
		if (pageIndex < 1)
			pageIndex = 1;
		OLPayGetPayInfoTransExecObj obj = new OLPayGetPayInfoTransExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.pageSise = OLPay.PageSize;
		obj.pageIndex = pageIndex;
		obj.stime = stime;
		obj.etime = etime;
		obj.type = type;
		obj.state = state;
		post(obj);
	}

	public void getWCHYMsgList(int pageIndex, int type, Date stime, Date etime,
			int gid, int stype, int wtype, int gsize_min, int gsize_max,
			int form, int to, INotifyEvent callback) {
		// Unlike the other list calls, this one allows page 0 and only raises negative values to
		// 0.
		if (pageIndex < 0)
			pageIndex = 0;
		OLPayWCHYMsgExecObj obj = new OLPayWCHYMsgExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.pageSize = OLPay.PageSize;
		obj.pageIndex = pageIndex;

		obj.stime = stime;
		obj.etime = etime;
		obj.gid = gid;
		obj.stype = stype;
		obj.wtype = wtype;
		obj.gsize_min = gsize_min;
		obj.gsize_max = gsize_max;
		obj.form = form;
		obj.to = to;
		obj.type = type;
		// Takes user and ident from the stored credentials rather than parameters, as
		// getWCYHGoodsList does.
		obj.user = user;
		obj.ident = ident;
		post(obj);
	}

	/**
	 * Asks for goods list type 4 for the stored user; no session id is sent.
	 */
	public void getWCYHGoodsList(INotifyEvent callback) {
		OLPayWCHYGetGoodsListObj obj = new OLPayWCHYGetGoodsListObj();
		obj.user = user;
		obj.ident = ident;
		obj.callback = callback;
		post(obj);
	}

	/**
	 * Fetches one goods record by number; only GNumber and the action are sent, without a session.
	 */
	public void getWCHYGoodsDetail(String gnumber, INotifyEvent callback) {
		OLPayWCHYGetGoodsDetailObj obj = new OLPayWCHYGetGoodsDetailObj();
		obj.gnumber = gnumber;
		obj.callback = callback;
		post(obj);
	}

	/**
	 * Sends the truck position as one "lng,lat" string along with the stored user and ident.
	 */
	public void updateWCHYGoodsState(int type, String gnumber,
			double truckLng, double truckLat, String truckAddr,
			INotifyEvent callback) {
		OLPayWCHYUpdateGoodsStateObj obj = new OLPayWCHYUpdateGoodsStateObj();
		obj.type = type;
		obj.userName = user;
		obj.uniKey = ident;
		obj.gnumber = gnumber;
		// Joins longitude then latitude with a comma, for example 120.5 and 30.25 give
		// "120.5,30.25".
		obj.truckLngLat = new StringBuilder().append(truckLng).append(",")
				.append(truckLat).toString();
		obj.truckAddr = truckAddr;
		obj.callback = callback;
		post(obj);
	}

	/**
	 * Uploads a picture with express details through the file-post path, which sends a field map
	 * rather than a Base64 JSON body.
	 */
	public void postFP(String gnumber, String expressId, String expressNo,
			File picture, INotifyEvent callback) {
		OLPayWCHYFPObj obj = new OLPayWCHYFPObj();
		obj.gnumber = gnumber;
		obj.expressId = expressId;
		obj.expressNo = expressNo;
		obj.picture = picture;
		obj.callback = callback;
		post(obj);
	}

	/**
	 * Builds a goods agreement request; the YS* parameters are nested under YSInfo in the request
	 * body.
	 */
	public void submitWCHY_HT(String gunmber, String tel, String YSUserName,
			String YSSno, String YSCYNo, String YSDriverNo, String YSNo,
			String YSTruckType, String YSRoadNo, String YSVehicle,
			String YSTruckNo, String deviceNo, INotifyEvent callback) {
		OLPayWCHYSubmitHTExecObj obj = new OLPayWCHYSubmitHTExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.user = user;
		obj.ident = ident;
		obj.deviceNo = deviceNo;
		obj.tel = tel;
		// Amount and agreement type are fixed here (0 and 2) instead of coming from the caller.
		obj.Cny = 0; // 暂为0.
		obj.gunmber = gunmber;
		obj.AgreeType = 2;

		obj.YSCYNo = YSCYNo;
		obj.YSDriverNo = YSDriverNo;
		obj.YSNo = YSNo;
		obj.YSSno = YSSno;
		obj.YSUserName = YSUserName;
		obj.YSTruckType = YSTruckType;
		obj.YSRoadNo = YSRoadNo;
		obj.YSVehicle = YSVehicle;
		obj.YSTruckNo = YSTruckNo;

		post(obj);
	}
	
	/**
	 * 查询银行卡列表
	 */
	public  void getCardList(INotifyEvent callback) {
		// Returns cards through OLPayGetCardListExecObj.getList or getBindingCard, which read the
		// reply after execution.
		OLPayGetCardListExecObj obj = new OLPayGetCardListExecObj();
		obj.context = context;
		obj.callback = callback;
		post(obj);
	}

	/**
	 *  查询子银行
	 */
	public  void getChildBank(String cardNumber, String provinceName,String cityName,
			INotifyEvent callback) {
		 // cardNumber is sent as BankNo; the keyword defaults to the value set in
		 // OLPayGetChildBankObj.
		 OLPayGetChildBankObj obj = new OLPayGetChildBankObj();
		 obj.BankNo = cardNumber;
		 obj.ProvinceName = provinceName;
		 obj.CityName = cityName;
		 obj.callback = callback;
		 post(obj);
	}

	/**
	 *  绑定银行卡
	 */
	public  void bindingCard(String cardName, String idcardNumber,
							 String bankName, String cardNumber, String cardMobile, String bankCode, String bankFullName, String cardType,
							 INotifyEvent callback) {
		// Sends the full card binding with the same uBankInfo action as updateBankCard, plus
		// holder, id card and branch data.
		OLPayBindingCardObj obj = new OLPayBindingCardObj();
		obj.BUserName = cardName;
		obj.IDCardNo = idcardNumber;
		obj.BankName = bankName;
		obj.BankNo = cardNumber;
		obj.BankMobile = cardMobile;
		obj.BankCode = bankCode;
		obj.BankFullName = bankFullName;
		obj.CardType = cardType;
		obj.callback = callback;
		post(obj);
	}

	/**
	 *  转账
	 */
	public  void transferMoney(String transferWayId, String transferMoney, INotifyEvent callback) {
		// transferWayId should be one of TransferWayIdList; the amount string is sent as given,
		// with no cent conversion.
		OLPayTransferMoneyObj obj = new OLPayTransferMoneyObj();
		obj.PayType = transferWayId;
		obj.Cny = transferMoney;
		obj.callback = callback;
		post(obj);
	}
	
	/**
	 *  获取支付状态
	 */
	public  void getPayState(String orderNumber, INotifyEvent callback) {
		// Queries the state of an order by its number using the current session.
		OLPayGetPayStateObj obj = new OLPayGetPayStateObj();
		obj.ONumber = orderNumber;
		obj.callback = callback;
		post(obj);
	}
	
	/**
	 * 实名认证
	 */
	public void authentication(String realname, String idcards,
			INotifyEvent callback) {
		// Both name and id number are required; otherwise the callback gets null and nothing is
		// posted.
		if (TextUtils.isEmpty(realname) || TextUtils.isEmpty(idcards)) {
			if (callback != null)
				callback.exec(null);
			return;
		}
		OLPayAuthenticationExecObj obj = new OLPayAuthenticationExecObj();
		obj.context = context;
		obj.callback = callback;
		obj.realname = realname;
		obj.idcards = idcards;
		post(obj);
	}

	/**
	 * Base for JSON-body requests: a reply is OK only when its "result" field equals 1. That same
	 * field is the error code, "info" holds the message, and a missing reply gives code 0 and a
	 * null message.
	 */
	public abstract static class OLPayExecObj extends MpcTaskBase.MpcExecObj {
		@Override
		public boolean isOK() {
			return result != null && result.getIntValue("result") == 1;
		}

		@Override
		public int getErrorCode() {
			return result != null ? result.getIntValue("result") : 0;
		}

		@Override
		public String getErrorMsg() {
			return result != null ? result.getString("info") : null;
		}

		/**
		 * Posts nothing and returns null when the url or the body is empty. Otherwise the JSON
		 * text is Base64-encoded as gb2312 and sent with gb2312 encoding.
		 */
		protected String post(String url, String data) {
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(data)) {
				return YxdHttp.httpPost(url, Base64.StrToBase64(data, "gb2312"),
						"gb2312");
			}
			return null;
		}
	}

	/**
	 * Same reply rules as OLPayExecObj, but its post sends a field map directly, which lets a File
	 * be included.
	 */
	public abstract static class OLPayFileExecObj extends
			MpcTaskBase.MpcExecObj {
		@Override
		public boolean isOK() {
			return result != null && result.getIntValue("result") == 1;
		}

		@Override
		public int getErrorCode() {
			return result != null ? result.getIntValue("result") : 0;
		}

		@Override
		public String getErrorMsg() {
			return result != null ? result.getString("info") : null;
		}

		/**
		 * Returns null without sending when the url is empty or the map is null.
		 */
		protected String post(String url, Map<String, Object> data) {
			if (!TextUtils.isEmpty(url) && data != null) {
				return YxdHttp.httpPost(url, data, "gb2312");
			}
			return null;
		}
	}

	public static class OLPayRechargeExecObj extends OLPayExecObj {
		public double menory;

		@Override
		public String Execute() {
			// Converts yuan to integer cents with Math.round, for example 2.5 becomes 250, and
			// formats the long result with %d.
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"recharge\", \"Cny\":\"%d\",\"SId\":\"%s\"}",
							Math.round(menory * 100), SID));
		}
	}

	/**
	 * Reads the balance for the current session; getQueryMenoryObj's wrapper parses the reply.
	 */
	public static class OLPayQueryMenoryExecObj extends OLPayExecObj {
		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"account\", \"SId\":\"%s\"}", SID));
		}
	}

	public static class OLPayLogoutExecObj extends OLPayExecObj {
		@Override
		public String Execute() {
			// Without a session no request is sent and Execute returns null.
			if (!TextUtils.isEmpty(SID)) {
				return post(SvrConfig.OLPay_URL_U,
						String.format(
								"{\"Act\":\"loginout\", \"SId\":\"%s\"}", SID));
			}
			return null;
		}

		@Override
		public void DoExecuted(boolean IsOK) {
			// Clears the shared session whatever the server replied.
			SID = null;
		}

		@Override
		public boolean isOK() {
			// Always reports success, so logout never counts as an error that would trigger
			// ErrorProc.
			return true;
		}
	}

	public static class OLCheckOrderExecObj extends OLPayExecObj {
		public String msgId;
		public String msgContent;
		public int msgCityCode;

		@Override
		public String Execute() {
			// Values are escaped with jsonText before being placed inside the hand-written JSON;
			// the city code is an unquoted number.
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"transCheck\", \"MsgId\":\"%s\", \"MsgContent\":\"%s\", \"MsgCityCode\":%d, \"UniKey\":\"%s\"}",
							jsonText(msgId), jsonText(msgContent), msgCityCode, PtUser.User.Ident));
		}
	}

	public static class OLPayMentExecObj extends OLPayExecObj {
		public String userTo;
		public String payPwd;
		public String remark;
		public double menory;
		public int payType;
		public int paymenttypeId;

		@Override
		public String Execute() {
			// Normalises the fields before sending: a null remark becomes "" so it can be
			// Base64-encoded.
			if (remark == null)
				remark = "";
			// Remarks longer than 255 characters are cut to the first 255.
			if (remark.length() > 255)
				remark = remark.substring(0, 255);
			// A pay type below 1 is sent as 1.
			if (payType < 1)
				payType = 1;
			// The password is hashed with EncodePwd, the amount is sent as cents, and the remark
			// is Base64-encoded rather than escaped.
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"pay\", \"UserNameTo\":\"%s\", \"PayPwd\":\"%s\", \"PayType\":%d, \"PaymenttypeId\":%d, \"Cny\":\"%d\", \"Remarks\": \"%s\", \"SId\":\"%s\", \"App\":\"cet\"}",
							jsonText(userTo), EncodePwd(payPwd), payType, paymenttypeId,
							Math.round(menory * 100), Base64.StrToBase64(remark),
							SID));
		}
	}

	/**
	 * Unlike the format-string requests, this one builds a JSONObject, so the library escapes each
	 * value and null fields are left out.
	 */
	public static class OLPayInfoTransExecObj extends OLPayExecObj {
		public String userTo;
		public String ident;
		public String remark;
		public int msgCity;
		public String userToID;
		public String msgID;
		public String msgContent;
		public double menory;

		@Override
		public String Execute() {
			// Truncates only a non-null remark; a null remark stays null and is omitted from the
			// body.
			if (remark != null && remark.length() > 255)
				remark = remark.substring(0, 255);
			// Cny is a number of cents here, not a quoted string as in the formatted requests.
			JSONObject json = new JSONObject();
			json.put("Act", "trans");
			json.put("UserNameTo", userTo);
			json.put("UniKeyTo", userToID);
			json.put("SId", SID);
			json.put("MsgId", msgID);
			json.put("MsgContent", msgContent);
			json.put("MsgCityCode", msgCity);
			json.put("Cny", Math.round(menory * 100));
			json.put("Remarks", remark);
			json.put("UniKey", ident);
			return post(SvrConfig.OLPay_URL_B, json.toJSONString());
		}

		/**
		 * Reads the order number from "info"; call this only after a reply exists, because result
		 * is dereferenced without a check.
		 */
		public String getONumber() {
			return result.getString("info");
		}
	}

	/**
	 * Pays a previously created information-fee record by its number with the hashed pay password.
	 */
	public static class OLPayInfoTransPayExecObj extends OLPayExecObj {
		public String ONumber;
		public String payPwd;
		public int payType;
		public int paymenttypeId;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"pay\", \"TNumber\":\"%s\", \"PayType\":%d, \"PaymenttypeId\":%d, \"PayPwd\":\"%s\", \"SId\":\"%s\", \"App\":\"cet\"}",
							jsonText(ONumber), payType, paymenttypeId,
							EncodePwd(payPwd), SID));
		}
	}

	/**
	 * Sends the order number escaped and the remark Base64-encoded.
	 */
	public static class OLPayBackMentExecObj extends OLPayExecObj {
		public String ONumber;
		public String remark;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"backpay\", \"ONumber\":\"%s\", \"Remarks\": \"%s\", \"SId\":\"%s\"}",
							jsonText(ONumber), Base64.StrToBase64(remark), SID));
		}
	}

	/**
	 * Updates a record's state; the state is formatted with %d inside quotes.
	 */
	public static class OLPayChangeStateExecObj extends OLPayExecObj {
		public String tNumber;
		public String remark;
		public int state;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_B,
					String.format(
							"{\"Act\":\"upTState\", \"TNumber\":\"%s\", \"TState\": \"%d\", \"Remarks\": \"%s\", \"SId\":\"%s\"}",
							jsonText(tNumber), state, Base64.StrToBase64(remark), SID));
		}
	}

	/**
	 * Sends an amount in cents with the hashed pay password; paybank has already rejected amounts
	 * below 0.01.
	 */
	public static class OLPayBankExecObj extends OLPayExecObj {
		public String payPwd;
		public double menory;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_U,
					String.format(
							"{\"Act\":\"payBank\", \"PayPwd\":\"%s\", \"Cny\":\"%d\",\"SId\":\"%s\"}",
							EncodePwd(payPwd), Math.round(menory * 100), SID));
		}
	}

	/**
	 * Updates the stored bank card with three escaped fields under the uBankInfo action.
	 */
	public static class OLPayUpdateCardExecObj extends OLPayExecObj {
		public String BankName;
		public String BankNo;
		public String BankMobile;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_U,
					String.format(
							"{\"Act\":\"uBankInfo\", \"BankName\":\"%s\", \"BankNo\":\"%s\", \"BankMobile\":\"%s\", \"SId\":\"%s\"}",
							jsonText(BankName), jsonText(BankNo), jsonText(BankMobile), SID));
		}
	}

	/**
	 * Changes a password; in this file isPayPwd is always set to true by resetPwd, which selects
	 * the pay-password action.
	 */
	public static class OLPayRePwdExecObj extends OLPayExecObj {

		public boolean isPayPwd;
		public String lastPwd;
		public String newPwd;

		/**
		 * Chooses between the pay-password and user-password action names.
		 */
		private String getAct() {
			return isPayPwd ? "pPwd" : "uPwd";
		}

		@Override
		public String Execute() {
			// A missing old password becomes "" so EncodePwd hashes an empty password rather than
			// the text "null" that string concatenation would produce.
			if (lastPwd == null)
				lastPwd = "";
			return post(
					SvrConfig.OLPay_URL_U,
					String.format(
							"{\"Act\":\"%s\", \"Pwd\":\"%s\", \"PwdNew\":\"%s\",\"SId\":\"%s\"}",
							getAct(), EncodePwd(lastPwd),
							EncodePwd(newPwd), SID));
		}

		@Override
		public void DoExecuted(boolean IsOK) {
			// A successful change made within a live session marks that a pay password now exists,
			// so later resetPwd calls require the old one.
			if (IsOK && !TextUtils.isEmpty(SID)) {
				extisPayPwd = true;
			}
		}
	}

	/**
	 * Hashes a fixed prefix, the password and a trailing 0x1A character, after converting them
	 * with MCommon.StrToPascalStrByte, using MD5.encodeBytes. Every request in this file sends
	 * passwords in this form only.
	 */
	public static String EncodePwd(String pwd) {
		return MD5.encodeBytes(MCommon.StrToPascalStrByte("DLPW" + pwd
				+ (char) 0x1A));
	}

	/**
	 * Escapes a string for insertion inside quotes in a hand-built JSON template: the library
	 * serialises it as a quoted JSON string and the outer quotes are removed. For example a"b
	 * gives a\"b. A null input gives the text null, which ends up inside the template's quotes.
	 */
	private static String jsonText(String v) {
		if (v == null)
			return "null";
		String q = JSON.toJSONString(v);
		return q.substring(1, q.length() - 1);
	}

	/**
	 * Logs in with the stored credentials; on success it fills the shared session and hint fields
	 * used by every later request.
	 */
	public static class OLPayLoginExecObj extends OLPayExecObj {

		public String user;
		public String ident;
		public String pwd;

		@Override
		public String Execute() {
			// Sends the app version code from MCommon.GetVersionCode as an unquoted number
			// alongside the escaped user and ident.
			return post(
					SvrConfig.OLPay_URL_U,
					String.format(
							"{\"Act\":\"login\",\"UserName\":\"%s\",\"Pwd\":\"%s\",\"UniKey\":\"%s\",\"App\":\"cet\",\"Version\":%d}",
							jsonText(user), EncodePwd(pwd), jsonText(ident), MCommon.GetVersionCode(context)));
		}

		@Override
		public void DoExecuted(boolean IsOK) {
			if (IsOK) {
				// The session id arrives in the "info" field of a successful login reply.
				SID = result.getString("info");
				PayMentHint = result.getString("hint_payment");
				// The extract hint is the server's "rate" text followed by a fixed notice about
				// settlement timing and the per-withdrawal limit.
				ExtractHint = result.getString("rate") +
						"\n当日15:00前的交易，次工作日17:00前到账。当日15:00之后的交易需多等一个工作日。单笔提现金额不超过2万元。";
				// The pay-password flag is true only when the reply has isPayPwd equal to 1; a
				// missing key clears it.
				if (result.containsKey("isPayPwd"))
					extisPayPwd = result.getIntValue("isPayPwd") == 1;
				else
					extisPayPwd = false;
			}
		}
	}

	/**
	 * Looks up another user's details within the current session.
	 */
	public static class OLPayGetUserInfoExecObj extends OLPayExecObj {
		public String user;
		public String ident;

		@Override
		public String Execute() {
			// A null ident is replaced by "" so jsonText does not produce the text null.
			if (ident == null)
				ident = "";
			return post(
					SvrConfig.OLPay_URL_U,
					String.format(
							"{\"Act\":\"gUserInfo\", \"UserName\":\"%s\", \"UniKey\":\"%s\", \"SId\":\"%s\"}",
							jsonText(user), jsonText(ident), SID));
		}
	}

	/**
	 * Lists payment orders for a date range, one page at a time.
	 */
	public static class OLPayGetPayListExecObj extends OLPayExecObj {
		public int pageSise = 20;
		public int pageIndex = 0;
		public Date stime;
		public Date etime;
		public int type;

		private static final String CSTR = "{\"Act\":\"oList\", \"Type\":\"%d\", \"State\":\"%d\", \"PSize\":\"%d\", \"PNo\":\"%d\", \"STime\":\"%s\", \"ETime\":\"%s\", \"SId\":\"%s\"}";

		@Override
		public String Execute() {
			// Sends 0xFF as State instead of a caller value; the date bounds are formatted by
			// getDateStr, so a null date goes out as "".
			return post(
					SvrConfig.OLPay_URL_D,
					String.format(CSTR, type, 0xFF, pageSise, pageIndex,
							getDateStr(stime), getDateStr(etime), SID));
		}
	}
	

	/**
	 * Asks for the payment state of one order number.
	 */
	public static class OLPayGetPayStateObj extends OLPayExecObj {
		public String ONumber;
		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"gPayState\", \"ONumber\":\"%s\", \"SId\":\"%s\"}", jsonText(ONumber), SID));
		}
	}

	/**
	 * Lists information-fee records; unlike the order list, it sends the caller's state.
	 */
	public static class OLPayGetPayInfoTransExecObj extends OLPayExecObj {
		public int pageSise = 20;
		public int pageIndex = 0;
		public int state;
		public Date stime;
		public Date etime;
		public int type;

		private static final String CSTR = "{\"Act\":\"tList\", \"Type\":\"%d\", \"State\":\"%d\", \"PSize\":\"%d\", \"PNo\":\"%d\", \"STime\":\"%s\", \"ETime\":\"%s\", \"SId\":\"%s\"}";

		@Override
		public String Execute() {
			// A type below 1 is sent as 1.
			if (type < 1) {
				type = 1;
			}
			return post(
					SvrConfig.OLPay_URL_D,
					String.format(CSTR, type, state, pageSise, pageIndex,
							getDateStr(stime), getDateStr(etime), SID));
		}
	}

	/**
	 * Lists goods matching a date range, type, weight range and from and to codes, one page at a
	 * time.
	 */
	public static class OLPayWCHYMsgExecObj extends OLPayExecObj {
		public int pageSize = 20;
		public int pageIndex = 1;
		public int wtype = 1;

		public Date stime;
		public Date etime;
		public int gid;
		public int stype;
		public int gsize_min;
		public int gsize_max;
		public int form;
		public int to;
		public int type;
		public String user;
		public String ident;

		private static final String CSTR = "{\"Act\":\"gList\", \"Type\":\"%d\", \"PSize\":\"%d\", \"PNo\":\"%d\", \"STime\":\"%s\", \"ETime\":\"%s\", \"GoodsId\":\"%d\", \"SearchType\":%d, \"ToCode\":%d, \"FromCode\":%d, \"GoodsWeightS\":%d, \"GoodsWeightM\":%d, \"WCType\":%d, \"UserName\":\"%s\", \"UniKey\":\"%s\", \"SId\":\"%s\"}";

		@Override
		public String Execute() {
			// Argument order must match CSTR: `to` fills ToCode before `form` fills FromCode, and
			// gsize_min and gsize_max fill GoodsWeightS and GoodsWeightM.
			return post(
					SvrConfig.OLPay_URL_D,
					String.format(CSTR, type, pageSize, pageIndex,
							getDateStr(stime), getDateStr(etime), gid, stype,
							to, form, gsize_min, gsize_max, wtype, jsonText(user), jsonText(ident),
							SID));
		}
	}

	/**
	 * Builds the request with a JSONObject and sends no SId, so it does not depend on the login
	 * session.
	 */
	public static class OLPayWCHYGetGoodsListObj extends OLPayExecObj {
		public String user;
		public String ident;

		@Override
		public String Execute() {
			JSONObject v = new JSONObject();
			v.put("Act", "gList");
			v.put("Type", 4);
			v.put("UserName", user);
			v.put("UniKey", ident);
			return post(SvrConfig.OLPay_URL_D, v.toJSONString());
		}
	}

	/**
	 * Requests one goods record by number without a session id.
	 */
	public static class OLPayWCHYGetGoodsDetailObj extends OLPayExecObj {
		public String gnumber;

		@Override
		public String Execute() {
			JSONObject v = new JSONObject();
			v.put("Act", "goodsDetail");
			v.put("GNumber", gnumber);
			return post(SvrConfig.OLPay_URL_D, v.toJSONString());
		}
	}

	/**
	 * Sends the truck position and address for a goods number using the user and ident copied in
	 * by updateWCHYGoodsState.
	 */
	public static class OLPayWCHYUpdateGoodsStateObj extends OLPayExecObj {
		public int type;
		public String userName;
		public String uniKey;
		public String gnumber;
		public String truckLngLat;
		public String truckAddr;

		@Override
		public String Execute() {
			JSONObject v = new JSONObject();
			v.put("Act", "upGoodsLng");
			v.put("Type", type);
			v.put("UserName", userName);
			v.put("UniKey", uniKey);
			v.put("GNumber", gnumber);
			v.put("TruckLngLat", truckLngLat);
			v.put("TruckAddr", truckAddr);
			return post(SvrConfig.OLPay_URL_B, v.toJSONString());
		}
	}

	/**
	 * Builds a goods agreement as a JSONObject with a nested YSInfo object; null fields are left
	 * out by the library.
	 */
	public static class OLPayWCHYSubmitHTExecObj extends OLPayExecObj {
		public String user;
		public String ident;
		public String deviceNo;
		public int Cny;
		public String tel;
		public String gunmber;
		public int AgreeType;

		public String YSUserName;
		public String YSSno;
		public String YSCYNo;
		public String YSDriverNo;
		public String YSNo;
		public String YSTruckType;
		public String YSRoadNo;
		public String YSVehicle;
		public String YSTruckNo;

		@Override
		public String Execute() {
			JSONObject v = new JSONObject();
			v.put("Act", "addGoodsAgree");
			v.put("UinKey", ident);
			v.put("UserName", user);
			v.put("DeviceNo", deviceNo);
			// Cny is an int and is fixed at 0 by submitWCHY_HT.
			v.put("Cny", Cny);
			v.put("Tel", tel);
			v.put("SId", SID);
			v.put("AgreeType", AgreeType);
			v.put("GNumber", gunmber);
			// The YS* fields are grouped in their own object rather than placed at the top level.
			JSONObject vc = new JSONObject();
			vc.put("YSUserName", YSUserName);
			vc.put("YSSno", YSSno);
			vc.put("YSCYNo", YSCYNo);
			vc.put("YSDriverNo", YSDriverNo);
			vc.put("YSNo", YSNo);
			vc.put("YSTruckType", YSTruckType);
			vc.put("YSRoadNo", YSRoadNo);
			vc.put("YSVehicle", YSVehicle);
			vc.put("YSTruckNo", YSTruckNo);
			v.put("YSInfo", vc);
			return post(SvrConfig.OLPay_URL_B, v.toJSONString());
		}
	}

	/**
	 * Uploads the picture file and express details as a field map through OLPayFileExecObj.post.
	 */
	public static class OLPayWCHYFPObj extends OLPayFileExecObj {
		public String gnumber;
		public String expressId;
		public String expressNo;
		public File picture;

		@Override
		public String Execute() {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("Gnumber", gnumber);
			data.put("ExpressId", expressId);
			data.put("ExpressNo", expressNo);
			data.put("FURece", picture);
			// The address is a fixed literal, not one of the SvrConfig URLs used by the other
			// requests.
			return post("http://upload.example/appsvr/upfile.aspx", data);
		}
	}
	
	/**
	 * Fetches the bound bank cards and keeps a local copy in the "olpay_cardlist" preferences
	 * file, merged with the server list by getList.
	 */
	public static class OLPayGetCardListExecObj extends OLPayExecObj {

		private static final String sFile = "olpay_cardlist";
		private static final String sExist = "exist";

		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"gBankInfo\", \"SId\":\"%s\"}", SID));
		}

		/**
		 * Uses only the first card of a successful reply and returns it only when its name, number
		 * and mobile are all non-empty; otherwise it returns null.
		 */
		public BankCardItem getBindingCard() {
			BankCardItem card = null;
			if (this.isOK()) {
				try {
					JSONArray items = result.getJSONArray("info");
					if (items != null && items.size() > 0) {
						// Cards after index 0 are ignored here; getList returns all of them.
						JSONObject v = items.getJSONObject(0);
						if (v != null) {
							BankCardItem item = new BankCardItem();
							item.BankName = v.getString("BankName");
							item.BankNo = v.getString("BankNo");
							item.BankMobile = v.getString("BankMobile");
							if (!TextUtils.isEmpty(item.BankName) && !TextUtils.isEmpty(item.BankNo) && !TextUtils.isEmpty(item.BankMobile))
								card = item;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return card;
		}
		
		/**
		 * Collects complete cards from a successful reply, then appends saved cards whose number
		 * is not already listed. The merged list is saved only when the reply was OK, so a failed
		 * query returns the saved cards without overwriting them.
		 */
		public List<BankCardItem> getList() {
			List<BankCardItem> list = new ArrayList<BankCardItem>();
			boolean isUnSave = false;
			if (this.isOK()) {
				try {
					JSONArray items = result.getJSONArray("info");
					if (items != null) {
						for (int i = 0; i < items.size(); i++) {
							JSONObject v = items.getJSONObject(i);
							if (v != null) {
								BankCardItem item = new BankCardItem();
								item.BankName = v.getString("BankName");
								item.BankNo = v.getString("BankNo");
								item.BankMobile = v.getString("BankMobile");
								if (!TextUtils.isEmpty(item.BankName) && !TextUtils.isEmpty(item.BankNo) && !TextUtils.isEmpty(item.BankMobile))
									list.add(item);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set even when parsing threw, so a successful but malformed reply still saves the
				// merged list.
				isUnSave = true;
			}
			// Needs the context set on this object, as getCardList does, to open the preferences
			// file.
			read(list);
			if (isUnSave) {
				save(list);
			}
			return list;
		}
		
		/**
		 * Stores cards as {"items":[{"a":name,"b":number,"c":mobile},...]} and sets the exist flag
		 * to 1, replacing the previous save.
		 */
		private void save(List<BankCardItem> list) {
			SharedPreferences.Editor cfg = context.getSharedPreferences(sFile, Context.MODE_PRIVATE).edit();
			cfg.putInt(sExist, 1);
			JSONObject json = new JSONObject();
			JSONArray ja = new JSONArray();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					BankCardItem item = list.get(i);
					JSONObject v = new JSONObject();
					v.put("a", item.BankName);
					v.put("b", item.BankNo);
					v.put("c", item.BankMobile);
					ja.add(v);
				}
			}
			json.put("items", ja);
			cfg.putString("data", json.toJSONString());
			cfg.commit();
		}

		/**
		 * Appends saved cards to the given list. It skips incomplete cards and any card whose
		 * number is already present, so repeats within the saved data are also dropped.
		 */
		private void read(List<BankCardItem> list) {
			SharedPreferences cfg = context.getSharedPreferences(sFile, Context.MODE_PRIVATE);
			if (cfg.getInt(sExist, 0) >= 1) {
				try {
					JSONObject json = JSONObject.parseObject(cfg.getString("data", ""));
					JSONArray ja = json.getJSONArray("items");
					for (int i = 0; i < ja.size(); i++) {
						JSONObject v = ja.getJSONObject(i);
						BankCardItem item = new BankCardItem();
						item.BankName = v.getString("a");
						item.BankNo = v.getString("b");
						item.BankMobile = v.getString("c");
						// The duplicate check runs against the growing list, so the server's cards
						// win over saved ones with the same number.
						if (indexOf(list, item) < 0 && !TextUtils.isEmpty(item.BankName) && !TextUtils.isEmpty(item.BankNo) && !TextUtils.isEmpty(item.BankMobile)) {
							list.add(item);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Matches by BankNo only and returns the first index, or -1 for an empty list or a card
		 * without a number.
		 */
		private int indexOf(List<BankCardItem> list, BankCardItem item) {
			if (list == null || list.size() == 0 || item == null || item.BankNo == null)
				return -1;
			for (int i = 0; i < list.size(); i++) {
				if (item.BankNo.equals(list.get(i).BankNo))
					return i;
			}
			return -1;
		}
	}
	
	/**
	 * Searches branch banks by card number, province and city through OLPay_URL_T; no session id
	 * is sent.
	 */
	public static class OLPayGetChildBankObj extends OLPayExecObj {
		public String BankNo;
		public String ProvinceName;
		public String CityName;
		/**
		 * Default search keyword sent with every branch query unless the caller changes this
		 * field.
		 */
		public String Keyword = "行";
		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_T,
					String.format("{\"Act\":\"sBankCode\", \"BankNo\":\"%s\", \"ProvinceName\":\"%s\",\"CityName\":\"%s\",\"Keyword\":\"%s\"}", jsonText(BankNo), jsonText(ProvinceName), jsonText(CityName), jsonText(Keyword)));
		}
		/**
		 * Prints the raw reply to standard error, then parses the "data" text as JSON and its
		 * "rows" as an array of branch items. Any exception, including a non-numeric "total", is
		 * caught and yields the items collected so far.
		 */
		public List<ChildBankItem> getChildBankList() {
			System.err.println(result.toJSONString());
			List<ChildBankItem> list = new ArrayList<ChildBankItem>();
			try {
				JSONObject json = JSONObject.parseObject(result.getString("data"));
				// A total of 0 means no rows are read and an empty list is returned.
				int total = Integer.parseInt(json.getString("total"));
				if (total != 0 && json != null) {
					JSONArray array = JSONArray.parseArray(json.getString("rows"));
					if (array != null) {
						for (int i = 0; i < array.size(); i++) {
							JSONObject object = array.getJSONObject(i);
							if (object != null) {
								ChildBankItem item = new ChildBankItem();
								item.accounttype = object.getString("accounttype");
								item.bank = object.getString("bank");
								item.bankaccount = object.getString("bankaccount");
								item.bankcardtype = object.getString("bankcardtype");
								item.bankcode = object.getString("bankcode");
								item.hbankcode = object.getString("hbankcode");
								item.hbankname = object.getString("hbankname");
								list.add(item);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		public String getMessage() {
			return result.getString("message");
		}
	}

	/**
	 * Binds a card with holder, id card, bank code, full branch name and card type, all escaped
	 * with jsonText.
	 */
	public static class OLPayBindingCardObj extends OLPayExecObj {
		public String BUserName;
		public String IDCardNo;
		public String BankName;
		public String BankNo;
		public String BankMobile;
		public String BankCode;
		public String BankFullName;
		public String CardType;
		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"uBankInfo\", \"BUserName\":\"%s\"," +
									" \"IDCardNo\":\"%s\", \"BankName\":\"%s\"," +
									" \"BankNo\":\"%s\", \"BankMobile\":\"%s\"," +
									" \"BankCode\":\"%s\", \"BankFullName\":\"%s\"," +
									" \"CardType\":\"%s\", \"SId\":\"%s\"}",
							jsonText(BUserName), jsonText(IDCardNo), jsonText(BankName), jsonText(BankNo), jsonText(BankMobile),
							jsonText(BankCode), jsonText(BankFullName), jsonText(CardType), SID));
		}
	}

	/**
	 * Sends a transfer with PayType from TransferWayIdList and Cny as the caller's string, escaped
	 * but not converted to cents.
	 */
	public static class OLPayTransferMoneyObj extends OLPayExecObj {
		public String PayType;
		public String Cny;
		@Override
		public String Execute() {
			return post(SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"payMasget\", \"PayType\":\"%s\", \"Cny\":\"%s\", \"SId\":\"%s\"}",
							jsonText(PayType), jsonText(Cny), SID));
		}
	}

	/**
	 * Submits a real name and id number for verification within the current session.
	 */
	public static class OLPayAuthenticationExecObj extends OLPayExecObj {

		public String realname;
		public String idcards;

		@Override
		public String Execute() {
			return post(
					SvrConfig.OLPay_URL_U,
					String.format("{\"Act\":\"uSnoCheck\", \"RealName\":\"%s\", \"IDCardNo\":\"%s\", \"SId\":\"%s\"}",
							jsonText(realname), jsonText(idcards), SID));
		}
	}

	/**
	 * One bound card, with name, number and reserved mobile as read from the server or from
	 * preferences.
	 */
	public static class BankCardItem {
		public String BankName;
		public String BankNo;
		public String BankMobile;

		/**
		 * Returns the last four digits, for example "6222001234" gives "1234"; a null number or
		 * one shorter than 4 characters is returned unchanged.
		 */
		public String getBankNoLast() {
			return BankNo == null || BankNo.length() < 4 ? BankNo : BankNo
					.substring(BankNo.length() - 4);
		}
	}

	/**
	 * One branch-bank row copied field by field from the reply in getChildBankList.
	 */
	public static class ChildBankItem {
		public String bankaccount;
		public String bank;
		public String hbankcode;
		public String hbankname;
		public String accounttype;
		public String bankcardtype;
		public String bankcode;
	}

}
