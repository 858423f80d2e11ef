/*
 * Saves one CarInfo as a fastjson string in the private "cet" preferences and reads it back. The
 * read gives a fresh CarInfo instead of null when nothing was ever saved.
 */
package phb.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

public class CarInfoData {


    private static final String KEY_SAVE_CAR_INFO = "phb.data.last_car_info";

    public static void saveLastCarState(Context context, CarInfo carState) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);

        // commit writes synchronously, so a read right after sees the new value.
        sp.edit().putString(KEY_SAVE_CAR_INFO, JSON.toJSONString(carState)).commit();
    }

    public static CarInfo getLastCarState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);
        String catInfoJson = sp.getString(KEY_SAVE_CAR_INFO, "");
        // An empty string means nothing was saved. The fallback object has null strings, false and
        // 0.0 fields.
        if (!"".equals(catInfoJson)) {
            return JSON.parseObject(catInfoJson, CarInfo.class);
        }
        return new CarInfo();
    }

    public static class CarInfo {
        public String realName;
        public String idCards;
        public String carType;
        public String carNumber;
        public String fnamec;
        public String fnamez;
        public String fnameid;
        public boolean isAdd;
        public double tonnage;
        public double length;
    }
}
