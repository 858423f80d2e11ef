/*
 * Location ids pack a hierarchy into bytes: the top byte of the low 24 bits marks a province, the
 * next a city and the lowest a county, with 0 for the whole country. The helpers test and strip
 * these bytes. nameToLoc walks the whole tree once through MpcService into a cached name-to-id
 * map, then searches that map by suffix.
 */
package phb.cet.ydt.utils;

import com.alibaba.fastjson.JSON;
import com.cyderia.mpc.MpClntLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import phb.cet.ydt.data.LocationItem;

public class LocationUtils {

	
	/**判断是否省级数量*/
	public static boolean isPrivonce(int loc) {
		return (loc & 0xFFFF) == 0;
	}
	
	/**判断是否县级数量*/
	public static boolean isCounty(int loc) {
		return (loc & 0xFF) != 0;
	}
	
	/**
	 * 获取父区域
	 * 全国/广东/广州/白云
	 * 即，白云的父是广州，广州的父是广东，广东的父是全国，而全国没有父
	 * */
	public static int getParentLoc(int loc) {
		// E.g. 0x123456 gives 0x123400, which gives 0x120000, which gives 0.
		if((loc & 0xFF) != 0) {
			return loc & 0xFFFF00;
		}
		if((loc & 0xFF00) != 0) {
			return loc & 0xFF0000;
		}
		return 0;
	}
	
	/**
	 * 获取附近城市信息
	 * @param loc 中心点位置
	 * @param count 附近的城市数量
	 * @return 返回附近城市ID列表
	 * */
	public static List<Integer> getNearby(int loc, int count) {
		String nearResult = MpClntLite.GetNear(loc, count);
		List<Integer> result = new ArrayList<Integer>();
		// Malformed output yields an empty list, or the ids read before the error.
		try {
			JSONArray jsonArray = new JSONArray(nearResult);
			if(jsonArray != null && jsonArray.length() > 0) {
				for(int i = 0; i < jsonArray.length(); i++) {
					int loc1 = jsonArray.getInt(i);
					result.add(loc1);
				}
				return result;
			}
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * name -> loc
	 * 没有该城市，则返回0
	 * 同名的城市以第一个城市为准
	 * */
	public static int nameToLoc(String name) {
		if("全国".equals(name)) {
			return 0;
		}
		initCityMap();
		
		for(Map.Entry<String, Integer> entry : cityMap.entrySet()) {
			String cityName = entry.getKey();
			// This is a suffix match, so any full name ending with name counts; when several
			// match, the HashMap's iteration order decides which one is returned.
			if(cityName.endsWith(name)) {
				return entry.getValue();
			}
		}
		return 0;
		
	}
	
	private static HashMap<String, Integer> cityMap;
	/**
	 * Map<cityName, cityId>
	 * */
	private static void initCityMap() {
		if(cityMap == null) {
			cityMap = new HashMap<String, Integer>();
			initCityMap(0, cityMap);
		}
	}
	
	private static void initCityMap(int loc, Map<String, Integer> cityMap) {
		String locStr = MpcService.getLoc(loc);
		String items = MpUtil.getStringFromJson(locStr, "items");
		if(items != null && !"".equals(items)) {
			List<LocationItem> itemList = JSON.parseArray(items, LocationItem.class);
			for(LocationItem item : itemList) {
				cityMap.put(item.fullName, item.id);
				if(!isCounty(item.id)) {
					// Skipping an item equal to its parent stops the recursion from revisiting the
					// same id forever.
					if(loc == item.id) {
						continue;
					}
					initCityMap(item.id, cityMap);
				}
			}
		}
	}
	
}
