package nortador.citydata;

import java.util.List;

import nortador.citydata.CityData.CityDataItem;

/**
 * Static facade over one CityData instance loaded from "citydata.data" with isYdtCityCode false.
 * Every method delegates to that shared instance. YDTCity wraps a separate instance, and the two
 * share no state.
 */
final public class CityManage {
	
	public static final CityData Data;
	
	public static final List<CityDataItem> gcProvinces;
	public static final List<CityDataItem> gcCitys;
	public static final List<CityDataItem> mcCountys;
	public static final List<String> mcCardCode;
	
	static{
		// The flag is assigned before initFile runs, so the load already sees it. If initFile
		// throws, class initialization fails and every later use of CityManage raises
		// NoClassDefFoundError.
		Data = new CityData();
		Data.isYdtCityCode = false;
		Data.initFile("citydata.data");
		
		// These are plain reference copies taken after loading, so they are the same list objects
		// Data holds now. If Data later replaces a list, these fields keep the old one.
		gcProvinces = Data.gcProvinces;
		gcCitys = Data.gcCitys;
		mcCountys = Data.mcCountys;
		mcCardCode = Data.mcCardCode;		
	}
	
	/**
	 * 取省份链表
	 * @return String[] 
	 * */
	public static String[] getProvincesAsStringArray(){
		return Data.getProvincesAsStringArray();
	}
	
	/**
	 * 取某个城市的目录列表
	 * @param city 城市名称
	 * @param ref @see CityData.CCondType
	 * @return
	 */
	public static List<String> getChildStringList(String city,int ref){
		return Data.getChildStringList(city, ref);
	}

	/**
	 * 取某个城市的目录列表
	 * @param id 城市ID
	 * @param ref @see CityData.CCondType
	 * @return
	 */
	public static List<String> getChildStringList(int id,int ref){
		return Data.getChildStringList(id, ref);
	}
	
	/**
	 * 取某个节点
	 * @param id 节点ID
	 * @return
	 */
	public static  CityDataItem getItem(int id){
		return Data.getItem(id);
	}

	/**
	 * 取某个节点完整的行政名称
	 * @param id 节点ID(省份ID或市级ID)
	 * @return
	 */
	public static String getCityName(int id){
		return Data.getCityName(id);
	}

	/**
	 * 取某个节点完整的行政名称
	 * @param id 节点ID(县级ID)
	 * @return
	 */
	public static String getCityAddres(int id){
		return Data.getCityAddres(id);
	}

	/**
	 * 取某个节点完整的行政名称
	 * @param id 节点ID(县级ID)
	 * @return
	 */
	public static String getCityAddres(int id,boolean retCity){
		return Data.getCityAddres(id,retCity);
	}
	
	/**
	 * 取某个节点完整的行政名称
	 * @see Data.getCityAddres
	 * */
	public static String getCityAddres(int id,String spliter){
		return Data.getCityAddres(id, spliter);
	}

	/**
	 * 取某个节点完整的行政名称
	 * @see Data.getCityAddres
	 * */
	public static String getCityAddres(int id,boolean retCity,String spliter){
		return Data.getCityAddres(id,retCity,spliter);
	}
	
	/**
	 * 返回中央直辖市完整的行政名称
	 * @param id
	 * @return
	 */
	public static String getAddresEx(int id){
		return Data.getAddresEx(id);
	}

	/**
	 * 返回中央直辖市完整的行政名称
	 * @param province
	 * @param city
	 * @param county
	 * @return
	 */
	public static String getAddresEx(String province,String city,String county){
		return CityData.getAddresEx(province, city, county);
	}
	
	
	/**
	 * 取某个城市的目录列表
	 * @param id 城市ID
	 * @return
	 */
	public static List<CityDataItem> getChild(int id){
		return Data.getChild(id);
	}
	
	/**
	 * 取某个城市的目录列表
	 * @param id 城市ID
	 * @param ref CityData.CCondType
	 * @return
	 */
	public static List<CityDataItem> getChild(int id,int ref){
		return Data.getChild(id, ref);
	}
	
	/**
	 * 取省会城市代码(6位)
	 * @param province 省份(或municipality)名称
	 * @return 省会代码
	 */
	public static int getProvinceCode(String province){
		return Data.getProvinceCode(province);
	}
	
	/**
	 * 取市级代码(6位)
	 * @param cityname 城市名称,市名称不需要包含"city"一词
	 * @return 城市代码
	 */
	public static int getCityCode(String cityname){
		return Data.getCityCode(cityname);
	}
	
	/**
	 * 取市级代码(6位)
	 * @param cityname 城市名称,市名称不需要包含"city"一词
	 * @return 城市代码
	 */
	public static int getCityCode(int ProvincesID,String cityname){
		// Returns 0 for a null or empty name and when no child matches. Matching uses exact,
		// case-sensitive equals against each child's name, and the first match wins.
		if(cityname == null || cityname.length() == 0) return 0;
		List<CityDataItem> items = getChild(ProvincesID);
		final int max = items.size();
		for(int i = 0;i < max;i++){
			if(cityname.equals(items.get(i).name)){
				return items.get(i).id;
			}
		}
		return 0;
	}
	
	/**
	 * 取区县行政代码
	 * @param cityId 城市id,用于寻找格式相近的id
	 * @param countyname 区县名称
	 * @return 代码
	 * */
	public static int getCountysCode(int cityId,String countyname){
		return Data.getCountysCode(cityId, countyname);
	}
	
	/**
	 * 取区县行政代码
	 * @param countyname 区县名称
	 * @return 代码
	 * */
	public static int getCountysCode(String countyname){
		return Data.getCountysCode(countyname);
	}
	
	/**
	 * 返回省会级别的ID(如500104 返回 500000。"重庆市"的id仍是500000)
	 * @param id
	 * @return 省会level的ID
	 */
	public static int getProvinceCode(int id){
		return Data.getProvinceCode(id);
	}

	/**
	 * 返回市级别的ID(如500104 返回500100)
	 * @param id
	 * @return 市级别的ID
	 */
	public static int getCityCode(int id){
		return Data.getCityCode(id);
	}
	/**
	 * 返回县级别的ID(如654301返回654301,"阿勒泰市"的id依然是654301000)
	 * @param id
	 * @return 县级别的ID
	 */
	public static int getCountyCode(int id){
		return Data.getCountyCode(id);
	}
	
	/**
	 * 得到省行政区域名称
	 * @param id
	 * @return 得到Provice 省名称
	 * */
	public static String getProvinceName(int id){
		return Data.getProvinceName(id);
	}

	/**
	 * 得到行政区域名称
	 * @param id
	 * @return city区县　名称
	 * */
	public static String getCountyName(int id){
		return Data.getCountyName(id);
	}
	
	/**
	 * 得到行政区域名称
	 * @param id
	 * @return 得到行政区域名称
	 * */
	public static String getName(int id){
		// Maps a null result to "", so an unknown id yields an empty string rather than null.
		String v = Data.getName(id);
		return (v == null) ? "" : v;
	}
}
