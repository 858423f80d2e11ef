/*
 * Holds the current user's cargo route lines and an all-mute flag in static fields shared
 * app-wide. Load rebuilds the list from the user's entry in a JSON object, Add and Delete edit it,
 * and Save writes it back in the same shape under the same user key. Each line is identified by
 * its from/to pair. Lines with a zero from or to are never kept, a category of 0 is stored as 2,
 * and duplicate pairs are dropped. Add refuses to grow the list past MaxSize; Load does not check
 * the limit.
 */
package phb.data;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.common.MCommon;
import nortador.frame.config.CarData;

public final class CargoLines {

    /**
     * Null until Load or Add first runs. getCount reports 0 while it is null.
     */
    public static List<CarData.LineItem> Lines = null;
    //是否全部免打扰
    public static boolean isAllMute = false;

    public static final int MaxSize = 20;

    /**
     * Returns true when the list is full, showing a hint only if a context is given. Add passes
     * null, so it rejects silently.
     */
    public static boolean CheckMaxSize(Context context) {

        if (getCount() >= MaxSize) {
            if (context != null) {
                MCommon.Hint(context, "不能添加更多线路了。");
            }

            return true;
        }

        return false;
    }

    /**
     * Direction matters: with a line (1,2) stored, Exist(lines, 2, 1) is false.
     */
    public static boolean Exist(List<CarData.LineItem> lines, int from, int to) {

        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                CarData.LineItem item = lines.get(i);
                if (item != null && item.from == from && item.to == to) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The list is emptied before the inputs are checked, so a null src, an empty user or a missing
     * user entry leaves an empty list, not the old one. In those three cases isAllMute keeps its
     * previous value.
     */
    public static void Load(JSONObject src, String user) {

        if (Lines == null) {
            Lines = new ArrayList<CarData.LineItem>();
        } else {
            Lines.clear();
        }

        if (src == null || TextUtils.isEmpty(user)) {
            return;
        }

        JSONObject json = src.getJSONObject(user);
        if (json == null) {
            return;
        }

        if (json.containsKey("isAllMute")) {
            isAllMute = json.getBooleanValue("isAllMute");
        } else {
            isAllMute = false;
        }

        JSONArray ja = json.getJSONArray("lines");
        if (ja == null) {
            return;
        }

        for (int i = 0; i < ja.size(); i++) {
            JSONObject item = ja.getJSONObject(i);
            if (item == null)
                continue;

            CarData.LineItem line = new CarData.LineItem();

            // Short keys on disk: f = from, t = to, m = tag, v = mute, c = cat. getIntValue yields
            // 0 for a missing key, which the next check rejects.
            line.from = item.getIntValue("f");
            line.to = item.getIntValue("t");
            line.tag = item.getIntValue("m");
            line.mute = item.getBooleanValue("v");
            line.cat = item.getIntValue("c");

            if (line.from == 0 || line.to == 0)
                continue;

            // Same normalization as Add, so no loaded line ends up with category 0.
            if (line.cat == 0) {
                line.cat = 2;
            }

            // When the stored data repeats a from/to pair, the first occurrence wins and its tag,
            // mute and cat are kept.
            if (!Exist(Lines, line.from, line.to)) {
                Lines.add(line);
            }
        }
    }

    /**
     * With Lines still null, the JSON is left untouched. Otherwise the user's object and its
     * "lines" array are created if absent, or the array is cleared and refilled in place; other
     * keys in the user object survive.
     */
    public static void Save(JSONObject src, String user) {

        if (src == null || TextUtils.isEmpty(user)) {
            return;
        }

        if (Lines == null) {
            return;
        }

        JSONObject json = src.getJSONObject(user);
        if (json == null) {
            json = new JSONObject();
            src.put(user, json);
        }

        json.put("isAllMute", isAllMute);

        JSONArray ja = json.getJSONArray("lines");
        if (ja == null) {
            ja = new JSONArray();
            json.put("lines", ja);
        } else {
            ja.clear();
        }

        int count = Lines.size();

        for (int i = 0; i < count; i++) {
            CarData.LineItem item = Lines.get(i);

            // Skips the same invalid entries Load would reject, so a save/load round trip keeps
            // the list unchanged.
            if (item == null || item.from == 0 || item.to == 0)
                continue;

            JSONObject jitem = new JSONObject();
            jitem.put("f", item.from);
            jitem.put("t", item.to);
            jitem.put("m", item.tag);
            jitem.put("v", item.mute);
            jitem.put("c", item.cat);

            ja.add(jitem);
        }
    }

    /**
     * Checks run in order: zero ids, then the size limit, then duplicates. So a full list rejects
     * even a pair already present, without touching the list.
     */
    public static void Add(int from, int to, int cat) {

        if (from == 0 || to == 0)
            return;

        if (CheckMaxSize(null)) {
            return;
        }

        if (Lines == null) {
            Lines = new ArrayList<CarData.LineItem>();
        }

        if (Exist(Lines, from, to)) {
            return;
        }

        CarData.LineItem item = new CarData.LineItem();
        item.from = from;
        item.to = to;
        item.cat = cat;
        item.mute = false;

        if (cat == 0) {
            item.cat = 2;
        }

        Lines.add(item);
    }

    /**
     * An out-of-range position returns false and leaves the list unchanged.
     */
    public static boolean Delete(int position) {

        if (Lines != null && position >= 0 && position < Lines.size()) {
            Lines.remove(position);
            return true;
        }

        return false;
    }

    public static int getCount() {

        return Lines == null ? 0 : Lines.size();
    }

    /**
     * Lines that come through Load or Add never carry category 0, so getCount(0) returns 0 for
     * them.
     */
    public static int getCount(int cat) {

        if (Lines == null) {
            return 0;
        }

        int count = 0;

        for (int i = 0; i < Lines.size(); i++) {
            if (Lines.get(i).cat == cat) {
                count++;
            }
        }

        return count;
    }
}
