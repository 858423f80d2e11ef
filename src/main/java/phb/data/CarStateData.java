/*
 * Keeps three values in the shared "cet" preferences, the same file CarInfoData uses: the last
 * CarState as fastjson text, a remind-enabled flag, and the date a reminder was last due.
 * isTimeToRemindCarState gates a reminder to once per calendar day. It does this by comparing the
 * stored date string with today's and writing today's date when they differ.
 */
package phb.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;

import phb.cet.model.CarState;

public class CarStateData {

    /**
     * The three keys are separate entries in the "cet" file, so each value can be read or
     * overwritten without touching the others.
     */
    private static final String KEY_LAST_CAR_STATE = "phb.data.last_car_state";
    private static final String KEY_LAST_CAR_STATE_REMIND = "phb.data.last_car_state_remind";
    private static final String KEY_LAST_CAR_STATE_REMIND_DATE = "phb.data.last_car_state_remind_date";

    /**
     * 保存最近一次车辆的状态
     *
     * @param context  Context
     * @param carState CarState
     */
    public static void saveLastCarState(Context context, CarState carState) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);

        sp.edit().putString(KEY_LAST_CAR_STATE, JSON.toJSONString(carState)).commit();
    }

    /**
     * 获得最近一次保存的车辆的状态
     *
     * @param context Context
     * @return CarState 可能为null
     */
    public static CarState getLastCarState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);
        String catStateJson = sp.getString(KEY_LAST_CAR_STATE, "");
        // Unlike CarInfoData.getLastCarInfo, nothing saved yields null here, so callers must check
        // before use.
        if ("".equals(catStateJson)) {
            return null;
        } else {
            return JSON.parseObject(catStateJson, CarState.class);
        }
    }

    /**
     * 保存车辆状态提醒
     */
    public static void saveLastCarStateRemind(Context context, boolean isRemind) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_LAST_CAR_STATE_REMIND, isRemind).commit();
    }

    /**
     * 获得是否车辆状态提醒
     */
    public static boolean getLastCarStateRemind(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);
        // Reminders stay off until saveLastCarStateRemind(true) is called.
        return sp.getBoolean(KEY_LAST_CAR_STATE_REMIND, false);
    }

    /**
     * 每天第一次调用时返回true，并记录当天日期
     */
    public static boolean isTimeToRemindCarState(Context context) {
        boolean remind = false;
        SharedPreferences sp = context.getSharedPreferences("cet", Context.MODE_PRIVATE);
        String lastRemindDate = sp.getString(KEY_LAST_CAR_STATE_REMIND_DATE, "");
        String currentDate = getCurrentDate();
        // The first call on a given day stores that day's string and returns true. A second call
        // the same day finds equal strings and returns false. The empty default never equals a
        // formatted date, so the very first call always returns true.
        if (!lastRemindDate.equals(currentDate)) {
            sp.edit().putString(KEY_LAST_CAR_STATE_REMIND_DATE, currentDate).commit();
            remind = true;
        }
        return remind;
    }

    private static String getCurrentDate() {
        // The pattern uses the default locale, and formatting uses the device's default time zone,
        // so the day boundary follows the device clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date());
    }


}
