/*
 * Keeps the signed-in user's state for the app: profile (Info), kind, car and identity audit
 * flags, the user's own car, and photo-audit status, with the static User pointing at the active
 * instance. Each server action builds an exec object from PtUserManage or PtLbmpManage and hands
 * it to Execute; the internal handler on that object updates this user, LBMP.MyCars or the local
 * cache, and the caller's handler is attached alongside it. Login goes getLoginExecObj, then
 * Execute, then LoginCallBack, then DoLogin, which stores credentials and the session and calls
 * SaveToFile. The constructor reloads that Base64-encoded JSON cache through LoadFromFile. The
 * nested connection events change Logined on the static User and dispatch OnStateChange.
 */
package phb.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.msgpack.core.MessageMap;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

import phb.cet.ui_Phone_MapLoc;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.PtExecBase;
import nortador.frame.PtRemoteAddr;
import nortador.frame.PtUserExecBase;
import nortador.frame.base.CacheManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.Base64;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CarData;
import nortador.frame.config.CommonState;
import nortador.frame.config.SvrConfig;
import nortador.ver.Base;

public class PtUser extends PtUserExecBase {
	/**
	 * Active user shared by the nested event classes and the static getters; each of them does
	 * nothing or returns a default while it is null.
	 */
	public static PtUser User = null;

	/**
	 * 当前用户对象是否为空
	 */
	public boolean isEmpty = true;

	/**
	 * Profile record. getLoginExecObj gives the login request this same object reference, not a
	 * copy.
	 */
	public UserInfoRec Info = new UserInfoRec();

	/**
	 * 用户类型
	 */
	public int Kind = -1;

	/**
	 * 登录完成后的处理
	 */
	private INotifyEvent LoginCallBack = new INotifyEvent() {
		@Override
		public void exec(Object sender) {
			// Every finished login request passes through DoLogin; the finally block still writes
			// the end-of-login log line if DoLogin throws.
			try {
				DoLogin(sender);
			} finally {
				MLog.d("Login", "登录结束");
			}
		}
	};

	public PtUser(Context con) {
		super(con);
		// 加载本地保存的用户资料
		LoadFromFile();
		isEmpty = false;

		// The handlers are installed on base-class fields, but each one acts on the static User
		// rather than on this instance.
		OnOffLine = new OnOffLineEvent();
		OnSessionError = new OnSessionErrorEvent();
		OnReOnLine = new OnReOnLineEvent();
	}

	/**
	 * Marks the static User as logged out and, if an OnStateChange listener exists, dispatches it
	 * through YxdExecBase with a sync exec object that carries the user's context.
	 */
	public static class OnOffLineEvent implements INotifyEvent {

		@Override
		public void exec(Object sender) {
			// 当与服务器断网时调用
			MLog.d("onOffLine", "掉线了.");
			if (User != null) {
				User.setLogined(false);
				// 触发OnStateChange事件
				if (User.OnStateChange == null) {
					return;
				}
				YxdSyncExecObj execObj = new YxdSyncExecObj();
				execObj.context = User.context;
				execObj.CallBack = User.OnStateChange;
				YxdExecBase.ExecuteRequest(null, execObj, 0);
			}
		}
	}

	public static class OnReOnLineEvent implements INotifyEvent {

		@Override
		public void exec(Object sender) {
			// 当与服务器重新连接时调用
			if (User != null && !User.Logined) {
				User.setLogined(true);
				if (User.OnStateChange == null) {
					return;
				}
				YxdSyncExecObj execObj = new YxdSyncExecObj();
				execObj.context = User.context;
				execObj.CallBack = User.OnStateChange;
				YxdExecBase.ExecuteRequest(null, execObj, 0);
			}
		}
	}

	/**
	 * 客户端是否为车主端(车主版, 或其他版本已有车辆审核状态)
	 */
	public boolean isCarClient() {
		// True for Kind 2, or for any other kind once CarAuth holds an audit state (>= 0); e.g.
		// Kind 3 with CarAuth 0 gives true, and Kind 3 with CarAuth -1 gives false.
		return Kind == 2
				|| (Kind != 2 && CarAuth >= 0);
	}

	/**
	 * Kind name plus a level suffix when Info exists; e.g. Kind 2 with Level 1 gives "车主版(中级)",
	 * and Kind 3 gets no suffix at any level.
	 */
	public String getAppName() {
		if (Info == null) {
			return getKindName(Kind);
		} else {
			return getKindName(Kind) + getVerStr(Kind, Info.Level);
		}
	}

	/**
	 * 根据用户类型获取版本名称
	 * 
	 * @param kind
	 *            用户类型
	 * @return 版本名称
	 */
	public static String getKindName(int kind) {
		String ret = "";
		// Kinds 0 to 4 have names; anything else, including the initial -1, gives "未知类型".
		switch (kind) {
		case 0:
			ret = "电脑版";
			break;
		case 1:
			ret = "智能机版";
			break;
		case 2:
			ret = "车主版";
			break;
		case 3:
			ret = "货主版";
			break;
		case 4:
			ret = "专线版";
			break;
		default:
			ret = "未知类型";
			break;
		}
		return ret;
	}

	public static String getVerStr(int kind, int level) {
		String ret = "";
		// Only Kind 2 gets a suffix. Levels 3 and 4 share "(体验)", and a level outside 0 to 4
		// leaves the suffix empty.
		if (kind == 2) {
			switch (level) {
			case 0:
				ret = "(初级)";
				break;
			case 1:
				ret = "(中级)";
				break;
			case 2:
				ret = "(高级)";
				break;
			case 3:
			case 4:
				ret = "(体验)";
				break;
			}
		}
		return ret;
	}

	public String getViewName() {
		// Falls back to the login name when the real name is null or empty.
		return !TextUtils.isEmpty(Info.RealName) ? Info.RealName : UserName;
	}

	public String getRealName() {
		return Info.RealName;
	}

	public void setLogined(boolean b) {
		Logined = b;
	}

	/**
	 * 是否为车主版
	 */
	public boolean isCET() {
		return Kind == 2;
	}

	/**
	 * 是否尚未通过审核
	 */
	public boolean needCarAuth() {
		return !isCarAuthed();
	}

	public boolean isCarAuthed() {
		boolean ret = false;
		// A car client with a CarAuth state passes only at 2. A car client with CarAuth -1, which
		// can only be Kind 2, counts as passed. Other clients depend on IdChecked being 1. E.g.
		// Kind 2 with CarAuth -1 is true, Kind 2 with CarAuth 1 is false, and Kind 3 with CarAuth
		// -1 and IdChecked 1 is true.
		if (isCarClient()) {
			ret = (CarAuth >= 0) ? (CarAuth == 2) : true;
		} else {
			ret = (IdChecked == 1);
		}
		return ret;
	}

	/**
	 * 车主版是否为体验版
	 * 
	 * @return 如果是车主版的体验版该函数就返回true否则返回false
	 */
	public boolean isFreeType() {
		// Uses the same levels 3 and 4 that getVerStr labels "(体验)".
		return Kind == 2
				&& (Info != null && (Info.Level == 3 || Info.Level == 4));
	}

	/**
	 * 根据用户的信息判断是否是货主还是车主，更新App设备类型
	 */
	public void UpdateDevType() {
		// Sets the global Base.DevType from IsCarOwner, not from Kind. LoadFromFile and DoLogin
		// both call it, and while IsCarOwner keeps its default false the value is 3.
		if (IsCarOwner) {
			// 设置车主版的类型2
			Base.DevType = 2;
		} else {
			// 设置货主版的类型3
			Base.DevType = 3;
		}
	}

	/**
	 * 当前用户ID
	 */
	public String ID = null;

	/**
	 * 当前用户身份标识
	 */
	public String Ident = null;

	public int MsgSite = 0;
	public int MsgLoc = 0;

	public int UserDays = 0;

	/**
	 * -1 means no car audit state. LoadFromFile only replaces it while it is still -1.
	 */
	public int CarAuth = -1;
	public int IdChecked = 0;
	public boolean IsCarOwner = false;

	public static class OnSessionErrorEvent implements INotifyEvent {

		@Override
		public void exec(Object sender) {
			// 用户掉线(会话错误)事件
			MLog.d("onSessionError", "会话错误.");
			if (User != null) {
				User.setLogined(false);
				if (User.OnStateChange == null) {
					return;
				}
				YxdSyncExecObj execObj = new YxdSyncExecObj();
				execObj.context = User.context;
				execObj.CallBack = User.OnStateChange;
				YxdExecBase.ExecuteRequest(null, execObj, 0);
			}
		}
	}

	public int PutMsg_Allow = 0;
	public int PutMsg_Allow_Goods = 0;
	public int PutMsg_Inv = 0;
	public int PutMsg_Inv_Up = 0;
	/**
	 * CarName, CarLen and CarLoad mirror carType, length and tonnage of Car; LoadFromFile copies
	 * them over when a cached car is read.
	 */
	public String CarNo = "";
	public String CarName = "";
	public float CarLen = 0;
	public float CarLoad = 0;

	// 车主版的车辆相关的数据类
	public CarData Car = null;

	public int getCarID() {
		// 0 stands for "no car loaded".
		return Car != null ? Car.id : 0;
	}

	/**
	 * 专线版是否已经登录
	 */
	public boolean YDTLogined = false;

	@Override
	protected void finalize() {
		// Finalizing an instance leaves the static User, which may hold another instance, untouched.
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取保存的用户信息本地磁盘路径
	 * 
	 * @return 保存的用户信息本地磁盘路径
	 */
	private String getFileName() {
		// One cache file per login name, at the cache path plus "userdata/<UserName>.data".
		// Creating the directory is a side effect, so callers check UserName first.
		String fname = CacheManage.getCachePath();
		fname += "userdata/";
		fname += UserName + ".data";
		MCommon.CreateDir(MCommon.ExtractDir(fname));
		return fname;
	}

	/**
	 * 保存用户信息的fastjson类到磁盘
	 */
	private void SaveToFile() {
		// With no login name there is no file path to write, so nothing is saved.
		if (TextUtils.isEmpty(UserName) || Info == null) {
			return;
		}
		String fname = getFileName();
		JSONObject json = new JSONObject();
		// The top-level keys UserKind, CarAuth, user and car must stay in step with the keys
		// LoadFromFile reads.
		json.put("UserKind", Kind);
		json.put("CarAuth", CarAuth);

		// 保存到本地的用户数据
		if (Info != null) {
			JSONObject ja = new JSONObject();
			ja.put("u", UID);
			ja.put("AgentSite", Info.AgentSite);
			ja.put("AgentTel", Info.AgentTel);
			ja.put("CityCode", Info.CityCode);
			ja.put("Icon", Info.Icon);
			ja.put("IdCardNo", Info.IdCardNo);
			ja.put("Level", Info.Level);
			ja.put("Phone", Info.Phone);
			ja.put("RealName", Info.RealName);
			ja.put("Tel", Info.Tel);
			ja.put("XSZCardNo", Info.XSZCardNo);
			json.put("user", ja);
		}

		if (Car != null) {
			JSONObject ja = new JSONObject();
			ja.put("carNumber", Car.carNumber);
			ja.put("carType", Car.carType);
			ja.put("fdjh", Car.fdjh);
			ja.put("length", Car.length);
			ja.put("path", Car.path);
			ja.put("line", Car.line);
			ja.put("remark", Car.remark);
			ja.put("tag", Car.tag);
			ja.put("tonnage", Car.tonnage);
			json.put("car", ja);
		}

		try {
			// Opened with append false, so each save replaces the whole file. The JSON text is
			// Base64-encoded, and LoadFromFile reverses that. Errors are only printed, so callers
			// never learn that a save failed.
			FileOutputStream fos = new FileOutputStream(fname, false);
			try {
				byte[] buf = Base64.StrToBase64(json.toJSONString()).getBytes();
				fos.write(buf, 0, buf.length);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载本地磁盘中保存的用户信息数据
	 */
	public void LoadFromFile() {
		// Needs UserName already set, because it picks the file that getFileName derives from that
		// name.
		if (TextUtils.isEmpty(UserName)) {
			return;
		}
		if (Info == null) {
			Info = new UserInfoRec();
		}
		String fname = getFileName();
		try {
			// 判断本地文件是否存在
			if (MCommon.existsFile(fname)) {
				FileInputStream in = new FileInputStream(fname);
				try {
					MLog.d("加载本地资料", "PtUser.LoadFromFile...");
					// Reads the whole file in 8 KB chunks into memory before decoding.
					ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
					byte[] temp = new byte[8 * 1024];
					int asize;
					for (asize = in.read(temp); asize != -1; asize = in
							.read(temp)) {
						out.write(temp, 0, asize);
					}
					// Decodes Base64 and then parses JSON. A null parse result returns before any
					// field is touched.
					JSONObject json = JSONObject.parseObject(Base64.Base64ToStr
							(new String(out.toByteArray())));
					if (json == null) {
						return;
					}
					// 用户类型
			        if (Kind==-1 && json.containsKey("UserKind")){
		        		Kind = json.getIntValue("UserKind");
		        	}
			        if(CarAuth == -1 && json.containsKey("CarAuth")){
			        	CarAuth = json.getIntValue("CarAuth");
			        }
			        //设置对应的类型
			        UpdateDevType();
			        JSONObject ja = json.getJSONObject("user");
					if (ja != null) {
						// A missing numeric key reads as 0 through fastjson's getIntValue; a
						// missing string key reads as null.
						UID = ja.getIntValue("u");
						Info.AgentSite = ja.getString("AgentSite");
						Info.AgentTel = ja.getString("AgentTel");

						Info.CityCode = ja.getIntValue("CityCode");
						Info.Icon = ja.getIntValue("Icon");
						Info.IdCardNo = ja.getString("IdCardNo");
						Info.Level = ja.getIntValue("Level");
						Info.Phone = ja.getString("Phone");
						Info.RealName = ja.getString("RealName");
						Info.Tel = ja.getString("Tel");
						Info.XSZCardNo = ja.getString("XSZCardNo");
					}
					ja = json.getJSONObject("car");
					if (ja != null) {
						// A cached car creates Car when it is absent, so Car can be non-null after
						// loading even before any server call.
						if (Car == null) {
							Car = new CarData();
						}
						Car.carNumber = ja.getString("carNumber");
						Car.carType = ja.getString("carType");
						Car.fdjh = ja.getString("fdjh");
						Car.length = ja.getDoubleValue("length");
						Car.path = ja.getString("path");
						Car.line = ja.getString("line");
						Car.remark = ja.getString("remark");
						Car.tag = ja.getIntValue("tag");
						Car.tonnage = ja.getDoubleValue("tonnage");
						Log.e("", CarName + "-" + CarLen + "-" + CarLoad);
						// Keeps the flat car fields in step with Car.
						CarName = Car.carType;
						CarLen = (float) Car.length;
						CarLoad = (float) Car.tonnage;
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static String getPath() {
		// Cache directory for friend data, under the same cache root as the user files.
		return CacheManage.getCachePath() + "friend/";
	}

	@Override
	protected void initUserInfo() {
		if (Info == null) {
			Info = new UserInfoRec();
		}
	}

	@Override
	public void LockUser(String Reason) {

	}

	@Override
	protected Class<?> getLoginClass() {
		return PtUserManage.PtExecLogin.class;
	}

	@Override
	protected YxdExecuteObj getLoginExecObj(String UserName, String Password,
			boolean isReLogin, INotifyEvent callback) {
		// The device-based ComputerID is prefixed with "Android:". LoginCallBack is the internal
		// handler and the caller's callback goes in OnComplete. The cache flags let a cached login
		// reply be read when the network fails.
		PtUserManage.PtExecLogin execObj = new PtUserManage.PtExecLogin();
		execObj.Info = this.Info;
		execObj.UserName = UserName;
		execObj.Password = Password;
		execObj.ComputerID = "Android:" + MCommon.GetDeviceMID(context);
		execObj.OnComplete = callback;
		execObj.CallBack = LoginCallBack;
		execObj.isCacheWrite = true;
		execObj.isNetErrReadCache = true;
		execObj.isReLogin = isReLogin;
		return execObj;
	}

	public void Login(String UserName, String Password, boolean async,
			INotifyEvent callBack) {
		MLog.d("Login", "开始登录...");
		// isReLogin false makes DoLogin process the result: credentials, session and cache.
		PtUserManage.PtExecLogin execObj = (PtUserManage.PtExecLogin) getLoginExecObj(UserName, Password,
				false, callBack);
		Execute(execObj, async);
		execObj.isReLogin = false;
	}

	@Override
	public void Login(String UserName, String Password, INotifyEvent callBack) {
		Login(UserName, Password, true, callBack);
	}

	@Override
	public void ReLogin(boolean async, INotifyEvent callBack) {
		// Once ExitLogin has set isExitLogin, relogin attempts do nothing, not even invoke the
		// callback, until DoLogin clears the flag.
		if (CommonState.isExitLogin) {
			return;
		}
		if (!TextUtils.isEmpty(getUserName())) {
			Login(getUserName(), getPassword(), async, callBack);
		} else {
			// With no stored login name the callback still runs, with a null sender, so callers
			// are not left waiting.
			if (callBack != null) {
				callBack.exec(null);
			}
		}
	}

	@Override
	public void ExitLogin(boolean Async, INotifyEvent callback) {
		// The flag is set first, so any ReLogin triggered during logout is ignored.
		CommonState.isExitLogin = true;
		// Only an async logout of a logged-in user sends an exit request. Its internal handler
		// then runs the base logout with no callback, and the caller's callback rides on
		// OnComplete. Every other case goes straight to the base logout.
		if (Async && Logined && Info != null) {
			final boolean fAsync = Async;
			PtUserManage.PtExecExitLogin execObj = new PtUserManage.PtExecExitLogin();
			execObj.UserName = getUserName();
			execObj.OnComplete = callback;
			execObj.CallBack = new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					PtUser.super.ExitLogin(fAsync, null);
				}
			};
			ClearTask();
			Execute(execObj, Async);
		} else {
			super.ExitLogin(Async, callback);
		}
	}

	/**
	 * 获取短信验证码
	 * 
	 * @param username
	 *            手机号码
	 * @param callback
	 *            回调事件
	 */
	public void GetSmsSafeCode(String username, INotifyEvent callback) {
		// A null number sends nothing and never invokes the callback.
		if (username != null) {
			// A configured custom server becomes the target "ip:port" before the request is sent.
			if (!TextUtils.isEmpty(PtConfig.Config.CustomServerIP)) {
				PtRemoteAddr.setCustomSvr(PtConfig.Config.CustomServerIP + ":"
						+ String.valueOf(PtConfig.Config.CustomServerPort));
			}
			PtUserManage.PtExecGetSmsSafeCode execObj = new PtUserManage.PtExecGetSmsSafeCode();
			execObj.UserName = username;
			execObj.OnComplete = callback;
			Execute(execObj, true);
		}
	}

	/**
	 * 修改用户的头像
	 * 
	 * @param newIcon
	 *            新图标
	 * @param callback
	 *            回调事件
	 */
	public void UpdateIcon(int newIcon, INotifyEvent callback) {
		// An unchanged icon skips the request and calls back with null. Both this check and the
		// success update read and write the static User's Info, while SaveToFile writes this
		// instance's file.
		if (newIcon == User.Info.Icon) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		PtUserManage.PtExecModifIcon execObj = new PtUserManage.PtExecModifIcon();
		execObj.UserName = getUserName();
		execObj.newIcon = newIcon;
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				if (sender != null) {
					PtUserManage.PtExecModifIcon obj = (PtUserManage.PtExecModifIcon) sender;
					if (obj.IsOK) {
						User.Info.Icon = obj.newIcon;
						SaveToFile();
					}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * 更新用户状态
	 * 
	 * @param empty
	 *            是否空车（货为发货）
	 * @param paths
	 *            途径点
	 * @param mobile
	 *            联系手机号码
	 * @param callback
	 *            回调事件
	 */
	public void UpdateUserState(boolean empty, int[] paths, String mobile,
			INotifyEvent callback) {
		// The caller's callback is the internal handler and nothing local is updated, so any state
		// change has to be handled by the caller.
		PtUserManage.PtExecModifState execObj = new PtUserManage.PtExecModifState();
		execObj.CallBack = callback;
		execObj.empty = empty;
		execObj.mobile = mobile;
		execObj.paths = paths;
		Execute(execObj, true);
	}

	/**
	 * 查询用户的位置
	 * 
	 * @param username
	 *            用户名
	 * @param callback
	 *            回调事件
	 */
	public void QueryLocation(String username, INotifyEvent callback) {
		if (username == null || username.length() == 0) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			// Sends both the requester's login name (UserName) and the user being looked up
			// (user).
			PtUserManage.PtExecQueryUserLocation execObj = new PtUserManage.PtExecQueryUserLocation();
			execObj.UserName = getUserName();
			execObj.user = username;
			execObj.CallBack = callback;
			Execute(execObj, true);
		}
	}

	/**
	 * 用于新增和编辑用户的车辆信息
	 * 
	 * @param cardata
	 *            车辆信息
	 * @param callback
	 *            回调事件
	 */
	public void UpdateCarData(CarData cardata, INotifyEvent callback) {
		PtUserManage.PtExecUpdateCarData execObj = new PtUserManage.PtExecUpdateCarData();
		execObj.data = cardata;
		execObj.CallBack = callback;
		// Here the roles are reversed: the caller's callback is CallBack and the local update is
		// OnComplete. On success the returned data is copied into Car. A new car (id < 1) takes
		// the id parsed from ResultContent, e.g. "57" gives 57, and unparseable text gives 0.
		execObj.OnComplete = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null && sender.getClass() == PtUserManage.PtExecUpdateCarData.class) {
					PtUserManage.PtExecUpdateCarData obj = (PtUserManage.PtExecUpdateCarData) sender;
					if (obj.IsOK) {
						Car.clone(obj.data);
						if (obj.data.id < 1) {
							Car.id = MCommon.strToInt(obj.ResultContent, 0);
						}
						SaveToFile();
					}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * 登录后把一些附加的数据保存
	 * 
	 * @param sender
	 */
	protected void DoLogin(Object sender) {
		// Handles only PtExecLogin objects, and only when the login is not a relogin; relogin
		// results leave credentials, Logined and the flags untouched here.
		if (sender.getClass() == PtUserManage.PtExecLogin.class) {
			PtUserManage.PtExecLogin obj = (PtUserManage.PtExecLogin) sender;
			if (!obj.isReLogin) {
				// Credentials are stored even when the login fails, so a later ReLogin retries
				// them.
				setUserName(obj.UserName);
				setPassword(obj.Password);
				User.UpdateDevType();
				// Success needs both an empty ErrorMessage and IsOK. The session key is set
				// globally, and the server address is recorded as "addr:port" before the cache is
				// saved.
				if (TextUtils.isEmpty(obj.ErrorMessage)) {
					if (obj.IsOK) {
						PtRemoteAddr.setSessionKey(obj.Session);
						LoginTime = System.currentTimeMillis();
						setLogined(true);
						PtConfig.Config.LastSvrAddr = String.format(
								"%s:%d",
								PtRemoteAddr.RemoteAddr,
								Integer.valueOf(PtRemoteAddr.RemotePort));
						SaveToFile();
					} else {
						setLogined(false);
					}
				} else {
					setLogined(false);
				}
				// These resets happen whatever the outcome. OnLogin receives the exec object, so
				// listeners check IsOK themselves.
				AutoReLogin = true;
				// 恢复标志
				CommonState.isExitLogin = false;
				CommonState.isKick = false;
				if (OnLogin != null) {
					OnLogin.exec(sender);
				}
			}
		}
	}

	/**
	 * 获取服务器中的车辆数据
	 * 
	 * @param isCache
	 *            是否使用客户端缓存
	 * @param callback
	 *            回调事件
	 */
	public void GetMyCarsList(boolean isCache, INotifyEvent callback) {
		PtLbmpManage.PtExecLbmpGetList execObj = new PtLbmpManage.PtExecLbmpGetList();
		execObj.isCacheRead = isCache;
		execObj.isCacheWrite = true;
		execObj.OnComplete = callback;
		// On success the list in LBMP.MyCars is replaced wholesale, time-stamped and saved, so
		// local-only entries do not survive a refresh.
		execObj.CallBack = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				if (sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpGetList.class) {
					PtLbmpManage.PtExecLbmpGetList obj = (PtLbmpManage.PtExecLbmpGetList) sender;
					if (obj.IsOK) {
						LBMP.MyCars.lastUpdate = System.currentTimeMillis();
						LBMP.MyCars.clear();
						for (int i = 0; i < obj.list.size(); i++) {
							LBMP.MyCars.add(obj.list.get(i));
						}
						LBMP.MyCars.Save();
					}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * 删除车辆 (无论是否删除成功都会回调)
	 * 
	 * @param carid
	 *            车辆ID
	 * @param callback
	 *            回调
	 */
	public void DeleteCar(int carid, INotifyEvent callback) {
		// Ids below 1 send nothing and call back with null. On success the entry found by
		// MyCars.indexOf(carid) is removed; an id that is not found is ignored.
		if (carid < 1) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpDeleteCar execObj = new PtLbmpManage.PtExecLbmpDeleteCar();
			execObj.carid = carid;
			execObj.OnComplete = callback;
			execObj.CallBack = new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					if (sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpDeleteCar.class) {
						PtLbmpManage.PtExecLbmpDeleteCar obj = (PtLbmpManage.PtExecLbmpDeleteCar) sender;
						if (obj.IsOK) {
							int i = LBMP.MyCars.indexOf(obj.carid);
							if (i >= 0) {
								LBMP.MyCars.remove(i);
							}
						}
					}
				}
			};
			Execute(execObj, true);
		}
	}

	/**
	 * 添加账户用户
	 * 
	 * @param user
	 *            用户名
	 * @param callback
	 *            回调
	 */
	public void AddUser(String user, INotifyEvent callback) {
		if (TextUtils.isEmpty(user)) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			// Adds by user name (cetUser) with no car item; the server-returned item, if any, is
			// appended to MyCars.
			PtLbmpManage.PtExecLbmpAddCar execObj = new PtLbmpManage.PtExecLbmpAddCar();
			execObj.OnComplete = callback;
			execObj.CallBack = new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					if (sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpAddCar.class) {
						PtLbmpManage.PtExecLbmpAddCar obj = (PtLbmpManage.PtExecLbmpAddCar) sender;
						if (obj.IsOK && obj.item != null) {
							LBMP.MyCars.add(obj.item);
						}
					}
				}
			};
			execObj.item = null;
			execObj.cetUser = user;
			execObj.ZlibParam = true;
			Execute(execObj, true);
		}
	}

	/**
	 * 添加或更新车辆
	 * 
	 * @param item
	 *            车辆数据
	 * @param isUpdate
	 *            是否为更新
	 * @param callback
	 *            回调
	 */
	public void AddCustomCar(LBMP.LbmpCarItem item, boolean isUpdate, INotifyEvent callback) {
		if (item == null) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpAddCar execObj;
			// PtExecLbmpUpdateCar is held in the PtExecLbmpAddCar variable, so both paths share
			// the fields set below.
			if (isUpdate) {
				execObj = new PtLbmpManage.PtExecLbmpUpdateCar();
			} else {
				execObj = new PtLbmpManage.PtExecLbmpAddCar();
			}
			execObj.OnComplete = callback;
			if (isUpdate) {
				execObj.CallBack = new INotifyEvent() {

					@Override
					public void exec(Object sender) {
						if (sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpUpdateCar.class) {
							PtLbmpManage.PtExecLbmpUpdateCar obj = (PtLbmpManage.PtExecLbmpUpdateCar) sender;
							// The updated item replaces the list entry as a clone. A missing id,
							// or a clone that fails, leaves the list unchanged.
							if (obj.IsOK && obj.item != null && obj.item.id >= 0) {
								int i = LBMP.MyCars.indexOf(obj.item.id);
								if (i >= 0) {
									try {
										LBMP.MyCars.items.set(i, (LBMP.LbmpCarItem) obj.item.clone());
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				};
			} else {
				// 回调的接口
				execObj.CallBack = new INotifyEvent() {

					@Override
					public void exec(Object sender) {
						if (sender != null) {
							PtLbmpManage.PtExecLbmpAddCar obj = (PtLbmpManage.PtExecLbmpAddCar) sender;
							if (obj.IsOK && obj.item != null) {
								LBMP.MyCars.add(obj.item);
							}
						}
					}
				};
			}
			// This sends an item with no cetUser, the reverse of AddUser, which sends a user name
			// with no item.
			execObj.item = item;
			execObj.cetUser = null;
			execObj.ZlibParam = true;
			Execute(execObj, true);
		}
	}

	/**
	 * 手机定位上传服务器
	 */
	public void PhoneLbs(LBMP.LbmpLbsItem item, INotifyEvent callback) {
		// Missing items or ids below 1 call back with null. The caller's callback becomes the
		// internal handler here and in SvrMapLoc, but OnComplete in SvrGetState and SvrOpenLoc.
		if (item == null || item.getId() < 1) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpPhoneLbs execObj = new PtLbmpManage.PtExecLbmpPhoneLbs();
			execObj.CallBack = callback;
			execObj.item = item;
			Execute(execObj, true);
		}
	}

	/**
	 * 获取车辆的状态
	 */
	public void SvrGetState(LBMP.LbmpCarItem item, INotifyEvent callback) {
		if (item == null || item.id < 1) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpGetState execObj = new PtLbmpManage.PtExecLbmpGetState();
			execObj.OnComplete = callback;
			execObj.item = item;
			Execute(execObj, true);
		}
	}

	/**
	 * 获取车辆的扩展资料
	 */
	public void GetCarEx(LBMP.LbmpCarItem item, INotifyEvent callback) {
		// Unlike its neighbours it has no guard, so a null item is sent on in the request.
		PtLbmpManage.PtExecLbmpGetCarEx execObj = new PtLbmpManage.PtExecLbmpGetCarEx();
		execObj.OnComplete = callback;
		execObj.item = item;
		Execute(execObj, true);
	}

	/**
	 * 打开车辆定位
	 */
	public void SvrOpenLoc(LBMP.LbmpCarItem item, INotifyEvent callback) {
		if (item == null || item.id < 1) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpOpenLoc execObj = new PtLbmpManage.PtExecLbmpOpenLoc();
			execObj.OnComplete = callback;
			execObj.item = item;
			Execute(execObj, true);
		}
	}

	/**
	 * 地图界面车辆的定位
	 */
	public void SvrMapLoc(LBMP.LbmpLbsInterface item, INotifyEvent callback) {
		if (item == null || item.getId() < 1) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpMapLoc execObj = new PtLbmpManage.PtExecLbmpMapLoc();
			execObj.CallBack = callback;
			execObj.item = item;
			Execute(execObj, true);
		}
	}

	/**
	 * 获取车辆的最新数据
	 * 
	 * @param carid
	 *            车辆ID, 小于等于0时获取所有车辆
	 * @param callback
	 *            回调事件
	 */
	public void GetCurrentDataEx(int carid, INotifyEvent callback) {
		String carkey = null;
		String phone = null;
		String user = null;
		// carid <= 0 queries every device number. Otherwise carid is replaced by the car's list
		// index, so execObj.id later gets that index (or -1), e.g. car 57 at position 3 sends id
		// 3. A bound user is queried instead of the device number, and the driver phone is always
		// sent.
		if (carid <= 0) {
			carkey = GetListStr();
		} else {
			LBMP.LbmpCarItem item;
			carid = LBMP.MyCars.indexOf(carid);
			if (carid > -1) {
				item = LBMP.MyCars.get(carid);
				if (item.isBindUser()) {
					user = item.bindUser;
				} else {
					carkey = item.devno;
				}
				phone = item.driverPhone;
			}
		}
		// When there is nothing to query, e.g. no car has a device number, no request is made and
		// the callback gets null.
		if (!TextUtils.isEmpty(carkey) || !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(user)) {
			PtLbmpManage.PtExecGpsGetLastDatas execObj = new PtLbmpManage.PtExecGpsGetLastDatas();
			execObj.id = carid;
			execObj.carkey = carkey;
			execObj.phone = phone;
			execObj.user = user;
			execObj.OnComplete = callback;
			execObj.CallBack = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					DoUpdateData(sender);
				}
			};
			Execute(execObj, true);
		} else if (callback != null) {
			callback.exec(null);
		}
	}

	// 获取所有的车辆设备号码,";"号分割
	private String GetListStr() {
		// Joins the non-empty device numbers with a trailing ';'; e.g. "A", "" and "B" give
		// "A;B;".
		String retStr = "";
		for (int i = 0; i < LBMP.MyCars.size(); i++) {
			if (!TextUtils.isEmpty(LBMP.MyCars.get(i).devno)) {
				retStr += LBMP.MyCars.get(i).devno + ';';
			}
		}
		return retStr;
	}

	protected void DoUpdateData(Object sender) {
		if (sender != null && sender.getClass() == PtLbmpManage.PtExecGpsGetLastDatas.class) {
			PtLbmpManage.PtExecGpsGetLastDatas obj = (PtLbmpManage.PtExecGpsGetLastDatas) sender;
			if (obj.IsOK) {
				// The reply is split on CRLF and only the second line is used. It holds
				// ';'-separated records of eight comma fields.
				String[] s = obj.ResultContent.split("\\r\\n");
				if (s.length >= 2) {
					s = s[1].split(";");
					if (s.length > 0) {
						String[] items;
						int i, j;
						for (i = 0; i < s.length; i++) {
							items = s[i].split(",");
							// Fields used: 0 lat, 1 lng, 3 speed, 5 OEM status, 6 time and 7
							// device number; fields 2 and 4 are ignored. Records for unknown
							// devices are skipped.
							if (items.length == 8) // 8个字段
							{
								j = LBMP.MyCars.indexOfDevNo(items[7]);
								if (j != -1) {
									LBMP.LbmpCarItem item = LBMP.MyCars.get(j);
									try {
										item.gpsTime = DateHelper.StrToDateLong(items[6],
												"yyyy-MM-dd kk:mm:ss");
										item.lat = Double.valueOf(items[0]);
										item.lng = Double.valueOf(items[1]);
										item.speeding = Double.valueOf(items[3]);
										item.oemstatus = new LBMP.OEMStatus(Integer.valueOf(items[5]));
									} catch (Exception ex) {
										// gpsTime is parsed first, so a later parse failure zeroes
										// it while lat and lng values already parsed stay.
										item.gpsTime = 0;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 整合车辆数据 供地图显示
	 * 
	 * @param devKey
	 *            车辆设备号
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param offsetMode
	 *            坐标偏移模式
	 * @param list
	 *            车辆数据
	 * @param callback
	 *            回调事件
	 */
	public void GetDataListForMobile(String devKey, Date start, Date end, int offsetMode,
			List<LBMP.CarItem> list, INotifyEvent callback) {
		// An empty device key does nothing and never invokes the callback. Both dates are
		// dereferenced, so neither may be null.
		if (!TextUtils.isEmpty(devKey)) {
			LBMP.PtExecGpsGetDatasForMobile execObj = new LBMP.PtExecGpsGetDatasForMobile();
			execObj.carkey = devKey;
			execObj.startDate = start.getTime();
			execObj.endDate = end.getTime();
			execObj.offsetMode = offsetMode;
			execObj.list = list;
			// The range must be ascending, span at most 7 days, and start no more than 100 days
			// ago, as counted by DateHelper.getDateDays. A rejected range is reported to the
			// callback as a failed exec object, and no request is sent.
			if (start.getTime() >= end.getTime() || DateHelper.getDateDays(start, end) > 7
					|| DateHelper.getDateDays(start, new Date()) > 100) {
				if (callback != null) {
					execObj.IsOK = false;
					execObj.ErrorMessage = "您设定的时间范围无效哦! \n\n您只能查询开始时间和结束时间间隔不超过7天的数据，并且开始时间距今不能超过100天。";
					callback.exec(execObj);
				}
			} else {
				execObj.isCacheRead = true;
				String startText = android.text.format.DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", start).toString();
				String endText = android.text.format.DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", end).toString();
				// 只有整天的查询结果才写入缓存
				execObj.isCacheWrite = (startText.indexOf(" 00:00:00") > 0 && endText
						.indexOf(" 23:59:59") > 0);
				execObj.CallBack = callback;
				Execute(execObj, true);
			}
		}
	}

	public static int getCityCide() {
		// 0 when there is no user or profile.
		if (User == null || User.Info == null) {
			return 0;
		}
		return User.Info.CityCode;
	}

	public static String getCityName() {
		// null without a profile; otherwise the city code is turned into a name through YDTCity.
		if (User == null || User.Info == null) {
			return null;
		}
		return YDTCity.getCityName(User.Info.CityCode);
	}

	public int getIcon() {
		return Info == null ? 0 : Info.Icon;
	}

	public int getLevel() {
		return Info == null ? -1 : Info.Level;
	}

	public static String getAgentTel() {
		// Returns the fixed fallback number when no agent phone is known.
		if (User != null && User.Info != null
				&& !TextUtils.isEmpty(User.Info.AgentTel)) {
			return User.Info.AgentTel;
		} else {
			return "4000000000";
		}
	}

	/**
	 * 显示实时位置
	 * 
	 * @param context
	 * @param lat
	 * @param lng
	 * @param lbstime
	 * @param item
	 */
	protected void showUserLbs(Context context, double lat, double lng, String lbstime,
			PtFirendListBase.FriendItem item) {
		// Opens the map screen with the position and time text. convertCoord is always true, and
		// the phone extra prefers item.phone over item.tel.
		Intent intent = new Intent(context, ui_Phone_MapLoc.class);
		intent.putExtra("convertCoord", true);
		intent.putExtra("usertitle", "用户");
		intent.putExtra("latitude", lat);
		intent.putExtra("longitude", lng);
		intent.putExtra("timestr", lbstime);
		intent.putExtra("driver", item.getTitle());
		if (TextUtils.isEmpty(item.phone)) {
			intent.putExtra("phone", item.tel);
		} else {
			intent.putExtra("phone", item.phone);
		}
		context.startActivity(intent);
	}

	/**
	 * 获取用户位置
	 * 
	 * @param context
	 * @param item
	 */
	public void getLbsUser(final Context context, final PtFirendListBase.FriendItem item) {
		// 如果是有效的，且是最新的，则直接使用
		final Context con = context;
		// A known position on a shared-car item is reused only when its lbstime is under one hour
		// old per DateHelper.getDateHours; e.g. 30 minutes old is shown directly, with no request.
		if (item.lat > 0
				&& item.lng > 0
				&& item.getClass() == LBMP.LbmpShareCarItem.class) {
			LBMP.LbmpShareCarItem sitem = (LBMP.LbmpShareCarItem) item;
			if (sitem.lbstime > 0
					&& DateHelper.getDateHours(sitem.lbstime,
							System.currentTimeMillis()) < 1) {
				showUserLbs(context, item.lat, item.lng, DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", sitem.lbstime).toString(), item);
				return;
			}
		}
		// 否则查询服务器
		Common.showWaitDlg(context, "正在获取位置...");
		// The wait dialog is hidden first in the callback. An empty item name makes QueryLocation
		// call back at once with null, which hides the dialog and shows nothing.
		QueryLocation(item.name, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if (sender != null) {
					PtExecBase.PtSessionRequest obj = (PtExecBase.PtSessionRequest) sender;
					if (obj.IsOK) {
						// Expects at least four comma fields: 1 lat, 2 lng and 3 the time text,
						// with field 0 unused. A value below 1, including an unparseable one that
						// reads as 0, is rejected.
						String[] s = obj.ResultContent.split(",");
						if (s.length < 4) {
							MCommon.Hint(con, "服务器返回数据异常."); // 数据返回异常
						} else {
							double lat = MCommon.strToDouble(s[1], 0);
							double lng = MCommon.strToDouble(s[2], 0);
							if (lat < 1 || lng < 1) {
								MCommon.Hint(con, "无效的位置数据!"); // 无效的位置数据
							} else {
								showUserLbs(context, lat, lng, s[3], item);
							}
						}
					} else {
						// On a failed query, a shared-car item's stored position is shown whatever
						// its age; otherwise the server's error message, or a default hint, is
						// shown.
						if (item.lat > 0 && item.lng > 0
								&& item.getClass() == LBMP.LbmpShareCarItem.class) {
							LBMP.LbmpShareCarItem sitem = (LBMP.LbmpShareCarItem) item;
							showUserLbs(context, item.lat, item.lng, DateFormat.format(
									"yyyy-MM-dd kk:mm:ss", sitem.lbstime).toString(), item);
						} else {
							if (obj.ErrorMessage != null
									&& obj.ErrorMessage.length() > 0) {
								MCommon.Hint(con, obj.ErrorMessage);
							} else {
								MCommon.Hint(con, "获取位置失败, 该用户暂无位置信息."); // 查询失败，该用户暂无位置信息
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 获取共享车辆列表
	 * 
	 * @param data
	 * @param filterParams
	 * @param callback
	 */
	public void GetShareCarsList(List<LBMP.LbmpShareCarItem> data, JSONObject filterParams,
			INotifyEvent callback) {
		// A null target list sends nothing and calls back with null.
		if (data == null) {
			if (callback != null) {
				callback.exec(null);
			}
		} else {
			PtLbmpManage.PtExecLbmpGetShareCars execObj = new PtLbmpManage.PtExecLbmpGetShareCars();
			execObj.data = data;
			execObj.filter = filterParams;
			execObj.OnComplete = callback;
			Execute(execObj, true);
		}
	}

	/**
	 * 后台上传用户证件照使用的协议
	 * 
	 * @param cx
	 *            上下文, 为空时使用当前用户的上下文
	 * @param map
	 *            消息数据对象
	 * @param addr
	 *            服务器地址
	 * @param port
	 *            服务器端口号
	 * @param callback
	 *            回调事件
	 * @param _OnComplete
	 *            异步执行的额外回调
	 */
	public void SendMessageMap(Context cx, MessageMap map, String addr, int port,
			INotifyEvent callback, INotifyEvent _OnComplete) {
		// Needs a map, a non-empty address and a port from 0 to 65535; otherwise the callback gets
		// null.
		if (map == null || TextUtils.isEmpty(addr) || port < 0 || port > 65535) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessagePack msg = new MessagePack();
		// The packer writes into out, which is handed to the request as obj.s. flush must succeed
		// before sending so the buffer holds every byte; a flush error is reported to the callback
		// on obj, and nothing is sent.
		MessagePacker pk = msg.newPacker(out);
		map.writeTo(pk);
		PtUserManage.PtExecUploadImage obj = new PtUserManage.PtExecUploadImage();
		obj.context = cx;
		// A null context falls back to this user's context.
		if (obj.context == null) {
			obj.context = context;
		}
		obj.s = out;
		obj.CallBack = callback;
		obj.OnComplete = _OnComplete;
		try {
			pk.flush();
		} catch (IOException e) {
			e.printStackTrace();
			obj.setError("正在准备发送数据时产生错误： " + e.getMessage());
			if (callback != null) {
				callback.exec(obj);
			}
			return;
		}
		// Sent straight through YxdExecBase rather than Execute.
		YxdExecBase.ExecuteRequest(null, obj);
	}

	/**
	 * 上传图片的多个状态码
	 */
	private int IMG_StatusCode = -1;
	/**
	 * 上传图片的失败信息描述
	 */
	private String IMG_StatusInfo = "";

	/**
	 * The two arrays run in parallel: the code at index i selects the reason at index i, so they
	 * must keep the same length and order.
	 */
	private final String[] UploadImgFailReasons = { "审核未通过: 资料不符合规定",
			"审核未通过: 资料与图片不一致", "审核未通过: 图片不符合规定", "审核未通过: 图片太小或太模糊，无法看清", "审核未通过: 司机没有手持证件站到车前拍照",
			"审核未通过: 车牌被遮挡", "审核未通过: 证件照无法看清", "审核未通过: 其他原因" };

	private final int[] UploadImgFailReasonsCode = { 0x10, 0x11, 0x20, 0x21,
			0x22, 0x23, 0x24, 127 };

	/**
	 * 获取个人信息验证状态
	 * 
	 * @return 个人信息验证状态
	 */
	public String getUploadImgStatus() {
		// Returns HTML font snippets. 0x01 shows as passed unless Info is exactly "审核通过,需补充实名资料",
		// 0x0F as under review, 0xFF as an upload prompt and 0x00 as not yet reviewed.
		switch (IMG_StatusCode) {
		case 0x01:
			if (!TextUtils.isEmpty(IMG_StatusInfo)
					&& "审核通过,需补充实名资料".equals(IMG_StatusInfo)) {
				return "<font color='#999999'>需补充实名资料</font>";
			}
			return "<font color='#009900'>审核通过</font>";
		case 0x0F:
			return "<font color='#333333'>正在审核中</font>";
		case 0xFF:
			return "<font color='#999999'>点击上传照片</font>";
		case 0x00:
			return "<font color='#9184bf'>尚未审核(可以修改)</font>";
		}
		// For other codes the server's Info text wins; otherwise the table is used, e.g. 0x21
		// gives the red "审核未通过: 图片太小或太模糊，无法看清". The initial -1 with no Info falls through to
		// "未知状态", which has no markup.
		if (!TextUtils.isEmpty(IMG_StatusInfo)) {
			return "<font color='#ff1010'>" + IMG_StatusInfo + "</font>";
		}
		for (int i = 0; i < UploadImgFailReasonsCode.length; i++) {
			if (UploadImgFailReasonsCode[i] == IMG_StatusCode) {
				return "<font color='#ff1010'>" + UploadImgFailReasons[i]
						+ "</font>";
			}
		}
		return "未知状态";
	}

	public int getUploadImgStatusCode() {
		return IMG_StatusCode;
	}

	public void setUploadImgStatusCode(int v) {
		IMG_StatusCode = v;
	}

	public boolean isPassStatus() {
		// Requires non-empty Info, so code 0x01 with empty Info is not a pass here, although
		// getUploadImgStatus labels it as passed.
		return (IMG_StatusCode == 0x01 && !TextUtils.isEmpty(IMG_StatusInfo) && !"审核通过,需补充实名资料"
				.equals(IMG_StatusInfo));
	}

	public boolean isNeedAddUpload(boolean saveIsAdd) {
		// For 0x01 the result is whether Info equals the supplement text. Any other code returns
		// the argument unchanged, e.g. 0x0F with true gives true.
		if (IMG_StatusCode == 0x01) {
			if (IMG_StatusCode == 0x01) {
				if (TextUtils.isEmpty(IMG_StatusInfo)
						|| !"审核通过,需补充实名资料".equals(IMG_StatusInfo)) {
					saveIsAdd = false;
				} else {
					saveIsAdd = true;
				}
			} else {
				saveIsAdd = false;
			}
		}
		return saveIsAdd;
	}

	/**
	 * 用于判断个人信息是否可以修改
	 * 
	 * @return 根据最新审核状态返回是否可以修改
	 */
	public boolean getUploadImgAllowUpdate() {
		// True for 0x01 with the supplement text, or for any code other than 0x01, 0x0F and -1,
		// such as 0x00, 0xFF or a failure code.
		return ((IMG_StatusCode == 0x01
				&& !TextUtils.isEmpty(IMG_StatusInfo) && "审核通过,需补充实名资料"
				.equals(IMG_StatusInfo))
				|| (IMG_StatusCode != 0x01
					&& IMG_StatusCode != 0x0F && IMG_StatusCode != -1));
	}

	/**
	 * Keeps status requests from overlapping: it is set before sending and cleared in the response
	 * handler.
	 */
	private boolean isGetUploadImageStatusing = false;

	/**
	 * 获取图片的上传状态结果
	 * 
	 * @param context
	 *            上下文
	 * @param callback
	 *            回调事件
	 */
	public void GetUploadImageStatus(Context context, INotifyEvent callback) {
		// Missing or invalid upload-server config, or a request already in flight, calls back with
		// null.
		if (SvrConfig.UploadImage == null || !SvrConfig.UploadImage.isValid()
				|| isGetUploadImageStatusing) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		// Without an Ident it returns without invoking the callback and without setting the
		// in-flight flag.
		if (User.Ident == null) { // 没有成功登录
			return;
		}
		isGetUploadImageStatusing = true;
		MessageMap map = new MessageMap();
		map.put("ACT", "Status");
		map.put("UID", User.Ident);
		SendMessageMap(context, map, SvrConfig.UploadImage.ip,
				SvrConfig.UploadImage.port, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						// The flag is cleared before any checks, so a failed request still allows
						// the next one. On success StatusCode (default -1) and Info are read from
						// the reply map, and the caller's callback is passed on as _OnComplete.
						isGetUploadImageStatusing = false;
						if (sender != null
								&& sender.getClass() == PtUserManage.PtExecUploadImage.class) {
							PtUserManage.PtExecUploadImage obj = (PtUserManage.PtExecUploadImage) sender;
							if (obj.getIsOK()) {
								if (obj.map != null) {
									IMG_StatusCode = obj.map.getInt(
											"StatusCode", -1);
									IMG_StatusInfo = obj.map.getString("Info");
								}
							}
						}
					}
				}, callback);
	}
}
