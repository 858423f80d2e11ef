/*
 * The main home screen shown after login. On creation it checks that the logged-in session is
 * still loaded, and if it is not, it logs in again quietly with the saved credentials before
 * wiring the menu tiles, chat data, background services and the position report. Lifecycle
 * callbacks put the message service into background mode and detach IM listeners. onDestroy either
 * tears everything down (no user, or an exit was requested) or leaves the services running. A
 * static isExit flag, set by kick handling and cleared by logout and onCreate, decides which of
 * the two onDestroy does. Several one-off prompts follow startup, some gated by timestamps kept in
 * PtConfig.Config.
 */
package phb.cet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;

import phb.cet.server.GpsSvr;
import phb.cet.ydt.data.LastData;
import phb.cet.ydt.ui_YDT_CustomMain;
import phb.cet.ydt.ui_YDT_Message;
import phb.cet.ydt.ui_YDT_PutMsg;
import phb.cet.ydt.ui_YDT_SingleSearch;
import phb.cet.ydt.ui_YDT_SingleSearch_New;
import phb.data.CarStateData;
import phb.data.CargoLines;
import phb.data.NotifyMessage;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtSysMsg;
import phb.data.PtUser;
import phb.olpay.wallet.ui_OLPay_Main;
import phb.olpay.wallet.ui_OLPay_WCHY_List;

import nortador.common.Common;
import nortador.extservice.ui_MileageQuery;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.im.IM;
import nortador.im.PtChatData;
import nortador.im.PtFirendList;
import nortador.lbs.LBS;
import nortador.lbs.YxdLocation;
import nortador.lbs.YxdLocationInfo;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_Main extends YxdActivity implements View.OnClickListener {
	/**
	 * Read only in onDestroy: on the path that keeps the session alive, true also stops the GPS
	 * service.
	 */
	private boolean isStopGPS = false;
	/**
	 * Shown while auto-cargo matching is on; it stays null until initUI runs, so setPickingState
	 * null-checks it.
	 */
	private TextView tv_PeiHuo;
	/**
	 * Unread chat badge; updateState null-checks it because state callbacks can fire before initUI
	 * has run.
	 */
	private ImageView unread;

	/**
	 * Passed to PtCommon.changeContext; any state change re-reads the badge and the picking state.
	 */
	private INotifyEvent OnStateChange = new INotifyEvent() {

		@Override
		public void exec(Object sender) {
			updateState();
		}
	};

	private INotifyEvent OnExitLogin = new INotifyEvent() {

		@Override
		public void exec(Object sender) {
			updateState();
		}
	};

	/**
	 * Installed as IM.onKick by changeContext, which also runs it once at once, so it must itself
	 * check CommonState.isKick and do nothing when no kick is pending.
	 */
	private INotifyEvent onKick = new INotifyEvent() {

		@Override
		public void exec(Object sender) {
			if (PtUser.User != null && this != null && CommonState.isKick) {
				// Logined is cleared before the dialog appears, so lifecycle checks that read it
				// (onRestart) already see a logged-out user.
				PtUser.User.Logined = false;

				YxdAlertDialog dlg = new YxdAlertDialog.Builder(ui_Main.this).setTitle("您已经离线").setMessage("您的账号已经被踢下线。出现此问题的原因可能是：\n"
						+ "1. 账号在另一个设备登录。\n" + "2. 被管理员踢除。\n\n" + "点击“确定”将退出程序，你可以手动重启本软件尝试重新登录。").setNegativeButton("确定", null).create();
				// The exit happens on dismiss, whatever closes the dialog; isExit is set before
				// finish so onDestroy takes the full teardown path.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						isExit = true;
						ui_Main.this.finish();
					}
				});
				dlg.show();
			}
		}
	};

	// region "退出账号"
	public static void logoutExec(Context context, final INotifyEvent callback) {
		// isExit is cleared first, so the teardown choice in a later onDestroy rests on
		// PtUser.User alone; the wait dialog is hidden in the ExitLogin callback before the
		// caller's callback, which may be null, runs.
		Common.showWaitDlg(context, "正在退出... ");
		isExit = false;
		PtUser.User.ExitLogin(true, new INotifyEvent() {

			@Override
			public void exec(Object arg0) {
				Common.hideWaitDlg();
				if (callback != null)
					callback.exec(arg0);
			}
		});

	}

	/**
	 * Static, so it outlives this instance: set by kick dismissal, cleared in onCreate and
	 * logoutExec, read in onDestroy.
	 */
	private static boolean isExit = false;// 是否退出

	// endregion

	// region  "成员变量"
	private long lastBack = 0;

	// endregion

	// region "UI 事件"
	@Override
	public int getContentView() {
		return R.layout.ui_main;
	}

	@Override
	public void onDestroy() {
		// These steps run on every destroy: ticker stopped, service unbound, location stopped, IM
		// listeners detached, chat data saved and its listener dropped.
		super.onDestroy();
		PtSysMsg.stop();
		PtCommon.unbindSvr(this);
		LBS.stopLocation(this);

		IM.onNewMsg = null;
		IM.onKick = null;

		if (PtChatData.chat != null) {
			PtChatData.chat.SaveToFile(null);
			PtChatData.onChange = null;
		}

		// Full shutdown: the message service is stopped only if PtCommon.isEntirelyOut is set,
		// then the task library is freed, GPS stopped and the config exits.
		if (PtUser.User == null || isExit) {
			if (PtCommon.isEntirelyOut) {
				PtCommon.stopSvr(this);
			}
			MpcTask.Free();
			GpsSvr.stopSvr(this);
			PtConfig.Config.exit(0);
		} else {
			if (isStopGPS)
				GpsSvr.stopSvr(this);

			// Session kept: the user object stops pointing at this destroyed activity, and the
			// message service keeps running in background mode.
			if (PtUser.User != null)
				PtUser.User.context = null;

			if (PtCommon.msgSvr != null) {
				PtCommon.msgSvr.setbgMode(true);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		PtSysMsg.pause(true);

		// These listeners come back only through changeContext, which runs from doInit and
		// onRestart, not from onResume.
		IM.onNewMsg = null;
		IM.onKick = null;

		if (PtCommon.msgSvr != null) {
			PtCommon.msgSvr.setbgMode(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Session data gone (user null or empty) means a full re-login; doInit then runs from its
		// callback.
		if (PtUser.User == null || PtUser.User.isEmpty) {
			MLog.d(TAG, "onResume. 数据被释放。");
			ReLogin();
		} else {
			updateState();
			PtSysMsg.pause(false);
		}
	}

	@Override
	public void onBackPressed() {

		// A second press inside the window sends the home intent, which backgrounds the app rather
		// than finishing it; e.g. presses at t and t+2000 ms go home, while t+6000 ms shows the
		// hint again and resets lastBack.
		long v = System.currentTimeMillis() - lastBack;
		if (v > 30 && v < 5000) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(home);
		} else {
			lastBack = System.currentTimeMillis();
			MCommon.Hint(this, "再按一次退出");
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A user who logged out and has no auto re-login goes back to the login screen and this
		// activity closes.
		if ((PtUser.User != null && !PtUser.User.Logined && !PtUser.User.AutoReLogin)) {
			MLog.d(TAG, "onRestart. 退出登录。");
			ui_Logon.gotoLogin(this);
			finish();
		} else {
			// UID 0 or a task library that needs login also counts as lost data; otherwise
			// listeners, location, background mode and GPS (if enabled) are restored.
			if (PtUser.User == null || PtUser.User.UID == 0 || MpcTask.isNeedLogin()) {
				MLog.d(TAG, "onRestart. 数据被释放。");
				ReLogin();
			} else {
				changeContext();
				LBS.baseLocation(this);
				YxdLocation.InitLocaction(this);

				if (PtCommon.msgSvr != null) {
					PtCommon.msgSvr.setbgMode(true);
				}

				if (PtConfig.Config.isUseGps) {
					GpsSvr.startSvr(this);
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		isExit = false;
		PtCommon.isEntirelyOut = false;
		// doAppStart may re-login asynchronously, in which case doInit runs later; the two prompt
		// checks that follow run at once either way.
		doAppStart();
		showSetCarState();
		checkUserDays();

		// Deferred by 1000 ms so the server notice, questionnaire and notification checks start
		// after the screen is up.
		YxdExecBase.delayedExec(this, 1000, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (ui_Main.this != null) {
					ui_Main.viewSystemNotify(ui_Main.this);
					ui_Questionnaire.CheckNewQus(ui_Main.this);
					NotifyMessage.CheckNotify(ui_Main.this);
				}
			}
		});

		// CET users with a car: a known plate pushes the car details to the task library; without
		// one, the car-info screen opens unless DateHelper.cmpTimeDay matches the saved timestamp,
		// which is updated and saved first.
		if (PtUser.User != null && PtUser.User.isCET() && PtUser.User.Car != null) {
			if (!TextUtils.isEmpty(PtUser.User.CarNo)) {
				MpcTask.UseCarSetInfo(PtUser.User.CarNo, PtUser.User.CarLen, 0.0, 0.0, 0.0, PtUser.User.CarLoad, PtUser.User.CarName, null);
			} else {
				if (!DateHelper.cmpTimeDay(System.currentTimeMillis(), PtConfig.Config.ydt_LastHintCarInfo)) {
					PtConfig.Config.ydt_LastHintCarInfo = System.currentTimeMillis();
					PtConfig.Config.SaveToFile(null);

					Intent intent = new Intent(this, ui_CarInfo.class);
					intent.putExtra("flags", 1);
					startActivity(intent);
				}
			}
		}

		tipUserBindMobile();
	}

	// endregion

	// region "系统初始化"
	/**
	 * 检查启动初始数据是否丢失，如果丢失重新加载
	 */
	private void doAppStart() {
		// Any of these four conditions means the session cannot be used as it stands.
		if (PtUser.User == null || PtUser.User.isEmpty || TextUtils.isEmpty(PtUser.User.getUserName()) || MpcTask.isNeedLogin()) {
			ReLogin();
		} else {
			doInit();
		}
	}

	private void ReLogin() {
		ReLogin(this, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				doInit();
			}
		});
	}

	/**
	 * With no saved user name the caller is sent to the login screen and finished; otherwise it
	 * logs in with the saved name, password and server.
	 */
	public static void ReLogin(final Activity context, final INotifyEvent successCallback) {
		if (context != null) {
			if (TextUtils.isEmpty(PtConfig.Config.UserName)) {
				ui_Logon.gotoLogin(context);
				context.finish();
			} else {
				Common.showWaitDlg(context, "正在登录，请稍等...");

				if (PtUser.User != null)
					PtUser.User.Kind = -1;

				ui_Logon.Init(context);
				ui_Logon.Login(context, PtConfig.Config.UserName, PtConfig.Config.Password, PtConfig.Config.ydt_SvrAddr, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
					}
				}, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						// Failure offers exit or retry; retry calls this method again with the
						// same callback, so each attempt waits for a tap and there is no retry
						// limit.
						if (PtUser.User.Logined) {
							MLog.d(context.getClass().getName(), "重新登录成功.");
							if (successCallback != null)
								successCallback.exec(sender);
						} else {
							new YxdAlertDialog.Builder(context).setTitle("登录失败").setMessage("很抱歉，自动登录失败。您可以点击重试或退出软件重新打开看看。").setNegativeButton("退出软件", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							})
									.setNeutralButton("重试", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ReLogin(context, successCallback);
										}
									}).show();
						}
					}
				});
			}
		}
	}

	private void doInit() {
		// Needs a loaded PtUser.User. initUI must come before changeContext and updateState,
		// because both touch the views that initUI looks up.
		setTitle(getString(R.string.app_name) + " - " + PtUser.User.getAppName());

		TextView tvVer = (TextView) findViewById(R.id.tvVer);
		tvVer.setText("V" + MCommon.GetVersionName(this));
		initUI();
		initData();
		changeContext();

		LBS.baseLocation(this);
		updateState();
		updateLocation();
		PtSysMsg.play(this, (ViewGroup) findViewById(R.id.mainview));

		// Open sites are loaded only for CET users whose level is not 2.
		if (PtUser.User.isCET())
		{
			if (PtUser.User.getLevel() != 2) {
				PtCommon.initOpenSites(ui_Main.this);
			}
		}
		PtConfig.Config.ClearLastLoginFlashExitFlags();

	}

	// endregion

	// region "UI 修改"
	private void initUI() {
		tv_PeiHuo = (TextView) findViewById(R.id.tv_PeiHuo);
		unread = (ImageView) findViewById(R.id.unread);

		findViewById(R.id.btnTel).setOnClickListener(this);
		findViewById(R.id.lay_PeiHuo).setOnClickListener(this);
		findViewById(R.id.lay_HuoYuan).setOnClickListener(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.lay_FaBuHY);
		// The post-goods tile is hidden when goods posting is not allowed, but it still gets the
		// click listener.
		if (PtUser.User.PutMsg_Allow_Goods == 0) {
			layout.setVisibility(View.GONE);
		}
		findViewById(R.id.lay_FaBuHY).setOnClickListener(this);
		findViewById(R.id.lay_FaBuCY).setOnClickListener(this);

		findViewById(R.id.lay_FuJing).setOnClickListener(this);
		TextView fujingTip = (TextView) findViewById(R.id.lay_FuJing_Tip);
		if (PtUser.User.isCarClient()) {
			fujingTip.setText("附近");
		} else {
			fujingTip.setText("找车");
		}

		findViewById(R.id.lay_WDCD).setOnClickListener(this);
		findViewById(R.id.lay_LCCX).setOnClickListener(this);
		findViewById(R.id.lay_User).setOnClickListener(this);
		findViewById(R.id.lay_Svr).setOnClickListener(this);
		findViewById(R.id.lay_AD).setOnClickListener(this);
		findViewById(R.id.lay_Qianbao).setOnClickListener(this);
		findViewById(R.id.lay_SFind).setOnClickListener(this);
		findViewById(R.id.lay_BFind).setOnClickListener(this);
		findViewById(R.id.lay_WCHY).setOnClickListener(this);

		// The WCHY tile shows only when the feature is enabled and the user has Info loaded.
		if (SvrConfig.OLPay_WCHY_Enable) {
			if (PtUser.User != null && PtUser.User.Info != null) {
				findViewById(R.id.lay_WCHY).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.lay_WCHY).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.lay_WCHY).setVisibility(View.GONE);
		}

		if (!SvrConfig.OLPay_Enable) {
			findViewById(R.id.lay_Qianbao).setVisibility(View.GONE);
		} else {
			findViewById(R.id.lay_Qianbao).setVisibility(View.VISIBLE);
		}
		// Called for its effect with the user's UID; the returned instance is discarded.
		PtFirendList.getInstance(this, PtUser.User.getUID());
	}

	private void initData() {
		// 放入同步中
		boolean r = false;
		// Under Common.syncLock the shared chat store is reused only if it belongs to the current
		// user name, compared ignoring case; e.g. a store for "abc" is kept for user "ABC", while
		// one for another name is saved, dropped and replaced.
		synchronized (Common.syncLock) {
			if (PtChatData.chat == null)
				r = true;

			if (!r && !PtUser.User.getUserName().equalsIgnoreCase(PtChatData.chat.getUserName())) {
				PtChatData.chat.SaveToFile(null);
				PtChatData.onChange = null;
				PtChatData.chat = null;
				r = true;
			} // end if

			if (r) {
				PtChatData.chat = new PtChatData(this, PtUser.User.getUserName());
				PtChatData.chat.context = this;
			} // end if

			// onChange is rebound to this activity each time, so chat changes refresh its badge;
			// onDestroy clears it.
			PtChatData.onChange = new INotifyEvent() {
				@Override
				public void exec(Object arg0) {
					updateState();

				}
			};

			// AutoCargo defaults to an empty JSON object so CargoLines.Load always gets a non-null
			// source.
			if (PtConfig.Config.AutoCargo == null)
				PtConfig.Config.AutoCargo = new JSONObject();

			CargoLines.Load(PtConfig.Config.AutoCargo, PtUser.User.getUserName());
		}

		// The services are started outside the lock.
		PtCommon.startSvr(this);

		if (PtConfig.Config.isUseGps) {
			GpsSvr.startSvr(this);
		}

	}

	private void updateState() {
		// Skipped with no user or while finishing, so callbacks that arrive late don't touch a
		// closing screen.
		if (PtUser.User != null && !this.isFinishing())
		{
			if (PtUser.User.Logined) {
				CommonState.isSelfDataChange = true;
			}
			if (unread != null) {
				boolean b = PtFirendList.getUnread();
				PtFirendList.setUnread(b);
				if (b) {
					unread.setVisibility(View.VISIBLE);
				} else {
					unread.setVisibility(View.GONE);
				}
			}
			// With no cargo lines the flag is forced off, so matching stops and the tile label
			// hides even if it was on before.
			if (CargoLines.getCount() == 0)
				PtConfig.Config.isEmpty = false;

			setPickingState(PtConfig.Config.isEmpty);

		}
	}

	private void updateLocation() {
		// 设置服务器定位信息
		double lat = MapConfig.latitude;
		double lng = MapConfig.longitude;
		if (lat != 0 && lng != 0) {
			int mnc_sid = 0, lac_nid = 0, cid_bid = 0;
			int src = 0;
			YxdLocationInfo.CellIDInfo v = YxdLocation.getCellInfo();
			if (v != null) {
				boolean iscdma = false;
				if (v.TYPE != null && v.TYPE.equals("cdma")) {
					iscdma = true;
				}
				// lbssrc 1 gives src 2 and lbssrc 2 gives src 11; anything else leaves src 0, and
				// type is 0 only when src is 2. E.g. lbssrc 2 with a GSM cell (MNC 0, LAC 4100,
				// cellId 12345) sends 0, 4100, 12345, src 11, type 2.
				if (MapConfig.lbssrc == 1)
				{
					src = 2;
				} else if (MapConfig.lbssrc == 2)
				{
					src = 11;
				}
				if (lat > 0 && lng > 0 && !TextUtils.isEmpty(MapConfig.city)) {
					// For CDMA the slots are filled differently: LAC goes in the first slot and
					// MNC minus 20 in the second.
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

			int type;
			if (src == 2) {
				type = 0;
			} else {
				type = 2;
			}
			MpcTask.UseSetPos(this, mnc_sid, lac_nid, cid_bid, lng, lat, src, type);
		}
	}

	private void setPickingState(boolean v) {
		if (v) {
			// True starts the filtered query over CargoLines.Lines; false stops it.
			MpcTask.StartMsgFilteQuery(this, CargoLines.Lines, null);
		} else {
			MpcTask.StopMsgFilteQuery();
		}

		if (tv_PeiHuo != null) {
			if (v) {
				tv_PeiHuo.setVisibility(View.VISIBLE);
			} else {
				tv_PeiHuo.setVisibility(View.GONE);
			}
		}

	}

	private void changeContext() {
		PtCommon.changeContext(this, OnStateChange, OnExitLogin, null);

		// Running onKick here means a kick flagged while the listener was detached is shown as
		// soon as the screen regains its context.
		IM.onKick = onKick;
		if (onKick != null)
			onKick.exec(this);
	}

	// endregion

	// region "子 Activity 事件"
	@Override
	public void onClick(View v) {
		// The two post tiles pass stype 2 (goods) and 1 (vehicles); the two search tiles pass mode
		// 0 and 1.
		switch (v.getId()) {
			case R.id.btnTel:
				doServerTel();
				break;
			case R.id.lay_PeiHuo:
				doPeiHuo();
				break;
			case R.id.lay_HuoYuan:
				doHuoYuan();
				break;
			case R.id.lay_FaBuHY:
				doPutMsg(2);
				break;
			case R.id.lay_FaBuCY:
				doPutMsg(1);
				break;
			case R.id.lay_SFind:
				doHuoYuanFind(0);
				break;
			case R.id.lay_BFind:
				doHuoYuanFind(1);
				break;
			case R.id.lay_WCHY:
				doWCHY();
				break;
			case R.id.lay_WDCD:
				doSelfCars();
				break;
			case R.id.lay_AD:
				doAD();
				break;
			case R.id.lay_Qianbao:
				doQianbao();
				break;
			case R.id.lay_FuJing:
				doNearBy();
				break;
			case R.id.lay_LCCX:
				doMileageQuery();
				break;
			case R.id.lay_User:
				doUserInfo();
				break;
			case R.id.lay_Svr:
				doMoreSvr();
				break;
			default:
				break;
		}
	}

	private void doMileageQuery() {
		Intent intent = new Intent(this, ui_MileageQuery.class);
		startActivity(intent);

	}

	private void doServerTel() {
		// The agent numbers are split on commas and de-duplicated; e.g. "a,b,a" gives [a, b], so a
		// chooser appears, while a single number is dialled at once.
		String[] tel = MCommon.removeDuplicate(MCommon.pickTelOrPhone(PtUser.getAgentTel()).split(","));

		if (tel == null || tel.length == 0)
			return;

		if (tel.length == 1) {
			MCommon.startDial(this, tel[0], true);
		} else {
			showSelDialog("联系客服", tel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MCommon.startDial(ui_Main.this, ((YxdAlertDialog) dialog).getItems()[which].toString(), true);
				}

			});
		}

	}

	private void doUserInfo() {
		Intent intent = new Intent(this, ui_SelfInfo.class);
		startActivity(intent);
	}

	private void doMoreSvr() {
		Intent intent = new Intent(this, ui_AccessorialService.class);
		startActivity(intent);
	}

	private void doSelfCars() {
		Intent intent = new Intent(this, ui_MyCars.class);
		startActivity(intent);
	}

	private void doNearBy() {
		// Requires a real name; car clients get the nearby screen and others the garage screen,
		// matching the tile label set in initUI.
		if (TextUtils.isEmpty(PtUser.User.getRealName())) {
			showHint("实名认证审核通过后才能查看");
		} else {
			Intent intent;
			if (PtUser.User.isCarClient()) {
				intent = new Intent(this, ui_New_Nearby.class);
			} else {
				intent = new Intent(this, ui_Garage.class);
			}
			startActivity(intent);
		}
	}

	private void doPeiHuo() {
		ui_YDT_CustomMain.showAutoCargoView(this);
	}

	private void doHuoYuan() {
		Intent intent = new Intent(this, ui_YDT_Message.class);
		startActivity(intent);
	}

	private void doHuoYuanFind(int mode) {
		Intent intent = new Intent();
		// The last origin site is passed on; mode 0 opens the older search screen and any other
		// value the new one.
		intent.putExtra("site", PtConfig.Config.ydt_LastFrom);
		if (mode == 0)
			intent.setClass(this, ui_YDT_SingleSearch.class);
		else
			intent.setClass(this, ui_YDT_SingleSearch_New.class);

		startActivity(intent);
	}

	private void doAD() {
		ui_WebBrowse.openURL(this, "http://www.service.example/ad/ad.html", "微告");
	}

	private void doQianbao() {
		Intent intent = new Intent(this, ui_OLPay_Main.class);
		startActivity(intent);
	}

	private void doWCHY() {
		Intent intent = new Intent(this, ui_OLPay_WCHY_List.class);
		startActivity(intent);
	}

	private void doPutMsg(final int stype) {
		if (PtUser.User != null) {
			// Assumes Info is loaded whenever User is. Posting is blocked only when the user is
			// both unauthenticated and has an empty real name; either one lets the check pass.
			if (!PtUser.User.Info.RealNameAuth && TextUtils.isEmpty(PtUser.User.Info.RealName)) {
				new YxdAlertDialog.Builder(this).setTitle("实名认证").setMessage(Html.fromHtml("<font color='red'>您还未通过实名认证，无法发布信息。</font><br><br>如果您还未提交认证信息，请点击“申请认证”按钮尽快提交。"))
						.setNegativeButton("取消", null)
						.setNeutralButton(Html.fromHtml("<font color='#00cc00'>申请认证</font>"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ui_Main.this, ui_Authentication.class);
								startActivity(intent);
							}
						}).show();
			} else {
				// Zero posting permission offers a call to support instead of opening the post
				// screen.
				if (PtUser.User.PutMsg_Allow == 0) {
					new YxdAlertDialog.Builder(this).setTitle("权限不足").setMessage(Html.fromHtml("<font color='red'>您当前没有权限发布信息。</font><br><br>请联系客服申请开通发布权限。")).setNegativeButton("取消", null)
							.setNeutralButton("联系客服", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doServerTel();
								}
							}).show();

				} else {
					Intent intent = new Intent(this, ui_YDT_PutMsg.class);
					intent.putExtra("stype", stype);
					startActivity(intent);
				}
			}
		}

	}

	private void checkUserDays() {
		if (PtUser.User != null && !PtUser.User.isEmpty && !TextUtils.isEmpty(PtUser.User.getUserName())) {
			// A warning goes on the ticker on each start when 1 to 7 days remain (e.g. 3 warns, 0
			// or 8 does not); the chat system message is gated by cmpTimeDay against
			// ydt_HintUserDays.
			if (PtUser.User.UserDays < 8 && PtUser.User.UserDays > 0)
			{
				String msg = "尊敬的用户：您的服务期限将在 " + String.valueOf(PtUser.User.UserDays) + " 天后到期，请尽快与当地入网单位联系续费，以免耽误您的生意。";
				PtSysMsg.add(msg, 3);

				if (!DateHelper.cmpTimeDay(System.currentTimeMillis(), PtConfig.Config.ydt_HintUserDays)) {
					PtChatData.chat.createSysMsg(this, "会员续费提示", msg);

					PtConfig.Config.ydt_HintUserDays = System.currentTimeMillis();
				}
			} else if (TextUtils.isEmpty(PtUser.User.getRealName()) && System.currentTimeMillis() - PtCommon.LoginTime < 10000) {

				Intent intent = new Intent(this, ui_Authentication.class);

				startActivity(intent);

			}
		}
	}

	/**
	 * 查看服务器发来的通知信息
	 */
	public static void viewSystemNotify(final Context context) {
		// Needs a context, a user, a current task server and a user ID; the request carries the
		// user's MsgSite and ID.
		if (context == null || PtUser.User == null) {
			return;
		}

		final String curSvr = MpcTask.getSvr();
		if (TextUtils.isEmpty(curSvr) || TextUtils.isEmpty(PtUser.User.ID)) {
			return;
		}

		System.err.println("curSvr: " + curSvr);

		String url = String.format("http://%s:6299/YDTinfo/XML_GetUserExtCfg.asp?city=%d&user=%s", curSvr, PtUser.User.MsgSite, PtUser.User.ID);

		System.err.println("cur svr : " + url);

		YxdHttp.HttpGet(context, url, new IHttpGetCallBack() {

			@Override
			public void resultData(Object sender, byte[] data, String contentCharset, String contentType) {
				// 返回出错
				if (data == null || data.length == 0) {
					return;
				}
				String s;
				// Uses the response charset if there is one, else GB2312, and falls back to the
				// platform default if decoding throws.
				try {
					if (contentCharset != null) {
						s = new String(data, contentCharset);
					} else {
						s = new String(data, "gb2312");
					}
				} catch (Exception e) {
					s = new String(data);
				}

				try {
					String msg = getXMLValue(s, "PopupMsgs");
					if (msg != null) {
						// Only targets 0 and 4 are shown; a missing or non-numeric Target parses
						// to -1 and is ignored.
						int target = MCommon.strToInt(getXMLValue(msg, "Target"), -1);
						if (target == 0 || target == 4) {
							// Content inside PopupMsgs arrives escaped, so the angle brackets are
							// restored before the inner fields are read.
							msg = msg.replaceAll("&lt;", "<").replaceAll("&gt;", ">");

							final String content = getXMLValue(msg, "Content");
							final String time = getXMLValue(msg, "Time");

							PtSysMsg.add((Html.fromHtml("公告：" + content + "　发布时间: " + time)).toString(), 3);

							// The notice always goes to the ticker; the dialog appears only when
							// LastData does not report this content as the last one shown.
							if (!LastData.isLastNotification(content)) {
								new YxdAlertDialog.Builder(context).setTitle("公告").setMessage(Html.fromHtml(content + "发布时间: " + time)).setNegativeButton("我知道了", null).show();
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static String getXMLValue(final String xml, final String filedName) {
		String s = null;

		if (!TextUtils.isEmpty(xml) && !TextUtils.isEmpty(filedName)) {
			// A plain string search: first exact opening tag, first closing tag. E.g. "<A>x</A>"
			// with "A" gives i = 0+1+2 = 3 and j = 4, so "x"; "<A></A>" gives j == i and so null,
			// not "". Tags with attributes are not matched.
			int i = xml.indexOf("<" + filedName + ">");
			if (i >= 0) {
				i = i + filedName.length() + 2;

				int j = xml.indexOf("</" + filedName + ">");
				if (j > i)
					s = xml.substring(i, j);
			}
		}
		return s;
	}

	private void showUpgrade() {
		// CET level-3 users who have not yet asked to upgrade, gated by cmpTimeDay; the timestamp
		// is set and saved whenever the dialog is shown, whatever the user picks.
		if (PtUser.User.isCET() && (PtUser.User.getLevel() == 3) && !PtConfig.Config.ydt_ReqUpgradeOK
				&& !DateHelper.cmpTimeDay(System.currentTimeMillis(), PtConfig.Config.ydt_LastHintUpgrade)) {
			PtConfig.Config.ydt_LastHintUpgrade = System.currentTimeMillis();

			new YxdAlertDialog.Builder(this).setTitle("用户升级申请")
					.setMessage(Html.fromHtml("尊敬的用户您好，你当前是<font color='#999999'>体验版</font>用户，升级为初级版（或更高级版本）后您将正式加入全国物流信息网平台，可以查看由全国物流信息网提供的大量货源/车源信息，帮助你快速找货找车。" + "<br><br>选择“我要升级”后，当地代理商会尽快联系您。(已经申请过的用户不必再次申请)" + "<br><br><b>全国服务热线:</b> 40000 00000"))
					.setNegativeButton("取消", null)
					.setNeutralButton(Html.fromHtml("<font color='#00cc00'>我要升级</font>"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PtCommon.requestUpgradeVer(ui_Main.this);
						}
					}).show();

			PtConfig.Config.SaveToFile(null);
		}
	}


	private void showSetCarState() {
		// Both CarStateData checks must pass before the prompt appears.
		if (CarStateData.getLastCarStateRemind(this)) {
			if (CarStateData.isTimeToRemindCarState(this)) {
				new YxdAlertDialog.Builder(this).setTitle("车辆状态").setMessage("您今天还没有设置车辆空闲/满载状态，是否现在去设置？\n"
						+ "设置空闲可以让更多货站主动联系您\n"
						+ "设置满载可以减少无用电话")
						.setNegativeButton("取消", null)
						.setNeutralButton(Html.fromHtml("<font color='#00cc00'>去设置</font>"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ui_Main.this, ui_Set_Car_State.class);
								startActivity(intent);
							}
						}).show();
			}
		}
	}


	private void tipUserBindMobile() {
		// The idle handler runs once when the main queue first goes idle (returning false removes
		// it), so the network check does not delay startup.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				if (PtUser.User == null) {
					return false;
				}
				String url = "http://client.service.example/service/checkbdmobileno.asp?Use_UniqueKey=" + PtUser.User.Ident;
				YxdHttp.HttpGet(ui_Main.this, url, new IHttpGetCallBack() {
					@Override
					public void resultData(Object sender, byte[] data, String contentCharset, String contentType) {
						if (data == null) {
							return;
						}
						String result = new String(data);
						// Only a body of exactly "0", decoded with the default charset, shows the
						// prompt; any other body, or no data, does nothing.
						if ("0".equals(result)) {
							new YxdAlertDialog.Builder(ui_Main.this).setTitle("绑定手机")
									.setMessage("尊敬的用户：\n" +
											"\t\t为保障您的账号安全和正常使用，依《网络安全法》相关要求，即日起会员账户需绑定手机。如您还未绑定，请尽快完成，感谢您的理解及支持！ ")
									.setNegativeButton("取消", null)
									.setNeutralButton(Html.fromHtml("<font color='#00cc00'>去绑定</font>"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(ui_Main.this, ui_Bind_Mobile.class);
											startActivity(intent);
										}
									}).show();
						}
					}
				});
				return false;
			}
		});

	}
}
