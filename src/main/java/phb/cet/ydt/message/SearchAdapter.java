/*
 * Turns a list of SearchItem records into rows of an Android list, with a separate tip row for
 * items whose id is 0. For each item, getView picks a label from the message content and derives
 * an icon from that label's pinyin. It also builds a route line from location ids, removes place
 * names from the text and colors the search keywords. In show mode 1 it instead shows a summary of
 * load, length and vehicle type. Rows change only through the reset, prepend and append methods,
 * which can drop duplicate ids before notifying the list.
 */
package phb.cet.ydt.message;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

import phb.cet.ydt.data.LastData;
import phb.cet.ydt.data.LocationItem;
import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.utils.MpUtil;
import phb.cet.ydt.utils.MpcService;
import phb.data.PtConfig;

public class SearchAdapter extends BaseAdapter {
    /**
     * Applied only in addBeforeDataList when it redraws; entries past this index in the merged
     * list are dropped, so the rows at the tail go first.
     */
    private static final int MAX_REFRESH_COUNT = 5000; // 下拉刷新最多只能显示5000条记录

    private Context context;
    /**
     * The rows shown; getCount, getItem and getView all index into it, and getDataList hands out
     * this same instance.
     */
    private List<SearchItem> dataList = new ArrayList<SearchItem>();
    private List<SearchItem> refreshSaveList = new ArrayList<SearchItem>(); // 下拉刷新时临时保存数据

    private static final int TYPE_ITEM = 0; // 都是实体（不包括提示）
    private static final int TYPE_TIP = 1; // 提示
    private static final int COUNT_TYPE = 2; // 列表的Type数

    private float fontSize;
    private float iconWidth;
    private float iconHeight;
    private float titleTextSize;
    private float contentTextSize;
    private float otherTextSize;

    /**
     * Keywords from setKey; they help pick the label for goods items and get colored where they
     * occur in the content. Null means no coloring and only the built-in goods words.
     */
    private String[] key;

    /**
     * When true, prepends that redraw and appends run filter, which removes later entries whose id
     * was already seen.
     */
    private boolean isFilter; // 是否进行过滤

    private OnKeyClickListener onKeyClickListener;
    private OnCallClickListener onCallClickListener;

    /**
     * A value of 1 switches a row to the structured summary when its content passes the exclusion
     * pattern and has a destination; read from LastData at construction and changed by
     * setShowMode.
     */
    private int showMode;
    /**
     * Chooses between MpcService.locIdToName and locIdToName4 for the route line only;
     * getContentCity uses its own fixed set of name formats.
     */
    private boolean showProvince;

    /**
     * The context is assigned before refreshFontSize because that method reads dimensions from its
     * resources.
     */
    public SearchAdapter(Context context) {
        this.context = context;
        refreshFontSize();
        showMode = LastData.getShowMode();
        showProvince = LastData.isShowProvince();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Items with id 0 are placeholders drawn with the tip layout; any other id gets the full
        // item layout. getViewTypeCount returning 2 lets the list keep separate recycled views for
        // each type.
        return dataList.get(position).id != 0 ? TYPE_ITEM : TYPE_TIP;
    }

    @Override
    public int getViewTypeCount() {
        return COUNT_TYPE;
    }

    /**
     * A recycled item view carries its holder in the tag, so every holder field is rewritten on
     * each call, including visibility and listeners. Tip rows only need inflating since nothing is
     * bound to them.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SearchItem data = dataList.get(i);
        int type = getItemViewType(i);

        if (type == TYPE_ITEM) {
            // ITEM
            final ItemViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search, viewGroup, false);
                holder = new ItemViewHolder();
                holder.keyLayout = (RelativeLayout) view.findViewById(R.id.item_search_key_layout);
                holder.keyView = (TextView) view.findViewById(R.id.item_search_key);
                holder.keyImageView = (ImageView) view.findViewById(R.id.item_search_key_img);
                holder.keyTextView = (TextView) view.findViewById(R.id.item_search_key_text);
                holder.locationView = (TextView) view.findViewById(R.id.item_search_location);
                holder.timeView = (TextView) view.findViewById(R.id.item_search_time);
                holder.contentView = (TextView) view.findViewById(R.id.item_search_content);
                holder.priceView = (TextView) view.findViewById(R.id.item_search_price);
                holder.remarkView = (TextView) view.findViewById(R.id.item_search_remark);
                holder.callView = (ImageView) view.findViewById(R.id.item_search_call);
                holder.publisherLayout = (LinearLayout) view.findViewById(R.id.item_search_publisher_layout);
                holder.publisherStateView = (ImageView) view.findViewById(R.id.item_search_publisher_state);
                holder.publisherStateCheckedView = (TextView) view.findViewById(R.id.item_search_publisher_state_checked);
                holder.publisherTimeView = (TextView) view.findViewById(R.id.item_search_publisher_time);
                holder.publisherCountView = (TextView) view.findViewById(R.id.item_search_publisher_count);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // 标记
            String showKey = data.cat == 1 ? "车源" : "货源";
            // Vehicle items (cat 1) start labeled 车源 and take the matching entry of
            // OptionData.getCarName() nearest the end, because the loop runs backwards; if the
            // first and last names both appear, the last wins. Any other cat is treated as goods.
            if (data.cat == 1) {
                String filterCarTest = data.content;
                for (int ii = OptionData.getCarName().length - 1; ii >= 0; --ii) {
                    if (filterCarTest.indexOf(OptionData.getCarName()[ii]) != -1) {
                        showKey = OptionData.getCarName()[ii];
                        break;
                    }
                }
            } else {
                // 首位显示筛选的关键字，如果没有则选取常见关键字中有的一个
                String[] newKeys = OptionData.FILTER_GOODS;
                // The user's keywords are merged into the candidate words through
                // combinationStringArray; the first candidate contained in the content becomes the
                // label, otherwise 货源 stays.
                if (key != null) {
                    newKeys = OptionData.combinationStringArray(key, OptionData.FILTER_GOODS);
                }
                for (String kk : newKeys) {
                    String filterTest = data.content;
                    if (filterTest.indexOf(kk) != -1) {
                        showKey = kk;
                        break;
                    }
                }
            }

            // 气泡颜色设置 (车源货源通用颜色，其他商品另一个颜色)
            if ("车源".equals(showKey) || "货源".equals(showKey)) {
                // Only the two default labels get the first color; a label taken from the content
                // gets the second.
                holder.keyView.setBackgroundColor(Color.parseColor("#aaaaaa"));
            } else {
                holder.keyView.setBackgroundColor(Color.parseColor("#00829a"));
            }
            holder.keyView.setTextColor(Color.WHITE);
            holder.keyView.setText(showKey);
            // The label is copied into a final local so both click listeners report the word shown
            // on this row.
            final String finalKey = showKey;
            holder.keyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onKeyClickListener != null) {
                        onKeyClickListener.onKeyClick(finalKey);
                    }
                }
            });
            // Width stays at the base icon size while height uses iconHeight, which is scaled by
            // the font factor, so the bubble grows only vertically.
            RelativeLayout.LayoutParams keyViewParams = (RelativeLayout.LayoutParams) holder.keyView.getLayoutParams();
            keyViewParams.width = (int) iconWidth;
            keyViewParams.height = (int) iconHeight;
            holder.keyView.setLayoutParams(keyViewParams);
            holder.keyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onKeyClickListener != null) {
                        onKeyClickListener.onKeyClick(finalKey);
                    }
                }
            });
            // 关键字图标
            String keyDrawableName = ("icon_" + getPinyin(showKey)).replace(":", "");
            // The drawable name is icon_ plus the label's pinyin with colons removed, which
            // pinyin4j uses for ü; 货源 gives huo4yuan2 and so icon_huo4yuan2. getIdentifier returns
            // 0 for an unknown name, and that case falls back to the same goods icon.
            int keyDrawableId = context.getResources().getIdentifier(keyDrawableName, "drawable", context.getPackageName());
            if (keyDrawableId <= 0) {
                holder.keyImageView.setImageResource(R.drawable.icon_huo4yuan2);
            } else {
                holder.keyImageView.setImageResource(keyDrawableId);
            }
            holder.keyTextView.setText(showKey);

            // 地点
            holder.locationView.setText(getLocationMsg(data.cat, data.from, data.to, data.toex));
            holder.locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

            // 时间
            holder.timeView.setText(formatTime(data.time));
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);

            // Place names from getContentCity are deleted because the route already appears in
            // locationView; each name is removed everywhere it occurs, in list order.
            String content = data.content;
            for (String contentCity : getContentCity(data.from, data.to)) {
                content = content.replace(contentCity, "");
            }
            // After the names are gone, route arrows are removed. Then a leading '-' or '到' is
            // dropped (the latter only if more text follows), then a comma of either width, then
            // one space, each at most once.
            content = content.replace("->", "");
            if (content.startsWith("-") || content.startsWith("到") && content.length() > 1) {
                content = content.substring(1);
            }
            if ((content.startsWith(",") || content.startsWith("，")) && content.length() > 1) {
                content = content.substring(1);
            }
            if (content.startsWith(" ") && content.length() > 1) {
                content = content.substring(1);
            }
            // The appended space keeps every keyword match strictly inside the builder, so the
            // bounds checks below accept a match at the very end of the real text.
            content = content + " ";
            SpannableStringBuilder contentBuilder = new SpannableStringBuilder(content);

            // 给关键字着色
            String[] keywords = key;
            if (keywords != null && keywords.length > 0) {
                for (int j = 0; j < keywords.length; ++j) {
                    String keyword = keywords[j];

                    // “*”智能匹配
                    int index12315 = keyword.indexOf("*");
                    // A keyword containing '*' anywhere has its first character dropped when
                    // longer than one character, so '*钢材' is searched as '钢材'; a lone '*' is
                    // searched literally.
                    if (index12315 != -1 && keyword.length() > 1) {
                        keyword = keyword.substring(1);
                    }

                    // 空格不进行着色
                    if (keyword.length() != 0 && !"".equals(keyword) && !" ".equals(keyword)) {
                        // Only the first occurrence of each keyword is colored. It is looked up in
                        // the plain string, whose indexes match the builder, and spans from
                        // different keywords may overlap.
                        int index = content.indexOf(keyword);
                        if (index != -1 && index != contentBuilder.length() - 1) {
                            index = index + keyword.length();
                            if (index < contentBuilder.length()) {
                                ForegroundColorSpan keySpan = new ForegroundColorSpan(Color.parseColor("#ff4500"));
                                contentBuilder.setSpan(keySpan, index - keyword.length(), index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }

            // 内容
            holder.contentView.setText(contentBuilder);
            holder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);

            // 车源详细数据
            String price = null;
            String remark = null;

            // Both are hidden first because the recycled holder may have shown them; they become
            // visible only when the summary finds a price or remark.
            holder.priceView.setVisibility(View.GONE);
            holder.remarkView.setVisibility(View.GONE);

            boolean isContinue = false;
            // Content containing any listed word keeps the normal text display. Pattern.matches
            // needs a whole-string match, hence the leading and trailing .*.
            String filterPatternString = ".*(二手|中介|卖|专线|本站|求购|售|长期|罚款|转让|租|手续|办理|分期|代交|代收|贷款|求购|品牌|收购|求职|招聘|挂靠|承接|承揽|三者|马力|车况|轮胎新|发动机|整车零担|零担整车|天天发车).*";
            // Summary mode also needs a destination, either a non-zero to id or a non-empty toex;
            // otherwise the row keeps the normal display.
            if (showMode == 1 && !Pattern.matches(filterPatternString, content)
                    && (data.to != 0 || data.toex != null && !"".equals(data.toex))) {
                isContinue = true;
            }
            if (isContinue) {
                StringBuilder builder = new StringBuilder();
                // 载重
                Pattern loadPattern = Pattern.compile("\\d+(\\.\\d+)?(-\\d+(\\.\\d+)?)?(吨|方|件|车|张|台|公斤|节|个)");
                Matcher loadMatch = loadPattern.matcher(content);
                if (loadMatch.find()) {
                    String load = loadMatch.group();
                    builder.append(load).append("  |  ");
                }
                // 车长
                Pattern lenPattern = Pattern.compile("\\d+(\\.\\d+)?(-\\d+(\\.\\d+)?)?米");
                Matcher lenMatch = lenPattern.matcher(content);
                if (lenMatch.find()) {
                    String len = lenMatch.group();
                    builder.append(len).append("  |  ");
                }
                // 车型
                Pattern namePattern = Pattern.compile(
                        "货车|大货车|小货车|平板车|敞车|高栏车|高栏|厢式车|厢车|罐车|半挂车|半挂|挂车|集装箱车|高低板车|单桥车|双桥车|笼子车|油罐车|危险品车|前四后八|前四后四|后八轮|前四后六|二拖三|二拖四|冷藏车|保温车|棉被车|半封闭车|全封闭车|自卸车");
                Matcher nameMatch = namePattern.matcher(content);
                if (nameMatch.find()) {
                    String name = nameMatch.group();
                    builder.append(name).append("  |  ");
                }
                // 删除多余的分割线
                if (builder.length() > 0) {
                    // Deleting three characters removes only the last '|  ' and leaves two
                    // trailing spaces; '10吨  |  ' becomes '10吨  '.
                    builder.delete(builder.length() - 3, builder.length());
                }

                // 运费
                Pattern pricePattern = Pattern.compile("\\d+元(/.{1})?");
                Matcher priceMatch = pricePattern.matcher(content);
                if (priceMatch.find()) {
                    price = priceMatch.group();
                }

                // 备注
                Pattern remarkPattern = Pattern
                        .compile("价高急走|价格面议|全价|随车装|马上装车|不占空间|请打手机|货在本站|货主在本站等|货主跟车|货主管饭|今天定车|明早装货|晚上也可以装|请勿打扰|货到就卸,不压车|装车付一半运费|货到付清|总部测试,勿电");
                Matcher remarkMatch = remarkPattern.matcher(content);
                if (remarkMatch.find()) {
                    remark = remarkMatch.group();
                }

                // When load, length or vehicle type was found, the summary replaces the colored
                // content set earlier. Otherwise the colored content stays, and price and remark
                // are hidden even if found.
                if (builder.length() != 0) {
                    String builderString = builder.toString();
                    SpannableStringBuilder builderStringBuilder = new SpannableStringBuilder(builderString);
                    // 着色
                    int splitBeginIndex = builderString.indexOf("|");
                    if (splitBeginIndex != -1) {
                        ForegroundColorSpan splitSpan = new ForegroundColorSpan(Color.parseColor("#fc8700"));
                        builderStringBuilder.setSpan(splitSpan, splitBeginIndex, splitBeginIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    int splitLastIndex = builderString.lastIndexOf("|");
                    if (splitLastIndex != -1 && splitLastIndex != splitBeginIndex) {
                        ForegroundColorSpan splitSpan = new ForegroundColorSpan(Color.parseColor("#fc8700"));
                        builderStringBuilder.setSpan(splitSpan, splitLastIndex, splitLastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.contentView.setText(builderStringBuilder);

                    // 运费
                    if (price != null) {
                        holder.priceView.setText("运费：" + price);
                        holder.priceView.setVisibility(View.VISIBLE);
                    } else {
                        holder.priceView.setVisibility(View.GONE);
                    }
                    // 备注
                    if (remark != null) {
                        holder.remarkView.setText(remark);
                        holder.remarkView.setVisibility(View.VISIBLE);
                    } else {
                        holder.remarkView.setVisibility(View.GONE);
                    }
                } else {
                    holder.priceView.setVisibility(View.GONE);
                    holder.remarkView.setVisibility(View.GONE);
                }
            }

            // 打电话
            holder.callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onCallClickListener != null) {
                        onCallClickListener.onCallClick(data);
                    }
                }
            });

            // A null usrreg hides the whole publisher block, but the state icon, time and count
            // views below are still filled in.
            if (data.usrreg == null) {
                holder.publisherLayout.setVisibility(View.GONE);
            } else {
                holder.publisherLayout.setVisibility(View.VISIBLE);
            }
            if (data.usridchecked == 1) {
                holder.publisherStateView.setImageResource(R.drawable.message_user_checked);
                holder.publisherStateCheckedView.setVisibility(View.VISIBLE);
            } else {
                holder.publisherStateView.setImageResource(R.drawable.message_user_uncheck);
                holder.publisherStateCheckedView.setVisibility(View.GONE);
            }
            holder.publisherTimeView.setText(formatPublisherTime(data.usrreg));
            // isShowPubliser shows the registration age only when it is at least three calendar
            // years.
            holder.publisherTimeView.setVisibility(isShowPubliser(data.usrreg) ? View.VISIBLE : View.GONE);
            holder.publisherCountView.setText("当天发布了" + data.usrmsgcount + "条信息");

            // 背景颜色判断
            if (data.isOut()) {
                view.setBackgroundColor(Color.parseColor("#eeeeee"));
            } else if (i % 2 == 0) {
                view.setBackgroundColor(Color.WHITE);
            } else {
                view.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

        } else {
            // 空数据
            if (view == null) {
                // Tip rows have no bound data, and a recycled tip view is returned as is; the view
                // type keeps tip views from reaching item rows.
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_search_tip, viewGroup, false);
            }
        }

        return view;
    }

    /**
     * Caches the child views of one item row in the row's tag so findViewById runs only when a row
     * is inflated.
     */
    public class ItemViewHolder {
        public RelativeLayout keyLayout;
        public TextView keyView;
        public ImageView keyImageView;
        public TextView keyTextView;
        public TextView locationView;
        public TextView timeView;
        public TextView contentView;
        public TextView priceView;
        public TextView remarkView;
        public ImageView callView;

        // 发布者信息
        public LinearLayout publisherLayout;
        public ImageView publisherStateView;
        public TextView publisherStateCheckedView;
        public TextView publisherTimeView;
        public TextView publisherCountView;
    }

    // region 数据转换
    private String getPinyin(String chStr) {
        // Concatenates the first reading pinyin4j returns for each character. Characters with no
        // reading, such as digits or Latin letters, are skipped, so 'A车' yields only the pinyin of
        // 车.
        StringBuilder sb = new StringBuilder();
        int len = chStr.length();
        char[] strs = new char[1];
        for (int i = 0; i < len; ++i) {
            strs[0] = chStr.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(strs[0]);
            if (pinyin != null && pinyin.length > 0) {
                sb.append(pinyin[0]);
            }
        }
        return sb.toString();
    }
    // endregion

    // region 获取一个Item所要显示的数据
    // 地点
    private String getLocationMsg(int cat, int from, int to, String toex) {
        // Route text is the origin, an arrow, then the destination: the to id when non-zero, else
        // the ids in toex. toex has spaces removed, its first and last characters dropped,
        // full-width commas normalized, and is split on commas. Each part goes through parseInt,
        // so a non-numeric part becomes id 0, and the trailing comma is removed afterwards. A toex
        // of two characters or fewer leaves only the origin and the arrow.
        StringBuilder locationBuilder = new StringBuilder("");
        locationBuilder.append(locIdToName(from));
        locationBuilder.append(" → ");
        if (to != 0) {
            locationBuilder.append(locIdToName(to));
        } else if (toex != null && !"".equals(toex)) {
            String s = toex.replace(" ", "");
            if (s.length() > 2) {
                String[] toArray = s.substring(1, s.length() - 1).replace("，", ",").split(",");
                if (toArray != null) {
                    for (String tos : toArray) {
                        locationBuilder.append(locIdToName(parseInt(tos))).append(",");
                    }
                    locationBuilder.deleteCharAt(locationBuilder.length() - 1); // 去除最后一个逗号
                }
            }
        }
        return locationBuilder.toString();
    }

    private String locIdToName(int locId) {
        return showProvince ? MpcService.locIdToName(locId) : MpcService.locIdToName4(locId);
    }

    private List<String> getContentCity(int from, int to) {
        // Collects the name forms of origin and destination so getView can erase them from the
        // content. Each non-zero id with a parent adds its topmost ancestor, reached in at most
        // two getParentLoc steps. A non-county id also adds the full and short names of the
        // locations under 'items' in MpcService.getLoc. Last come four name formats of both ids.
        // Duplicates do no harm, since replacing a name already removed changes nothing.
        List<String> list = new ArrayList<String>();

        // e.g. from = 0x123456 has parent 0x123400, whose parent 0x120000 is the name added.
        if (from != 0 && getParentLoc(from) != 0) {
            int topFrom = getParentLoc(from);
            if (getParentLoc(topFrom) != 0) {
                topFrom = getParentLoc(topFrom);
            }

            list.add(MpcService.locIdToName(topFrom));
        }

        if (to != 0 && getParentLoc(to) != 0) {
            int topTo = getParentLoc(to);
            if (getParentLoc(topTo) != 0) {
                topTo = getParentLoc(topTo);
            }

            list.add(MpcService.locIdToName(topTo));
        }

        if (!isCounty(from)) {
            String resultItem = MpUtil.getStringFromJson(MpcService.getLoc(from), "items");
            List<LocationItem> resultItemList = JSON.parseArray(resultItem, LocationItem.class);
            if (resultItemList != null) {
                for (LocationItem item : resultItemList) {
                    list.add(item.fullName);
                    list.add(item.name);
                }
            }
        }
        if (!isCounty(to)) {
            String resultItem = MpUtil.getStringFromJson(MpcService.getLoc(to), "items");
            List<LocationItem> resultItemList = JSON.parseArray(resultItem, LocationItem.class);
            if (resultItemList != null) {
                for (LocationItem item : resultItemList) {
                    list.add(item.fullName);
                    list.add(item.name);
                }
            }
        }

        list.add(MpcService.locIdToName(from));
        list.add(MpcService.locIdToName(to));
        list.add(MpcService.LocIdToName3(from));
        list.add(MpcService.LocIdToName3(to));
        list.add(MpcService.locIdToName2(from));
        list.add(MpcService.locIdToName2(to));

        return list;
    }

    public static boolean isCounty(int locId) {
        // A non-zero low byte marks a county-level id; 0x123456 is one, while 0x123400 and
        // 0x120000 are not.
        return (locId & 0xff) != 0;
    }

    public static int getParentLoc(int locId) {
        // Clears the lowest non-zero level: 0x123456 gives 0x123400, and 0x123400 gives 0x120000.
        // An id with only the top byte set, or 0, gives 0, which callers treat as having no
        // parent.
        if ((locId & 0xff) != 0) {
            return locId & 0xffff00;
        } else if ((locId & 0xff00) != 0) {
            return locId & 0xff0000;
        } else {
            return 0;
        }
    }

    // endregion

    // 时间
    private String formatTime(String time) {
        // Requires a non-null time. Keeps the clock part of a 'date time' string without seconds,
        // so '<date> 08:15:00' gives '08:15'. A clock part without exactly three fields is
        // returned whole, and a string that does not split into exactly two parts on spaces is
        // returned unchanged.
        String[] timeArray = time.split(" ");
        if (timeArray != null && timeArray.length == 2) {
            String s = timeArray[1];
            String[] dateTimes = s.split(":");
            if (dateTimes != null && dateTimes.length == 3) {
                return dateTimes[0] + ":" + dateTimes[1];
            }
            return s;
        } else {
            return time;
        }
    }

    private boolean isShowPubliser(String publisherTime) {
        if (publisherTime == null) {
            return false;
        } else {
            // Expects 'year-month-day', but only the year is compared with the current year, so
            // the month and day do not matter. TimeZone.setDefault changes the default zone for
            // the whole process, not just this call.
            String[] publisherTimeArray = publisherTime.split("-");
            if (publisherTimeArray != null && publisherTimeArray.length == 3) {
                int publisherYear = parseInt(publisherTimeArray[0]);
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR) - publisherYear;
                if (year >= 3) {
                    return true;
                }
            }
            return false;
        }
    }

    private String formatPublisherTime(String publisherTime) {
        if (publisherTime == null) {
            return "";
        } else {
            // Differences are taken per field against today in the Asia/Shanghai zone, and the
            // first positive one wins: years, then months, then days. A registration in December
            // of last year seen in January gives year = 1 and '注册于1年前'. A string without exactly
            // three '-' parts gives empty text, and an unparseable part counts as 0.
            String[] publisherTimeArray = publisherTime.split("-");
            if (publisherTimeArray != null && publisherTimeArray.length == 3) {
                int publisherYear = parseInt(publisherTimeArray[0]);
                int publisherMonth = parseInt(publisherTimeArray[1]);
                int publisherDay = parseInt(publisherTimeArray[2]);
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR) - publisherYear;
                int month = calendar.get(Calendar.MONTH) + 1 - publisherMonth;
                int day = calendar.get(Calendar.DATE) - publisherDay;

                return year > 0 ? "注册于" + year + "年前"
                        : month > 0 ? "注册于" + month + "月前"
                        : day > 0 ? "注册于" + day + "天前"
                        : "注册于今天";
            } else {
                return "";
            }
        }
    }

    // region 类型转换
    private int parseInt(String s) {
        // Any parse failure, including null or an empty string, returns 0 instead of throwing.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
    // endregion

    // region 维护一个列表，不需要再进行List<SearchItem>计算
    public void clearDataList() {
        // Empties the shown rows and redraws; refreshSaveList is left as it is.
        dataList.clear();
        notifyDataSetChanged();
    }

    public void resetDataList(List<SearchItem> newDataList) {
        // Replaces the rows and also discards batches saved by addBeforeDataList with false, so a
        // pending refresh is not merged into the new data. No filter runs here even when isFilter
        // is set.
        dataList.clear();
        dataList.addAll(newDataList);
        refreshSaveList.clear();
        notifyDataSetChanged();
    }

    public void addBeforeDataList(List<SearchItem> newDataList) {
        addBeforeDataList(newDataList, true);
    }

    public void addBeforeDataList(List<SearchItem> newDataList, boolean isNotifyDataSetChange) {
        // With false, the batch is only stored at the front of refreshSaveList, so batches pile up
        // newest first and nothing is shown. A later call with true puts its own batch in front,
        // appends the current rows, trims and swaps the result in. Saved batches A then B,
        // followed by C with true, give C, B, A, then the old rows.
        if (!isNotifyDataSetChange) {
            refreshSaveList.addAll(0, newDataList);
        } else {
            refreshSaveList.addAll(0, newDataList);
            refreshSaveList.addAll(dataList);

            // 删除多余的数据
            if (refreshSaveList.size() > MAX_REFRESH_COUNT) {
                // Removing from the end keeps the indexes of the remaining entries stable and
                // drops the rows at the tail.
                for (int i = refreshSaveList.size() - 1; i >= MAX_REFRESH_COUNT; --i) {
                    refreshSaveList.remove(i);
                }
            }

            dataList.clear();
            dataList.addAll(refreshSaveList);
            refreshSaveList.clear();

            // Filtering after the merge keeps the first copy of each id, which is the newer one
            // because new rows were placed in front.
            if (isFilter) {
                filter();
            }

            notifyDataSetChanged();
        }
    }

    public void addAfterDataList(List<SearchItem> newDataList) {
        // New rows go at the end; with isFilter, an appended row whose id is already shown is
        // removed, leaving the existing one.
        dataList.addAll(newDataList);

        if (isFilter) {
            filter();
        }

        notifyDataSetChanged();
    }

    private void filter() {
        // Removes each entry whose id appeared earlier in dataList, through the iterator so the
        // walk continues after a removal. Tip placeholders all have id 0, so only the first of
        // them remains.
        Set<Long> set = new HashSet<Long>();
        Iterator<SearchItem> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            SearchItem item = iterator.next();
            if (set.contains(item.id)) {
                iterator.remove();
            } else {
                set.add(item.id);
            }
        }
    }

    public void setKey(String[] keys) {
        // No redraw is triggered; the new keywords apply from the next getView.
        this.key = keys;
    }
    // endregion

    // region 更新字体大小
    public void refreshFontSize() {
        // ydt_FontSize is divided by 100 to get a scale factor; 120 gives 1.2, so a 40 px icon
        // becomes 48 px tall and the text sizes grow by the same factor, while the icon width
        // stays unscaled. The sizes are pixels, which is why getView applies them with
        // COMPLEX_UNIT_PX.
        fontSize = PtConfig.Config.ydt_FontSize / 100f;
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.message_item_key_size);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.LargerTextSize);
        int smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.BasicTextSize);
        iconWidth = iconSize;
        iconHeight = iconSize * fontSize;
        titleTextSize = textSize * fontSize;
        contentTextSize = textSize * fontSize;
        otherTextSize = smallTextSize * fontSize;

        notifyDataSetChanged();
    }
    // endregion

    // region 点击回调事件
    public void setOnKeyClickListener(OnKeyClickListener onKeyClickListener) {
        // Null disables label clicks, since both label click handlers check for it;
        // setOnCallClickListener works the same way for the call icon.
        this.onKeyClickListener = onKeyClickListener;
    }

    public void setOnCallClickListener(OnCallClickListener onCallClickListener) {
        this.onCallClickListener = onCallClickListener;
    }

    public interface OnKeyClickListener {
        void onKeyClick(String key);
    }

    public interface OnCallClickListener {
        void onCallClick(SearchItem data);
    }
    // endregion

    // region 设置数据显示类型
    public void setShowMode(int showMode) {
        // notifyDataSetInvalidated makes every row bind again under the new summary rule.
        this.showMode = showMode;
        notifyDataSetInvalidated();
    }

    public void setShowProvince(boolean showProvince) {
        // Only stored; routes change when rows are next bound.
        this.showProvince = showProvince;
    }
    // endregion

    // region 其他
    public void setFilter(boolean filter) {
        isFilter = filter;
    }

    public List<SearchItem> getDataList() {
        // Returns the live list itself; changes made through it show only after
        // notifyDataSetChanged.
        return dataList;
    }
    // endregion
}
