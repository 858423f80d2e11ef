/*
 * Request classes for the car list, car details, car location, car state and shared-car lookups,
 * all built on PtExecBase.PtSessionRequest. Each class sets the request type and parameter in
 * SetRequestValue. It parses the reply in ProcResponse after calling super, which sets IsOK. The
 * car-list request reads and writes a cache file named carlistcachefile. Requests that return that
 * same key call deleteCacheFile(null, null) on success. getCityInfoFromStr cuts a city name out of
 * an address so that location replies can map it to a city code, falling back to the server's
 * "city" field.
 */
package phb.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import phb.data.LBMP.LbmpCarItem;
import phb.data.LBMP.LbmpLbsInterface;
import phb.data.LBMP.LbmpShareCarItem;
import nortador.citydata.CityManage;
import nortador.frame.PtExecBase;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.cethet.MsgRequestType;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.map.MapConfig;

public class PtLbmpManage {
	protected final static String carlistcachefile = "lbmpCarList.cache";
	protected final static String shareCarlistcachefile = "lbmpShareCarList.cache";

	public static class PtExecLbmpGetList extends PtExecBase.PtSessionRequest {

		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}

		@Override
		public boolean checkCacheTimeOut(String cachefile) {
			// The cache is stale when the file has no modification time (0) or when
			// DateHelper.cmpTimeHours returns false for now against that time.
			long time = getFileModifiedTime(cachefile);
			return time == 0
					|| !DateHelper.cmpTimeHours(System.currentTimeMillis(),
							time);
		}

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_GetList.getIndex();
			request.RequestParam = "";
		}

		public List<LbmpCarItem> list = null;

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// The same list object is reused: it is cleared and refilled on success, and cleared
			// on failure. A "count" below 1 leaves it empty but non-null. Null array entries are
			// skipped. A parse exception keeps whatever items were added before it.
			if (IsOK) {
				if (list == null)
					list = new ArrayList<LbmpCarItem>();
				else
					list.clear();
				if (!TextUtils.isEmpty(response.ResultContent)) {
					try {
						JSONObject js = JSONObject
								.parseObject(response.ResultContent);
						if (js.getIntValue("count") < 1)
							return;
						JSONArray ja = js.getJSONArray("list");
						if (ja != null) {
							LbmpCarItem item;
							JSONObject json;
							for (int i = 0; i < ja.size(); i++) {
								json = ja.getJSONObject(i);
								if (json != null) {
									item = new LbmpCarItem();
									item.loadFromJson(json, false);
									list.add(item);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (list != null)
				list.clear();
		}
	}

	public static class PtExecLbmpGetCarEx extends PtExecBase.PtSessionRequest {
		public LbmpCarItem item;
		public int flags = 0;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_GetEx.getIndex();
			// With flags 0 the parameter is the bare id, e.g. "15"; otherwise it is JSON such as
			// {"id":15,"flags":2}.
			if (flags == 0)
				request.RequestParam = String.valueOf(item.id);
			else
				request.RequestParam = String.format(
						"{\"id\":%d,\"flags\":%d}", item.id, flags);
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK && !TextUtils.isEmpty(response.ResultContent))
				try {
					JSONObject json = JSONObject
							.parseObject(response.ResultContent);
					item.loadFromJson(json, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Region names whose addresses carry no 省; getCityInfoFromStr strips them off the front.
	 */
	private static final String[] exCityName = { "内蒙古", "宁夏", "广西", "新疆", "西藏" };

	/**
	 * Returns the text up to and including 市 (or 县), minus any province prefix, or null when
	 * neither marker is found. Example: "广东省深圳市南山区" gives 市 at 5 and 省 at 2, so substring(3, 6) is
	 * "深圳市". Example: "北京市朝阳区" has no 省, 州 or region name, so exLen stays -1 and substring(0, 3)
	 * is "北京市".
	 */
	public static String getCityInfoFromStr(String addr) {
		String ret = null;
		int pos = addr.indexOf("市");
		if (pos < 0) {
			pos = addr.indexOf("县");
		} else {
			int pos1 = addr.indexOf("镇");
			if (pos1 > 0) {
				// When 市 directly precedes 镇, the 县 position is used instead.
				if (pos + 1 >= addr.indexOf("镇"))
					pos = addr.indexOf("县");
			}
		}
		if (pos < 0)
			return null;
		int sp = addr.indexOf("省");
		if (sp < 0) {
			// Without 省, a 州 that lies before 市 (and not directly before it) takes the
			// province-marker role.
			int pp = addr.indexOf("州");
			if (pp > sp && pp < pos - 1)
				sp = pp;
		}
		int exLen = -1;
		if (sp < 0) {
			for (int i = 0; i < exCityName.length; i++) {
				String s = exCityName[i];
				// Example: "新疆乌鲁木齐市" has 市 at 6. 新疆 is found at 0, so the string becomes "乌鲁木齐市"
				// with pos 5 and exLen 0, and substring(0, 5) returns "乌鲁木齐市".
				int pos1 = addr.indexOf(s);
				exLen = pos1;
				if (pos1 >= 0) {
					if (pos - s.length() > 1) {
						addr = addr.substring(s.length() + pos1);
						pos = pos - s.length() + 1;
					} else
						exLen = 0;
					int iPos = addr.indexOf("(");
					if (iPos < pos - s.length()) {
						if (iPos >= 0) {
							addr = addr.substring(iPos + 1);
							exLen += iPos;
						}
					}
					break;
				}
			}
			// 1 marks the autonomous-region case handled below
			sp = 1;
		} else {
			int pp = addr.indexOf("州", sp);
			if (pp > sp && pp < pos - 1)
				sp = pp;
		}
		if (sp > 0 && sp < pos) {
			if (sp == 1)
				addr = addr.substring(0, pos - exLen);
			else
				addr = addr.substring(sp + 1, pos + 1);
			addr = addr.replace("(", "");
			ret = addr;
		}
		return ret;
	}

	protected static class PtExecLbsRequestObj extends
			PtExecBase.PtSessionRequest {
		/**
		 * Must be set before the request is built; its id, phone and device number form the
		 * parameter that every subclass sends.
		 */
		public LbmpLbsInterface item = null;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			JSONObject json = new JSONObject();
			json.put("id", item.getId());
			json.put("phone", item.getPhone());
			json.put("devno", item.getDevNo());
			request.RequestParam = json.toJSONString();
		}

		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK)
				deleteCacheFile(null, null);
		}
	}

	/**
	 * 获取定位信息
	 * 
	 */
	public static class PtExecLbmpMapLoc extends PtExecLbsRequestObj {
		public int locatePoint = 0;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_SvrMapLoc
					.getIndex();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// A reply without "lbstime" throws on getTime() and is caught, so lat and lng are
			// already updated but the time, position and city are not. The city code comes from
			// the parsed address first, e.g. "深圳市", and falls back to the reply's "city" when the
			// lookup gives 0.
			if (IsOK) try {
				JSONObject json = JSONObject
						.parseObject(response.ResultContent);
				item.setLat(json.getDoubleValue("lat"));
				item.setLng(json.getDoubleValue("lng"));
				item.setLbsTime(json.getDate("lbstime").getTime());
				item.setPosition(json.getString("addr"));
				String addr;
				int city = 0;
				addr = json.getString("addr");
				if (!TextUtils.isEmpty(addr)) {
					addr = getCityInfoFromStr(addr);
					city = CityManage.getCityCode(addr);
				}
				if (city == 0)
					city = json.getIntValue("city");
				item.setCity(city);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取定位信息
	 * 
	 */
	public static class PtExecLbmpPhoneLbs extends PtExecLbsRequestObj {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_SvrGpsLoc
					.getIndex();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK) {
				try {
					JSONObject json = JSONObject
							.parseObject(response.ResultContent);
					item.setLat(json.getDoubleValue("lat"));
					item.setLng(json.getDoubleValue("lng"));
					item.setLbsTime(json.getDate("lbstime").getTime());
					item.setPosition(json.getString("addr"));
					String addr;
					int city = 0;
					// Same parsing as the map-location request, but the address is read back
					// through item.getPosition().
					addr = item.getPosition();
					if (!TextUtils.isEmpty(addr)) {
						addr = getCityInfoFromStr(addr);
						city = CityManage.getCityCode(addr);
					}
					if (city == 0)
						city = json.getIntValue("city");
					item.setCity(city);
					// The exact class comparison means subclasses of LbmpCarItem do not receive
					// devno and tag.
					if (item.getClass() == LbmpCarItem.class) {
						((LbmpCarItem) item).devno = json.getString("devno");
						((LbmpCarItem) item).tag = json.getIntValue("lbstype");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 定位打开
	 * 
	 */
	public static class PtExecLbmpOpenLoc extends PtExecLbsRequestObj {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_SvrReg.getIndex();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK && item.getClass() == LbmpCarItem.class) {
				// The car-list cache is deleted only when the car was not already in state 3;
				// state 3 is then set locally either way.
				if (((LbmpCarItem) item).state != 3)
					deleteCacheFile(null, null);
				((LbmpCarItem) item).state = 3;
			}
		}
	}

	/**
	 * 获取定位信息
	 * 
	 */
	public static class PtExecLbmpGetState extends PtExecLbsRequestObj {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_SvrGetState
					.getIndex();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK) {
				try {
					JSONObject json = JSONObject
							.parseObject(response.ResultContent);
					item.setLat(json.getDoubleValue("lat"));
					item.setLng(json.getDoubleValue("lng"));
					item.setLbsTime(json.getDate("lbstime").getTime());
					// Unlike the location requests, the city is taken straight from the reply
					// without parsing the address.
					item.setCity(json.getIntValue("city"));
					if (item.getClass() == LbmpCarItem.class)
						((LbmpCarItem) item).state = json.getIntValue("state");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}
	}

	public static class PtExecLbmpAddCar extends PtExecBase.PtSessionRequest {
		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}

		public LbmpCarItem item;
		public String cetUser;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_Add.getIndex();
			JSONObject json = new JSONObject();
			// With no item but a CET user name, the car is added by user name, and the nick is the
			// logged-in user's real name. Otherwise the item itself is serialized.
			if (item == null && !TextUtils.isEmpty(cetUser)) {
				json.put("user", cetUser);
				json.put("nick", PtUser.User.getRealName());
			} else
				item.saveToJson(json);
			request.RequestParam = json.toJSONString();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK) {
				// A new car (id 0) takes its id from the reply text; a non-numeric reply gives 0.
				if (item != null && item.id == 0) {
					item.id = MCommon.strToInt(response.ResultContent, 0);
				}
				deleteCacheFile(null, null);
			}
		}
	}

	public static class PtExecLbmpUpdateCar extends PtExecLbmpAddCar {
		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK)
				deleteCacheFile(null, null);
		}

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			// Overwrites the add type set by the parent, so the update sends the same parameter as
			// an add.
			request.RequestType = MsgRequestType.cs_LBMP_Car_Update.getIndex();
		}
	}

	public static class PtExecLbmpDeleteCar extends PtExecBase.PtSessionRequest {

		@Override
		public String getCacheKey(MsgRequest req) {
			return carlistcachefile;
		}

		public int carid;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_Car_Delete.getIndex();
			// The car id is sent as a plain decimal string.
			request.RequestParam = String.valueOf(carid);
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK)
				deleteCacheFile(null, null);
		}
	}

	public static class PtExecGpsGetLastDatas extends
			PtExecBase.PtSessionRequest {
		public String carkey;
		public String user;
		public String phone;
		public int id;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_Car_GetLastData.getIndex();
			// Sends user, phone and the car keys, with "gt" fixed at 1.
			JSONObject json = new JSONObject();
			json.put("user", user);
			json.put("phone", phone);
			json.put("keys", carkey);
			json.put("gt", 1);
			request.RequestParam = json.toJSONString();
		}
	}

	public static class PtExecLbmpGetShareCars extends
			PtExecBase.PtSessionRequest {

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_LBMP_GetShareCar.getIndex();
			// When a filter is set, that object itself receives "s", "scity" and "ver", so the
			// keys persist on it across calls. "s" is the number of items already in data, which
			// must therefore be non-null.
			JSONObject json = filter;
			if(json == null)
				json = new JSONObject();
			json.put("s", data.size());
			json.put("scity", CityManage.getCityCode(MapConfig.city));
			json.put("ver", 3);
			request.RequestParam = json.toJSONString();
		}

		public List<LbmpShareCarItem> data;
		public List<LbmpShareCarItem> newget = new ArrayList<>();
		public JSONObject filter = null;
		public int maxCount = 0;

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// New items are appended to newget without clearing it first. maxCount takes the
			// reply's "size", and a size below 1 returns early, leaving maxCount and newget
			// unchanged.
			if (IsOK && newget != null) {
				if (!TextUtils.isEmpty(response.ResultContent)) {
					try {
						JSONObject js = JSONObject
								.parseObject(response.ResultContent);
						int size = js.getIntValue("size");
						if (size < 1)
							return;
						maxCount = size;
						JSONArray ja = js.getJSONArray("list");
						if (ja != null) {
							LbmpShareCarItem item;
							JSONObject json;
							for (int i = 0; i < ja.size(); i++) {
								json = ja.getJSONObject(i);
								if (json != null) {
									item = new LbmpShareCarItem();
									item.loadFromJson(json);
									newget.add(item);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
