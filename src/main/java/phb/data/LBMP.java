/*
 * Holds the data model for a vehicle-tracking client. Car records are read from server or cache
 * JSON, and the user's own cars are kept in a list persisted as Base64-wrapped JSON. Own cars and
 * shared friend entries expose one location interface, and a request fetches a GPS track and
 * parses it into CarItem points. CalcCarState derives a CarState from a CarRec's expiry, last
 * report and speed limit, and CarRec's text, icon and colour helpers switch on the stored
 * carState. The static MyCars list is built when LBMP is initialised, which reads the cache file
 * at once; most CarsList mutators and searches lock Common.syncLock.
 */
package phb.data;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.PtExecBase;
import nortador.frame.base.CacheManage;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.cethet.MsgRequestType;
import nortador.frame.common.Base64;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.config.CarData;

/**
 * 数据定义类
 *
 */
@SuppressWarnings("unused")
final public class LBMP {
	/**
	 * Registration state codes; there is no constant for 0 or 2, so compare against these names
	 * rather than testing ranges.
	 */
	final static public class LbmpState {
		public static final int lssUnknown		= -2;		//未知
		public static final int lssUnreged		= -1; 		// 未注册
		public static final int lssPending		= 1; 		// 审核中
		public static final int lssReged		= 3; 		// 已注册
		public static final int lssNotSupported	= 4;		//对方不支持
	}

	/**
	 * Because the constructor calls Load, creating an instance reads the cache file straight away.
	 */
	public static final class CarsList {
		/**
		 * Appended to CacheManage.getCachePath(); Load and Save build the same full path.
		 */
		final static private String filename = "mycars.data";
		public long lastUpdate = 0;
		public List<LbmpCarItem> items;

		public CarsList() {
			Load();
		}

		/**
		 * Init runs first because items is still null the first time the constructor reaches here
		 * through Load.
		 */
		public void clear() {
			Init();
			items.clear();
		}

		private void Init() {
			if (items == null)
				items = new ArrayList<LbmpCarItem>();
		}

		/**
		 * Clearing first makes a reload replace the list instead of appending to it. The file
		 * holds Base64 of a JSON object with "lastupdate" and "items". A missing or empty file
		 * leaves an empty list and lastUpdate untouched. A parse failure is printed and swallowed,
		 * keeping any items already added.
		 */
		public void Load() {
			clear();
			String data = MCommon.LoadFile(CacheManage.getCachePath() + filename);
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(Base64.Base64ToStr(data));
					lastUpdate = json.getLongValue("lastupdate");
					JSONArray ja = json.getJSONArray("items");
					if (ja != null) {
						for (int i = 0; i < ja.size(); i++) {
							LbmpCarItem item = new LbmpCarItem();
							// Passing getEx and getall as true reads both the basic and extended
							// fields, matching what saveToJson may have written.
							item.loadFromJson(ja.getJSONObject(i), true, true);
							items.add(item);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Writes the same shape that Load reads. The loop runs under Common.syncLock so add and
		 * remove cannot change the list mid-serialisation. Any exception is printed and ignored.
		 */
		public void Save() {
			try {
				JSONObject json = new JSONObject();
				json.put("lastupdate", lastUpdate);
				JSONArray v = new JSONArray();
				synchronized (Common.syncLock) {
					for (int i = 0; i < items.size(); i++) {
						JSONObject item = new JSONObject();
						items.get(i).saveToJson(item);
						v.add(item);
					}
				}
				json.put("items", v);
				String data = json.toJSONString();
				MCommon.SaveFileFromString(CacheManage.getCachePath() + filename, Base64.StrToBase64(data));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A null item is ignored.
		 */
		public void add(LbmpCarItem item) {
			if (item != null) {
				synchronized (Common.syncLock) {
					items.add(item);
				}
			}
		}

		/**
		 * An index outside 0..size-1 is silently ignored.
		 */
		public void remove(int index) {
			synchronized (Common.syncLock) {
				if ((index >= 0) && (index < items.size())) {
					items.remove(index);
				}
			}
		}

		public int size() {
			return items == null ? 0 : items.size();
		}

		/**
		 * There is no bounds check here, unlike remove; an out-of-range position throws from
		 * List.get.
		 */
		public LbmpCarItem get(int position) {
			return items == null ? null : items.get(position);
		}

		/**
		 * Only items with bindUID above 0 are compared, and bindUser is matched
		 * case-insensitively. Returns the first matching index, or -1 for an empty name or no
		 * match.
		 */
		public int findBindUser(String username) {
			if (!TextUtils.isEmpty(username) && (items != null)) {
				synchronized (Common.syncLock) {
					for (int i = 0; i < items.size(); i++) {
						LbmpCarItem item = items.get(i);
						if (item != null) {
							if (item.isBindUser()) {
								if (item.bindUser.equalsIgnoreCase(username)) {
									return i;
								}
							}
						}
					}
				}
			}

			return -1;
		}

		/**
		 * Matches by reference, not equals, so a clone of a listed item returns -1.
		 */
		public int indexOf(LbmpCarItem item) {
			if ((items == null) || (item == null))
				return -1;

			synchronized (Common.syncLock) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i) == item) {
						return i;
					}
				}

				return -1;
			}
		}

		/**
		 * Returns the index of the first item with this id, or -1.
		 */
		public int indexOf(int id) {
			if ((items == null) || (items.size() == 0))
				return -1;

			synchronized (Common.syncLock) {
				for (int i = 0; i < items.size(); i++) {
					LbmpCarItem item = items.get(i);
					if (item != null) {
						if (item.id == id) {
							return i;
						}
					}
				}

				return -1;
			}
		}

		/**
		 * A null or empty devno returns -1 without scanning; the comparison is case-sensitive.
		 */
		public int indexOfDevNo(String devno) {
			if ((items == null) || (items.size() == 0) || (devno == null) || (devno.length() == 0))
				return -1;

			synchronized (Common.syncLock) {
				for (int i = 0; i < items.size(); i++) {
					LbmpCarItem item = items.get(i);
					if (item != null) {
						if (devno.equals(item.devno)) {
							return i;
						}
					}
				}

				return -1;
			}
		}
	}

	/**
	 * Wraps a status word whose single bits are read as flags.
	 */
	public static final class OEMStatus implements Cloneable {
		public int value = 0;

		public OEMStatus() {
		}

		public OEMStatus(int value) {
			this.value = value;
		}

		/**
		 * Tests one bit; for value 16, GetValue(4) is true because 1 << 4 is 16.
		 */
		private boolean GetValue(int index) {
			int f = 1 << index;
			return ((value & f) == f);
		}

		public boolean isEmptyState() {
			return GetValue(4);
		}

		public boolean isOffOil() {
			return GetValue(10);
		}

		public boolean isCircuitBreak() {
			return GetValue(11);
		}

		public boolean isCarDoorClose() {
			return GetValue(12);
		}

		public boolean isOffOiling() {
			return GetValue(28);
		}

		public boolean isOnOiling() {
			return GetValue(29);
		}

		/**
		 * Bit 31 is the sign bit, so this is true exactly when value is negative.
		 */
		public boolean isBSOnline() {
			return GetValue(31);
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Lets map and list code treat own cars and shared friend entries the same way.
	 */
	public interface LbmpLbsInterface
	{
		public int getId();

		public String getPhone();

		public int getState();

		public int getCity();
		public void setCity(int v);

		public double getLat();
		public void setLat(double v);

		public double getLng();
		public void setLng(double v);

		public long getLbsTime();
		public void setLbsTime(long v);

		public String getPosition();
		public void setPosition(String v);

		public void setState(int v);
		public String getDevNo();
		public String getTitle();
	}

	/**
	 * Stores state, coordinates, lbstime and city for subclasses, which decide how city, position,
	 * phone and title are exposed.
	 */
	public static abstract class LbmpLbsItem implements LbmpLbsInterface, Serializable, Cloneable{
		private static final long serialVersionUID = 1L;
		public int state;

		@Override
		public int getState() {
			return state;
		}

		@Override
		public void setState(int v) {
			state = v;
		}

		public double lat;

		@Override
		public double getLat() {
			return lat;
		}

		public double lng;

		@Override
		public double getLng() {
			return lng;
		}

		public long lbstime;

		@Override
		public long getLbsTime() {
			return lbstime;
		}

		@Override
		public void setLat(double v) {
			lat = v;
		}

		@Override
		public void setLng(double v) {
			lng = v;
		}

		@Override
		public void setLbsTime(long v) {
			lbstime = v;
		}

		/**
		 * Kept here although getCity and setCity are abstract; LbmpCarItem maps them onto this
		 * field.
		 */
		public int city;

		@Override
		abstract public int getCity();

		@Override
		abstract public void setCity(int v);

		@Override
		abstract public String getPosition();

		@Override
		abstract public void setPosition(String v);

		@Override
		abstract public String getPhone();

		@Override
		abstract public String getDevNo();

		@Override
		abstract public int getId();

		@Override
		abstract public String getTitle();

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public static class LbmpCarItem extends LbmpLbsItem implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		public int id = 0;

		public String devno;
		public String bindUser;
		public int bindUID = 0;
		public int bindIcon = 0;
		public String carNumber; //车牌
		public String carType; //车型
		public double length; //车长
		public double tonnage; //吨位
		public String driver; //司机
		public String driverPhone; //司机电话
		public String remark; //备注
		public String driverTel;
		public String path;
		public String line;
		public String fdjh; // 发动机号
		public String yyzs; // 营运证书
		public long addtime = 0;
		public int tag;
		public int distance;
		public double speeding = 0;
		public OEMStatus oemstatus = null;
		public boolean share;
		public String position = null;
		public long gpsTime = 0;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getPhone() {
			return driverPhone;
		}

		@Override
		public int getCity() {
			return city;
		}

		@Override
		public void setCity(int v) {
			city = v;
		}

		@Override
		public String getPosition() {
			return position;
		}

		@Override
		public void setPosition(String v) {
			position = v;
		}

		@Override
		public String getDevNo() {
			return devno;
		}

		@Override
		public String getTitle() {
			return carNumber;
		}

		/**
		 * addtime is set only when the extended fields are read (key "time"), so 0 means the
		 * extended details have not been loaded yet; saveToJson relies on this too.
		 */
		public boolean needGetEx() {
			return addtime == 0;
		}

		public boolean isBindUser() {
			return bindUID > 0;
		}

		/**
		 * Computed once on first use; a later change to carType is not reflected, and clone copies
		 * the cached value along with the flag.
		 */
		private boolean isInitCarType = false;
		private String viewCarType = "";

		public String getViewCarType() {
			if (!isInitCarType) {
				viewCarType = Common.getViewCarType(carType);
				isInitCarType = true;
			}

			return viewCarType;
		}

		/**
		 * This form never loads both groups: false reads only the basic fields, true only the
		 * extended ones.
		 */
		public void loadFromJson(JSONObject json, boolean getEx) {
			loadFromJson(json, getEx, false);
		}

		/**
		 * getall loads both groups; otherwise getEx selects one. Keys that are missing give 0,
		 * false or null through the fastjson getters, and a missing date leaves the time at 0.
		 */
		public void loadFromJson(JSONObject json, boolean getEx, boolean getall) {
			if (json != null) {
				if (!getEx || getall) {
					id = json.getIntValue("id");
					share = json.getBooleanValue("public");
					state = json.getIntValue("state");
					city = json.getIntValue("city");
					lat = json.getDoubleValue("lat");
					lng = json.getDoubleValue("lng");
					position = json.getString("addr");
					Date d = json.getDate("lbstime");
					lbstime = d != null ? d.getTime() : 0;
					devno = json.getString("devno");
					bindUser = json.getString("dname");
					bindUID = json.getIntValue("duid");
					bindIcon = json.getIntValue("dicon");
					carNumber = json.getString("carno");
					carType = json.getString("ctype");
					length = json.getDoubleValue("length");
					tonnage = json.getDoubleValue("dw");
					driver = json.getString("driver");
					driverPhone = json.getString("dphone");
					driverTel = json.getString("dtel");
					path = json.getString("path");
					line = json.getString("line");
				}

				if (getEx || getall) {
					fdjh = json.getString("sno");
					yyzs = json.getString("yyzs");
					remark = json.getString("remark");
					Date d = json.getDate("time");
					addtime = d != null ? d.getTime() : 0;
				}
			}
		}

		/**
		 * Basic fields are always written; the extended group only when addtime is non-zero.
		 * Position ("addr"), speeding, oemstatus and gpsTime are not written, so they are empty
		 * after a cache reload.
		 */
		public void saveToJson(JSONObject json) {
			if (json != null) {
				json.put("id", id);
				json.put("dname", bindUser);
				json.put("duid", bindUID);
				json.put("dicon", bindIcon);
				json.put("carno", carNumber);
				json.put("line", line);
				json.put("path", path);
				json.put("driver", driver);
				json.put("dphone", driverPhone);
				json.put("dtel", driverTel);
				json.put("length", length);
				json.put("dw", tonnage);
				json.put("ctype", carType);
				json.put("state", state);
				json.put("public", share);
				json.put("lat", lat);
				json.put("lng", lng);
				json.put("city", city);
				json.put("devno", devno);
				json.put("lbstime", DateFormat.format("yyyy-MM-dd kk:mm:ss", lbstime));
				if (!needGetEx()) {
					json.put("sno", fdjh);
					json.put("yyzs", yyzs);
					json.put("remark", remark);
					json.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", addtime));
				}
			}
		}

		/**
		 * Returns "" for 0. If cmpTimeDay holds for lbstime and now, only the time is shown;
		 * otherwise, if cmpTimeYear holds, month, day and time are shown; otherwise only the full
		 * date.
		 */
		public CharSequence getLbsTimeView() {
			return lbstime == 0
					? ""
					: DateHelper.cmpTimeDay(lbstime, System.currentTimeMillis())
					? DateFormat.format("kk:mm", lbstime)
					: DateHelper.cmpTimeYear(lbstime, System.currentTimeMillis())
					? DateFormat.format("M-d kk:mm", lbstime)
					: DateFormat.format("yyyy-M-d", lbstime);
		}

		/**
		 * Parsed from the path string by CarData on each call.
		 */
		public List<CarData.LineItem> getLines() {
			return CarData.getLines(this.path);
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Adapts a friend entry to the location interface. id and state are fixed at 1 and city at 0,
	 * and setCity and setState discard their value.
	 */
	public static class LbmpShareCarItem extends PtFirendListBase.FriendItem implements LbmpLbsInterface {
		public long lbstime;
		public int lbscity;
		public String lbscityName;
		public String position;
		public int usertype;

		@Override
		public int getId() {
			return 1;
		}

		@Override
		public String getPhone() {
			// Joins name, phone and tel with commas and lets MCommon.pickPhone choose the number.
			return MCommon.pickPhone(name + "," + phone + "," + tel, true);
		}

		@Override
		public int getCity() {
			return 0;
		}

		@Override
		public void setCity(int v) {
		}

		@Override
		public String getPosition() {
			return position;
		}

		@Override
		public void setPosition(String v) {
			position = v;
		}

		/**
		 * Returns the user name, so lookups keyed by device number identify shared entries by user
		 * name.
		 */
		@Override
		public String getDevNo() {
			return name;
		}

		@Override
		public int getState() {
			return 1;
		}

		@Override
		public void setState(int v) {
		}

		@Override
		public double getLat() {
			return lat;
		}

		@Override
		public double getLng() {
			return lng;
		}

		@Override
		public long getLbsTime() {
			return lbstime;
		}

		@Override
		public void setLat(double v) {
			lat = v;
		}

		@Override
		public void setLng(double v) {
			lng = v;
		}

		@Override
		public void setLbsTime(long v) {
			lbstime = v;
		}

		/**
		 * Filled on the first getTitle call; later changes to realName or corpName are not
		 * reflected.
		 */
		private String viewTitle = null;

		/**
		 * Prefers realName, then corpName, then the formatted user name.
		 */
		private String getViewTitle() {
			if (!TextUtils.isEmpty(realName)) {
				return realName;
			}

			if (!TextUtils.isEmpty(corpName)) {
				return corpName;
			}

			return Common.getViewUserName(name);
		}

		@Override
		public String getTitle() {
			if (viewTitle == null) {
				viewTitle = getViewTitle();
			}

			return viewTitle;
		}

		public CharSequence getLbsTimeView() {
			return lbstime == 0
					? ""
					: DateHelper.cmpTimeDay(lbstime, System.currentTimeMillis())
					? DateFormat.format("kk:mm", lbstime)
					: DateHelper.cmpTimeYear(lbstime, System.currentTimeMillis())
					? DateFormat.format("M-d kk:mm", lbstime)
					: DateFormat.format("yyyy-M-d", lbstime);
		}

		/**
		 * Here city holds a name resolved by YDTCity, while lbscity holds the numeric location
		 * code. lbscityName is resolved only for codes above 0.
		 */
		public void loadFromJson(JSONObject json) {
			if (json != null) {
				name = json.getString("uname");
				icon = json.getIntValue("icon");
				usertype = json.getIntValue("utype");
				level = json.getIntValue("level");
				lbscity = json.getIntValue("lbscity");
				city = YDTCity.getCityName(json.getIntValue("city"));
				if (lbscity > 0)
					lbscityName = YDTCity.getCityAddres(lbscity, null);
				else
					lbscityName = null;
				corpName = json.getString("corp");
				realName = json.getString("name");
				phone = json.getString("phone");
				tel = json.getString("tel");
				path = json.getString("path");
				line = json.getString("line");
				carLength = json.getDoubleValue("carlen");
				carTonnage = json.getDoubleValue("cardw");
				carNo = json.getString("carno");
				empty = json.getBooleanValue("empty");
				carType = json.getString("cartype");
				lat = json.getDoubleValue("lat");
				lng = json.getDoubleValue("lng");
				lbscity = json.getIntValue("lbscity");
				distance = json.getIntValue("distance");
				// When "time" is missing, getDate yields null and getTime throws; the catch turns
				// that, or an unparseable date, into 0.
				try {
					Date v = json.getDate("time");
					lbstime = v.getTime();
				} catch (Exception e) {
					lbstime = 0;
				}
			}
		}
	}

	/**
	 * 车辆状态
	 */
	public enum CarState {
		cs_SvrTimeout,		//服务过期
		cs_Offline,			//离线
		cs_BSOnline,		//基站在线
		cs_Stop,			//静止
		cs_Normal,			//行驶
		cs_OverSpeed		//超速
	}

	/**
	 * 用户车辆位置
	 *
	 */
	public static class CarItem implements Cloneable {
		public double speeding; 		//当前速度
		public byte oil; 				//当前油量
		protected String city; 				//所在城市
		public long reportTime; 		//GPS上传时间或定位时间
		public int altitude;			//海拔米
		/**
		 *  车头方向 以正北方为起点，顺时针旋转。
		 0：正北，90：正东，180：正南，270：正西
		 取值范围：0~359
		 */
		public short heading;
		/**
		 * Created by both parameterised constructors; it stays null with the no-argument one.
		 */
		public LatLng pt;
		/**
		 * Left null by the six-argument constructor; CalcCarState checks for null before reading
		 * it.
		 */
		public OEMStatus status;

		public CarItem() {
		}

		public CarItem(long reportTime, double lat, double lng, short heading,
				double speeding, byte oil) {
			super();
			this.reportTime = reportTime;
			this.pt = new LatLng(lat, lng);
			this.heading = heading;
			this.speeding = speeding;
			this.oil = oil;
			this.city = null;
		}

		public CarItem(long reportTime, double lat, double lng, short heading,
				double speeding, byte oil, int status) {
			super();
			this.reportTime = reportTime;
			this.pt = new LatLng(lat, lng);
			this.heading = heading;
			this.speeding = speeding;
			this.oil = oil;
			this.status = new OEMStatus(status);
			this.city = null;
		}

		/**
		 * A value of 0 or below gives "", otherwise a percentage, e.g. 60 gives "油量:60%".
		 */
		public String getOilStr() {
			return oil > 0 ? "油量:" + oil + "%" : "";
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * 车辆辅助资料
	 *
	 */
	public static class CarMoreRec implements Cloneable {
		public String length;
		public String tonnage; // 重量
		public String path; // 路线
		public String sim; // sim卡
		public String fdjh; // 发动机号
		public String linkman; // 联系人
		public String linktel; // 联系人电话
		public String linkaddr; // 联系人地址
		public String driveraddr; // 司机地址
		public String remark; // 备注

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public static class OverCarItem implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String carKey;
		public String carNumber;
		public String carType;
		public int carState;
		public int tag;
		public String driver;
		public String driverTel;
		public String userCompany;
		public double latitude;
		public double longitude;
		public int cityCode;
		public String cityName;
		public String address;
		public int distance;
		public byte dataSrc;

		/**
		 * Prefers driver, then company, and returns null when both are empty.
		 */
		public String getTitleStr() {
			if (!TextUtils.isEmpty(driver)) {
				return driver;
			}

			if (!TextUtils.isEmpty(userCompany)) {
				return userCompany;
			}

			return null;
		}

		public void setAddres(String value) {
			address = value;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * The caller must set list before sending; the parsed points are written into it.
	 */
	public static class PtExecGpsGetDatasForMobile extends PtExecBase.PtSessionRequest {
		public String carkey;
		public long startDate;
		public long endDate;
		public int offsetMode;
		public List<CarItem> list;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_Car_GetDatasForMobile.getIndex();
			// Sends four CRLF-separated lines: carkey, the formatted start and end times, and
			// offsetMode as an integer.
			request.RequestParam = String.format("%s\r\n%s\r\n%s\r\n%d", carkey,
					DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate),
					DateFormat.format("yyyy-MM-dd kk:mm:ss", endDate), offsetMode);
		}

		/**
		 * Records are separated by ";" and fields by ",". A record needs exactly six fields:
		 * latitude, longitude, heading, speed, oil and time. Records with a wrong field count, a
		 * negative coordinate or a parse failure are skipped; for example an oil field of 200
		 * overflows Byte.valueOf and is dropped.
		 */
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK && (list != null)) {
				list.clear();
				// 每条记录: 纬度,经度,方向,速度,油量,时间
				String[] s = response.ResultContent.split(";");
				for (int i = 0; i < s.length; i++) {
					String[] items = s[i].split(",");
					if (items.length == 6) {
						try {
							double lat = Double.valueOf(items[0]);
							double lng = Double.valueOf(items[1]);
							if (!(lat < 0) && !(lng < 0)) {
								list.add(new CarItem(DateHelper.StrToDateLong(items[5], "yyyy-MM-dd kk:mm:ss"),
										lat, lng, Short.valueOf(items[2]).shortValue(),
										Double.valueOf(items[3]).doubleValue(), Byte.valueOf(items[4]).byteValue()));
							}
						} catch (Exception e) {
							continue;
						}
					}
				}
				return;
			}

			// A failed response clears the list so that earlier points are not shown as if they
			// were current.
			if (list != null)
				list.clear();
		}
	}

	/**
	 * Twenty labels indexed by the interval tables in getDirectionStr.
	 */
	final static public String[] carDirectionList = {
			"正北向",
			"北向",
			"东北向偏北",
			"东北向",
			"东北向偏东",
			"正东向",
			"东向",
			"东南向偏东",
			"东南向",
			"东南向偏南",
			"正南向",
			"南向",
			"西南向偏南",
			"西南向",
			"西南向偏西",
			"正西向",
			"西向",
			"西北向偏西",
			"西北向",
			"西北向偏北"
	};

	final static public String[] CARTYPE = {
		"平板", "高栏", "厢式", "罐式", "高低板", "保温冷藏", "危险品", "半挂", "减震", "棚式", "其他"
	};

	final static public String[] CARTYPEEX = {
			"平板车",
			"高栏车",
			"厢式车",
			"罐式车",
			"高低板车",
			"保温车",
			"冷藏车",
			"危险品车",
			"半挂车",
			"挂车",
			"减震车",
			"棚式车",
			"半封闭车",
			"全封闭车",
			"前四后六",
			"前四后四",
			"前四后八",
			"后八轮",
			"二拖三",
			"二拖四",
			"集装箱",
			"高栏单桥",
			"高栏双桥",
			"棉被车",
			"自卸车",
			"敞车",
			"工程车",
			"笼子车",
			"起重车",
			"油罐车",
			"特种车",
			"大货车",
			"小货车",
			"邮政车",
			"消防车",
			"其它"
	};

	final static public String[] CARTONNAGE = {
		"微型(1.8吨以下)", "轻型(1.8~6吨)", "中型(6~14吨)", "重型(14吨以上)", "超重型(30吨以上)"
	};

	final static public String[] CARLENGTH = {
			"3米",
			"4.2米",
			"4.5米",
			"5米",
			"6.2米",
			"6.3米",
			"6.8米",
			"7.2米",
			"7.5米",
			"7.7米",
			"7.8米",
			"8米",
			"8.2米",
			"8.4米",
			"8.6米",
			"8.7米",
			"9.6米",
			"10米",
			"10.2米",
			"11.7米",
			"12米",
			"12.5米",
			"13米",
			"13.5米",
			"14米",
			"15米",
			"16米",
			"17米",
			"17.5米",
			"18米",
			"其他"
	};

	final static public String[] GCTYPE = {
			"不限",
			"半封闭",
			"半挂",
			"平板",
			"高栏",
			"高低板",
			"保温",
			"冷藏",
			"单车",
			"低板",
			"二拖三",
			"二拖四",
			"高栏单桥",
			"高栏双桥",
			"工程车",
			"后八轮",
			"集装箱",
			"零担",
			"笼子",
			"平板拖",
			"普通",
			"起重",
			"前四后八",
			"全封闭",
			"斯太尔",
			"特种",
			"危险",
			"小车",
			"邮政",
			"油罐",
			"自卸",
			"自由厢板",
			"减震"
	};

	final static public String[] SSCARGO = {
			"普货",
			"整车",
			"零担",
			"重货",
			"抛货",
			"轻货",
			"泡货",
			"钢材",
			"设备",
			"树苗",
			"化工",
			"焦炭",
			"煤炭",
			"铸件",
			"配件",
			"化肥",
			"木板",
			"木材",
			"竹杆",
			"玻璃",
			"蔬菜",
			"粮食",
			"水果",
			"饮料",
			"食品",
			"铁粉",
			"饲料",
			"挖机",
			"冻品",
			"建材",
			"原料",
			"矿产",
			"面粉",
			"危险品",
			"收割机",
			"牲畜",
			"服装",
			"电器",
			"医药",
			"瓜子",
			"洋葱"
	};

	final static public String[] SSCAR = {
			"货车",
			"半挂",
			"挂车",
			"13米车",
			"9.6米车",
			"8.6米车",
			"6.8米车",
			"4.2米车",
			"17.5米车",
			"12.5米车",
			"高栏",
			"平板",
			"前四后六",
			"前四后八",
			"前四后四",
			"后八轮",
			"集装箱",
			"双桥车",
			"单桥车",
			"冷藏车",
			"保温车",
			"棉被车",
			"自卸车",
			"敞车",
			"厢式车",
			"大货车",
			"小货车",
			"工程车",
			"笼子",
			"起重",
			"全封闭",
			"油罐",
			"低板",
			"单车"
	};

	final static public String[] SUNIT = {
		"吨", "方", "件", "车", "张", "台", "公斤"
	};

	/**
	 * RADIUS, LEN and LOAD each end with "不限" (no limit) as their final choice.
	 */
	final static public String[] RADIUS = {
		"50公里", "100公里", "150公里", "200公里", "250公里", "不限"
	};

	final static public String[] LEN = {
		"4.2米", "6.8米", "8.6米", "9.6米", "12.5米", "13米", "17.5米", "不限" 
	};

	final static public String[] LOAD = {
		"5吨", "10吨", "15吨", "18吨", "20吨", "30吨", "40吨", "不限" 
	};

	/**
	 * Built during LBMP class initialisation, so the first access to LBMP reads the cache file.
	 */
	public static CarsList MyCars = new CarsList();

	/**
	 * The order of checks sets priority. Expiry comes first, and because isSvrTimeout also tests
	 * the stored carState, cs_SvrTimeout persists across recalculation. A missing location or a
	 * getDateSecond gap of 900 or more gives BSOnline when bit 31 is set, otherwise Offline. Next,
	 * speed under 5 or a gap of 120 or more gives Stop. Then a speed at or above a positive
	 * maxSpeed gives OverSpeed. For example, a gap of 60 with speed 80 and maxSpeed 80 gives
	 * OverSpeed, while a gap of 130 gives Stop.
	 */
	public static CarState CalcCarState(CarRec car,long svrTime) {
		if (car == null) return CarState.cs_Offline;

		if (car.isSvrTimeout(svrTime)) {
			return CarState.cs_SvrTimeout;
		}

		if ((car.location == null) || (DateHelper.getDateSecond(svrTime,car.location.reportTime) >= 900)) {
			if ((car.location != null) && (car.location.status != null) && car.location.status.isBSOnline()) {
				return CarState.cs_BSOnline;
			}

			return CarState.cs_Offline;
		}

		if (car.location.status != null) {
			if (car.location.status.isBSOnline()) {
				// A fresh report flagged BSOnline that has no positive coordinates is treated as
				// BSOnline rather than placed on the map.
				if ((car.location.pt != null) && (car.location.pt.latitude <= 0) && (car.location.pt.longitude <= 0)) {
					return CarState.cs_BSOnline;
				}
			}
		}

		if ((car.location.speeding < 5) || (DateHelper.getDateSecond(svrTime,car.location.reportTime) >= 120)) {
			return CarState.cs_Stop;
		}

		if ((car.maxSpeed > 0) && (car.location.speeding >= car.maxSpeed)) {
			return CarState.cs_OverSpeed;
		}

		return CarState.cs_Normal;
	}

	public static class CarRec implements Cloneable {
		public String carKey;
		public int puid;
		public int groupId;
		public int id;
		public String carNumber; // 车牌号
		public String carType; // 车型
		public int tag;
		public String driver; // 司机
		public String driverTel;
		public int speedTime; // 超速时间
		public int offlineTimeout;//离线超时
		public int minSpeed; // 最低速度
		public int maxSpeed; // 最高速度
		public int oilwear; // 参考耗油
		public int stopTimeout;//静止超时
		public Date createDate;

		public CarState carState;

		public int timeoutHours;
		public Date expirationDate;

		public double fuelTankCap;		//油箱容量
		public CarItem location;		//最后位置资料
		public CarMoreRec more;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Always null here.
		 */
		public String getTitle() {
			return null;
		}

		/**
		 * carState must be set first, because switching on a null enum throws
		 * NullPointerException. The "(空车)" suffix comes from status bit 4 and appears only for
		 * Stop, Normal and OverSpeed.
		 */
		public String getStateStr() {
			switch (carState) {
			case cs_SvrTimeout:
				return "服务过期";
			case cs_Offline:
				return "离线";
			case cs_BSOnline:
				return "基站在线";
			case cs_Stop:
				return getEmpty()?"静止 (空车)":"静止";
			case cs_Normal:
				return getEmpty()?"行驶 (空车)":"行驶";
			case cs_OverSpeed:
				return getEmpty()?"超速 (空车)":"超速";
			default:
				return "未知";
			}
		}

		/**
		 * With a tank capacity, litres are fuelTankCap times oil over 100: a capacity of 200 with
		 * oil 50 gives "油量:100.0升 (50%)". With a capacity but oil at 0 or below the result is "".
		 * Without a capacity it falls back to the bare percentage.
		 */
		public String getOilStr() {
			if (location != null) {
				if (fuelTankCap > 0) {
					if (location.oil > 0) {
						return "油量:"+String.valueOf(fuelTankCap *location.oil/100) + "升" + " (" + location.oil+"%)";
					}
				}
				else {
					return location.getOilStr();
				}
			}

			return "";
		}

		/**
		 * cs_Stop, and any other state not listed, falls to the default of 2; a null carState
		 * throws.
		 */
		public int getImg() {
			switch (carState) {
			case cs_SvrTimeout:
			case cs_Offline:
				return 1;
			case cs_BSOnline:
				return 8;
			case cs_Normal:
				return 3;
			case cs_OverSpeed:
				return 4;
			default:
				return 2;
			}
		}

		public int getColor() {
			switch (carState) {
			case cs_SvrTimeout:
				return Color.LTGRAY;
			case cs_Offline:
				return Color.GRAY;
			case cs_BSOnline:
				return Color.DKGRAY;
			case cs_Stop:
				return Color.BLACK;
			case cs_Normal:
				return Color.rgb(0, 128, 0);
			case cs_OverSpeed:
				return Color.RED;
			default:
				return Color.GRAY;
			}
		}

		/**
		 * Compares expiry with the device clock; the overload below uses a given server time.
		 */
		public boolean isSvrTimeout() {
			return (carState == CarState.cs_SvrTimeout)
					|| ((expirationDate != null) && (expirationDate.getTime() < System.currentTimeMillis()));
		}

		public boolean isSvrTimeout(long svrTime) {
			return (carState == CarState.cs_SvrTimeout)
					|| ((expirationDate != null) && (expirationDate.getTime() < svrTime));
		}

		/**
		 * Speed is reported only while the state is Normal or OverSpeed; otherwise it is 0.
		 */
		public double getSpeeding() {
			return (location != null)
					&& ((carState == CarState.cs_Normal) || (carState == CarState.cs_OverSpeed))
					? location.speeding : 0.0;
		}

		public boolean getEmpty() {
			return (location != null) && (location.status != null)
					&& location.status.isEmptyState();
		}

		/**
		 * Indices 0 and 1 wrap around north: they match when heading is at least qujian2[i] or at
		 * most qujian1[i]. Later indices match the closed range from qujian1 to qujian2. The
		 * ranges overlap, so the first match wins: 358 gives "正北向", 7 gives "北向", and 90 first
		 * matches index 5 (85 to 95), giving "正东向".
		 */
		public String getDirectionStr() {
			if (location != null) {
				int[] qujian1 = { 5, 10, 10, 30, 60, 85, 80, 100, 120, 150, 175, 170, 190, 210, 240, 265,
						260, 280, 300, 330 };
				int[] qujian2 = { 355, 350, 30, 60, 80, 95, 100, 120, 150, 170, 185, 190, 210, 240,
						260, 275, 280, 300, 330, 350 };
				for (int i = 0; i < qujian1.length; i++) {
					if (i <= 1) {
						if ((qujian2[i] <= location.heading) || (location.heading <= qujian1[i])) {
							return carDirectionList[i];
						}
					} else {
						if ((qujian1[i] <= location.heading) && (location.heading <= qujian2[i])) {
							return carDirectionList[i];
						}
					}
				}
			}

			return "未知";
		}

		/**
		 * Shows a "not filled in" placeholder instead of an empty value.
		 */
		public String getDriverTel() {
			return TextUtils.isEmpty(driverTel) ? "<未填写>" : driverTel;
		}

		public String getDriver() {
			return TextUtils.isEmpty(driver) ? "<未填写>" : driver;
		}

		public String getCarTypeStr() {
			return carType;
		}
	}

}
