/*
 * Static hub for session-wide state: it turns city codes in comma lists into names, starts, binds
 * and stops the message service, restores the automatic subscription query, and loads
 * server-provided lists. startSvr stores the service intent in msgSvrIntent, and bindSvr binds
 * with it; the connection then keeps the binder in msgSvr. For location, startSvr sets
 * MapConfig.onLocationChangeEvent to LBSOnLocationListenner, which calls UseLbs. UseLbs reports
 * position and cell data through MpcTask and caches the match result in UserLocMatch, which
 * checkLBSState reads to decide whether to prompt the user.
 */
package phb.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;

import java.io.InputStream;
import java.util.HashMap;

import org.ansj.dic.DicReader;
import org.ansj.library.UserDefineLibrary;
import org.ansj.splitWord.analysis.UserDefineAnalysis;

import phb.cet.server.GpsSvr;
import phb.cet.server.IMsgService;

import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.lbs.LBS;
import nortador.lbs.YxdLocation;
import nortador.lbs.YxdLocationInfo;
import nortador.map.MapConfig;
import nortador.ui.YxdAlertDialog;

public class PtCommon {
	public static boolean isEntirelyOut = false;
	public static UserDefineAnalysis SkipWord = null;
	public static long LoginTime = 0;
	public static int ClearLocationState = 0;
	public static int tvPoints = 0;
	public static int tvPoints2 = 0;

	public static int UserLocMatch = 0;

	/**
	 * Each item that parses to a positive code with a non-empty CityManage name is replaced by
	 * that name; the others are kept as written. Null or empty input is returned unchanged.
	 * Example: "3101,abc,0" becomes "<name of 3101>,abc,0".
	 */
	public static String getPath(String path) {
		if (path == null || path.length() == 0) {
			return path;
		}
		String[] list = path.split(",");
		if (list == null || list.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String city;
		int code;
		for (int i = 0; i < list.length; i++) {
			city = null;
			code = MCommon.strToInt(list[i], 0);
			if (code > 0) {
				city = CityManage.getName(code);
			}
			if (i > 0) {
				sb.append(",");
			}
			if (city == null || city.length() == 0) {
				sb.append(list[i]);
			} else {
				sb.append(city);
			}
		}
		return sb.toString();
	}

	public static IMsgService msgSvr = null;
	public static Intent msgSvrIntent = null;

	/**
	 * Binds nothing until startSvr has set msgSvrIntent.
	 */
	public static void bindSvr(Context context) {
		if (msgSvrIntent != null) {
			context.bindService(msgSvrIntent, MsgServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * unbindService throws when the connection is not registered, so failures are swallowed; the
	 * GPS service is unbound either way.
	 */
	public static void unbindSvr(Context context) {
		try {
			if (MsgServiceConnection != null && context != null) {
				context.unbindService(MsgServiceConnection);
			}
		} catch (Exception e) {
		}
		GpsSvr.unbindSvr(context);
	}

	/**
	 * Without a user who is logged in or set to auto re-login, the intent is cleared, so the
	 * bindSvr call below binds nothing. When no binder is held, the intent is rebuilt and the
	 * exit-login flag is reset. A start failure shows the error and clears the intent.
	 */
	public static void startSvr(Context context) {
		if (PtUser.User == null
				|| (!PtUser.User.Logined && !PtUser.User.AutoReLogin)) {
			msgSvrIntent = null;
		} else {
			if (msgSvr == null) {
				CommonState.isExitLogin = false;
				msgSvrIntent = null;
			}
			if (msgSvrIntent == null) {
				msgSvrIntent = new Intent("phb.cet.server.GetMsgService").setPackage(context.getPackageName());
			}
			try {
				context.startService(msgSvrIntent);
			} catch (Exception e) {
				MCommon.Hint(context, e.getMessage());
				msgSvrIntent = null;
			}
		}
		bindSvr(context);
		MpcTask.Init(context);
		MapConfig.onLocationChangeEvent = LBSOnLocationListenner;

		// 自动订阅设置
		synchronized (Common.syncLock) {
			// Restores the subscription query only when the config's isEmpty flag is set and no
			// query is running. Cargo lines are loaded from AutoCargo for the current user only
			// when none are loaded yet.
			if (PtConfig.Config.isEmpty && !MpcTask.isMsgFilteQueryStart()) {
				if (PtConfig.Config.AutoCargo == null) {
					PtConfig.Config.AutoCargo = new JSONObject();
				}
				if (PtUser.User != null
						&& (CargoLines.Lines == null || CargoLines.Lines.size() == 0)) {
					CargoLines.Load(PtConfig.Config.AutoCargo,
							PtUser.User.getUserName());
				}
				MpcTask.StartMsgFilteQuery(context, CargoLines.Lines, null);
				MLog.d("BootBroadcastReceiver", "恢复订阅服务");
			}
		}
	}

	public static void stopSvr(Context context) {
		if (msgSvrIntent != null && context != null) {
			context.stopService(msgSvrIntent);
		}
		// Clearing the intent makes later bindSvr calls no-ops until startSvr runs again.
		msgSvrIntent = null;
	}

	/************** 服务器连接 ******************/
	public static INotifyEvent LocationServiceConnectionCallback = null;
	/**
	 * A failed cast leaves msgSvr unchanged; a successful one starts the service with background
	 * mode on. Disconnection clears msgSvr, which makes the next startSvr rebuild the intent.
	 */
	public static ServiceConnection MsgServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				msgSvr = (IMsgService) service;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (msgSvr != null) {
				msgSvr.start();
				msgSvr.setbgMode(true);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			msgSvr = null;
		}
	};

	// 修改窗体上下文
	public static void changeContext(Context context,
			INotifyEvent onStateChange, INotifyEvent onExitLogin,
			INotifyEvent onLogin) {
		// onStateChange runs once with the new context before the user's callbacks are replaced;
		// MpcTask is re-initialised even when no user exists.
		if (PtUser.User != null) {
			PtUser.User.context = context;
			if (onStateChange != null) {
				onStateChange.exec(context);
			}
			PtUser.User.onExitLogin = onExitLogin;
			PtUser.User.OnLogin = onLogin;
			PtUser.User.OnStateChange = onStateChange;
		}
		MpcTask.Init(context);
	}

	public static HashMap<String, Integer> OpenSites = new HashMap<String, Integer>();

	/**
	 * Parses CRLF-separated "id=name" lines into name→id entries. Blank lines, lines starting with
	 * '#', lines without '=' after the first character, non-positive ids and empty names are
	 * skipped, and a duplicate name keeps the last id. Example: "12=Site" puts ("Site", 12). The
	 * map is cleared only when new text arrives.
	 */
	public static void initOpenSites(Context context) {
		Common.initDataFromURL(context,
				"http://client.example/Service/OpenSites.txt",
				"OpenSites.txt", "OpenSites.txt", new INotifyEvent() {

					@Override
					public void exec(Object sender) {
						if (sender != null) {
							String[] list = ((String) sender).split("\r\n");
							OpenSites.clear();
							for (int i = 0; i < list.length; i++) {
								String s = list[i];
								if (s.length() == 0 || s.charAt(0) == '#')
									continue;
								int j = s.indexOf('=');
								if (j < 1)
									continue;
								int id = MCommon.strToInt(s.substring(0, j), 0);
								if (id < 1)
									continue;
								s = s.substring(j + 1);
								if (TextUtils.isEmpty(s))
									continue;
								OpenSites.put(s, id);
							}
						}
					}
				});
	}

	public static void initMaskAndroid(Context context, int city,
			INotifyEvent callback) {
		Common.initDataFromURL(context,
				"http://client.example/service/maskAndroid.asp?citycode="
						+ String.valueOf(city), "maskAndroid.json", null,
				callback);

	}

	/**
	 * 初始化跳词库
	 */
	public static void IntiSkipWord() {
		// Loads city.dic into UserDefineLibrary.FOREST once; later calls do nothing while SkipWord
		// is set.
		if (SkipWord == null) {
			InputStream s = DicReader.getInputStream("city.dic");
			UserDefineLibrary.loadStream(UserDefineLibrary.FOREST, s);
			SkipWord = new UserDefineAnalysis();
		}
	}

	public static void checkLBSState(final Context context, boolean showhint) {

		// A match only shows the optional hint. Otherwise the dialog's relocate button fetches a
		// new position; if it still does not match, checkLBSState runs again with showhint true. A
		// null location just closes the wait dialog.
		if (UserLocMatch == 1) {
			if (showhint) {
				MCommon.Hint(context, "定位成功");
			}
			return;
		}
		LBS.baseLocation(context);

		new YxdAlertDialog.Builder(context)
				.setTitle("位置不匹配")
				.setMessage(
						Html.fromHtml("尊敬的用户，您当前所在 "
								+ locMatchToMsg(UserLocMatch)
								+ ", 您将无法查看非注册城市的信息。"
								+ "如果您确实在注册城市，请点击“重新定位”按钮或点击主菜单中的“定位状态”来更新位置，<br><br>"
								+ "<b>提示</b>：建议到室外开阔的地方打开手机GPS以使用GPS定位。"))
				.setNegativeButton("下次再说", null)
				.setPositiveButton("重新定位", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Common.showWaitDlg(context, "正在获取位置...");
						LBS.getLocation(context, new INotifyEvent() {

							@Override
							public void exec(Object sender) {
								Common.hideWaitDlg();
								if (sender == null)
									return;
								if (UserLocMatch == 1) {
									MCommon.Hint(context, "定位成功");
								} else {
									checkLBSState(context, true);
								}
							}
						});
					}
				}).show();
	}

	private static long lastUseLbs = 0;

	public static INotifyEvent LBSOnLocationListenner = new INotifyEvent() {

		@Override
		public void exec(Object sender) {
			UseLbs();
		}
	};

	/**
	 * Skips users without login time or ID. Once matched, UseLbs reports at most once per 60000
	 * ms; unmatched users report on every call.
	 */
	public static void UseLbs() {
		if (PtUser.User == null || PtUser.User.isEmpty
				|| PtUser.User.LoginTime == 0
				|| TextUtils.isEmpty(PtUser.User.ID)
				|| (UserLocMatch == 1 && System.currentTimeMillis() - lastUseLbs < 60000))
			return;
		// The timestamp is set before the coordinate check, so a call rejected for negative
		// coordinates still starts a new 60-second window.
		lastUseLbs = System.currentTimeMillis();
		double lat = MapConfig.latitude;
		double lng = MapConfig.longitude;
		if (lat < 0.0 || lng < 0.0) {
			return;
		}

		YxdLocationInfo.CellIDInfo v = YxdLocation.getCellInfo();
		if (v != null) {
			boolean iscdma = (v.TYPE != null && v.TYPE.equals("cdma"));
			// lbssrc 1 maps to 2, 2 maps to 11, and any other value to 0; CDMA cells pass their
			// MNC minus 20.
			int src = 0;
			if (MapConfig.lbssrc == 1) {
				src = 2;
			} else if (MapConfig.lbssrc == 2) {
				src = 11;
			}
			if (iscdma) {
				MpcTask.UseSetPos(null, v.LAC, v.MNC - 20, v.cellId, lng, lat,
						src, 2);
			} else {
				MpcTask.UseSetPos(null, v.LAC, v.MNC, v.cellId, lng, lat, src,
						2);
			}
		}

		// The match state is refreshed even when no cell info was available.
		UserLocMatch = MpcTask.getUserLocMatch();
	}

	// 获取lbs的匹配信息
	public static String getMatchLbs() {
		// Returns HTML; the advice text is appended for any state other than 1.
		int i = MpcTask.getUserLocMatch();
		String s = "<b>匹配状态</b>：" + locMatchToMsg(i);
		boolean isok = (i == 1);
		if (!isok) {
			s += " (位置未识别或不匹配时，如果您确实在注册城市，可以尝试走到室外开阔地，打开手机GPS。)";
		}
		return s;
	}

	// 将定位信息转换为字符串格式
	public static String locMatchToMsg(int i) {
		// 0 means unrecognised, 1 matched, and any other value mismatched; the markup is meant for
		// Html.fromHtml.
		if (i == 0) {
			return "<font color='#ff0000'><b>位置未识别</b></font>";
		} else if (i == 1) {
			return "<font color='#008000'><b>位置与注册城市匹配，</b>可正常使用全部功能</font>";
		} else {
			return "<font color='#ff0000'><b>位置与注册城市不匹配</b></font>";
		}
	}

	// 发送升级版本请求
	public static void requestUpgradeVer(final Context context) {
		// The body is decoded with the platform default charset. Exactly "1" is success and
		// persists ydt_ReqUpgradeOK; any other body is shown as the hint, and a null body only
		// closes the wait dialog.
		if (context == null || PtUser.User == null)
			return;
		Common.showWaitDlg(context, "正在发送请求...");
		YxdHttp.HttpGet(context, "http://client.example/service/"
				+ "applyCET.asp?username=" + PtUser.User.getUserName(),
				new IHttpGetCallBack() {
					@Override
					public void resultData(Object sender, byte[] data,
							String contentCharset, String contentType) {
						Common.hideWaitDlg();
						if (data == null)
							return;
						String s = new String(data);
						if ("1".equals(s)) {
							MCommon.Hint(context,
									"已经成功发送升级请求，请耐心等待，或主动联系客服。");
							PtConfig.Config.ydt_ReqUpgradeOK = true;
							PtConfig.Config.SaveToFile(null);
						} else {
							MCommon.Hint(context, s);
						}
					}

				});
	}
}
