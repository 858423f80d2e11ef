/*
 * Application object that picks the logon screen's background drawable and theme from the calendar
 * date, the lunar date, the user's province and the user type. It also saves and restores the
 * user's city and kind. The static UserCity and UserKind are set by readState and read by
 * onCreate. A picker result of 0 means nothing was chosen.
 */
package phb.cet;

import android.content.SharedPreferences;

import com.NortaDor.CET.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Calendar;

import nortador.citydata.CityManage;
import nortador.common.LunarCalendar;
import nortador.frame.config.UserType;
import nortador.map.BMapApiApp;

public class CETApp extends BMapApiApp {
    public static int LogonThemeID = 0;
    public static int LogonBackgroudID = 0;
    public static int UserCity = 0;
    /**
     * -1 marks an unknown kind; readState uses the same value when nothing is stored.
     */
    public static int UserKind = -1;
    private static final int CID_GUIZHOU = 520000;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        LogonBackgroudID = getBackgroundID(UserKind, UserCity);
        // getBackgroundID returns 0 when no case matches, so the default logon picture is used.
        // For example, a type-1 user whose clock reading is 2 modulo 3 gets 0.
        if (LogonBackgroudID == 0) {
            LogonBackgroudID = R.drawable.logon;
        }
    }

    @Override
    public void saveState(SharedPreferences.Editor cfg) {
        // The keys and defaults here must match those in readState.
        cfg.putInt("UserCity", UserCity);
        cfg.putInt("UserKind", UserKind);

        super.saveState(cfg);
    }

    @Override
    protected void readState(SharedPreferences cfg) {
        UserCity = cfg.getInt("UserCity", 0);
        UserKind = cfg.getInt("UserKind", -1);

        super.readState(cfg);
    }

    /**
     * The checks run in a fixed order and the first match wins: Gregorian holiday windows, then
     * lunar windows, then the province, then the user type.
     */
    public static int getBackgroundID(int kind, int city) {
        int id = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar months are 0-based, hence the +1, so January is 1.
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        // The windows are month 1 days 1 to 2, month 4 day 30 through month 5 day 2, and month 9
        // day 30 through month 10 day 5.
        if ((m == 1 && d < 3)) {
            id = R.drawable.logon_jr_yd;
        } else if ((m == 5 && d < 3) || (m == 4 && d > 29)) {
            id = R.drawable.logon_jr_ldj;
        } else if ((m == 10 && d < 6) || (m == 9 && d > 29)) {
            id = R.drawable.logon_jr_gq;
        } else {
            // From here m and d hold the lunar month and day. The windows are lunar month 5 days 3
            // to 6, and month 12 day 26 through month 1 day 7.
            LunarCalendar lunar = new LunarCalendar();
            m = lunar.getMonth();
            d = lunar.getDay();
            if (m == 5 && d < 7 && d >= 3) {
                id = R.drawable.logon_jr_dwj;
            } else if ((m == 1 && d < 8) || (m == 12 && d > 25))
            {
                id = R.drawable.logon_jr_newyear;
            } else if (CityManage.getProvinceCode(city) == CID_GUIZHOU) {
                id = R.drawable.logon_c_guizhou;
            } else {
                int t = UserType.KindToUserType(kind);
                switch (t) {
                    case 1: {
                        // The clock serves as a three-way pick. Remainder 0 or 1 sets a picture,
                        // and remainder 2 leaves id at 0.
                        long mm = System.currentTimeMillis() % 3;
                        if (mm == 0) {
                            id = R.drawable.logon_hz;
                        } else if (mm == 1) {
                            id = R.drawable.logon_sj;
                        }
                    }
                    break;
                    case 3:
                        id = R.drawable.logon_hz;
                        break;
                    case 4:
                        id = R.drawable.logon_zx;
                        break;
                    default:
                        break;
                }
            }
        }
        return id;
    }

    /**
     * Starts from the HZ style, which type 3 and remainder 0 keep. Unknown user types and
     * remainder 2 for type 1 return 0. The clock is read again here, so this pick is independent
     * of the one made in getBackgroundID.
     */
    public static int getThemeID(int kind, int city) {
        int id = R.style.LogonBackground_HZ;
        if (CityManage.getProvinceCode(city) == CID_GUIZHOU) {
            id = R.style.LogonBackground_C_GUIZHOU;
        } else {
            int t = UserType.KindToUserType(kind);
            switch (t) {
                case 1: {
                    long mm = System.currentTimeMillis() % 3;
                    if (mm != 0) {
                        id = mm == 1 ? R.style.LogonBackground_SJ : 0;
                    }
                }
                break;
                case 3:
                    break;
                case 4:
                    id = R.style.LogonBackground_ZX;
                    break;
                default:
                    id = 0;
                    break;
            }
        }
        return id;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 60 is ComponentCallbacks2.TRIM_MEMORY_MODERATE. At that level the process kills itself
        // instead of only trimming memory.
        if (level == 60) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
