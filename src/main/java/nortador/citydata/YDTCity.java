package nortador.citydata;

import java.util.List;

import nortador.citydata.CityData.CityDataItem;

/**
 * Same facade as CityManage, but over its own CityData with isYdtCityCode true, loaded from
 * "ydt.citydata.data". It has no getCityCode(int, String) overload.
 */
final public class YDTCity {
	
	public static final CityData Data;
	
	public static final List<CityDataItem> gcProvinces;
	public static final List<CityDataItem> gcCitys;
	public static final List<CityDataItem> mcCountys;
	public static final List<String> mcCardCode;
	
	static{
		// The flag is assigned before initFile runs, so the load sees it. If initFile throws, the
		// class fails to initialize and later uses raise NoClassDefFoundError.
		Data = new CityData();
		Data.isYdtCityCode = true;
		Data.initFile("ydt.citydata.data");
		
		// These are reference copies taken after loading, so they are the lists Data holds at this
		// point and do not follow later replacements.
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
		// Unlike CityManage.getName, the result is passed through without mapping null to "".
		return Data.getName(id);
	}
}
