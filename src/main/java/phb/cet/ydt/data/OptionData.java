/*
 * Holds fixed Chinese option lists for goods, vehicle types, lengths and loads, and maps
 * free-typed goods text to a known goods name. getGoods builds the goods picker list from the
 * selection stored in LastData, or from GOODS when none is stored, and puts "自定义" last in both
 * cases. matchGoods turns the input and each FILTER_GOODS entry into per-character pinyin through
 * getPinyin. It compares them syllable by syllable without tones and returns the first entry that
 * agrees, or the input unchanged.
 */
package phb.cet.ydt.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class OptionData {
    /**
     * Default goods list that getGoods uses when no earlier selection is stored; all 44 entries
     * also open FILTER_GOODS in the same order.
     */
    public static final String[] GOODS = new String[]{"重货", "普货", "设备", "整车", "粮食", "玉米", "抛货", "收割机", "蔬菜", "零担", "小麦", "树苗", "配件", "水果", "煤炭", "煤", "土豆", "化肥",
            "理石", "西瓜", "化工", "泡货", "木板", "木材", "轻货", "散粮", "饲料", "飘货", "蜜蜂", "水稻", "铸件", "大蒜", "饮料", "焦炭", "石材", "建材", "废铁", "冻品", "装载机", "轮胎",
            "面粉", "苹果", "大豆", "食品"
    };


    /**
     * Candidates for matchGoods, scanned from the top, so the earlier of two entries with equal
     * toneless pinyin wins: input "家俱" (jia, ju) matches "家具" first and comes back as "家具".
     */
    public static final String[] FILTER_GOODS = new String[]{"重货", "普货", "设备", "整车", "粮食", "玉米", "抛货", "收割机", "蔬菜", "零担", "小麦", "树苗", "配件", "水果", "煤炭", "煤", "土豆", "化肥",
            "理石", "西瓜", "化工", "泡货", "木板", "木材", "轻货", "散粮", "饲料", "飘货", "蜜蜂", "水稻", "铸件", "大蒜", "饮料", "焦炭", "石材", "建材", "废铁", "冻品", "装载机", "轮胎",
            "面粉", "苹果", "大豆", "食品",
            "散机",
            "废钢",
            "酒瓶",
            "洋葱",
            "铁粉",
            "托盘",
            "钢管",
            "螺纹",
            "挖机",
            "铲车",
            "大米",
            "钢板",
            "袋机",
            "牲畜",
            "叉车",
            "草块",
            "颗粒",
            "原木",
            "轿车",
            "铁板",
            "羊毛",
            "单板",
            "矿产",
            "木方",
            "圆木",
            "钢卷",
            "板皮",
            "袋装粮",
            "卷纸",
            "啤酒",
            "白菜",
            "萝卜",
            "大葱",
            "麸皮",
            "西红柿",
            "豆角",
            "家具",
            "沙子",
            "樱桃",
            "塑料管",
            "甜瓜",
            "圆葱",
            "黄瓜",
            "红砖",
            "木头",
            "蛋",
            "电器",
            "盘螺",
            "电动车",
            "粉丝",
            "危险品",
            "压块铁",
            "压块",
            "钙粉",
            "钢结构",
            "家俱",
            "模板",
            "瓷砖",
            "蜂蜜",
            "机械",
            "角钢",
            "冻肉",
            "矿粉",
            "山药",
            "石头",
            "铁管",
            "电缆",
            "空桶",
            "矿石",
            "耐火砖",
            "挖掘机",
            "白酒",
            "板方",
            "带钢",
            "稻壳",
            "豆粕",
            "散货",
            "石子",
            "铁件",
            "板材",
            "木杆",
            "书",
            "瓜子",
            "木片",
            "蒜苔",
            "药材",
            "服装",
            "黄豆",
            "架子管",
            "焦粒",
            "卷板",
            "摩托车",
            "熟料",
            "香蕉",
            "沥青",
            "裸包玻璃",
            "棉纱",
            "纱",
            "百货",
            "槽钢",
            "肥料",
            "卷铁",
            "农药",
            "树脂",
            "苇块",
            "羊粪",
            "氧化铝",
            "板纸",
            "钢坯",
            "钢丝",
            "钢铁",
            "麦子",
            "猪",
            "彩钢",
            "厨具",
            "袋货",
            "淀粉",
            "钢砂",
            "砂",
            "工字钢",
            "铝棒",
            "树皮",
            "种子",
            "白灰",
            "保温板",
            "保温棉",
            "地砖",
            "河沙",
            "快递",
            "矿泉水",
            "葵花",
            "铝材",
            "木条",
            "牧产品",
            "石油",
            "铁丝",
            "细木工板",
            "橡胶",
            "电机",
            "钢筋头",
            "钢筋",
            "硅铁",
            "锅炉",
            "海鲜",
            "锰铁",
            "棉花",
            "蘑菇",
            "牛奶",
            "盘条",
            "瓶盖",
            "轻工",
            "水渣",
            "塑料桶",
            "塑料",
            "陶瓷",
            "型材",
            "原石",
            "冰",
            "草砖",
            "砖",
            "瓷器",
            "灯杆",
            "地瓜",
            "钢渣",
            "瓜果",
            "空调",
            "木炭",
            "暖气片",
            "石料",
            "玩具",
            "大头菜",
            "菜",
            "袋装花生米",
            "地泵",
            "冬瓜",
            "罐体",
            "铝粉",
            "铝",
            "南瓜",
            "青椒",
            "生铁",
            "树木",
            "碳素块",
            "糖",
            "铁塔",
            "线材",
            "线",
            "医药",
            "仪器",
            "支架",
            "玻璃钢",
            "玻璃",
            "稻谷",
            "豆油",
            "钢球",
            "家电",
            "胶粉",
            "垃圾",
            "棉籽",
            "耐火料",
            "薯",
            "水泥管",
            "水泥",
            "碎石",
            "太阳能板",
            "炭黑",
            "天然气",
            "铁棒",
            "杏树",
            "油糠",
            "糠",
            "油漆",
            "渔产品",
            "皂",
            "自行车",
            "柴油",
            "纯碱",
            "电石",
            "纺织品",
            "工艺品",
            "管材",
            "罐头",
            "花草",
            "胶块",
            "空易拉罐",
            "绿豆",
            "毛驴",
            "苜蓿草",
            "松树",
            "铁粒",
            "烟叶",
            "岩棉",
            "增碳剂",
            "纸浆",
            "纸",
            "蚕",
            "茶叶",
            "橙",
            "灯具",
            "废品",
            "活性碳",
            "夹心板",
            "棉粕",
            "面食",
            "木块",
            "牛蒡",
            "农具",
            "盘圆钢材",
            "钢材",
            "皮革",
            "润滑油",
            "散件",
            "石膏矿",
            "羊皮",
            "珍珠盐",
            "布匹",
            "船板料",
            "袋装石米",
            "冻虾",
            "镀锌卷",
            "锌",
            "干豆腐",
            "钢格板",
            "钢抓",
            "工具箱",
            "剪切料",
            "碱粉",
            "扣件",
            "荔枝",
            "滤芯",
            "锰钢",
            "蜜瓜",
            "棉壳",
            "模具钢",
            "模具",
            "木船",
            "气泵",
            "散装料",
            "丝杠",
            "网具",
            "洗衣粉",
            "箱装原料",
            "原料",
            "药酒",
            "药",
            "轧铁块",
    };
    /**
     * Returned by getCarName as this same array instance, so writing into the result changes these
     * entries for every caller.
     */
    public static final String[] CAR_NAME = new String[]{"货车", "大货车", "小货车", "平板车", "敞车", "高栏车", "厢式车", "厢车", "罐车", "半挂车", "挂车", "集装箱车", "高低板车", "单桥车", "双桥车", "笼子车",
            "油罐车", "危险品车", "前四后八", "前四后四", "后八轮", "前四后六", "二拖三", "二拖四", "冷藏车", "保温车", "棉被车", "半封闭车", "全封闭车", "自卸车"
    };
    /**
     * Length options as display strings in metres, ending with the "不限" entry rather than a
     * number.
     */
    public static final String[] LEN = new String[]{"3.5米", "3.6米", "3.7米", "3.8米", "3.9米", "4米", "4.1米", "4.2米", "4.5米", "4.8米", "5米", "5.2米", "5.8米", "5.9米", "6米", "6.1米", "6.2米", "6.5米", "6.8米", "7米", "7.2米", "7.6米",
            "7.7米", "7.8米", "8米", "8.6米", "9米", "9.6米", "10米", "11米", "11.5米", "12米", "12.5米", "13米", "13.5米", "14米", "15米", "16米", "16.5米", "17米", "17.5米", "不限"
    };
    /**
     * Tonnage options as display strings, ending with "不限".
     */
    public static final String[] LOAD = new String[]{"5吨", "10吨", "15吨", "18吨", "20吨", "30吨", "40吨", "不限"};

    public static String[] getGoods() {
        // Custom entry that ends up as the last element of every list getGoods returns.
        String[] lastGoods = {"自定义"};
        String lastSelectedGoods = LastData.getSelectedGoods();
        // A stored value such as "玉米,煤" splits into ["玉米","煤"], and the result becomes
        // ["玉米","煤","自定义"].
        String[] lastSelectedGoodsArray = lastSelectedGoods.split(",");
        // An empty stored string takes the default branch instead, giving the 44 GOODS entries
        // plus "自定义", 45 in all.
        if (!"".equals(lastSelectedGoods) && lastSelectedGoods != null
                && lastSelectedGoods.length() >= (1)) {
            return combinationStringArray(lastSelectedGoodsArray, lastGoods);
        } else {
            return combinationStringArray(GOODS, lastGoods);
        }
    }


    /**
     * Returns a new array holding array1's elements followed by array2's. If array2 is null,
     * array1 itself is returned, not a copy. If array1 is null, array2 is returned as passed.
     */
    public static String[] combinationStringArray(String[] array1,
                                                  String[] array2) {
        if (array1 != null) {
            if (array2 == null) {
                array2 = array1;
            } else {
                String[] combinationArray = new String[array1.length + array2.length];
                System.arraycopy(array1, 0, combinationArray, 0, array1.length);
                System.arraycopy(array2, 0, combinationArray, array1.length,
                        array2.length);
                array2 = combinationArray;
            }
        }
        return array2;
    }

    /**
     * Hands out the shared CAR_NAME array itself.
     */
    public static final String[] getCarName() {
        return CAR_NAME;
    }

    /**
     * Hands out the shared LEN array itself.
     */
    public static String[] getLen() {
        return LEN;
    }

    /**
     * Maps the input to a known goods name whose pinyin matches character by
     * character, ignoring tones. Inputs containing digits are returned unchanged.
     */
    public static String matchGoods(String good) {

        // Matches any string that holds at least one digit anywhere, so "5吨煤" is returned as typed
        // without a pinyin lookup.
        String regex = ".*\\d+.*";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(good);

        if(!matcher.matches()){

            // Holds one pinyin per input character; characters without pinyin leave a null slot.
            String[] goodPinyinArray = getPinyin(good);

            for (String goods : FILTER_GOODS) {

                String[] goodsPinyinArray = getPinyin(goods);

                // Only candidates with the same character count are compared, so "煤炭" is never
                // matched against input "煤".
                if (goodPinyinArray.length == goodsPinyinArray.length) {

                    boolean result = true;

                    for (int i = 0; i < goodPinyinArray.length; i++) {

                        String goodPinyin = goodPinyinArray[i];
                        String goodsPinyin = goodsPinyinArray[i];

                        // A character with no pinyin, such as a Latin letter or punctuation mark,
                        // rules the candidate out. Input containing one therefore never matches
                        // anything.
                        if (goodPinyin == null || goodsPinyin == null) {
                            result = false;
                            break;
                        }

                        // the last character of each pinyin is the tone number
                        result = goodPinyin.substring(0, goodPinyin.length() - 1).equals(goodsPinyin.substring(0, goodsPinyin.length() - 1));

                        if (!result) {
                            break;
                        }

                    }

                    if (result) {

                        // The input is replaced by the canonical name, and the break keeps the
                        // first match in FILTER_GOODS order.
                        good = goods;

                        break;
                    }

                }
            }
        }
        // Without a match the caller gets the original text back.
        return good;

    }

    /**
     * Builds one pinyin string per character, using only the first reading of characters with
     * several readings. A word written with a character whose first reading differs from the
     * intended one therefore won't match. pinyin4j's default output is lowercase with a trailing
     * tone digit, for example "mei2", which is the form matchGoods expects when it cuts off the
     * last character.
     */
    private static String[] getPinyin(String string) {
        int length = string.length();

        String[] pinyinArray = new String[length];

        for (int i = 0; i < length; i++) {

            char c = string.charAt(i);

            // Returns null for characters that aren't Chinese, which leaves the slot null.
            String[] array = PinyinHelper.toHanyuPinyinStringArray(c);

            if (array != null && array.length > 0) {
                pinyinArray[i] = array[0];
            }
        }

        return pinyinArray;
    }
}
