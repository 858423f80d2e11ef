/*
 * Fetches a city's weather from Baidu's weather endpoint, turns the JSON into a WeatherRec of
 * per-day WeatherItem entries, and keeps records in a static per-city cache. The cached getWeather
 * overload strips a trailing 市 or 县, answers at once from a same-day cache entry, and otherwise
 * calls getWeatherByCity asynchronously. That call wraps the caller's callback so a successful
 * record is cached before the callback runs. getWeatherByCity either fetches on the calling thread
 * or hands a YxdGetWeatherObj to YxdExecBase.ExecuteRequest, whose Execute does the fetch and
 * parse.
 */
package nortador.base;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdRequestObj;
import nortador.frame.common.DateHelper;
import nortador.frame.net.YxdHttp;

/**
 * 获取天气
 */
public class YxdWeather {
	// 按城市名保存的天气缓存
	protected static HashMap<String, WeatherRec> cache = null;

	protected static void initCache() {
		if (cache == null)
			cache = new HashMap<String, WeatherRec>();
	}

	/**
	 * 百度天气JSONObject
	 */
	public static JSONObject getWeatherByCityFromBaidu(String citystr) {
		JSONObject retJson = null;
		String encodeName;
		try {
			// UTF-8 percent-encoding keeps Chinese city names valid in the query string.
			encodeName = URLEncoder.encode(citystr, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			encodeName = citystr;
		}

		String url = String
				.format("http://api.map.baidu.com/telematics/v3/weather?location=%s&output=json&ak=YOUR_BAIDU_AK", encodeName);
		try {
			String restr = YxdHttp.HttpGetStr(url);
			// Replies under 3 characters count as no data; parse errors are printed and
			// IOException is ignored, leaving null in every failure case.
			if (restr != null && restr.length() >= 3) {
				try {
					retJson = JSONObject.parseObject(restr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException ex) {
		}
		return retJson;
	}

	/**
	 * 试图获取某城市天气数据,回调对象为YxdGetWeatherObj,其result为WeatherRec对象
	 * 
	 * @param context
	 * @param City
	 *            :城市名称
	 * @param Async
	 *            :是否异步执行
	 * @param TimeOut
	 * @param CallBack
	 */
	public static String getWeatherByCity(Context context, String City, boolean Async, int TimeOut, INotifyEvent CallBack) {
		if (City != null) {
			YxdGetWeatherObj ExecObj = new YxdGetWeatherObj();
			// Runs asynchronously only when a callback is also given; Async without a callback
			// fetches on the calling thread.
			if (Async && CallBack != null) {
				ExecObj.cityName = City;
				ExecObj.CallBack = CallBack;
				ExecObj.context = null;
				ExecObj.Owner = null;
				ExecObj.context = context;
				// The async path falls through to return null; the record reaches the caller only
				// through CallBack.
				YxdExecBase.ExecuteRequest(null, ExecObj, TimeOut);
			} else {
				JSONObject BaiduObj = getWeatherByCityFromBaidu(City);
				ExecObj.result = WeatherRec.BaiduJsonToRec(BaiduObj);
				if (CallBack != null)
					CallBack.exec(ExecObj);
				// The synchronous path returns today's summary, or null when fetch or parse
				// failed.
				return ExecObj.result == null ? null : ExecObj.result.getTodayWeater();
			}
		}
		return null;
	}

	/**
	 * 获取某城市天气.
	 * 
	 * @param city
	 * @return 返回当天的缩略天气(天气,温度,风向)
	 */
	public static String getWeather(String city) {
		return getWeatherByCity(null, city, false, 0, null);
	}

	/**
	 * 获取某城市天气，异步方式 回调.result为 WeatherRec 类型
	 * 
	 * @context
	 * @param city
	 * @param timeout
	 *            超时时间
	 * @param forceRefresh
	 *            是否强制更新，直接获取网络最新数据
	 * @param CallBack
	 *            回调对象，.result类型为 WeatherRec 类型对象
	 * 
	 * @return 返回当天的缩略天气(天气,温度,风向)
	 */
	public static String getWeather(Context context, String city, int timeout, boolean forceRefresh,
			final INotifyEvent CallBack) {
		if (city == null || city.length() == 0)
			return null;
		// One trailing 市 or 县 is removed, e.g. "北京市" becomes "北京", and that trimmed name is the
		// cache key.
		char last = city.charAt(city.length() - 1);
		if (last == '市' || last == '县')
			city = city.substring(0, city.length() - 1);

		if (!forceRefresh && cache != null) {// 取缓存天气数据
			WeatherRec rec = cache.get(city);
			if (rec != null) {
				// Same-day data is reused. As on the network path, CallBack receives a
				// YxdGetWeatherObj with the record in result.
				if (DateHelper.getDateDays(rec.lastUpdate, System.currentTimeMillis()) <= 0) {// 缓存为当天数据就不用再获取了
					if (CallBack != null) {
						YxdGetWeatherObj obj = new YxdGetWeatherObj();
						obj.cityName = city;
						obj.result = rec;
						CallBack.exec(obj);
					}
					return rec.getTodayWeater();
				}
				// 否则重新获取数据
				cache.remove(city);
			}
		}
		// The callback passed here is never null, so this call always goes asynchronous and
		// returns null; text comes back only from a cache hit.
		return getWeatherByCity(context, city, true, timeout, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// Exact class match, so subclasses of YxdGetWeatherObj are ignored.
				if (sender != null && sender.getClass() == YxdGetWeatherObj.class) {
					YxdGetWeatherObj obj = (YxdGetWeatherObj) sender;
					initCache();
					// Failed lookups are not cached, so the next call retries, though CallBack
					// still runs with a null result.
					if (obj.result != null)
						cache.put(obj.cityName, obj.result);
					if (CallBack != null)
						CallBack.exec(obj);
				}
			}
		});
	}

	/**
	 * 获取某城市天气(强制刷新)
	 * 
	 * @param city
	 * @param callback
	 * @return 天气,温度,风向
	 */
	public static String getWeather(Context context, String city, INotifyEvent callback) {
		// forceRefresh skips the cache read, but the fresh record is still written to the cache.
		return getWeather(context, city,0, true,callback);
	}

	/**
	 * 单天天气项
	 */
	public static class WeatherItem implements Serializable {
		private static final long serialVersionUID = 3666817529817084844L;
		public String date;
		public String index;
		public String indexNotes;
		public String weather;
		public String wind;
		public String temp;
		/**
		 * Icon index from BaiduImageToResId; img2 holds the night icon.
		 */
		public int img;
		public int img2;
		public long time;
	}

	/**
	 * 多天天气记录集
	 */
	public static class WeatherRec implements Serializable {
		private static final long serialVersionUID = 8125547011356595288L;
		/**
		 * Set to the parse time and compared with the current time to decide same-day reuse.
		 */
		public long lastUpdate = 0;
		public String cityname;
		public List<WeatherItem> wlist = null;

		//多少项
		public int size() {
			return wlist == null ? 0 : wlist.size();
		}

		public WeatherItem get(int index) {
			// An index past the end gives null.
			return wlist != null && index <= wlist.size() - 1 ? wlist.get(index) : null;
		}

		//获取当天
		public String getTodayWeater() {
			// The first entry is taken as today.
			WeatherItem last = get(0);
			return getTodayWeater(last, false);
		}

		
		public static String getTodayWeater(WeatherItem last, boolean isShowWind) {
			if (last == null)
				return null;
			if (isShowWind)
				return String.format("%s,温度:%s℃,%s", last.weather, last.temp, last.wind);
			else
				return String.format("%s,%s,%s", last.weather, last.temp, last.wind);

		}

		private static HashMap<String, Integer> BaiduImageCacle = null;

		// 百度天气图片文件名转换为天气图标序号
		public static int BaiduImageToResId(String BaiduUrl) {
			if (BaiduUrl == null || BaiduUrl.length() == 0)
				return -1;
			// Keeps the last path segment, e.g. ".../day/qing.png" gives "qing.png", which maps to
			// 0; pos > 0 leaves a string whose only slash is at index 0 unchanged.
			int pos = BaiduUrl.lastIndexOf("/");
			if (pos > 0)
				BaiduUrl = BaiduUrl.substring(pos + 1);
			BaiduUrl = BaiduUrl.toLowerCase();
			if (BaiduImageCacle == null) {
				BaiduImageCacle = new HashMap<String, Integer>();
				BaiduImageCacle.put("duoyun.png", 1);
				BaiduImageCacle.put("leizhenyu.png", 4);
				BaiduImageCacle.put("zhongyu.png", 8);
				BaiduImageCacle.put("yin.png", 2);
				BaiduImageCacle.put("zhenyu.png", 3);
				BaiduImageCacle.put("qing.png", 0);
				BaiduImageCacle.put("yujiaxue.png", 19);
				BaiduImageCacle.put("xiaoyu.png", 7);
				BaiduImageCacle.put("dayu.png", 9);
				BaiduImageCacle.put("baoyu.png", 10);
				BaiduImageCacle.put("dabaoyu.png", 11);
				BaiduImageCacle.put("tedabaoyu.png", 12);
				BaiduImageCacle.put("zhenxue.png", 13);
				BaiduImageCacle.put("xiaoxue.png", 14);
				BaiduImageCacle.put("zhongxue.png", 15);
				BaiduImageCacle.put("daxue.png", 16);
				BaiduImageCacle.put("baoxue.png", 17);
				BaiduImageCacle.put("wu.png", 18);
				BaiduImageCacle.put("dongyu.png",21);
				BaiduImageCacle.put("shachenbao.png", 20);
				BaiduImageCacle.put("qiangshachenbao.png", 32);
				BaiduImageCacle.put("mai.png", 18);
				
				

			}
			Integer iconid = BaiduImageCacle.get(BaiduUrl);
			// Unlisted names give 2, while a null or empty url gives -1 above.
			return iconid != null ? iconid : 2;
		}

		/**
		 * 百度数据源JSon对象转换 WeatherRec
		 * 
		 * @param Value
		 * @return 如果成功返回WeatherRec对象，否则null
		 */
		public static WeatherRec BaiduJsonToRec(JSONObject Value) {
			if (Value == null)
				return null;
			try {
				// getIntValue yields 0 when "error" is absent, so a missing field counts as
				// success.
				int Err = Value.getIntValue("error");
				if (Err != 0)
					return null;

				JSONArray arr = Value.getJSONArray("results");
				if (arr == null || arr.size() == 0)
					return null;
				// Only the first entry of "results" is used.
				JSONObject r0 = arr.getJSONObject(0);
				arr = r0.getJSONArray("weather_data");
				if (arr == null || arr.size() == 0)
					return null;
				
				WeatherRec retV = new WeatherRec();
				retV.cityname=r0.getString("currentCity");
				retV.lastUpdate = System.currentTimeMillis();
				retV.wlist = new ArrayList<WeatherItem>();
				for (int i = 0; i < arr.size(); i++) {
					JSONObject j = arr.getJSONObject(i);
					WeatherItem w = new WeatherItem();
					w.date = j.getString("date");
					w.img = BaiduImageToResId(j.getString("dayPictureUrl"));
					w.img2 = BaiduImageToResId(j.getString("nightPictureUrl"));
					w.weather = j.getString("weather");
					w.wind = j.getString("wind");
					w.temp = j.getString("temperature");
					retV.wlist.add(w);
				}
				return retV;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * 天气异步调用类 YxdGetWeatherObj.result对象为WeatherRec类型
	 */
	public static class YxdGetWeatherObj extends YxdRequestObj {
		public String cityName;
		/**
		 * 获取到的天气记录，失败时为null
		 */
		public WeatherRec result = null;
		public WeatherItem w0 = null;

		public String getDesc() {
			return result == null ? null : result.getTodayWeater();
		}

		@Override
		protected void Execute() {
			if (cityName == null || cityName.length() == 0)
				return;
			JSONObject BaiduObj = getWeatherByCityFromBaidu(cityName);
			this.result = WeatherRec.BaiduJsonToRec(BaiduObj);
			// Marked OK even when result is null, so callbacks must check result.
			this.setIsOK(true);
		}

	}

}
