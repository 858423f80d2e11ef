/*
 * Collects stateless helpers used across the app: toasts and app info, network and screen queries,
 * dial and SMS intents, extracting numbers and links from text, number parsing, GB2312 byte
 * conversion, zlib compression, file and zip handling, and reading APK files. Most helpers turn
 * null, empty or failing input into a default ("", 0, false or null) instead of throwing. The two
 * public static dial fields carry state from one startDial call to the next.
 */
package nortador.frame.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import nortador.frame.base.ContextCommon;

/**
 * 公共函数
 */
public final class MCommon {
	/** 服务器使用的文本编码 */
	private static final String PASCAL_CHARSET = "GB2312";

	/** 最近一次拨号的时间，YxdActivity 用它判断拨号是否被拦截 */
	public static long startDial_lastTime = 0;
	/** true: 使用系统拨号界面; false: 直接拨号 */
	public static boolean startDial_Dial = false;

	/**
	 * Eleven digits starting with 1 and then 3 to 9; the lookarounds reject digits inside a longer
	 * run, so "x13812345678y" yields 13812345678 but "113812345678" yields nothing.
	 */
	private static final Pattern PHONE = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
	/**
	 * Either a landline with an optional area code of 0 plus two or three digits and a seven or
	 * eight digit number starting 2 to 9, such as 010-62345678, or a 400/800 number such as
	 * 400-123-4567.
	 */
	private static final Pattern TEL = Pattern
			.compile("(?<!\\d)(?:0\\d{2,3}-?)?[2-9]\\d{6,7}(?!\\d)|(?<!\\d)[48]00-?\\d{3}-?\\d{4}(?!\\d)");
	private static final Pattern URL = Pattern.compile("(?i)(?:https?|ftp)://[^\\s\"'<>]+|www\\.[^\\s\"'<>]+");
	private static final Pattern IP = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$");

	// ---------------------------------------------------------------- 提示、应用信息

	public static void Hint(Context context, String msg) {
		// A missing context or empty message is skipped without any notice.
		if (context == null || TextUtils.isEmpty(msg))
			return;
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static Context getApplicationContext() {
		return ContextCommon.getInstance();
	}

	public static String GetAppName(Context context) {
		if (context == null)
			return "";
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String GetVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Both a failed package lookup and a missing version name give "".
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int GetVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Any lookup exception becomes null, which the two callers turn into "" or 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 设备标识 (ANDROID_ID)
	 */
	public static String GetDeviceMID(Context context) {
		String id = null;
		try {
			// Any exception while reading ANDROID_ID leaves id null, so the caller gets "".
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return id == null ? "" : id;
	}

	/**
	 * 退出程序
	 */
	public static void exit(int code) {
		// Without the application object the process is ended directly with the same code.
		ContextCommon app = ContextCommon.getInstance();
		if (app != null)
			app.exit(code);
		else
			System.exit(code);
	}

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// With no PowerManager the screen is taken to be on.
		return pm == null || pm.isScreenOn();
	}

	// ---------------------------------------------------------------- 网络

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, which each caller reads as
		// false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 是否已连接网络
	 */
	public static boolean existNetConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 网络是否可用
	 */
	public static boolean existNetAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Unlike existNetConnect this only asks whether a connection is possible, so it can be
		// true while the network is not yet connected.
		return info != null && info.isAvailable();
	}

	/**
	 * 是否已连接 WIFI
	 */
	public static boolean existWifiConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isIp(String s) {
		// The text is trimmed first, so surrounding spaces do not make it fail.
		return s != null && IP.matcher(s.trim()).matches();
	}

	// ---------------------------------------------------------------- 屏幕

	public static int getScreenWidth(Window window) {
		DisplayMetrics dm = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight(Window window) {
		DisplayMetrics dm = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidthAsDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Pixels divided by density, for example 1080 px at density 3.0 gives 360 dp.
		return (int) (dm.widthPixels / dm.density);
	}

	public static int getScreenHeightAsDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.heightPixels / dm.density);
	}

	public static int DpToPx(Context context, float dp) {
		// Adding 0.5 before truncating rounds half up: 3 dp at density 1.5 is 4.5, plus 0.5 gives
		// 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int PxToSp(Context context, float px) {
		// scaledDensity includes the user's font size setting, unlike density.
		return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * 设置焦点，showInput 为 true 时弹出输入法
	 */
	public static void SetFoucs(Context context, View view, boolean showInput) {
		if (view == null)
			return;
		view.setFocusable(true);
		// In touch mode requestFocus fails unless the view is focusable in touch mode, so this
		// must come before it.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		if (showInput) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// ---------------------------------------------------------------- 电话、短信

	/**
	 * 拨打电话。direct 为 true 时直接拨号，拨号被拦截后 (startDial_Dial) 改用系统拨号界面
	 */
	public static void startDial(Context context, String tel, boolean direct) {
		if (context == null || TextUtils.isEmpty(tel))
			return;
		// Keeps only digits and the dial characters + # * , ;, so "(010) 6234-5678" becomes
		// "01062345678"; a text with none of these dials nothing.
		String number = tel.replaceAll("[^0-9+#*,;]", "");
		if (number.length() == 0)
			return;
		// ACTION_CALL dials at once, ACTION_DIAL only opens the dialer; once a start has failed,
		// startDial_Dial stays true and every later call in the process uses the dialer.
		String action = direct && !startDial_Dial ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
		Intent intent = new Intent(action, Uri.parse("tel:" + number));
		// A context that is not an Activity can start an activity only in a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Stamped before starting, so the time is recorded even when the start throws.
		startDial_lastTime = System.currentTimeMillis();
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			startDial_Dial = true;
			Hint(context, "拨打电话失败");
		}
	}

	public static void startDial(Context context, String tel) {
		startDial(context, tel, false);
	}

	/**
	 * 调用系统短信发送界面
	 */
	public static void sendSmsMsg(Context context, String phone, String msg) {
		// "sms_body" is the extra messaging apps read to fill in the text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", msg);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 从文本中提取手机号码，多个用“,”分隔；onlyFirst 为 true 时只返回第一个
	 */
	public static String pickPhone(String text, boolean onlyFirst) {
		return pick(PHONE, text, onlyFirst);
	}

	/**
	 * 从文本中提取手机号码和固定电话，多个用“,”分隔
	 */
	public static String pickTelOrPhone(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		List<String> list = new ArrayList<String>();
		// The two patterns are joined into one so matches come out in text order; at each position
		// the mobile pattern is tried first.
		Matcher m = Pattern.compile(PHONE.pattern() + "|" + TEL.pattern()).matcher(text);
		while (m.find())
			list.add(m.group());
		// "13812345678 or 13812345678, 010-62345678" gives "13812345678,010-62345678".
		return makeStr(removeDuplicate(list.toArray(new String[list.size()])), ",");
	}

	/**
	 * 提取文本中的第一个网址，没有时返回 ""
	 */
	public static String pickUrl(String text) {
		return pick(URL, text, true);
	}

	private static String pick(Pattern p, String text, boolean onlyFirst) {
		if (TextUtils.isEmpty(text))
			return "";
		Matcher m = p.matcher(text);
		List<String> list = new ArrayList<String>();
		while (m.find()) {
			list.add(m.group());
			// With onlyFirst the loop stops after one match, so the result holds at most one
			// number or link.
			if (onlyFirst)
				break;
		}
		// No match gives an empty array and so "".
		return makeStr(removeDuplicate(list.toArray(new String[list.size()])), ",");
	}

	/**
	 * 隐藏号码中间的数字，如 138****5678
	 */
	public static String getEncodePhone(String phone) {
		if (phone == null || phone.length() < 7)
			return phone;
		// Three leading digits stay for numbers of 11 or more characters, two for shorter ones,
		// and the last four always stay: "62345678" gives "62**5678".
		int keep = phone.length() >= 11 ? 3 : 2;
		int end = phone.length() - 4;
		StringBuilder s = new StringBuilder(phone.substring(0, keep));
		for (int i = keep; i < end; i++)
			s.append('*');
		return s.append(phone.substring(end)).toString();
	}

	// ---------------------------------------------------------------- 字符串

	/**
	 * 去掉空项和重复项（保持原顺序）
	 */
	public static String[] removeDuplicate(String[] items) {
		// The set keeps the first occurrence in order, and values are compared after trimming, so
		// " a" and "a" count as one.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		if (items != null)
			for (String s : items) {
				if (s != null && s.trim().length() > 0)
					set.add(s.trim());
			}
		// A null input array gives an empty array.
		return set.toArray(new String[set.size()]);
	}

	public static String makeStr(String[] items, String split) {
		StringBuilder s = new StringBuilder();
		if (items != null)
			for (String item : items) {
				// The separator goes only between items, never before the first or after the last.
				if (s.length() > 0)
					s.append(split);
				s.append(item);
			}
		return s.toString();
	}

	public static int strToInt(String s, int def) {
		try {
			// A null string throws inside the try and so also gives def, as do text with a sign
			// error or a value out of int range.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Same name as the int version; passing a long default such as 0L picks this one and parses a
	 * long.
	 */
	public static long strToInt(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float strToFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double strToDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 十六进制文本转整数，无效时返回 def
	 */
	public static int hexToInt(String s, int def) {
		try {
			// Plain hex digits with no "0x" prefix: "ff" gives 255, while "0xff" and "FFFFFFFF"
			// (beyond int range) give def.
			return Integer.parseInt(s.trim(), 16);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 转成指定宽度的大写十六进制文本，不足时前面补 0
	 */
	public static String shortToHex(int v, int width) {
		// Only the low 16 bits count and width only pads, never cuts: -1 gives "FFFF", 0x1A with
		// width 4 gives "001A".
		String s = Integer.toHexString(v & 0xFFFF).toUpperCase();
		while (s.length() < width)
			s = "0" + s;
		return s;
	}

	// ---------------------------------------------------------------- 字节

	/**
	 * 转成服务器字符串的字节 (GB2312)
	 */
	public static byte[] StrToPascalStrByte(String s) {
		if (s == null)
			return new byte[0];
		try {
			// Characters GB2312 cannot represent are replaced by the charset's replacement byte,
			// so such text does not round-trip.
			return s.getBytes(PASCAL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public static String PascalStrByteToStr(byte[] buf) {
		if (buf == null)
			return "";
		try {
			return new String(buf, PASCAL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(buf);
		}
	}

	public static byte[] LinkBytes(byte[] a, byte[] b) {
		// Both arrays must be non-null; the result is a followed by b.
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * 8 个字节（低位在前）转 double
	 */
	public static double BytesToDouble(byte[] buf) {
		long v = 0;
		// buf[7] is taken as the highest byte and only the first eight bytes are read: 00 00 00 00
		// 00 00 F0 3F gives 1.0.
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (buf[i] & 0xFF);
		return Double.longBitsToDouble(v);
	}

	/**
	 * zlib 压缩
	 */
	public static byte[] Compress(byte[] data) {
		if (data == null)
			return new byte[0];
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buf = new byte[4096];
		// After finish, deflate is called until the whole stream, end marker included, has been
		// written out; null input gives an empty array, which is not a valid stream.
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * zlib 解压，数据无效时返回 null
	 */
	public static byte[] DeCompress(byte[] data) {
		if (data == null)
			return null;
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// A cut-off stream or one that needs a preset dictionary stops producing output;
				// without this check the loop would never end, so it returns null.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					return null;
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			return null;
		} finally {
			// end frees the inflater's native memory on every path, including the early returns.
			inflater.end();
		}
		return out.toByteArray();
	}

	public static byte[] CompressDataToStr(String s) {
		return Compress(StrToPascalStrByte(s));
	}

	public static String DeCompressDataToStr(byte[] data) {
		byte[] buf = DeCompress(data);
		// A stream that cannot be inflated, such as the empty result of Compress(null), gives "".
		return buf == null ? "" : PascalStrByteToStr(buf);
	}

	// ---------------------------------------------------------------- 文件

	/**
	 * 存储卡上的路径（没有存储卡时为程序的文件目录），结尾不带“/”
	 */
	public static String GetCardDir(String path) {
		File root = null;
		// External storage is used only when mounted; otherwise the app files directory, or the
		// temp directory when there is no application context.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			root = Environment.getExternalStorageDirectory();
		if (root == null) {
			Context context = getApplicationContext();
			root = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
		}
		String s = root.getAbsolutePath();
		// Exactly one slash joins root and path, and trailing slashes are cut: "app/" gives
		// "<root>/app", while a bare "/" stays.
		if (!TextUtils.isEmpty(path))
			s = s + (path.startsWith("/") ? "" : "/") + path;
		while (s.length() > 1 && s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * 取文件所在的目录，结尾带“/”
	 */
	public static String ExtractDir(String fileName) {
		if (fileName == null)
			return "";
		int i = fileName.lastIndexOf('/');
		// "a/b/c.txt" gives "a/b/"; a name with no slash gives "".
		return i < 0 ? "" : fileName.substring(0, i + 1);
	}

	public static boolean CreateDir(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		File f = new File(path);
		// An existing directory counts as success; mkdirs also creates missing parents and fails
		// where a file has that name.
		return f.isDirectory() || f.mkdirs();
	}

	public static boolean existsFile(String fileName) {
		return !TextUtils.isEmpty(fileName) && new File(fileName).exists();
	}

	public static boolean existsDirNotEmpty(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		String[] list = new File(path).list();
		// list gives null for a path that is not a readable directory.
		return list != null && list.length > 0;
	}

	public static boolean DeleteFile(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return false;
		File f = new File(fileName);
		// Only regular files are deleted; a directory gives false.
		return f.isFile() && f.delete();
	}

	/**
	 * 删除文件或整个目录
	 */
	public static boolean DeleteDir(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		return deleteAll(new File(path));
	}

	private static boolean deleteAll(File f) {
		if (!f.exists())
			return false;
		File[] list = f.listFiles();
		// Children go first because a directory can be deleted only when empty; the result
		// reflects only the top entry, and a missing path gives false.
		if (list != null)
			for (File c : list)
				deleteAll(c);
		return f.delete();
	}

	public static long getFileLastModified(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return 0;
		// lastModified gives 0 for a file that does not exist.
		return new File(fileName).lastModified();
	}

	/**
	 * 读文本文件 (UTF-8)，失败时返回 null
	 */
	public static String LoadFile(String fileName) {
		if (!existsFile(fileName))
			return null;
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				// The whole file is read into memory and decoded as UTF-8; a directory path fails
				// on opening and gives null.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean SaveFileFromString(String fileName, String s) {
		if (TextUtils.isEmpty(fileName))
			return false;
		// The parent directory is created first; for a bare name ExtractDir gives "" and nothing
		// is created.
		CreateDir(ExtractDir(fileName));
		try {
			// append is false, so an existing file is truncated and overwritten.
			OutputStream out = new FileOutputStream(fileName, false);
			try {
				out.write((s == null ? "" : s).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean saveBitmapToJPEG(Bitmap bmp, String fileName) {
		if (bmp == null || TextUtils.isEmpty(fileName))
			return false;
		CreateDir(ExtractDir(fileName));
		try {
			OutputStream out = new FileOutputStream(fileName, false);
			try {
				// JPEG at quality 85; the result is what compress reports.
				return bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 解压 zip 文件到指定目录
	 */
	public static void upZipFile(File zipFile, String destPath) throws ZipException, IOException {
		File dest = new File(destPath);
		String root = dest.getCanonicalPath();
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File f = new File(dest, entry.getName());
				String canon = f.getCanonicalPath();
				// Canonical paths turn entries such as "../x" into paths outside destPath, which
				// are refused with ZipException; entries extracted before it remain on disk.
				if (!canon.equals(root) && !canon.startsWith(root + File.separator))
					throw new ZipException("invalid entry: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// The parent is created here because a file entry can come before its directory
				// entry or without one.
				f.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(f);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read gives -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	// ---------------------------------------------------------------- 安装包

	public static void installAPK(Context context, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type sends the file to the package installer, and NEW_TASK
		// allows starting from any context.
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static PackageInfo getArchiveInfo(Context context, String fileName) {
		try {
			// Reads the archive without installing it; a file that cannot be parsed gives null, as
			// does any exception, and both public callers then return null.
			return context.getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 安装包的包名，无效时返回 null
	 */
	public static String getAPKName(Context context, String fileName) {
		PackageInfo info = getArchiveInfo(context, fileName);
		return info == null ? null : info.packageName;
	}

	/**
	 * 安装包的版本名，无效时返回 null
	 */
	public static String getAPKVersion(Context context, String fileName) {
		PackageInfo info = getArchiveInfo(context, fileName);
		return info == null ? null : info.versionName;
	}
}
