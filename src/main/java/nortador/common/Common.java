/*
 * Gathers static helpers shared across the app: checking and masking user-entered numbers and
 * names, building dial-picker dialogs from phone text, computing an MD5 hex digest over a message,
 * opening URLs and managing one shared wait dialog. Text loaders read from a saved local copy or
 * an asset, or fetch over HTTP and save the reply under PtDownloadRes paths; initServerConfig
 * builds on these to fill SvrConfig. getAddress turns coordinates into a PtAddress, either by
 * blocking or through YxdExecBase with a callback. The wait dialog and its dismiss listener are
 * static fields, so every caller shares them.
 */
package nortador.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.MD5;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdProgressDialog;

public final class Common {

	/**
	 * 对象同步锁
	 */
	public static Object syncLock = new Object();

	/**
	 * 效验用户输入的硬件号
	 * 
	 * @param devno
	 * @return
	 */
	public static boolean checkDevNo(String devno) {
		boolean r = false;
		// Accepts only three shapes: 11 characters starting with '2', '6' or "10"; 12 characters
		// starting with '9'; or 16 characters starting with "ios". Null, any other length or any
		// other prefix leaves r false. Example: "60123456789" (11 chars, starts with 6) passes,
		// while "9012345678" (10 chars) fails.
		if (devno != null && devno.length() >= 3) {
			// Lowercasing lets an upper-case "IOS" prefix match the 16-character case.
			devno = devno.toLowerCase();
			char ch0 = devno.charAt(0);
			if (devno.length() == 11) {
				char ch1 = devno.charAt(1);
				if (ch0 == '2' || ch0 == '6' || (ch0 == '1' && ch1 == '0')) {
					r = true;
				}
			} else if (devno.length() == 12) {
				if (ch0 == '9') {
					r = true;
				}
			} else if (devno.length() == 16) {
				char ch1 = devno.charAt(1);
				char ch2 = devno.charAt(2);
				if (ch0 == 'i' && ch1 == 'o' && ch2 == 's') {
					r = true;
				}
			}
		}
		return r;
	}

	/**
	 * 用户名,手机用户名替换中间几位
	 * 
	 * @param s
	 * @return
	 */
	public static String getViewUserName(String s) {
		if (TextUtils.isEmpty(s)) {
			s = null;
		} else {
			// An 11-character value starting with '1' is treated as a mobile number and keeps only
			// its first three and last four characters, so "13812345678" becomes "138****5678".
			// Other non-empty names come back unchanged, and empty input returns null rather than
			// an empty string.
			if (s.length() == 11 && s.charAt(0) == '1') {
				s = s.substring(0, 3) + "****" + s.substring(7, 11);
			}
		}
		return s;
	}

	/**
	 * 弹出拨电话列表对话框
	 * 
	 * @param context
	 * @param title
	 * @param value
	 */
	public static void DoDial(final Context context, String title,
			String value) {
		// The picked numbers are split on commas below, and each piece becomes one dialog item;
		// nothing is shown when nothing is picked.
		final String v = MCommon.pickTelOrPhone(value);
		if (v == null || v.length() == 0)
			return;
		final String[] sItems = v.split(",");
		if (sItems.length >= 1) {
			if (TextUtils.isEmpty(title))
				title = "拨电话";
			new YxdAlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_dialer)
					.setTitle(title)
					.setItems(sItems,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which indexes sItems directly because the dialog items are
									// that same array; unlike callphone, this passes true as a
									// third argument to MCommon.startDial.
									MCommon.startDial(context, sItems[which],
											true);
								}
							}).show();
		}
	}

	/**
	 * 弹出拨电话列表对话框
	 * 
	 * @param context
	 * @param title
	 * @param value
	 */
	public static void DoDial(final Context context, String title,
			String message, String value) {
		// Unlike the three-argument overload, numbers are parsed locally by parseTels and a
		// message is shown above the items; value must be non-null because parseTels reads its
		// length.
		final String[] sItems = parseTels(value);
		if (sItems.length >= 1) {
			if (TextUtils.isEmpty(title))
				title = "拨电话";
			new YxdAlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_dialer)
					.setTitle(title).setMessage(message)
					.setItems(sItems, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MCommon.startDial(context, sItems[which], true);
						}

					}).show();
		}
	}

	/**
	 * 获取电话号码
	 * 
	 * @param tel
	 * @return
	 */
	private static String[] parseTels(String tel) {
		ArrayList<String> telList = new ArrayList<String>();
		String areaCode = null;
		StringBuilder telBuilder = null;
		int mobileContentLength = tel.length();
		// Scans once: each run of digits and '-' becomes one entry, and any other character ends
		// the current run.
		for (int i = 0; i < mobileContentLength; ++i) {
			if ((tel.charAt(i) >= '0' && tel.charAt(i) <= '9')
					|| tel.charAt(i) == '-') {
				if (telBuilder == null) {
					telBuilder = new StringBuilder();
				}
				telBuilder.append(tel.charAt(i));
				if (tel.charAt(i) == '-') {
					// Records the run so far, ending in this dash, as the area code; a later dash
					// anywhere in the text overwrites it.
					areaCode = telBuilder.toString();
				}
			} else {
				if (telBuilder != null) {
					telList.add(telBuilder.toString());
					telBuilder = null;
				}
			}
		}

		// Flushes the final run when the text ends on a digit or dash; without this the last
		// number would be lost.
		if (telBuilder != null) {
			telList.add(telBuilder.toString());
		}

		String[] tels = new String[telList.size()];
		for (int i = 0; i < telList.size(); i++) {
			tels[i] = telList.get(i);
			// Entries of 7 or 8 characters get the last area code, dash included, prefixed.
			// Example: "010-12345678 / 87654321" yields runs "010-12345678" and "87654321";
			// areaCode is "010-", so the second becomes "010-87654321" while the 12-character
			// first stays as is.
			if ((tels[i].length() == 7 || tels[i].length() == 8)
					&& areaCode != null && areaCode.length() > 0) {
				tels[i] = areaCode + tels[i];
			}
		}
		return tels;
	}

	/**
	 * 将以逗号为分隔的车类型的 "其他","其它"的去掉
	 * 
	 * @param cartype
	 * @return
	 */
	public static String getViewCarType(String cartype) {
		String s = "";
		if (cartype != null && cartype.length() != 0) {
			String[] list = cartype.split(",");
			boolean isFirst = true;
			// Drops empty pieces and both spellings of "other", then re-joins the rest with commas
			// so that no leading or doubled comma appears. Example: "A,其他,,B" gives "A,B". Null or
			// empty input gives an empty string.
			for (int i = 0; i < list.length; i++) {
				String v = list[i];
				if (v != null && v.length() > 0) {
					if (!v.equals("其他") && !v.equals("其它")) {
						if (isFirst) {
							isFirst = false;
							s = v;
						} else {
							s += ("," + v);
						}
					}
				}
			}
		}
		return s;
	}

	/**
	 * 提交短信
	 * 
	 * @param avUID
	 * @param avMT
	 *            要发送到的手机号码
	 * @param avContent
	 *            需要提交的内容
	 * @return 返回CRC校验串，判断内容不变时是否重复发送
	 */
	public static String CRC128(String avUID, String avMT, String avContent) {
		final String cLogoID = "DL";
		// Joins a fixed prefix, the user id, the target number and the content with carriage
		// returns and closes with character 26, so the same three values always produce the same
		// digest.
		String s2 = cLogoID + "SMS" + avUID + "\r" + avMT + "\r" + avContent
				+ (char) 26;
		// The string is turned into bytes by MCommon.StrToPascalStrByte before hashing; each
		// digest byte is then written as two hex characters, so the output is twice the digest
		// length.
		byte[] buf = MD5.encode(MCommon.StrToPascalStrByte(s2));
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < buf.length; i++)
			tmp.append(MD5.byteToHex(buf[i], 2));
		return tmp.toString();
	}

	/**
	 * 提交短信
	 * 
	 * @param avUID
	 * @param avMT
	 *            要发送到的手机号码
	 * @param avContent
	 *            需要提交的内容
	 * @param charset
	 *            字符串的编码方式
	 * @return 返回CRC校验串，判断内容不变时是否重复发送
	 */
	public static String CRC128(String avUID, String avMT, String avContent,
			String charset) {
		final String cLogoID = "DL";
		String s = cLogoID + "SMS" + avUID + "\r" + avMT + "\r" + avContent
				+ (char) 26;
		String s2 = s;
		try {
			// Re-decodes the platform-default bytes of s as charset. For an unknown charset the
			// exception is swallowed and s2 stays equal to s, so the result then matches the
			// three-argument overload.
			s2 = new String(s.getBytes(), charset);
		} catch (UnsupportedEncodingException e) {
		}
		byte[] buf = MD5.encode(MCommon.StrToPascalStrByte(s2));
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < buf.length; i++)
			tmp.append(MD5.byteToHex(buf[i], 2));
		return tmp.toString();
	}

	/**
	 * 打电话
	 * 
	 * @param context
	 * @param phone
	 */
	public static void callphone(final Context context, String phone) {
		if (phone == null || phone.length() == 0)
			return;
		String s = MCommon.pickTelOrPhone(phone);
		final String[] list = s.split(",");
		// The dialog is shown only when the first comma-separated piece is non-empty; otherwise a
		// hint reports an invalid number. Empty items are ignored when clicked.
		if (list != null && list.length != 0 && !TextUtils.isEmpty(list[0])) {
			YxdAlertDialog dlg = new YxdAlertDialog.Builder(context).setTitle(
					"拨打电话").setItems(list,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!TextUtils.isEmpty(list[which]))
								MCommon.startDial(context, list[which]);
						}
					}).create();
			dlg.show();
		} else {
			MCommon.Hint(context, "无效的电话或手机号.");
		}
	}

	/**
	 * 访问网址
	 * 
	 * @param context
	 * @param url
	 */
	public static void openURL(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			// Any failure, such as no activity able to view the URI, is printed and ignored, so
			// callers get no signal.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 等待对话框
	 */
	private static YxdProgressDialog waitDlg = null;
	/**
	 * Caller-supplied dismiss listener for the current wait dialog. It is cleared after running
	 * once, whether the dialog is hidden by code or dismissed by the user.
	 */
	private static DialogInterface.OnDismissListener onDismiss = null;

	/**
	 * 隐藏等待对话框
	 */
	public static void hideWaitDlg() {
		if (waitDlg != null) {
			try {
				// tag 0 marks the wait as over; isCancelWait and showWaitDlg read it. The caller
				// listener is run by hand and the dialog's own listener is removed before
				// dismiss(), so the caller is not notified twice. Exceptions are swallowed.
				waitDlg.tag = 0;
				if (onDismiss != null) {
					onDismiss.onDismiss(waitDlg);
					onDismiss = null;
				}
				waitDlg.setOnDismissListener(null);
				waitDlg.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 更新等待对话框信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void updateWaitMsg(Context context, String msg) {
		if (waitDlg == null)
			return;
		// Only the dialog created for this same context is updated; messages from another screen
		// are dropped.
		if (waitDlg.context == context) {
			waitDlg.updateMsg(msg);
		}
	}

	/**
	 * 显示等待对话框
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showWaitDlg(Context context, String msg) {
		showWaitDlg(context, msg, null);
	}

	/**
	 * 显示等待的进度条
	 * 
	 * @param context
	 * @param msg
	 * @param onDismiss
	 */
	public static void showWaitDlg(Context context, String msg,
			DialogInterface.OnDismissListener onDismiss) {
		try {
			// The existing dialog is reused only when it has the same context and tag is still 1.
			// A dialog of another context is hidden first, and a same-context dialog whose tag is
			// not 1 is replaced by a new one.
			if (waitDlg == null)
				waitDlg = new YxdProgressDialog(context, msg);
			else if (waitDlg.context != context) {
				hideWaitDlg();
				waitDlg = new YxdProgressDialog(context, msg);
			} else if (waitDlg.tag != 1) {
				waitDlg = new YxdProgressDialog(context, msg);
			} else
				waitDlg.updateMsg(msg);
			// Replaces any earlier caller listener, so only the most recent caller is told about
			// the dismissal.
			Common.onDismiss = onDismiss;
			waitDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Common.onDismiss != null)
						Common.onDismiss.onDismiss(dialog);
					Common.onDismiss = null;
					// Resetting tag to 0 on a user dismissal makes isCancelWait report true, which
					// download progress updates check.
					waitDlg.tag = 0;
				}
			});
			// Setting tag to 1 before show() marks the wait as active; a reused dialog already at
			// 1 only had its message updated above.
			if (!waitDlg.isShowing() && waitDlg.tag != 1) {
				waitDlg.tag = 1;
				waitDlg.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 是否取消了等待
	 * 
	 * @return
	 */
	public static boolean isCancelWait() {
		// True once a dialog exists but has been hidden or dismissed; false while it is waiting or
		// when none has ever been made.
		return waitDlg != null && waitDlg.tag != 1;
	}

	/**
	 * 从本地文件，或asset中的文件中加入数据
	 * 
	 * @param context
	 * @param filename
	 *            表示从本地读取的文件名称; 如果是null,表示不从本地读取
	 * @param assetsResName
	 *            表示如果本地读取不到,就从项目asset中读取此资源;;
	 *            如果filename与assetsResName都是null,返回null
	 * @return 返回资源数据; 如果读取不到数据，返回null
	 */
	public static String initDataFromFile(Context context, String filename,
			String assetsResName) {
		String fname = null;
		String tmp = null;
		// The local copy lives in PtDownloadRes's resource folder and is preferred over the asset
		// whenever that file exists.
		if (!TextUtils.isEmpty(filename))
			fname = PtDownloadRes.getDownResSaveFileName(filename);
		try {
			InputStream in = null;
			if (fname != null && MCommon.existsFile(fname))
				in = new FileInputStream(fname);
			else if (!TextUtils.isEmpty(assetsResName))
				in = (context.getResources().getAssets().open(assetsResName));
			if (in != null) {
				try {
					byte[] buffer = new byte[in.available()];
					in.read(buffer);
					// Decoded as UTF-8, which matches how initDataFromURL writes the saved copy.
					tmp = new String(buffer, "utf-8");
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// Read errors are printed and the method returns null.
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * 从URL中初始化数据
	 * 
	 * @param context
	 * @param url
	 *            表示网络上的路径
	 * @param filename
	 *            表示从本地读取的文件名称; 如果是null,表示不从本地读取
	 * @param assetsResName
	 *            表示如果本地读取不到,就从项目asset中读取此资源;;
	 *            如果filename与assetsResName都是null,返回null
	 * @param callback
	 */
	public static void initDataFromURL(final Context context,
			String url,
			final String filename, final String assetsResName,
			final INotifyEvent callback) {
		// Without a callback nothing is fetched, because the result is delivered only through it.
		if (callback == null)
			return;
		YxdHttp.HttpGet(context, url, new IHttpGetCallBack() {
			@Override
			public void resultData(Object sender, byte[] data,
					String contentCharset, String contentType) {
				String fname = null;
				String tmp = null;
				if (!TextUtils.isEmpty(filename))
					fname = PtDownloadRes.getDownResSaveFileName(filename);
				// An empty or failed response falls back to the saved copy, then to the asset.
				if (data == null || data.length == 0) {
					tmp = initDataFromFile(context, filename, assetsResName);
				} else {
					try {
						// The reply is decoded as GB2312. When it is non-empty and a filename was
						// given, it is saved as UTF-8 so that initDataFromFile can read it back.
						tmp = new String(data, "gb2312");
						if (!TextUtils.isEmpty(tmp) && fname != null) {
							MCommon.CreateDir(MCommon.ExtractDir(fname));
							FileOutputStream out = new FileOutputStream(fname);
							try {
								out.write(tmp.getBytes("utf-8"));
							} finally {
								out.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// callback receives the text, or null when neither the network nor a local source
				// gave any.
				callback.exec(tmp);
			}
		}, 100);
	}

	/**
	 * 必须初始化为：0
	 */
	private static int initServerConfigStep = 0;

	/**
	 * 初始化服务器配置
	 * 
	 * @param context
	 * @param filename
	 * @param callback
	 *            sender 为String 类型表示初始化的数据
	 */
	private static void initServerConfig(final Context context,
			String filename, final INotifyEvent callback) {
		// Fetches the fixed config page with filename as the local save name; no asset name is
		// passed, so a failed fetch falls back only to the saved file.
		Common.initDataFromURL(context,
				"http://appserver.example/nortador/server.config.htm", filename,
				null, callback);
	}

	/**
	 * 初始化服务器配置
	 * 
	 * @param context
	 * @param callback
	 *            sender 为null
	 */
	public static void initServerConfig(final Context context,
			final INotifyEvent callback) {
		// Once SvrConfig reports inited, the callback runs at once with null and nothing is
		// fetched.
		if (SvrConfig.inited) {
			if (callback != null) {
				callback.exec(null);
			}
			return;
		}
		String filename = "server.config";
		// Loads the saved copy, or the bundled asset of the same name, first, so SvrConfig may
		// already be usable before the network replies.
		SvrConfig.setValue(initDataFromFile(context, filename, filename));
		INotifyEvent acallback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				try {
					SvrConfig.setValue((String) sender);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callback != null) {
					// The step counter makes the callback fire at most once per start. Whichever
					// path first sees inited with a positive step resets it to 0 and calls; if
					// SvrConfig never becomes inited, the callback never runs.
					if (SvrConfig.inited && initServerConfigStep > 0) {
						initServerConfigStep = 0;
						callback.exec(sender);
					}
				}
			}
		};
		// Incremented before the request, so a network reply that arrives first still sees a
		// positive step.
		initServerConfigStep++;
		initServerConfig(context, filename, acallback);
		if (SvrConfig.inited) {
			if (callback != null && initServerConfigStep > 0) {
				initServerConfigStep = 0;
				// On this path the sender is the context, while the network path passes the
				// fetched text.
				callback.exec(context);
			}
		}
	}

	/**
	 * 访问百度地图接口，根据经纬度取详细地址
	 * 
	 * @param context
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @return 有可能返回null
	 */
	public static PtAddress getAddress(Context context, double lat, double lng) {
		// Coordinates below 1 are treated as unset; for example, a 0,0 fix returns null without
		// any request.
		if (lat < 1 || lng < 1)
			return null;
		if (!MCommon.existNetConnect(context)) {
			return null;
		}

		PtAddress address = null;
		// Both coordinates are formatted to five decimals, latitude first.
		final String url = "http://api.map.baidu.com/geocoder?location=%.5f,%.5f&output=json&key=YOUR_BAIDU_MAP_KEY";
		try {
			// The fetch is synchronous, so the calling thread waits for the reply; the callback
			// overload runs this through YxdExecBase instead.
			byte[] buffer = YxdHttp.HttpGetBytes(String.format(url, lat, lng));
			JSONObject json = JSONObject.parseObject(new String(buffer));
			// Only status "OK" fills an address. Any other status, and any network or parse
			// exception, yields null.
			if ("OK".equalsIgnoreCase(json.getString("status"))) {
				JSONObject jr = json.getJSONObject("result");
				JSONObject ja = jr.getJSONObject("addressComponent");
				address = new PtAddress();
				address.province = ja.getString("province");
				address.city = ja.getString("city");
				address.district = ja.getString("district");
				address.address = jr.getString("formatted_address");
				address.citycode = jr.getIntValue("cityCode");
				address.street = ja.getString("street");
				address.street_number = ja.getString("street_number");
				// Missing street fields become empty strings, so callers can join them without
				// null checks.
				if (address.street == null)
					address.street = "";
				if (address.street_number == null)
					address.street_number = "";
				// The queried coordinates are stored, not any the service returned.
				address.lat = lat;
				address.lng = lng;
			}
		} catch (Exception e) {
			address = null;
		}
		return address;
	}

	/**
	 * 访问百度地图接口，根据经纬度取详细地址
	 * 
	 * @param context
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param callback
	 *            sender as PtAddress,有可能返回null
	 */
	public static void getAddress(final Context context, final double lat,
			final double lng, final INotifyEvent callback) {
		// execproc runs the blocking lookup and stores the PtAddress in result on the same object;
		// CallBack then reads result and hands it, possibly null, to callback.
		YxdSyncExecObj obj = new YxdSyncExecObj();
		obj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				PtAddress addr = null;
				// A null sender is passed on as a null address.
				if (sender != null)
					addr = (PtAddress) ((YxdSyncExecObj) sender).result;
				if (callback != null) {
					callback.exec(addr);
				}
			}
		};
		obj.context = context;
		obj.execproc = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				PtAddress addr = getAddress(((YxdSyncExecObj) sender).context,
						lat, lng);
				((YxdSyncExecObj) sender).result = addr;

			}
		};
		YxdExecBase.ExecuteRequest(null, obj, 0);
	}

	/**
	 * 从asset文件夹中读取文件内容
	 * 
	 * @param context
	 * @param filename
	 *            资源名称
	 * @return 读取异常时，返回null
	 */
	public static byte[] readAssetsFile(Context context, String filename) {
		// Any failure, including a missing asset, returns null.
		try {
			InputStream in = context.getResources().getAssets().open(filename);
			try {
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				return buffer;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 从asset文件夹中读取文件内容
	 * 
	 * @param context
	 * @param filename
	 *            资源名称
	 * @param charset
	 *            文件编码方式
	 * @return 读取异常时，返回null
	 */
	public static String readAssetsFile(Context context, String filename,
			String charset) {
		String s = null;
		byte[] buffer = readAssetsFile(context, filename);
		if (buffer != null) {
			try {
				// Returns null when the asset cannot be read or the charset name is unknown.
				s = new String(buffer, charset);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return s;
	}
}
