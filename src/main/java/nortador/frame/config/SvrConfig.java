/*
 * Keeps the server configuration as static state filled from a JSON text. setValue stores the text
 * and parses it at once, and loadFromJson() reparses whatever was stored last. Both hand the
 * object to loadFromJson(JSONObject), which sets URLs, payment switches, the upload-image server
 * and the AppSvr, LBSSvr and GPSSvr lists, with built-in defaults where keys are missing. Errors
 * are printed and swallowed, so callers see failure only through the boolean result or inited.
 */
package nortador.frame.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public final class SvrConfig {

	/* 检测服务器配置文件信息所使用的网址头 */
	public static final String SvrConfigCheckURL = "http://svr.example/nortador/";

	/* 服务器配置文件 */
	public static final String SvrConfigCheckFile = "server.config.htm";

	public static final boolean isMSD = false;

	/* 旧有的服务器转移地址 */
	private static final String SvrConfigDownloadURL = "http://svr.example/";

	/* 视频服务器地址. 暂时固定 */
	private static final String SvrConfigUploadImageAddr = "203.0.113.10";
	private static final int SvrConfigUploadImagePort = 25616;
	

	/* 已读取到的服务器配置文件 */
	public static String value = null;

	/* 是否已初始化 */
	public static boolean inited = false;
	
	
	/* 默认的服务器端口 */
	public static int DefaultPort = 7890;

	/* 应用服务器列表 */
	public static ArrayList<PtSvrItem> AppSvr = new ArrayList<PtSvrItem>();

	/* LBS 计费服务器列表 */
	public static ArrayList<PtSvrItem> LBSSvr = new ArrayList<PtSvrItem>();

	/* GPS 中转服务器列表 */
	public static ArrayList<PtSvrItem> GPSSvr = new ArrayList<PtSvrItem>();

	/* 版本检测的 URL */
	public static String VerCheckURL = null;

	/* 版本下载的 URL */
	public static String VerDownloadURL = null;

	/* 短信服务器 号码前缀 */
	public static String SMSSvrNumber = "13800000000";

	/* 在线支付的网址 */
	public static String OLPay_URL_U = null; // wchy

	/* 在线支付的网址 */
	public static String OLPay_URL_B = null; // baidu

	/* 在线支付的网址 */
	public static String OLPay_URL_D = null; // ddpay

	/* 获取确认码的网址 */
	public static String OLPay_URL_T = "http://pay.example/appsvr/toolsvr.aspx";

	/* 是否开通在线支付 */
	public static boolean OLPay_Enable = false;
	public static boolean OLPay_WCHY_Enable = false;
	/* 视频服务器地址和端口 */
	public static PtSvrItem UploadImage = null;

	// 回调网址
	public static String NotifyURL = null;

	// 问卷调查服务器的网址 (server.config 的 "qus")
	public static String QusURL = "http://203.0.113.10:9996/";

	/**
	 * value is stored before parsing, so a text that fails to parse is still what loadFromJson()
	 * retries later. A null or empty text leaves every other field as it was.
	 */
	public static void setValue(String value) {
		try {
			SvrConfig.value = value;
			if (value == null || value.length() == 0)
				return;
			JSONObject json = JSONObject.parseObject(value);
			loadFromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or empty array keeps the list's previous servers; otherwise the list is replaced.
	 * getIntValue yields 0 for a missing port, which falls back to DefaultPort as it stands at the
	 * time of the call.
	 */
	private static void initList(ArrayList<PtSvrItem> list, JSONArray ja) {
		if (ja == null || ja.size() <= 0)
			return;
		list.clear();
		for (int i = 0; i < ja.size(); i++) {
			JSONObject json = ja.getJSONObject(i);
			PtSvrItem item = new PtSvrItem(json.getString("addr"),
					json.getIntValue("port"));
			if (item.port <= 0)
				item.port = DefaultPort;
			list.add(item);
		}
	}

	/**
	 * Returns false when nothing is stored or parsing throws.
	 */
	public static boolean loadFromJson() {
		boolean rtn = false;
		if (value == null || value.length() == 0)
			return rtn;
		try {
			JSONObject json = JSONObject.parseObject(value);
			rtn = loadFromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Fields are assigned one by one, so an exception midway leaves the earlier ones updated while
	 * rtn stays false.
	 */
	public static boolean loadFromJson(JSONObject value) {
		boolean rtn = false;
		if (value == null)
			return rtn;
		JSONArray items;
		// ver is fixed at 4, so only the cet keys, the "nortador" server array and the ver != -1
		// branch apply.
		int ver = 4;

		try {
			// Read first so that initList below fills missing ports with this new default.
			Integer port = value.getInteger("defaultport");
			if (port != null)
				DefaultPort = port; // 默认端口
			String url = null;

			if (ver != -1) {
				// 自动适应版本修改
				switch (ver) {
				case 0:
					// 货运同城司机端
					url = value.getString("vercheck_hytc_sj");
					break;
				case 1:
					// 货运同城货主端
					url = value.getString("vercheck_hytc_hz");
					break;
				case 2:
					// 货运中心司机端
					url = value.getString("vercheck_hyzx_sj");
					break;
				case 3:
					// 货运中心货主端
					url = value.getString("vercheck_hyzx_hz");
					break;
				case 4:
					url = value.getString("vercheck_cet");
					break;
				case 5:
					url = value.getString("vercheck_het");
					break;
				}

				// 如果没取到, 使用默认的
				if (url == null || url.length() == 0) {
					switch (ver) {
					case 0:
						// 货运同城司机端
						url = "download/android.hytc.sj.ver.htm";
						break;
					case 1:
						// 货运同城货主端
						url = "download/android.hytc.hz.ver.htm";
						break;
					case 2:
						// 货运中心司机端
						url = "download/android.hyzx.sj.ver.htm";
						break;
					case 3:
						// 货运中心货主端
						url = "download/android.hyzx.hz.ver.htm";
						break;
					case 4:
						url = "download/android.cet.ver.htm";
						break;
					case 5:
						url = "download/android.het.ver.htm";
						break;
					}
				}

				if (url.indexOf("http://") < 0)
					url = "http://svr.example/nortador/" + url;
				VerCheckURL = url;

				// 版本更新的下载路径
				url = value.getString("downurl");
				// A missing or empty downurl falls back to the same address as
				// SvrConfigDownloadURL.
				if (url == null || url.length() == 0)
					url = "http://svr.example/";
				VerDownloadURL = url;

				// 短信服务器的号码
				url = value.getString("smssvrnumber");
				if (url != null && url.length() > 0)
					SMSSvrNumber = url;

				// Only the first entry is used, and its port is taken as given, without the
				// DefaultPort fallback that initList applies. With no entries the fixed address
				// and port are used.
				items = value.getJSONArray("uploadimg");
				if (items != null && items.size() > 0) {
					JSONObject item = items.getJSONObject(0);
					UploadImage = new PtSvrItem(item.getString("addr"),
							item.getIntValue("port"));
				} else {
					UploadImage = new PtSvrItem(
							SvrConfigUploadImageAddr,
							SvrConfigUploadImagePort);
				}

				// A missing notifyurl sets NotifyURL to null rather than keeping an earlier value.
				url = value.getString("notifyurl");
				if (url != null && url.indexOf("http://") < 0)
					url = "http://svr.example/nortador/" + url;
				NotifyURL = url;

				url = value.getString("qus");
				if (url != null && url.length() > 0)
					QusURL = url;

				// Without an olpay object the payment URLs and OLPay_Enable keep their earlier
				// values. The WCHY flag follows wchy_enable only when payment is enabled.
				JSONObject olpay = value.getJSONObject("olpay");
				if (olpay != null) {
					OLPay_URL_U = olpay.getString("U");
					OLPay_URL_B = olpay.getString("B");
					OLPay_URL_D = olpay.getString("D");

					if (olpay.containsKey("enable")) {
						OLPay_Enable = olpay.getBooleanValue("enable");
					} else
						OLPay_Enable = false;

					if (OLPay_Enable) {
						if (olpay.containsKey("wchy_enable"))
							OLPay_WCHY_Enable = olpay
									.getBooleanValue("wchy_enable");
						else
							OLPay_WCHY_Enable = false;
					} else
						OLPay_WCHY_Enable = false;
				}
				// Assigned after the olpay block, so whatever that block decided,
				// OLPay_WCHY_Enable ends up true once loading gets this far.
				OLPay_WCHY_Enable = true;

				// 读取服务器端口
				switch (ver) {
				case 0:
				case 1:
					initList(AppSvr, value.getJSONArray("hytc"));
					break;
				case 2:
				case 3:
					initList(AppSvr, value.getJSONArray("hyzx"));
					break;
				case 4:
				case 5:
					initList(AppSvr, value.getJSONArray("nortador"));
					break;
				}

				// GPS 和 LBS 服务器. 所有程序均使用相同的
				initList(LBSSvr, value.getJSONArray("lbs"));
				// The LBS and GPS lists follow initList's rule that a missing array keeps the
				// previous servers.
				initList(GPSSvr, value.getJSONArray("gps"));

				// An AppSvr left unchanged by a missing "nortador" array still counts here.
				inited = AppSvr.size() > 0;
				rtn = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	public static class PtSvrItem { // PlatformSvrItem
		public PtSvrItem(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		public String ip;
		public int port;

		/**
		 * Port must be 1..65534, and ip 1 to 15 characters long, the greatest length of a dotted
		 * IPv4 address.
		 */
		public boolean isValid() {
			return port > 0 && port < 0xFFFF && ip != null && ip.length() > 0
					&& ip.length() < 16;
		}
	}

}
