/*
 * Static facade over the MpClntLite and MpClnt client calls for sites and locations, mostly
 * passing arguments straight through. The province and city name helpers clear the lower bytes of
 * a location id first, and getNear turns a list of nearby ids into one string of names.
 */
package phb.cet.ydt.utils;

import com.cyderia.mpc.MpClnt;
import com.cyderia.mpc.MpClntLite;

import org.json.JSONArray;

public class MpcService {

	public static String getSite(int siteId) {
		return MpClntLite.GetSite(siteId);
	}

	public static String getLoc(int locId) {
		return  MpClntLite.GetLoc(locId);
	}
	
	public static String locIdToName(int locId) {
		return MpClntLite.LocIdToName(locId);
	}
	
	public static String locIdToName2(int locId) {
		// The second argument selects a naming mode; these wrappers differ only in passing 1, 2 or
		// 3.
		return MpClntLite.LocIdToName2(locId, 1);
	}
	
	public static String LocIdToName3(int locId) {
		return MpClntLite.LocIdToName2(locId, 2);
	}
	
	public static String locIdToName4(int locId) {
		return MpClntLite.LocIdToName2(locId, 3);
	}
	
	public static String locIdToProvinceName(int locId) { // 省
		// E.g. 0x123456 becomes 0x120000 before the lookup.
		return locIdToName(locId & 0xFF0000);
	}
	
	public static String locIdToCityName(int locId) { // 市
		return MpcService.locIdToName2(locId & 0xFFFF00);
	}
	
	public static String siteIdToName(int siteId) {
		return MpClntLite.SiteIdToName(siteId);
	}
	
	public static int locNameToId(String name) {
		return MpClntLite.LocNameToId(name);
	}
	
	public static int siteNameToId(String name) {
		return MpClntLite.SiteNameToId(name);
	}
	
	public static int siteIdToLocId(int siteId) {
		return MpClntLite.SiteToLoc(siteId);
	}
	
	public static int posToLoc(double lng, double lat, int mode) { // lng, 经度 lat, 纬度
		return MpClnt.PosToLoc(lng, lat, mode);
	}
	
	public static String getNear(int locId, int num) {
		StringBuilder items = new StringBuilder();
		String nearResult = MpClntLite.GetNear(locId, num);
		try {
			JSONArray jsonArray = new JSONArray(nearResult);
			if(jsonArray != null && jsonArray.length() > 0) {
				for(int i = 0; i < jsonArray.length(); i++) {
					int jsonLocId = jsonArray.getInt(i);
					// Each name is followed by a space, so a non-empty result ends with one; parse
					// errors return the names gathered so far.
					items.append(locIdToName2(jsonLocId)).append(" ");
				}
			}
		} catch (Exception e) {
		}
		return items.toString();
	}
	
}
