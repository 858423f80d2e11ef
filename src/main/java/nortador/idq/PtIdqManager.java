/*
 * Sends driver-licence, vehicle-licence and ID-card check requests to one of three mirror hosts
 * and turns their CRLF-separated or XML replies into records defined on ui_IdqMain. Each nested
 * request class extends PtRequestObj and overrides Execute. Execute builds form fields signed with
 * Common.CRC128 and calls post or get. Both of those first run initHttpSite, which resolves a
 * reachable host, logs in and caches the host in svrSite; if a reply is empty they retry once on
 * another mirror. Outcomes are reported by setting ResultCode to 1 or by calling ResponseError
 * with a message. The static host fields are shared by every request, so the chosen host and the
 * login state carry over from one call to the next.
 */
package nortador.idq;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.PtRequestObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.net.YxdHttp;

/*辅助车管PT类*/
public class PtIdqManager {

	/**
	 * Index into SvrURLs of the host picked by initHttpSite; post and get retry with sIndex + 1,
	 * which GetCheckURL clamps to 2.
	 */
	public static int sIndex = 0;
	/**
	 * Non-empty only after a successful login; isWantInitSite and initHttpSite test it to decide
	 * whether to log in.
	 */
	public static String svrSite = null;
	/**
	 * Result of the last DNS lookup in initHttpSite; only its emptiness is used here.
	 */
	public static String svrAddress = null;
	/**
	 * GetCheckURL clamps its index to 0..2, so it relies on exactly three entries here.
	 */
	private static final String[] SvrURLs = { "client.wlservice.example",
			 "wt.wlservice.example" , "dx.wlservice.example" };
	/**
	 * Host used by the latest post or get, possibly a fallback mirror; PtCheckIDCard builds its
	 * photo URL from it, so the photo comes from the host that answered.
	 */
	private static String httpSite = null;
	private static final String sNoResult="无返回值";

	/**
	 * Fetches the result of a driver check; the caller sets name (sent as chepai) and id, and on
	 * success rec holds the parsed fields.
	 */
	public static class PtCheckGetJSZInfo extends PtRequestObj {

		private static final String url = "http://%s/query/ShowDriverCheck.asp";

		public String name, id;
		public ui_IdqMain.JSZInfoRec rec = null;

		@Override
		protected void Execute() {
			try {
				// The signature covers only username and id; name is sent but not signed.
				String CRC = Common.CRC128(ui_IdqMain.username, id, "YOUR_CRC_KEY");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new ReqParams("username", ui_IdqMain.username));
				params.add(new ReqParams("chepai", name));
				params.add(new ReqParams("id", id));
				params.add(new ReqParams("CRC", CRC.toUpperCase()));
				ResultContent = post(this, url, params);
				if (ResultContent == null || ResultContent.length() == 0) {
					ResponseError(sNoResult);
					return;
				}

				// Fields arrive one per line in a fixed order; a short reply leaves the later
				// fields null, e.g. three lines fill only idcard, name and dano.
				String[] s = ResultContent.split("\\r\\n");
				int c = s.length;
				if (c > 0) {
					rec = new ui_IdqMain.JSZInfoRec();
					rec.idcard = s[0];
				} else {
					ResponseError(ResultContent);
				}
				if (c > 1)
					rec.name = s[1];
				if (c > 2)
					rec.dano = s[2];
				if (c > 3)
					rec.fzjg = s[3];
				if (c > 4)
					rec.yxq = s[4];
				if (c > 5)
					rec.idate = s[5];
				if (c > 6)
					rec.zjcx = s[6];
				if (c > 7)
					rec.icon = s[7];
				if (c > 8)
					rec.state = s[8];
				if (c > 9)
					rec.diqu = s[9];
				if (c > 10)
					rec.cdate = s[10];
				if (rec.icon != null
						&& rec.icon.toLowerCase().indexOf("http:") != 0)
					rec.icon = null;

				ResultCode = 1;
			} catch (Exception e) {
				ResponseError(e.getMessage());
				return;
			}
		}
	}

	/**
	 * Same flow as PtCheckGetJSZInfo for a vehicle check, read into XSZInfoRec.
	 */
	public static class PtCheckGetXSZInfo extends PtRequestObj {

		private static final String url = "http://%s/query/ShowCarCheck.asp";
		public String name, id;
		public ui_IdqMain.XSZInfoRec rec = null;

		@Override
		protected void Execute() {
			try {
				String CRC = Common.CRC128(ui_IdqMain.username, id, "YOUR_CRC_KEY");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new ReqParams("username", ui_IdqMain.username));
				params.add(new ReqParams("chepai", name));
				params.add(new ReqParams("id", id));
				params.add(new ReqParams("CRC", CRC.toUpperCase()));
				ResultContent = post(this, url, params);
				if (ResultContent == null || ResultContent.length() == 0) {
					ResponseError(sNoResult);
					return;
				}

				// Line order is chepai, ndate, xinghao, chezu, an extra value merged into color,
				// sdate, idate, color, cdate.
				String[] s = ResultContent.split("\\r\\n");
				int c = s.length;
				if (c > 0) {
					rec = new ui_IdqMain.XSZInfoRec();
					rec.chepai = s[0];
				} else {
					ResponseError(ResultContent);
				}

				if (c > 1)
					rec.ndate = s[1];
				if (c > 2)
					rec.xinghao = s[2];
				if (c > 3)
					rec.chezu = s[3];
				if (c > 5)
					rec.sdate = s[5];
				if (c > 6)
					rec.idate = s[6];
				if (c > 7)
					rec.color = s[7];
				if (c > 8)
					rec.cdate = s[8];
				// Runs after color is read so the fifth line is appended to it: color "A" and
				// fifth line "B" give "A/B"; a missing or blank color gives "-/B".
				if (c > 4) {
					if (rec.color == null || rec.color.length() == 0)
						rec.color = "-/" + s[4];
					else
						rec.color += "/" + s[4];
				}

				ResultCode = 1;
			} catch (Exception e) {
				ResponseError(e.getMessage());
				return;
			}
		}

	}

	/**
	 * Checks an ID number against a name; on a match it fills rec with a photo plus sex, birthday
	 * and address derived from the number.
	 */
	public static class PtCheckIDCard extends PtRequestObj {

		private static final String url = "http://%s/sms/QueryIdCardForSoftware.asp";
		private static final String imgurl = "http://%s/sms/getpic.asp?id=%s";

		public String Name, IDCard;
		public ui_IdqMain.IDCardRec rec = null;

		// true:奇数 false:偶数
		private boolean isOdd(int number) {
			// Tests the low bit, so negative numbers are handled too.
			return (number & 1) != 0;
		}

		@Override
		protected void Execute() {
			try {
				String CRC = Common.CRC128(ui_IdqMain.username, IDCard, Name);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new ReqParams("username", ui_IdqMain.username));
				params.add(new ReqParams("Card_ID", IDCard));
				params.add(new ReqParams("Card_Name", Name));
				params.add(new ReqParams("CRC", CRC.toUpperCase()));
				ResultContent = post(this, url, params);
				if (ResultContent == null || ResultContent.length() == 0) {
					ResponseError(sNoResult);
					return;
				}

				String[] s = ResultContent.split("\\r\\n");
				// The first line must be OK, in any case; otherwise the whole reply is treated as
				// HTML, reduced to plain text and reported as the error.
				if (!s[0].equalsIgnoreCase("OK")) {
					ResultContent = Html.fromHtml(ResultContent).toString();
					ResponseError(ResultContent);
					return;
				} else {
					// The second line is a status code: 01 means the number is unknown and 02
					// means the name does not match; both still end in success, with the verdict
					// text in ResultContent. Only 03 fills rec.
					if (s[1].equals("01")) {
						ResultContent = "验证完成：身份证号码不存在";
					} else if (s[1].equals("02")) {
						ResultContent = "验证完成：身份证号码与姓名不匹配";
					} else if (s[1].equals("03")) {
						ResultContent = "验证完成：身份证号码与姓名符合";
						if (rec == null)
							rec = new ui_IdqMain.IDCardRec();
						rec.id = IDCard;
						rec.name = Name;
						// The photo comes from httpSite, the host the preceding post actually
						// used.
						rec.icon = YxdHttp.getHttpBitmap(String.format(imgurl,
								httpSite, IDCard));
						// With 15 digits, the sex digit is at index 14 and YYMMDD sits at indexes
						// 6..11, so "850312" gives 1985年03月12日. With 18 digits, the sex digit is
						// at index 16 and YYYYMMDD at 6..13. An odd digit gives 男 and an even one
						// gives 女; a non-digit parses to 0 and counts as even.
						if (IDCard.length() == 15) {
							int sex = MCommon.strToInt(
									IDCard.substring(14, 15), 0);
							if (isOdd(sex))
								rec.xb = "男";
							else
								rec.xb = "女";
							rec.birthday = "19" + IDCard.substring(6, 8) + "年"
									+ IDCard.substring(8, 10) + "月"
									+ IDCard.substring(10, 12) + "日";
						} else if (IDCard.length() == 18) {
							int sex = MCommon.strToInt(
									IDCard.substring(16, 17), 0);
							if (isOdd(sex))
								rec.xb = "男";
							else
								rec.xb = "女";
							rec.birthday = IDCard.substring(6, 10) + "年"
									+ IDCard.substring(10, 12) + "月"
									+ IDCard.substring(12, 14) + "日";
						}
						// Region lookups use the first 2 digits plus "0000", the first 4 plus
						// "00", and the first 6 digits, giving province, city and county from
						// getIDC.
						String province = getIDC(context,
								IDCard.substring(0, 2) + "0000");
						String city = getIDC(context, IDCard.substring(0, 4)
								+ "00");
						String county = getIDC(context, IDCard.substring(0, 6));
						// Repeated parts are blanked: a county equal to its city, a city equal to
						// its province, and one of the two listed generic city names when a county
						// exists, so the joined address does not repeat names.
						if (county != null && county.equals(city))
							county = "";
						if (city != null && city.equals(province))
							city = "";
						if (county != null && county.length() > 0
								&& city != null
								&& (city.equals("市辖区") || city.equals("附属县")))
							city = "";
						rec.addr = province + city + county;
					}
					ResultCode = 1;
				}
			} catch (Exception e) {
				ResponseError(e.getMessage());
				return;
			}

		}
	}

	/**
	 * Submits a vehicle check; success only when the reply starts with OK.
	 */
	public static class PtCheckXSZ extends PtRequestObj {

		private static final String url = "http://%s/query/SendCarCheck.asp";
		public String FDJY, CJY4B, CarNo, CarType;

		@Override
		protected void Execute() {

			// With no username it returns without setting ResultCode or reporting an error.
			if (TextUtils.isEmpty(ui_IdqMain.username))
				return;
			try {
				// The region code comes from the plate's first character; the CRC signs code +
				// CarNo together with FDJY + CJY4B.
				String code = getProvinceCode(CarNo);
				String CRC = Common.CRC128(ui_IdqMain.username,
						code + CarNo, FDJY + CJY4B);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new ReqParams("username", ui_IdqMain.username));
				params.add(new ReqParams("CRC", CRC.toUpperCase()));
				params.add(new ReqParams("diqu", code));
				params.add(new ReqParams("chepai", CarNo));
				params.add(new ReqParams("fadong", FDJY));
				params.add(new ReqParams("shibie", CJY4B));
				params.add(new ReqParams("carType", CarType));
				ResultContent = post(this, url, params);
				if (ResultContent == null || ResultContent.length() == 0) {
					ResponseError(sNoResult);
					return;
				}

				// Upper-casing first means a reply starting with "ok" also passes.
				if (ResultContent.toUpperCase().indexOf("OK") == 0) {
					ResultCode = 1;
					return;
				} else {
					ResultContent = Html.fromHtml(ResultContent).toString();
					ResponseError(ResultContent);
					return;
				}
			} catch (Exception e) {
				ResponseError(e.getMessage());
				return;
			}
		}
	}

	/**
	 * Submits a driver check; code is the numeric region sent as diqu.
	 */
	public static class PtCheckJSZ extends PtRequestObj {

		private static final String url = "http://%s/query/SendDriverCheck.asp";

		public String Name, IDCard;
		public int code;

		@Override
		protected void Execute() {

			if (TextUtils.isEmpty(ui_IdqMain.username))
				return;
			try {

				// The region number is prefixed to the ID in the signed text, e.g. code 11 and
				// IDCard "X" sign "11X".
				String CRC = Common.CRC128(ui_IdqMain.username,
						String.valueOf(code) + IDCard, Name);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new ReqParams("username", ui_IdqMain.username));
				params.add(new ReqParams("CRC", CRC.toUpperCase()));
				params.add(new ReqParams("diqu", String.valueOf(code)));
				params.add(new ReqParams("hao", IDCard));
				params.add(new ReqParams("name", Name));
				ResultContent = post(this, url, params);
				if (ResultContent == null || ResultContent.length() == 0) {
					ResponseError(sNoResult);
					return;
				}

				if (ResultContent.toUpperCase().indexOf("OK") == 0) {
					ResultCode = 1;
					return;
				} else {
					ResultContent = Html.fromHtml(ResultContent).toString();
					ResponseError(ResultContent);
					return;
				}
			} catch (Exception e) {
				ResponseError(e.getMessage());
				return;
			}
		}
	}

	/**
	 * One row of a check list, read from the attributes of one XML element.
	 */
	public static class ListItem {
		public String carno;
		public Boolean more;
		public int mins;
		public String state;
		public String id;
	}

	/**
	 * Downloads a vehicle check list as XML; flag 0 selects url0 and any other value url1, and get
	 * fills in both the host and the username.
	 */
	public static class PtCheckRefreshXSZ extends PtRequestObj {

		public int flag;
		public ArrayList<ListItem> list = null;

		protected String getUrl() {
			return (this.flag == 0) ? url0 : url1;
		}

		/**
		 * Called for every start tag; only elements with a chepai attribute become items, so
		 * wrapper elements are skipped and a missing mins becomes 0.
		 */
		protected void AddItem(XmlPullParser xrp) {
			String carno = xrp.getAttributeValue(null, "chepai");
			if (carno != null) {
				ListItem li = new ListItem();
				li.carno = carno;
				li.state = xrp.getAttributeValue(null, "resume");
				li.id = xrp.getAttributeValue(null, "id");
				li.mins = MCommon.strToInt(xrp.getAttributeValue(null, "mins"),
						0);
				// For the flag 0 list, more is always true; otherwise it is true only when mins
				// exceeds 10, e.g. 11 but not 10.
				li.more = (this.flag == 0) ? true : li.mins > 10;
				list.add(li);
			}
		}

		@Override
		protected void Execute() {
			try {
				byte[] buf = get(this, getUrl());
				// Replies shorter than 6 bytes count as empty.
				if (buf == null || buf.length < 6) {
					ResponseError(sNoResult);
					return;
				}
				// The charset comes from the XML declaration; a leading CRLF in the raw bytes is
				// skipped so the parser starts at the declaration.
				StringReader xmlReader = new StringReader(getXMLString(buf));
				if (buf[0] == 13 && buf[1] == 10)
					xmlReader.skip(2);

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(xmlReader);
				int event = xpp.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						// The list is created at START_DOCUMENT, so a document with no rows yields
						// an empty list rather than null.
						list = new ArrayList<PtIdqManager.ListItem>(0);
						break;
					case XmlPullParser.START_TAG:
						AddItem(xpp);
						break;
					}
					event = xpp.next();
				}

				ResultCode = 1;
			} catch (Exception e) {
				ResponseError(e.getMessage());
			}
		}
	}

	/**
	 * Reuses the XML parsing and the more rule for driver lists, swapping in url2 and url3.
	 */
	public static class PtCheckRefreshJSZ extends PtCheckRefreshXSZ {

		protected String getUrl() {
			return (this.flag == 0) ? url2 : url3;
		}

	}

	/**
	 * Deletes one pending entry by id; success when the decoded reply contains 成功.
	 */
	public static class PtDeleteWaitCheckXSZ extends PtRequestObj {
		public String id;

		protected String getUrl() {
			return url4;
		}

		@Override
		protected void Execute() {
			try {
				// fill in the id now, keep the host placeholder for get()
				byte[] buf = get(this, String.format(getUrl(), "%s", id));
				if (buf == null || buf.length < 6) {
					ResponseError(sNoResult);
					return;
				}
				// The reply is decoded as GB2312; a failure reply is reduced from HTML to plain
				// text before it is reported.
				ResultContent = new String(buf, "GB2312");
				if (ResultContent.indexOf("成功") >= 0) {
					ResultCode = 1;
				} else {
					ResultContent = Html.fromHtml(ResultContent).toString();
					ResponseError(ResultContent);
				}
			} catch (Exception e) {
				ResponseError(e.getMessage());
			}
		}
	}

	/**
	 * Same deletion flow for driver entries, using url5.
	 */
	public static class PtDeleteWaitCheckJSZ extends
			PtDeleteWaitCheckXSZ {
		protected String getUrl() {
			return url5;
		}
	}

	/**
	 * Only runs the login; any failure is reported through this object's ResponseError, and
	 * success shows as isWantInitSite returning false.
	 */
	public static class PtIdqExecLogin extends
			PtRequestObj {

		@Override
		protected void Execute() {
			initHttpSite(this);
		}
	}

	/**
	 * A plain name/value pair for the form fields passed to YxdHttp.httpPost.
	 */
	private static class ReqParams implements NameValuePair {
		private String name;
		private String value;

		public ReqParams(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * url0..url3 take a host and a username, url4 and url5 a host and an id, and loginURL a host,
	 * username and password.
	 */
	private final static String url0 = "http://%s/query/ListCarCheckOK.asp?username=%s";
	private final static String url1 = "http://%s/query/ListCarCheck.asp?username=%s";
	private final static String url2 = "http://%s/query/ListDriverCheckok.asp?username=%s";
	private final static String url3 = "http://%s/query/ListDriverCheck.asp?username=%s";
	private final static String url4 = "http://%s/query/DelCarCheck.asp?id=%s";
	private final static String url5 = "http://%s/query/DelDriverCheck.asp?id=%s";
	private final static String loginURL = "http://%s/service/LoginCard.asp?username=%s&password=%s";

	/**
	 * Picks the idclist_N string array by the first digit 1..7; any other first character, a
	 * missing array or no matching entry returns "". A match returns the text after the first 7
	 * characters of the first entry that starts with id, i.e. after the 6-digit code and one
	 * separator.
	 */
	protected static String getIDC(Context context, String id) {
		int resid = 0;
		switch (id.charAt(0)) {
		case '1':
			resid = MRes.getIdByName(context, "array", "idclist_1");
			break;
		case '2':
			resid = MRes.getIdByName(context, "array", "idclist_2");
			break;
		case '3':
			resid = MRes.getIdByName(context, "array", "idclist_3");
			break;
		case '4':
			resid = MRes.getIdByName(context, "array", "idclist_4");
			break;
		case '5':
			resid = MRes.getIdByName(context, "array", "idclist_5");
			break;
		case '6':
			resid = MRes.getIdByName(context, "array", "idclist_6");
			break;
		case '7':
			resid = MRes.getIdByName(context, "array", "idclist_7");
			break;
		}

		if (resid == 0)
			return "";
		String[] s = context.getResources().getStringArray(resid);
		if (s == null || s.length == 0)
			return "";
		for (int i = 0; i < s.length; i++) {
			if (s[i].indexOf(id) == 0)
				return s[i].substring(7);
		}
		return "";
	}

	/**
	 * Finds the first mcCardCode row that starts with the plate's first character and returns the
	 * text after its first comma, e.g. row "A,12" with plate "A123" gives "12"; returns null when
	 * no row matches.
	 */
	private static String getProvinceCode(String carNo) {
		String r = null;
		String code = carNo.substring(0, 1);
		for (int i = 0; i < YDTCity.mcCardCode.size(); i++) {
			String row = YDTCity.mcCardCode.get(i);
			if (row.indexOf(code) == 0) {
				int pif = row.indexOf(',');
				r = row.substring(pif + 1);
				break;
			}
		}
		return r;
	}

	/**
	 * Clamps index to 0..2 and returns that host if it resolves, else the first other host that
	 * resolves, else the clamped host anyway; so sIndex 2 plus 1 retries the same host.
	 */
	protected static String GetCheckURL(int index) {
		String siteUrl = null;
		if (index < 0)
			index = 0;
		if (index > 2)
			index = 2;
		siteUrl = SvrURLs[index];
		String ss = YxdHttp.DomainNameToAddr(siteUrl);
		if (ss == null || ss.length() == 0) {
			for (int i = 0; i < SvrURLs.length; i++) {
				if (i == index)
					continue;
				ss = YxdHttp.DomainNameToAddr(SvrURLs[i]);
				if (ss != null && ss.length() > 0) {
					index = i;
					break;
				}
			}
		}
		return SvrURLs[index];
	}

	/**
	 * True until a login succeeds, and again after a failed one resets svrSite.
	 */
	public static boolean isWantInitSite() {
		return TextUtils.isEmpty(svrSite);
	}

	/**
	 * Returns true at once when already logged in; otherwise tries to resolve SvrURLs[0], then the
	 * other hosts in order.
	 */
	public static boolean initHttpSite(PtRequestObj sender) {
		if (!TextUtils.isEmpty(svrSite))
			return true;

		sIndex = 0;
		svrAddress = YxdHttp.DomainNameToAddr(SvrURLs[sIndex]);
		if (TextUtils.isEmpty(svrAddress)) {
			for (int i = 0; i < SvrURLs.length; i++) {
				if (i == sIndex)
					continue;
				svrAddress = YxdHttp.DomainNameToAddr(SvrURLs[i]);
				if (!TextUtils.isEmpty(svrAddress)) {
					sIndex = i;
					break;
				}
			}
		}
		if (TextUtils.isEmpty(svrAddress)) {
			sender.ResponseError("DNS解析失败");
			return false;
		}
		// svrSite is set before the login request so the initHttpSite call inside get returns at
		// once instead of starting another login.
		svrSite = SvrURLs[sIndex];
		try {
			// The password is GB2312 URL-encoded and each % doubled so that get's String.format
			// restores it while filling host and username, e.g. "x&y" becomes "x%26y", then
			// "x%%26y", then "x%26y" in the URL.
			String url = String.format(loginURL, "%s", "%s",
					URLEncoder.encode(ui_IdqMain.password, "GB2312").replace("%", "%%"));
			byte[] code = get(sender, url);
			// Any failed login resets svrSite to null so the next request logs in again.
			if (code == null) {
				svrSite = null;
				sender.ResponseError(sNoResult);
				return false;
			}
			String ResultContent = new String(code);
			// The reply must start with OK; its second and third lines are parsed into the two
			// point counts, defaulting to 0.
			if (ResultContent.indexOf("OK") == 0) {

				String[] ss = ResultContent.split("\\r\\n");
				if (ss.length > 1)
					ui_IdqMain.tvPoints = MCommon.strToInt(ss[1], 0);
				if (ss.length > 2)
					ui_IdqMain.tvPoints2 = MCommon.strToInt(ss[2], 0);

				svrSite = SvrURLs[sIndex];
				return true;
			} else {
				svrSite = null;
				ResultContent = Html.fromHtml(ResultContent).toString();
				sender.ResponseError(ResultContent);
				return false;
			}
		} catch (IOException e) {
			svrSite = null;
			sender.ResponseError(e.getMessage());
			return false;
		}
	}

	/**
	 * Logs in if needed, posts the form as GB2312 to the current host and, on an empty reply,
	 * posts once more to the host chosen by GetCheckURL(sIndex + 1); callers check the result for
	 * null or empty.
	 */
	protected static String post(PtRequestObj sender,String url, List<NameValuePair> params)
			throws UnsupportedEncodingException {

		initHttpSite(sender);
		String ResultContent = null;
		httpSite = svrSite;
		ResultContent = YxdHttp.httpPost(String.format(url, httpSite), params,
				"GB2312");
		if (ResultContent == null || ResultContent.length() == 0) {
			httpSite = GetCheckURL(sIndex + 1);
			if (httpSite == null || httpSite.length() == 0) {
				sender.ResponseError("网络连接不可用");
				return null;
			}
			ResultContent = YxdHttp.httpPost(String.format(url, httpSite),
					params, "GB2312");
		}
		return ResultContent;
	}

	protected static byte[] get(PtRequestObj sender,String url) throws IOException {
		initHttpSite(sender);
		byte[] v = null;
		httpSite = svrSite;
		// If no login has succeeded, get falls back to the host at sIndex.
		if (httpSite == null && sIndex > -1 && sIndex < SvrURLs.length)
			httpSite = SvrURLs[sIndex];
		// The URL-encoded username fills the second %s; URLs with only one slot ignore it.
		String user = URLEncoder.encode(ui_IdqMain.username, "GB2312");
		String s = (httpSite == null) ? url : String.format(url, httpSite, user);
		v = YxdHttp.HttpGetBytes(s);
		if (v == null || v.length == 0) {
			httpSite = GetCheckURL(sIndex + 1);
			if (httpSite == null || httpSite.length() == 0) {
				sender.ResponseError("网络连接不可用");
				return null;
			}
			v = YxdHttp.HttpGetBytes(String.format(url, httpSite, user));
		}
		return v;
	}

	public static String getXMLString(byte[] data) throws UnsupportedEncodingException {
		String s=new String(data);
		if(s!=null){
			// The bytes are first decoded with the default charset only to locate "encoding="; pif
			// must be above 0, so a declaration at position 0 is ignored.
			int pif=s.toLowerCase().indexOf("encoding=");
			if(pif>0){
				// Skipping 10 characters passes over encoding and its opening double quote: for
				// encoding="GB2312" the value read up to the next double quote is GB2312, and an
				// unsupported name throws UnsupportedEncodingException.
				String ss=s.substring(pif+10);
				pif=ss.indexOf("\"");
				ss=ss.substring(0,pif);
				s=new String(data,ss);
			}
		}
		return s;
	}
}
