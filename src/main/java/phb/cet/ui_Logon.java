/*
 * Startup screen that runs the app's launch sequence. It first sets up the messaging client
 * through a PtExecBase request, then sends a user already logged in on both flags straight to the
 * main screen. Otherwise it starts location, loads server configuration, checks for an update when
 * on Wi-Fi, and finally either logs in with the saved credentials or opens the manual login
 * screen. The static helpers Init, Login, gotoLogin and gotoMain are usable from other screens.
 * Login sends the credentials with cell and GPS data, copies the server reply into the shared
 * PtUser.User and PtConfig.Config objects, and saves them.
 */
package phb.cet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClnt;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtInitIM;
import phb.data.PtUser;
import phb.data.UserInfoRec;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.PtExecBase;
import nortador.frame.PtRemoteAddr;
import nortador.frame.base.CacheManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.CrashHandler;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.SvrConfig;
import nortador.lbs.LBS;
import nortador.lbs.YxdLocation;
import nortador.lbs.YxdLocationBasestation;
import nortador.lbs.YxdLocationInfo;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.update.YxdAppUpdate;

public class ui_Logon extends YxdActivity {


	/**
	 * Read from the intent extra "flags" in onCreate; a value of 1 makes onCreate return before
	 * any startup work, and 0 (the default when the extra is absent) runs the full sequence.
	 */
	private int flags = 0;

	private TextView tv_msg;
	private String verName;

	/**
	 * True while a login request is outstanding, so gotoLogin can skip a second start; cleared by
	 * the login callback.
	 */
	private boolean logining=false;
	/**
	 * Checked and set under Common.syncLock in InitApp, so the update-callback path and the direct
	 * path cannot both continue into login.
	 */
	private boolean isgotomain=false;

	@Override
	public void onRestart() {
		super.onRestart();
		if (flags == 1) {
		}
	}


	@Override
	public void onBackPressed() {
		// Only for a normal launch with an update download waiting: back frees the task client and
		// calls PtConfig.Config.exit(0) instead of just closing the activity.
		if (flags == 0 && update != null && update.isWaitDownloading()) {
			MpcTask.Free();
			PtConfig.Config.exit(0);
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The version label is built once and cached in verName, then appended to every status text; a
	 * null or empty value shows the label alone.
	 */
	private void setMsg(String value) {
		if (verName == null)
			verName = "　版本号: " + MCommon.GetVersionName(this);

		if (tv_msg != null)
		{
			if (TextUtils.isEmpty(value))
				tv_msg.setText(verName);
			else tv_msg.setText(value + verName);
			// The message view is made visible on first use.
			if (tv_msg.getVisibility() != View.VISIBLE)
				tv_msg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initWindowBack() {
		initBk();
	}

	private boolean isChangeTheme = false;

	/**
	 * A logon theme ID takes precedence over a background drawable. Either one sets isChangeTheme,
	 * which makes startCET call ExecuteRequest without the extra 1200 argument.
	 */
	private void initBk() {
		if (CETApp.LogonThemeID != 0) {
			setTheme(CETApp.LogonThemeID);
			isChangeTheme = true;
		} else if (CETApp.LogonBackgroudID != 0) {
			getWindow().setBackgroundDrawableResource(CETApp.LogonBackgroudID);
			isChangeTheme = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tv_msg = (TextView) findViewById(R.id.tv_msg);

		// Must be read before anything else, because flags decides whether the startup sequence
		// runs at all.
		flags = getIntent().getIntExtra("flags", 0);

		if (flags == 1)
			return;
		else if (flags == 0)
			logining = false;

		setMsg("正在初始化...");
		
		// When the saved flag reports that the previous launch exited during this screen, the
		// cached "so" directory is deleted before starting again; both branches then call
		// startCET.
		if (PtConfig.Config.IsLastLoginFlashExit()) {
			isEnd = true;
			isEnd = false;
			String path = CacheManage.getCachePath() + "so";
			MCommon.DeleteDir(path);
			startCET();
		} else {
			startCET();
		}
	}

	private void startCET() {
		// The flag is set before any initialization runs; the next onCreate reads it back through
		// IsLastLoginFlashExit.
		PtConfig.Config.SetLastLoginFlashExitFlags();
		// execproc holds the client setup, and CallBack continues the sequence with InitThis.
		YxdSyncExecObj obj = new YxdSyncExecObj();
		obj.context = this;
		obj.execproc = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				MpClnt.init();
				MpcTask.Init(ui_Logon.this);
			}
		};
		obj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				InitThis();
			}
		};
		if (isChangeTheme)
			PtExecBase.ExecuteRequest(null, obj);
		else
			PtExecBase.ExecuteRequest(null, obj, 1200);
	}

	@Override
	protected void initTintManager() {
	}

	private boolean lbsOK = false;


	private void InitThis() {
		MpcTask.Init(this);
		// Both Logined and YDTLogined must be true to skip login; otherwise location and
		// configuration are started.
		if (PtUser.User != null && PtUser.User.Logined && PtUser.User.YDTLogined) {
			gotoMain(this);
			finish();
		} else {

			// The terminal number becomes the device key for both the config and the map layer.
			PtConfig.Config.DeviceKey = YxdLocationBasestation.getTerminalNumber(this);
			MapConfig.DevKey = PtConfig.Config.DeviceKey;
			MapConfig.onLocationChangeEvent = PtCommon.LBSOnLocationListenner;
			
			LBS.baseLocation(this);
			YxdLocation.InitLocaction(this);
			// lbsOK only records whether a location arrived; configuration loading below does not
			// wait for it.
			LBS.getLocation(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					lbsOK = sender != null;
					System.err.println("定位成功");
				}
			});


			initSvrCfg();
		}
	}

	private void initSvrCfg() {

		setMsg("正在加载配置...");

		// A saved server address accepted by setCustomSvr lets Init run at once, with
		// configuration loaded without a callback. Otherwise Init waits for the initServerConfig
		// callback.
		String s = PtConfig.Config.LastSvrAddr;
		boolean isLast = false;
		if (!TextUtils.isEmpty(s)) {
			MLog.d(TAG, s);
					isLast = PtRemoteAddr.setCustomSvr(s);
		}

		if (isLast) {
			Common.initServerConfig(this, null);
			Init();
		} else {
			Common.initServerConfig(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					Init();
				}
			});
		}
	}

	private void Init() {
		// The update check runs only with a network and Wi-Fi connection and more than 60*60 since
		// LastCheckUpdate as measured by DateHelper.getDateSecond; otherwise it goes straight to
		// InitApp.
		if (MCommon.existNetConnect(this)
				&& MCommon.existWifiConnect(this)
				&& DateHelper.getDateSecond(
						System.currentTimeMillis(),
						PtConfig.Config.LastCheckUpdate) > 60 * 60) {
			setMsg("正在检查更新...");
			YxdAppUpdate.CheckUpdate(this, SvrConfig.VerCheckURL,
					false, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							PtConfig.Config.LastCheckUpdate = System.currentTimeMillis();
							// The app exits on a mandatory update, or when a new version exists
							// and isUpdated is true; every other outcome continues to InitApp.
							if (update != null && (update.isMustUpdate()
									|| (update.existNewVer() && update
											.isUpdated()))) {
								PtConfig.Config.exit(0);
							} else {
								InitApp();
							}
						}
					});
			// The callback reads this field, so it is taken from YxdAppUpdate.update right after
			// CheckUpdate is started.
			update = YxdAppUpdate.update;
		} else {
			InitApp();
		}
	}

	private boolean IsAutoLogin() {
		// Login sets LastLoginFailed to true before each attempt and clears it only on success, so
		// automatic login is tried only after a successful previous login.
		return !PtConfig.Config.LastLoginFailed;
	}

	private YxdAppUpdate update = null;

	private void InitApp() {
		synchronized (Common.syncLock)
		{
			// Only the first caller proceeds; a second arrival, for example from the update
			// callback, returns here.
			if (isgotomain == true) return;
			isgotomain = true;
		}
		MLog.d("DownURL",YxdAppUpdate.getDownloadURL(this));
		try {
			setMsg("正在准备登录...");

			gotoLogin(IsAutoLogin());
		} catch (Exception e) {
			// Failures while starting login are shown to the user as a hint rather than
			// propagated.
			MCommon.Hint(this, e.getMessage());
		}
	}

	/**
	 * Prepares shared state for a login: it creates PtUser.User or rebinds its context, reloads it
	 * from file when Kind is -1, and initializes IM and the task client. A null context does
	 * nothing.
	 */
	public static void Init(Context context) {
		if (context != null)
			synchronized (Common.syncLock) {
				MapConfig.DevKey = YxdLocationBasestation
						.getTerminalNumber(context);
				if (PtUser.User == null)
					PtUser.User = new PtUser(context);
				else {
					PtUser.User.context = context;
					if (PtUser.User.Kind == -1) {
						PtUser.User.LoadFromFile();
					}
				}
				PtInitIM.init(context);
				MpcTask.Init(context);
				PtUser.User.AutoReLogin = true;
					
				MapConfig.onLocationChangeEvent = PtCommon.LBSOnLocationListenner;
					
			}
	}

	private void gotoLogin(boolean islogin) {
		// No login starts while an update is waiting or downloading.
		if (update != null
				&& (update.isWaitDownloading()
						|| update.isUpdateing() || logining)) {
			// an update or login is already in progress
		} else {
			logining = true;
			// Automatic login needs islogin, a network connection and both a stored user name and
			// password; if any is missing, the manual login screen opens and this activity
			// finishes.
			if (islogin && MCommon.existNetConnect(this)
					&& !TextUtils.isEmpty(PtConfig.Config.UserName)
					&& !TextUtils.isEmpty(PtConfig.Config.Password)) {
				setMsg("正在登录...");
				PtRemoteAddr.setCustomSvr(
						PtConfig.Config.getCustomSvrAddr());

				Login(this, 
						PtConfig.Config.UserName,
						PtConfig.Config.Password,
						PtConfig.Config.ydt_SvrAddr, 
						new INotifyEvent() {
							@Override
							public void exec(Object sender) {

								// Runs when the full login ends or when the server rejects it; a
								// user who is still not logged in falls back to the manual login
								// screen.
								logining = false;
								if (!PtUser.User.Logined)
									gotoLogin(false);
								System.err.println("登录IM成功");
							}},
							new INotifyEvent() {
							@Override
							public void exec(Object sender) {

								// Runs after the server accepted the login and settings were
								// saved, before PtUser.User.Login completes.
								if (PtUser.User.Logined)
								{
									PtCommon.LoginTime = System.currentTimeMillis();
									ui_Logon.gotoMain(ui_Logon.this);
									finish();
								}
								else
									gotoLogin(false);
							}});
			} else {
				gotoLogin(this);
				finish();
			}
		}
	}

	/**
	 * Opens ui_Login with flags set to 1 and the saved credentials as extras; a null context does
	 * nothing.
	 */
	public static void gotoLogin(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, ui_Login.class);
			intent.putExtra("flags", 1);
			intent.putExtra("user", PtConfig.Config.UserName);
			intent.putExtra("pwd", PtConfig.Config.Password);
			context.startActivity(intent);
		}
	}


	private static String getRealName(String v) {
		// Null, "empty" and "pre_reg" in any letter case all mean no real name; for example
		// "Pre_Reg" gives null.
		return (v == null || v.equalsIgnoreCase("empty") || v.equalsIgnoreCase("pre_reg"))?null:v;
	}

	public static void Login(final Context context,final String user,
			final String pwd, final String svr,
			final INotifyEvent callback) {
		Login(context, user, pwd, svr, callback, null);
	}
	
		public static void Login(final Context context,
			final String user, final String pwd,
			final String svr,
			final INotifyEvent callback,
			final INotifyEvent stateChangeCallback) {
		
		// Init must run first, because the reply handler below writes into PtUser.User.
		Init(context);
		
		CrashHandler.getInstance().setUserName(user);
		
		// The cell values stay 0 unless cell info exists, latitude and longitude are both
		// positive, and a city is known.
		int mnc_sid = 0, lac_nid = 0, cid_bid = 0;
		double lng ;
		double lat ;
		lat = MapConfig.latitude;
		lng = MapConfig.longitude;
		
		int src = 0;
		YxdLocationInfo.CellIDInfo v = YxdLocation.getCellInfo();
		if (v != null) {

			boolean iscdma = v.TYPE != null && v.TYPE.equals("cdma");
			// map the location source to the login source code
			if (MapConfig.lbssrc == 1)
				src = 2;
			else if (MapConfig.lbssrc == 2)
				src = 11;

			if (lat > 0d && lng > 0d
					&& !TextUtils.isEmpty(MapConfig.city)) {
				// For CDMA the cell fields are placed differently: LAC goes into mnc_sid and MNC
				// minus 20 into lac_nid.
				if (iscdma) {
					mnc_sid = v.LAC;
					cid_bid = v.cellId;
					lac_nid = v.MNC - 20;
				} else {
					mnc_sid = v.MNC;
					cid_bid = v.cellId;
					lac_nid = v.LAC;
				}

			}
		}
		
		int type = 0;
		// type is 0 only when src is 2; for example lbssrc 2 gives src 11 and therefore type 2.
		if (src == 2)
			type = 0;
		else 
			type = 2;
		
		// Marked as failed before sending, so a login that never completes is treated as failed.
		PtConfig.Config.LastLoginFailed = true;
		MpClnt.Init(
				context.getApplicationContext(),
				"");
		MpcTask.UseLogin(context, svr, user, pwd,
				mnc_sid, lac_nid, cid_bid, lng, lat, src, type,
				new INotifyEvent() {
					@Override
					public void exec(
							Object sender) {
						// A null sender means no result object, so callback runs with null and
						// nothing is updated.
						if (sender == null) {
							if (callback != null)
								callback.exec(null);
						} else {
							MpcTaskManage.LoginExecObj obj = (MpcTaskManage.LoginExecObj) sender;

							if (obj.isOK()) {
								PtUser.User.Logined = true;
								
								PtUser.User.YDTLogined = true;

								if (PtUser.User.Info == null)
									PtUser.User.Info = new UserInfoRec();
								// the photo review state known so far is another user's
								if (!obj.name.equals(PtUser.User.getUserName()))
									PtUser.User.setUploadImgStatusCode(-1);
								PtUser.User.setUserName(obj.name);
								PtUser.User.setPassword(obj.pw);

								PtUser.User.ID = obj.result.getString("userid");
								PtUser.User.Ident = obj.result.getString("userident");
								PtUser.User.MsgSite = obj.result.getIntValue("msgsite");
								PtUser.User.MsgLoc = CityData.getDecodeID(obj.result.getIntValue("msgloc"));
								PtUser.User.Kind = obj.result.getIntValue("kind");
								PtUser.User.UserDays = obj.result.getIntValue("days");
								PtUser.User.CarName = obj.result.getString("carname");
								PtUser.User.CarNo = obj.result.getString("carno");
								PtUser.User.CarLen = obj.result.getFloatValue("carlen");
								PtUser.User.CarLoad = obj.result.getFloatValue("carload");

								PtUser.User.Info.RealName = getRealName(obj.result.getString("realname"));
								PtUser.User.Info.RealNameAuth = obj.result.getIntValue("idchecked") == 1;
								PtUser.User.Info.Tel = obj.result.getString("tel");

								// The presence of "carauth" alone decides IsCarOwner; if it is
								// absent, CarAuth is set to -1.
								if (obj.result.containsKey("carauth")) {
									PtUser.User.CarAuth = obj.result.getIntValue("carauth");
									PtUser.User.IsCarOwner = true;
								} else {
									PtUser.User.CarAuth = -1;
									PtUser.User.IsCarOwner = false;
								}
								if (obj.result.containsKey("idchecked"))
									PtUser.User.IdChecked = obj.result.getIntValue("idchecked");

								String phone = obj.result.getString("mobile");
								if(!TextUtils.isEmpty(phone))
									PtUser.User.Info.Phone = phone;

								PtUser.User.Info.IdCardNo = obj.result.getString("id_no");
								PtUser.User.Info.AgentSite = YDTCity.getCityName(obj.result.getIntValue("agentsite"));
								PtUser.User.Info.AgentTel = obj.result.getString("agenttel");;
								PtUser.User.PutMsg_Allow = obj.result
										.getIntValue("newmsg");
								PtUser.User.PutMsg_Allow_Goods = obj.result
										.getIntValue("newmsgfreight");
								PtUser.User.PutMsg_Inv = obj.result
										.getIntValue("newmsginterval");
								PtUser.User.PutMsg_Inv_Up = obj.result
										.getIntValue("upmsginterval");

								PtUser.User.Info.CityCode = obj.result
										.getIntValue("usersite");
								PtUser.User.Info.Level = obj.result
										.getIntValue("level");
								PtUser.User.Info.Arrive = obj.result
										.getString("loc_arrive");

								PtUser.User.LoginTime = System
										.currentTimeMillis();
								PtUser.User.UpdateDevType();
								PtCommon.UserLocMatch = MpcTask
										.getUserLocMatch();
								
								// The agent site is used as the city only when none has been
								// chosen yet.
								if(TextUtils.isEmpty(PtConfig.Config.ydt_City))
									PtConfig.Config.ydt_City = PtUser.User.Info.AgentSite;

								{
									PtConfig.Config.UserName = obj.name;
									PtConfig.Config.Password = obj.pw;
									PtConfig.Config.UserCity = CityManage.getCityCode(YDTCity.getCityName(PtUser.User.MsgSite));
									PtConfig.Config.UserKind = PtUser.User.Kind;
									PtConfig.Config.LastLoginFailed = false;
									PtConfig.Config.ydt_AgentTel=PtUser.User.Info.AgentTel;
									// The accepted credentials and city are saved to file and
									// mirrored into CETApp before the callbacks run.
									PtConfig.Config.SaveToFile(null);

									CETApp.UserCity = PtConfig.Config.UserCity;
									CETApp.UserKind = PtConfig.Config.UserKind;

									CETApp.getInstance().saveState();
									
									CrashHandler.getInstance().setUserName(obj.name);
								}
								// The main screen is opened through stateChangeCallback before
								// PtUser.User.Login runs, which later calls callback.
								if (stateChangeCallback != null)
									stateChangeCallback.exec(this);
								PtUser.User.LoginTime = System
										.currentTimeMillis();
								PtUser.User.Login(obj.name, obj.pw,
										true, callback);
							} else {
								// On rejection both login flags and message permissions are reset,
								// and the agent telephone from the reply, or a default, is stored
								// for the error hint.
								PtUser.User.YDTLogined = false;
								PtUser.User.Logined = false;
								PtUser.User.PutMsg_Allow = 0;
								PtUser.User.PutMsg_Allow_Goods = 0;
	
								if(obj.result != null)
								{
									String AgentTel = obj.result.getString("agenttel");
									if(AgentTel == null)
										AgentTel = "010-55501234";
									PtConfig.Config.ydt_AgentTel=AgentTel;
								}
								if (callback != null)
									callback.exec(obj);
							
								MCommon.Hint(obj.context, obj.getErrorMsg() 
									+ "\n代理电话：" + PtConfig.Config.ydt_AgentTel);
							}
						}
					}
				});
		}

	public static void gotoMain(Context context) {
		// Starts ui_Main without extras; callers such as this screen call finish themselves.
		Intent intent = new Intent(context, ui_Main.class);
		
		context.startActivity(intent);
	}

	@Override
	public int getContentView() {
		return R.layout.ui_logon;
	}
	
	private boolean isEnd = false;
}
