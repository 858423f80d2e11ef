/*
 * Loads a three-level province, city and county table into in-memory lists and a name-to-ID map,
 * then converts between numeric codes and names and builds address strings from them. Data comes
 * from a tab-separated text resource, a single JSON document, or level-by-level JSON replies from
 * an IInitCityData callback. The callback loader clears the lists first, but the text and
 * JSON-document loaders append without clearing. Every lookup then scans gcProvinces, gcCitys and
 * mcCountys. The isYdtCityCode flag selects one of two ID schemes and must be set before loading,
 * because loaders and lookups both branch on it. In the default scheme an ID holds two digits each
 * for province, city and county, and parents are derived by arithmetic; in the other, province IDs
 * exceed 100000 and cities store their parent.
 */
package nortador.citydata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 中国行政省市县数据
 */
public final class CityData {

    /**
     * getAddresEx matches these province names exactly and writes them as name plus 市 instead of
     * name plus 省; the city level is then skipped.
     */
    static final String[] MCity = { "北京", "天津", "上海", "重庆" };
    /**
     * getAddresEx looks for these substrings inside a province name; on a match only the short
     * form is written, with no 省 suffix.
     */
    static final String[] MProvince = { "新疆", "内蒙古", "西藏" };

    /**
     * Maps place names to IDs. The text loader keys the name as written; the JSON loaders key the
     * name plus a level suffix (省, 市 or 县). For a repeated name only the last ID put is kept, so a
     * name shared by several places resolves to whichever loaded last.
     */
    private final HashMap<String, Integer> NameMap = new HashMap<String, Integer>();

    /** 省市数据 */
    public final List<CityDataItem> gcProvinces = new ArrayList<CityDataItem>();

    /** 城市数据 */
    public final List<CityDataItem> gcCitys = new ArrayList<CityDataItem>();

    /** 县区数据 */
    public final List<CityDataItem> mcCountys = new ArrayList<CityDataItem>();

    /** 车牌数据 */
    public final List<String> mcCardCode = new ArrayList<String>();

    /**
     * Selects the ID scheme for loading and for every lookup; set it before initFile or initData,
     * since lists already loaded are not reinterpreted when it changes.
     */
    public boolean isYdtCityCode = false;

    //#region 静态方法

    public static boolean isProvinceByYDT(int id) {
        // Only province IDs exceed 100000 in the alternate scheme; 100000 itself counts as not a
        // province.
        return id > 100000;
    }

    /**
     * 获取细化ID
     *
     * @param id
     *            ID值(6位编码)
     * @return
     */
    public static int getEncodeID(int id) {
        // Splits the six-digit code into its two-digit parts, e.g. 130102 gives 13, 1 and 2.
        int i = getProvincesValue(id);
        int y = getCityValue(id);
        int z = getCountysValue(id);
        // Packs one part per byte: (13<<16)+(1<<8)+2 = 852226. Each part is below 100, so it fits
        // its byte and getDecodeID can recover it.
        return (i << 16) + (y << 8) + z;
    }

    /**
     * 将细化ID还原为6位编码
     *
     * @param id
     * @return
     */
    public static int getDecodeID(int id) {
        // Inverse of getEncodeID: 852226 gives 13*10000 + 1*100 + 2 = 130102. Valid only for
        // values packed that way, whose two low bytes are each below 100.
        return (id >> 16) * 10000 + ((id >> 8) & 0xFF) * 100 + (id & 0xFF);
    }

    /**
     * 去除城市的行政结尾字
     *
     * @param name
     * @return
     */
    public static String getShortName(String name) {
        // Null yields an empty string rather than null.
        if (name == null) {
            name = "";
        } else {
            int l = name.length();
            // Only the last character is checked, and at most one is removed; a two-character name
            // such as 东区 keeps its suffix, while 长安区 becomes 长安.
            if (l > 2) {
                char c = name.charAt(l - 1);
                if (c == '县' || c == '市' || c == '区' || c == '州'
                        || c == '盟') {
                    name = name.substring(0, l - 1);
                }
            }
        }
        return name;
    }

    //#endregion

    //#region 初始化基础数据

    protected void initFile(String filename) {
        // 加载原始数据。
        long t = System.currentTimeMillis();
        // The resource is searched on the classpath; if it is absent nothing is loaded, and the
        // caller must load data through initData.
        BufferedReader reader = CityData.getDataReader(filename);
        if (reader == null) {
            System.out
                    .println("找不到默认的城市数据 “" + filename + "”。请手动调用initData方法加载。");
        } else {
            // Flag 1 selects the single-JSON format and 0 the tab-separated text format, following
            // the ID scheme.
            boolean isok;
            if (isYdtCityCode) {
                isok = initData(reader, 1);
            } else {
                isok = initData(reader, 0);
            }
            try {
                // The loaders do not close the reader, so it is closed here whatever the load
                // result.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println(String.format("加载城市数据用时 %d ms",
                    System.currentTimeMillis() - t));
            if (!isok) {
                System.out.println("加载城市数据失败");
            }
        }
    }

    /**
     * 通过接口逐级加载省、市、县数据
     *
     * @param data
     * @return
     */
    public boolean initData(IInitCityData data) {
        // Null returns false with current data untouched, because clearing happens only after this
        // check.
        if (data == null) {
            return false;
        }

        // Clears the three lists and NameMap before loading; mcCardCode is left as it is.
        gcProvinces.clear();
        gcCitys.clear();
        mcCountys.clear();
        NameMap.clear();

        // 省市

        if (initData(data, 0, gcProvinces, "省")) {
            // 城市
            if (isYdtCityCode) {
                // Provinces were requested with parent 0. In the alternate scheme each province's
                // own ID is passed to fetch its cities, and this path loads no county level.
                for (int i = 0; i < gcProvinces.size(); i++) {
                    initData(data, gcProvinces.get(i).id, gcCitys, "市");
                }
            } else {
                // In the default scheme parents are passed in packed form, so the callback sees
                // 851968 for province 130000. Counties are requested per city only after every
                // city has been added.
                int i;
                for (i = 0; i < gcProvinces.size(); i++) {
                    initData(data, getEncodeID(gcProvinces.get(i).id),
                            gcCitys, "市");
                }
                // 县区
                for (i = 0; i < gcCitys.size(); i++) {
                    // A failed request for one parent only leaves that parent without children;
                    // the loop goes on with the rest.
                    initData(data, getEncodeID(gcCitys.get(i).id),
                            mcCountys, "县");
                }
            }
        }
        // Success means at least one province loaded; failures at city or county level are not
        // reflected in the result.
        return gcProvinces.size() > 0;
    }

    /**
     * 加载指定父级下的数据。
     * <p>
     * 数据格式：{success:1,items:[{"name":"...","id":"..."}]}
     *
     * @param data
     * @param parent
     * @param list
     * @param tag
     * @return
     */
    private boolean initData(IInitCityData data, int parent,
            List<CityDataItem> list, String tag) {
        if (data == null || list == null) {
            return false;
        }
        try {
            // GetLoc returns the JSON for one parent. A null or malformed reply, or any other
            // exception, is printed and reported as false.
            JSONObject json = JSONObject.parseObject(data.GetLoc(parent));
            // A missing success field reads as 0 and fails this level.
            if (json.getIntValue("success") != 1) {
                return false;
            }

            // A reply without items returns false, while an empty items array returns true with
            // nothing added.
            JSONArray items = json.getJSONArray("items");
            if (items != null) {
                int id;
                JSONObject item;
                String name;
                for (int i = 0; i < items.size(); i++) {
                    item = items.getJSONObject(i);
                    name = item.getString("name");
                    if (isYdtCityCode) {
                        id = item.getIntValue("id");
                    } else {
                        // In the default scheme item IDs arrive packed and are decoded back to six
                        // digits, e.g. 852226 becomes 130102.
                        id = getDecodeID(item.getIntValue("id"));
                    }
                    // A missing id reads as 0, so such items are skipped, as are IDs that decode
                    // below 1.
                    if (id < 1) {
                        continue;
                    }
                    // parent is stored as received: 0 for provinces and, in the default scheme,
                    // the packed form for lower levels.
                    CityDataItem v = new CityDataItem(id, parent, name);
                    list.add(v);
                    // The level tag is appended to the key, so a city named 石家庄 is stored under
                    // 石家庄市; getID and the code lookups try these suffixes.
                    NameMap.put(name + tag, id);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Format 0 reads tab-separated lines and any other value reads one JSON document; a null
     * reader gives false.
     */
    public boolean initData(BufferedReader reader, int flags) {
        return reader == null ? false : (flags == 0 ? initData(reader)
                : initYDTData(reader));
    }

    /**
     * 从数据加载
     *
     * @param reader
     * @return 执行结果
     */
    private boolean initData(BufferedReader reader) {

        String temp;
        int id;
        String[] strs = null;
        // The lists are not cleared first, so loading twice appends duplicate entries.
        boolean ok = true;
        try {
            // Each line should be a code, a tab and a name, with a code of exactly six characters;
            // other lines, blank ones included, are skipped silently.
            while ((temp = reader.readLine()) != null) {
                strs = temp.split("\t");
                if (strs.length == 2 && strs[0].length() == 6) {
                    // A six-character code that is not a number throws. Reading stops at that line
                    // and the result is false, but items added before it remain.
                    id = Integer.valueOf(strs[0]);
                    // The digits pick the level: 130102 has county part 2 and goes to counties,
                    // 130100 goes to cities, 130000 to provinces. parent stays 0 at all three
                    // levels.
                    if (getCountysValue(id) == 0) {
                        if (getCityValue(id) == 0) {
                            gcProvinces.add(new CityDataItem(id, strs[1]));
                        } else {// 普通城市
                            gcCitys.add(new CityDataItem(id, strs[1]));
                        }
                    } else {// 县城
                        mcCountys.add(new CityDataItem(id, strs[1]));
                    }
                    // Keyed by the name as written, with no level tag.
                    NameMap.put(strs[1], id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    private boolean initYDTData(BufferedReader reader) {
        // The whole reader is read into memory in 8192-character chunks before parsing; a read
        // error returns false with nothing added.
        char[] buf = new char[8192];
        StringBuilder sb = new StringBuilder();
        int l;
        do {
            try {
                l = reader.read(buf);
                if (l > -1) {
                    sb.append(buf, 0, l);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } while (l > -1);
        try {
            // Expected shape: provinces.items and citys.items are arrays of [id, parent, name],
            // countys.items arrays of [id, name], and cardcode an optional array of strings.
            JSONObject json = JSONObject.parseObject(sb.toString());
            if (json == null) {
                return false;
            }
            // A missing provinces object returns false before anything is added.
            JSONObject js = json.getJSONObject("provinces");
            if (js == null) {
                return false;
            }
            JSONArray ja = js.getJSONArray("items");
            int jalen = ja.size();
            JSONArray item;
            for (int i = 0; i < jalen; i++) {
                item = ja.getJSONArray(i);
                gcProvinces.add(new CityDataItem(item.getIntValue(0), item
                        .getString(2)));
                NameMap.put(item.getString(2) + "省", item.getIntValue(0));
            }
            // A missing citys or countys object, or a missing items array, throws here. The catch
            // below returns false, but provinces and cities added so far are kept.
            ja = json.getJSONObject("citys").getJSONArray("items");
            jalen = ja.size();
            for (int i = 0; i < jalen; i++) {
                item = ja.getJSONArray(i);
                // Cities keep the explicit parent at index 1, which getChild and getProvinceName
                // rely on.
                gcCitys.add(new CityDataItem(item.getIntValue(0), item
                        .getIntValue(1), item.getString(2)));
                NameMap.put(item.getString(2) + "市", item.getIntValue(0));
            }

            ja = json.getJSONObject("countys").getJSONArray("items");
            jalen = ja.size();
            for (int i = 0; i < jalen; i++) {
                item = ja.getJSONArray(i);
                // Counties are stored without a parent.
                mcCountys.add(new CityDataItem(item.getIntValue(0), item
                        .getString(1)));
                NameMap.put(item.getString(1) + "县", item.getIntValue(0));
            }
            // cardcode is optional; its strings are appended to mcCardCode in order.
            ja = json.getJSONArray("cardcode");
            if (ja != null) {
                jalen = ja.size();
                for (int i = 0; i < jalen; i++) {
                    mcCardCode.add(ja.getString(i));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取指定名称的数据读取器<br>
     * 先从类路径根目录搜索，没有找到，再从assets文件夹里搜索。
     *
     * @param name
     *            名称
     * @return 读取器
     */
    public static BufferedReader getDataReader(String name) {
        // Tries /name first, then /assets/name. Null is returned when neither exists or opening
        // fails. The caller owns the returned reader and must close it.
        BufferedReader reader = null;
        try {
            InputStream in = CityData.class.getResourceAsStream("/" + name);
            if (in == null) {
                in = CityData.class.getResourceAsStream("/assets/" + name);
                if (in == null) {
                    return reader;
                }
            }
            // Decoded as UTF-8 regardless of the platform default.
            reader = new BufferedReader(new InputStreamReader(in,
                    "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reader;
    }

    //#endregion

    //#region 通用方法

    /**
     * 获取省市名称表
     *
     * @return
     */
    public String[] getProvincesAsStringArray() {
        // One name per province, in load order; an empty array when nothing is loaded.
        String[] names = new String[gcProvinces.size()];
        for (int i = 0; i < gcProvinces.size(); i++) {
            names[i] = gcProvinces.get(i).name;
        }
        return names;
    }

    /**
     * 获取城市/县区名称表
     *
     * @param cityname
     * @param flags
     *            标识符：1：查县，0：查市，-1:自动识别
     * @return
     */
    public List<String> getChildStringList(String cityname, int flags) {
        // getCityCode gives 0 for a null or empty name, which lists the provinces when flags is
        // below 1. It gives -1 for an unknown name, which yields an empty list.
        return getChildStringList(getCityCode(cityname), flags);
    }

    /**
     * 获取城市/县区名称表
     *
     * @param id
     *            父级ID
     * @param flags
     *            父级ID:1：查县，0：查市，-1:自动识别
     * @return
     */
    public List<String> getChildStringList(int id, int flags) {
        List<String> items = new ArrayList<String>();
        // Negative IDs give an empty list.
        if (id >= 0) {
            List<CityDataItem> children = getChild(id, flags);
            if ((children != null) && (children.size() != 0)) {
                for (CityDataItem item : children) {
                    items.add(item.name);
                }
            }
        }
        return items;
    }

    /**
     * 获取下一级数据
     *
     * @param id
     *            父级ID,若是表示省市则返回该省份下的市。
     *
     * @return 若成功返回下属。等同于: getChild(id,-1)
     */
    public List<CityDataItem> getChild(int id) {
        // -1 lets the level be chosen from the ID itself.
        return getChild(id, -1);
    }

    /**
     * 获取下一级数据
     *
     * @param id
     * @param flags 父级ID:1：查县，0：查市，-1:自动识别
     * @return 若成功返回下属
     */
    public List<CityDataItem> getChild(int id, int flags) {
        List<CityDataItem> items;
        // This returns the gcProvinces list itself, not a copy, so any change a caller makes to it
        // changes the loaded data. In the default scheme flags matters only here; otherwise the
        // ID's digits choose the level.
        if (id < 1 && flags < 1) {
            items = gcProvinces;
        } else {
            items = new ArrayList<CityDataItem>();
            if (isYdtCityCode) {
                // The level is guessed from the value: above 100000 means a province (flags 0),
                // anything else a city (flags 1). flags 2, or any unhandled value, yields an empty
                // list.
                if (flags == -1) {
                    // 0:上级为省，1：上级为市，-1:自动识别
                    if (isProvinceByYDT(id)) {
                        flags = 0;
                    } else {
                        flags = 1;
                    }
                }
                if (flags == 2) {// 无下级
                } else if (flags == 1) {// 0:上级为省，1：上级为市，2：无上级
                    for (int i = 0; i < mcCountys.size(); i++) {
                        CityDataItem item = mcCountys.get(i);
                        if (item.id == id) {
                            items.add(item);
                        }
                    }
                } else if (flags == 0) {
                    for (int i = 0; i < gcCitys.size(); i++) {
                        CityDataItem item = gcCitys.get(i);
                        // A city matches by its stored parent or, when that parent is 0, by
                        // dropping its last two digits: city 12345601 with parent 0 belongs to
                        // province 123456.
                        if ((item.parent == id)
                                || ((item.parent == 0) && (item.id / 100 == id))) {
                            items.add(item);
                        }
                    }
                }
            } else {
                // 县区无下级
                if (getCountysValue(id) > 0) {
                } else if (getCityValue(id) > 0) {
                    // 取直属该市下属的县
                    for (int i = 0; i < mcCountys.size(); i++) {
                        CityDataItem item = mcCountys.get(i);
                        // County 130102 belongs to city 130100 because 130102 - 2 = 130100. The
                        // strict > leaves out the city's own code, and a county ID given as id
                        // yields an empty list.
                        if ((item.id > id)
                                && (item.id - (item.id % 100) == id)) {
                            items.add(item);
                        }
                    }
                } // 查市
                else if (getProvincesValue(id) > 0) {
                    // 取省份下属的市
                    for (int i = 0; i < gcCitys.size(); i++) {
                        CityDataItem item = gcCitys.get(i);
                        // City 130100 belongs to province 130000 because 130100 - 100 = 130000.
                        // Only gcCitys is scanned, so counties never appear, even though 130102
                        // would also reduce to 130000.
                        if ((item.id > id)
                                && (item.id - (item.id % 10000) == id)) {
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * 获取县区值
     *
     * @param id
     * @return
     */
    private static final int getCountysValue(int id) {
        // For 130102 this gives 2.
        return id % 100;
    }

    /**
     * 获取城市值
     *
     * @param id
     * @return
     */
    private static final int getCityValue(int id) {
        // For 130102: 1301 % 100 = 1.
        return (id / 100) % 100;
    }

    /**
     * 获取省份值
     *
     * @param id
     * @return
     */
    private static final int getProvincesValue(int id) {
        // For 130102 this gives 13. Negative IDs yield negative parts, which every > 0 test treats
        // as absent.
        return id / 10000;
    }

    /**
     * Joins the levels with no separator.
     */
    public String getAddres(int id) {
        return getAddres(id, null);
    }

    public String getAddres(int id, String spliter) {
        String city = getCityName(id);
        if (spliter == null) {
            spliter = "";
        }
        // With no city level, only the province name is returned, and that may itself be null.
        if (city == null) {
            return getProvinceName(id);
        } else {
            if (isYdtCityCode) {
                // The alternate scheme has no county level here, so only two parts are joined.
                return getProvinceName(id) + spliter + city;
            } else {
                if (city.equals("县") || city.equals("市辖区")) {
                    city = "";
                }
                // With spliter "-", the result is province-city-county. When no county matches,
                // the last separator and county are left off.
                String county = getCountyName(id);
                if (county == null) {
                    return getProvinceName(id) + spliter + city;
                } else {
                    return getProvinceName(id) + spliter + city + spliter
                            + county;
                }
            }
        }
    }

    /**
     * Works like getAddres without the province prefix: city plus county with no separator. It
     * falls back to the province when the city is missing or blank.
     */
    public String getCityCounty(int id) {
        String city = getCityName(id);
        if (city == null) {
            return getProvinceName(id);
        } else {
            if (isYdtCityCode) {
                return getProvinceName(id) + city;
            } else {
                if (city.equals("县") || city.equals("市辖区")) {
                    city = "";
                }
                if (city == null || city.length() == 0) {
                    city = getProvinceName(id);
                }
                String county = getCountyName(id);
                if (county == null) {
                    return city;
                } else {
                    return city + county;
                }
            }
        }
    }

    /**
     * 获取地址（针对特殊直辖市）
     *
     * @param id
     * @return
     */
    public String getAddresEx(int id) {
        // IDs below 1 give null; otherwise the three names are looked up and formatted by the
        // static overload.
        if (id < 1) {
            return null;
        } else {
            String city = getCityName(id);
            String province = getProvinceName(id);
            String county = getCountyName(id);
            return getAddresEx(province, city, county);
        }
    }

    /**
     * 获取地址（针对特殊直辖市）
     *
     * @param province
     * @param cityname
     * @param countyname
     * @return
     */
    public static String getAddresEx(String province, String cityname,
            String countyname) {
        if (province == null || province.length() == 0) {
            return null;
        } else {
            // The province sets the prefix. An exact municipality name such as 北京 becomes 北京市, and
            // the city is skipped. A name containing an MProvince entry is shortened to that
            // entry. Any other name has 省 appended unconditionally.
            StringBuilder sb = new StringBuilder();
            boolean b = false;
            for (String val : MCity) {
                if (province.equals(val)) {
                    sb.append(province);
                    sb.append("市");
                    b = true;
                    break;
                }
            }
            if (!b) {
                // check province
                for (String val : MProvince) {
                    if (province.indexOf(val) > -1) {
                        sb.append(val);
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    sb.append(province);
                    sb.append("省");
                }

                // An empty city clears b, so the county is dropped too: (河北, empty, 长安区) gives
                // 河北省.
                if (cityname == null || cityname.length() <= 0) {
                    b = false;
                } else {
                    sb.append(cityname);
                    // 市 is added only when the city name doesn't already end with it, so (河北, 石家庄,
                    // 长安区) yields 河北省石家庄市长安区.
                    if (cityname.lastIndexOf("市") != (cityname.length() - 1)) {
                        sb.append("市");
                    }
                    b = true;
                }
            }

            // For a municipality b is still true from the first loop, so the county follows
            // directly: (北京, any, 东城区) gives 北京市东城区.
            if (b && countyname != null) {
                sb.append(countyname);
            }
            return sb.toString();
        }
    }

    /**
     * By default only the county name is returned, without the city.
     */
    public String getCityAddres(int id) {
        return getCityAddres(id, false);
    }

    /**
     * " - " is the separator used when the city is requested.
     */
    public String getCityAddres(int id, boolean retCity) {
        return getCityAddres(id, retCity, " - ");
    }

    /**
     * Passing a separator implies the city is wanted.
     */
    public String getCityAddres(int id, String spliter) {
        return getCityAddres(id, true, spliter);
    }

    public String getCityAddres(int id, boolean retCity, String spliter) {
        String text, c, p;
        List<CityDataItem> list;
        if (isYdtCityCode) {
            c = getCityName(id);
            p = getProvinceName(id);
            // When retCity is set and a city name exists, a city whose name equals its province
            // returns the province alone. Otherwise province and city are joined, directly when
            // spliter is null.
            if (retCity && c != null && c.length() > 0) {
                if (c.equals(p)) {
                    return p;
                } else {
                    if (spliter == null) {
                        return p + c;
                    } else {
                        return p + spliter + c;
                    }
                }
            } else {
                // Otherwise, a province whose getChild list has exactly one entry is answered from
                // that child: its name alone, or joined with the province as above when retCity
                // holds.
                if (p != null && p.length() > 0) {
                    list = getChild(id);// 子分类
                    if (list != null && list.size() == 1) {
                        return (retCity && list.get(0).name != null
                                && list.get(0).name.length() > 0) ? (list.get(0).name
                                        .equals(p)) ? p
                                        : (spliter == null ? (p + list.get(0).name)
                                                : (p + spliter + list.get(0).name))
                                        : list.get(0).name;
                    }
                }
            }
            // Failing both, the result is the city name, which may be null.
            text = c;
        } else {
            c = getCountyName(id);
            text = getCityName(id);
            // With a county found, retCity returns city, separator and county, and without retCity
            // just the county. With no county, the city name is returned, which is null for IDs
            // above city level.
            if (c != null) {
                if (retCity && text != null && text.length() > 0) {
                    if (text.equals("县") || text.equals("市辖区")) {
                        text = getProvinceName(id);
                    }
                    if (spliter == null) {
                        text += c;
                    } else {
                        text += spliter + c;
                    }
                } else {
                    text = c;
                }
            }
        }
        return text;
    }

    /**
     * 获取地址ID
     *
     * @param value
     *            名称
     * @return 地址ID
     */
    public int getID(String value) {
        // Null or empty input gives 0, as does a name found under no suffix.
        if (value == null || value.length() == 0) {
            return 0;
        }
        // Tries the name as given, then with 省, 市, 区 and 县 appended, and the first hit wins; e.g.
        // 石家庄 finds 石家庄市 when neither 石家庄 nor 石家庄省 is a key.
        Integer found = NameMap.get(value);
        if (found == null) {
            found = NameMap.get(value + "省");
        }
        if (found == null) {
            found = NameMap.get(value + "市");
        }
        if (found == null) {
            found = NameMap.get(value + "区");
        }
        if (found == null) {
            found = NameMap.get(value + "县");
        }
        if (found == null) {
            return 0;
        } else {
            return found;
        }
    }

    /**
     * 获取省份编号
     *
     * @param province
     *            省份名称
     * @return 编号，若无此名称则返回-1
     */
    public int getProvinceCode(String province) {
        if (province == null || province.length() == 0) {
            // Null or empty gives 0 while an unknown name gives -1, so callers must tell the two
            // apart.
            return 0;
        }
        Integer found = NameMap.get(province);
        if (found == null) {
            found = NameMap.get(province + "省");
        }
        return found == null ? -1 : found;
    }

    /**
     * 获取城市编号
     *
     * @param cityname
     *            城市名称
     * @return 编号，若无此名称则返回-1
     */
    public int getCityCode(String cityname) {
        if (cityname == null || cityname.length() == 0) {
            return 0;
        }
        // 省 is tried before 市, so province names are also accepted.
        Integer found = NameMap.get(cityname);
        if (found == null) {
            found = NameMap.get(cityname + "省");
        }
        if (found == null) {
            found = NameMap.get(cityname + "市");
        }
        return found == null ? -1 : found;
    }

    /**
     * 获取县区编号，当cityID<1时按名称全局查找
     *
     * @param cityID
     * @param countyname
     * @return 编号
     */
    public int getCountysCode(int cityID, String countyname) {
        if (cityID < 1) {
            return getCountysCode(countyname);
        }
        // Only children of cityID, at the auto-detected level, are compared, by exact name;
        // without a match the global name search is used.
        List<CityDataItem> items = getChild(cityID);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).name.equals(countyname)) {
                    return items.get(i).id;
                }
            }
            return getCountysCode(countyname);
        }
        return getCountysCode(countyname);
    }

    /**
     * 获取县区编号
     *
     * @param countyname
     * @return 编号，若无此名称则返回-1
     */
    public int getCountysCode(String countyname) {
        if (countyname == null || countyname.length() == 0) {
            return 0;
        }
        // Tries the exact name, then with 县, then with 区; 0 for empty input, -1 when nothing
        // matches.
        Integer found = NameMap.get(countyname);
        if (found == null) {
            found = NameMap.get(countyname + "县");
        }
        if (found == null) {
            found = NameMap.get(countyname + "区");
        }
        return found == null ? -1 : found;
    }

    /**
     * 获取省份编号（区域代码）
     *
     * @param id
     *            城市ID
     * @return 正常返回省份编号，若该ID无省份则为0.
     */
    public int getProvinceCode(int id) {
        if (isYdtCityCode) {
            // Only city IDs resolve, to their stored parent; province and unknown IDs give 0.
            for (int i = 0; i < gcCitys.size(); i++) {
                if (gcCitys.get(i).id == id) {
                    return gcCitys.get(i).parent;
                }
            }
        } else {
            // Pure arithmetic, e.g. 130102 gives 130000, whether or not that province was loaded.
            int p = getProvincesValue(id);
            if (p > 0) {
                return p * 10000;
            }
        }
        return 0;
    }

    /**
     * 获取城市编号（区域代码）
     *
     * @param id
     * @return 正常返回城市代码，当该地区无城市时返回0
     */
    public int getCityCode(int id) {
        if (isYdtCityCode) {
            // The alternate scheme returns the ID unchanged.
            return id;
        } else {
            int p = getProvincesValue(id);
            int c = getCityValue(id);
            // 130102 gives 130100; a province code such as 130000 has city part 0 and gives 0.
            if (p > 0 && c > 0) {
                return p * 10000 + c * 100;
            } else {
                return 0;
            }
        }
    }

    /**
     * 获取县区编号（区域代码）
     *
     * @param id
     * @return 正常返回县区代码，当该地区无县区时返回0
     */
    public int getCountyCode(int id) {
        if (isYdtCityCode) {
            return id;
        } else {
            int p = getProvincesValue(id);
            int c = getCityValue(id);
            int i = getCountysValue(id);
            // id comes back only when all three parts are positive, e.g. 130102; 130100 gives 0.
            if (p <= 0 || c <= 0 || i <= 0) {
                return 0;
            } else {
                return id;
            }
        }
    }

    /**
     * 获取编号对应的数据
     *
     * @param id
     * @return
     */
    public CityDataItem getItem(int id) {
        if (isYdtCityCode) {
            // Searches provinces for IDs above 100000 and cities otherwise; counties are never
            // searched in this scheme.
            if (isProvinceByYDT(id)) {
                for (int i = 0; i < gcProvinces.size(); i++) {
                    if (gcProvinces.get(i).id == id) {
                        return gcProvinces.get(i);
                    }
                }
            } else {
                for (int i = 0; i < gcCitys.size(); i++) {
                    if (gcCitys.get(i).id == id) {
                        return gcCitys.get(i);
                    }
                }
            }
        } else {
            int p = getProvincesValue(id);
            int c = getCityValue(id);
            int u = getCountysValue(id);
            // County IDs need an exact match among counties. An ID whose city part is 0, such as
            // 130002, falls through to the province branch and returns the 130000 item.
            if (u > 0 && p > 0 && c > 0) {
                for (int i = 0; i < mcCountys.size(); i++) {
                    CityDataItem item = mcCountys.get(i);
                    if (item.id == id) {
                        return item;
                    }
                }
            } else if (p > 0 && c > 0) {
                c = p * 10000 + c * 100;
                for (int i = 0; i < gcCitys.size(); i++) {
                    CityDataItem item = gcCitys.get(i);
                    if (item.id == c) {
                        return item;
                    }
                }
            } else if (p > 0) {
                p = p * 10000;
                for (int i = 0; i < gcProvinces.size(); i++) {
                    CityDataItem item = gcProvinces.get(i);
                    if (item.id == p) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null becomes empty. The generic names 市辖区 and 县 are replaced with the province name, which
     * is null when that province isn't loaded.
     */
    private String checkCityName(int id, String name) {
        if (name == null) {
            name = "";
        } else {
            if (name.equals("市辖区") || name.equals("县")) {
                name = getProvinceName(id);
            }
        }
        return name;
    }

    /**
     * Generic city names are replaced with the province name.
     */
    public String getCityName(int id) {
        return getCityName(id, true);
    }

    /**
     * 获取城市名称
     *
     * @param id
     * @param allowCheckCityName
     * @return
     */
    public String getCityName(int id, boolean allowCheckCityName) {
        if (isYdtCityCode) {
            // Province IDs give null in the alternate scheme.
            if (isProvinceByYDT(id)) {
            } else {
                CityDataItem item = getItem(id);
                if (item != null) {
                    return allowCheckCityName ? checkCityName(id, item.name)
                            : item.name;
                }
            }
        } else {
            // Rounds to the city code, so 130102 gives 130100. A result below 10000 has no
            // province part and gives null; a province code such as 130000 matches no city and
            // also gives null.
            int cid = getProvincesValue(id) * 10000 + getCityValue(id) * 100;
            if (cid < 10000) {
                return null;
            }
            for (int i = 0; i < gcCitys.size(); i++) {
                CityDataItem item = gcCitys.get(i);
                if (item.id == cid) {
                    return allowCheckCityName ? checkCityName(id, item.name)
                            : item.name;
                }
            }
        }
        return null;
    }

    /**
     * 获取省份名称
     *
     * @param id
     * @return
     */
    public String getProvinceName(int id) {
        if (isYdtCityCode) {
            // A province ID is looked up directly. A city ID resolves through its stored parent,
            // or by dropping its last two digits when that matches a province.
            if (isProvinceByYDT(id)) {
                for (int i = 0; i < gcProvinces.size(); i++) {
                    if (gcProvinces.get(i).id == id) {
                        return gcProvinces.get(i).name;
                    }
                }
            } else {
                for (int i = 0; i < gcCitys.size(); i++) {
                    if (gcCitys.get(i).id == id) {
                        int poid = gcCitys.get(i).parent;
                        int pid = gcCitys.get(i).id / 100;
                        for (CityDataItem item : gcProvinces) {
                            if (item.id == pid || item.id == poid) {
                                return item.name;
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            // Rounds to the province code, e.g. 130102 gives 130000.
            int pid = getProvincesValue(id) * 10000;
            if (pid == 0) {
                return null;
            }
            for (int i = 0; i < gcProvinces.size(); i++) {
                CityDataItem item = gcProvinces.get(i);
                if (item.id == pid) {
                    return item.name;
                }
            }
        }
        return null;
    }

    /**
     * 获取县区名称
     *
     * @param id
     * @return
     */
    public String getCountyName(int id) {
        // Counties are resolved only in the default scheme; a county part of 0 gives null without
        // scanning.
        if (isYdtCityCode || getCountysValue(id) == 0) {
        } else {
            for (int i = 0; i < mcCountys.size(); i++) {
                CityDataItem item = mcCountys.get(i);
                if (item.id == id) {
                    return item.name;
                }
            }
        }
        return null;
    }

    /**
     * 获取地址名称
     *
     * @param id
     * @return
     */
    public String getName(int id) {
        // The most specific name wins: county, then city, then province.
        String name = getCountyName(id);
        if (name == null) {
            name = getCityName(id);
        }
        if (name == null) {
            name = getProvinceName(id);
        } else {
            // Generic names get the province name in front. City names arriving here have already
            // passed through checkCityName.
            if (name.equals("县") || name.equals("市辖区")
                    || name.equals("市区") || name.equals("辖县")) {
                name = getProvinceName(id) + name;
            }
        }
        return name;
    }

    /**
     * 将list对象转成数组
     *
     * @param list
     * @return
     */
    public static String[] StringListToArray(List<String> list) {
        String[] array = null;
        // A null or empty list gives null, not an empty array.
        if (list != null && list.size() != 0) {
            array = new String[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = list.get(i);
            }
        }
        return array;
    }

    /**
     * 城市数据
     */
    public static class CityDataItem {
        /** 城市ID */
        public int id;
        /** 父级ID */
        public int parent;
        /** 名称 */
        public String name;

        /**
         * 初始化城市数据
         *
         * @param id
         * @param parent
         * @param name
         */
        public CityDataItem(int id, int parent, String name) {
            this.id = id;
            this.parent = parent;
            this.name = name;
        }

        /**
         * 初始化城市数据
         *
         * @param id
         * @param name
         */
        public CityDataItem(int id, String name) {
            // parent stays 0.
            this.id = id;
            this.name = name;
        }

        /**
         * 获取细化ID
         *
         * @return
         */
        public int getEncodeID() {
            // Packs this item's six-digit ID.
            return CityData.getEncodeID(id);
        }

        /**
         * Removes one trailing administrative character, as the static getShortName does.
         */
        public String getShortName() {
            return CityData.getShortName(name);
        }

        public boolean isCity() {
            // Any ID with positive province and city parts counts, so county IDs such as 130102
            // are cities too, as are the four listed province-level codes. The default digit
            // layout is used whatever the scheme.
            return id == 110000 || id == 120000 || id == 500000 || id == 310000
                    || (CityData.getCityValue(id) > 0 && CityData
                            .getProvincesValue(id) > 0);
        }

        public boolean isCounty() {
            // True only when all three two-digit parts are positive, using the default layout even
            // for alternate-scheme IDs.
            return (CityData.getProvincesValue(id) > 0
                    && CityData.getCityValue(id) > 0
                    && CityData.getCountysValue(id) > 0);
        }

        /**
         * 判断是否为省份
         *
         * @param isYDTCity
         *            是否为YDT编码
         * @return
         */
        public boolean isProvince(boolean isYDTCity) {
            // The item does not know which scheme loaded it, so the caller supplies it.
            if (isYDTCity) {
                return CityData.isProvinceByYDT(id);
            } else {
                // Rebuilds the xx0000 code from the province part and compares it with the whole
                // id, so only ids whose city and county parts are 0 pass.
                return CityData.getProvincesValue(id) * 10000 == id;
            }
        }

        @Override
        public String toString() {
            return "CityDataItem [id=" + id + ", parent=" + parent + ", name="
                    + name + "]";
        }
    }

    /**
     * 城市数据接口
     */
    public static interface IInitCityData {
        /**
         * 获取指定位置信息(分级信息)
         *
         * @param id
         *            ID值：当 ID<=0，取所有省份。若 ID 为省份编码,则取该对应所有市。若 ID 为市编码,则取该市对应所有县、区。
         * @return json字符串
         */
        public String GetLoc(int id);
    }

    //#endregion

    public static void main(String[] args) {

    }
}
