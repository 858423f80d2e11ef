package nortador.lbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import java.util.Date;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;

/**
 * Holds all GPS and base-station state in static fields shared across the process. Instances carry
 * no state of their own.
 */
public class YxdLocation {

    /**
     * System context.
     */
    public static Context context = null;

    /**
     * GPS对象.
     */
    public static YxdLocationGps Gps = null;
    /**
     * 基站信息.
     */
    public static YxdLocationBasestation BaseStation = null;
    /**
     * Location changed callBack.
     */
    private static INotifyEvent CallBack_LocationChanged = null;
    /**
     * Locaction state, see {@link #getStateInfo()} for the meaning of each value.
     */
    private static int State = 0;

    /**
     * Current location mode, 0 is GPS.
     */
    public static int LocMode = 0;

    /**
     * Last location get time.
     */
    public static Date LastLocation = new Date();
    /**
     * BaseStation mode.
     */
    public static int BaseStationMode = 0;
    /**
     * Is Locaction/Check async mode.
     */
    public static boolean Async = true;

    /**
     * Instances hold no resources; the shared location services are released by FinalizeLocation.
     * 
     */
    @Override
    protected void finalize() {
        // Finalizing an instance leaves the shared static state untouched.
        try {
            super.finalize();
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }

    /**
     * on location changed.
     * 
     * @param location param
     */
    private static void onLocationChanged(final Location location) {
        // An empty result after continuous locating means locating has stopped
        if (State == 8 && location == null)
            State = 9;
        else if (location == null) {
            State = 3;
        } else {
            State = 8;
        }

        // The timestamp is refreshed on every callback, including empty ones. The callback also
        // receives null locations.
        LastLocation = new Date();
        if (CallBack_LocationChanged != null)
            CallBack_LocationChanged.exec(location);
    }

    /**
     * get GPS Settings.
     * 
     * @param content .
     */
    public static void openGPSSettings(final Context content) {
        if (Gps != null) {
            Gps.context = content;
            final YxdLocationGps gps = Gps;
            final Dialog osDlg;

            final AlertDialog.Builder ad = new AlertDialog.Builder(content)
                    .setTitle("\u8bf7\u6253\u5f00GPS")
                    .setMessage(
                            "\u70b9\u51fb\u786e\u5b9a\u5728\u4f4d\u7f6e\u8bbe\u7f6e\u4e2d\u6253\u5f00GPS")
                    .setPositiveButton("\u786e\u5b9a",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    // Gps is read when the dialog is built, not when the button
                                    // is clicked.
                                    gps.openGPSSettings();
                                }
                            }
                    )
                    .setNegativeButton("\u53d6\u6d88", null);

            osDlg = ad.create();
            osDlg.show();
        }
    }

    /**
     * Locaction inited.
     * 
     * @param contxt .
     * @return boolean
     */
    public static boolean InitLocaction(final Context contxt) {
        // With a null context this returns false and leaves State and context untouched.
        boolean result = false;

        if (contxt != null) {
            context = contxt;
            try {
                // Existing objects are kept and only their context is replaced, so repeated calls
                // do not recreate them.
                if (BaseStation == null)
                    BaseStation = new YxdLocationBasestation(contxt);
                if (Gps == null)
                    Gps = new YxdLocationGps(contxt);
                else
                    Gps.context = contxt;

                // State 2 means both objects exist. State 4 means construction threw, and the
                // message is shown to the user.
                State = 2;
                result = true;
            } catch (Exception e) {

                State = 4;

                MCommon.Hint(contxt, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Stop loaction.
     */
    public static void FinalizeLocation() {
        // Afterwards InitLocaction must run again before StartGPS can succeed, since Gps is null.
        if (Gps != null) {
            Gps.closeGPSLocation();
            Gps = null;
        }

        if (BaseStation != null)
            BaseStation = null;

        State = 0;
    }

    /**
     * open GPS to Locaction.
     * 
     * @return boolean
     */
    public static boolean StartGPS() {
        boolean result = false;

        // GPS disabled in system settings gives State 5 without opening anything.
        if (Gps != null && Gps.getGPSSettings()) {
            try {
                result = Gps.openGPSLocation(new INotifyEvent() {

                    @Override
                    public void exec(final Object sender) {
                        LocMode = 0;

                        // Only an exact Location instance is passed on; anything else, including a
                        // subclass, is reported as a null location.
                        if (sender == null ||
                                sender.getClass() != Location.class)
                            onLocationChanged(null);
                        else
                            onLocationChanged((Location) sender);
                    }
                });

                // State 6 means GPS opened. State 5 covers a refusal or an exception.
                if (result)
                    State = 6;
                else
                    State = 5;
            } catch (Exception e) {
                State = 5;
            }
        } else
            State = 5;

        return result;
    }

    /**
     * Pause GPS location.
     * 
     */
    public static void PasueGPS() {

        // State stays unchanged when GPS was never created.
        if (Gps != null) {
            Gps.closeGPSLocation();
            State = 7;
        }
    }

    /**
     * get Locaction state.
     * 
     * @return int
     */
    public static int getState() {
        return State;
    }

    /**
     * get Locaction state info.
     * 
     * @return String
     */
    public static String getStateInfo() {
        String msg = "\u672a\u77e5";

        switch (State) {
            case -1:
                msg = "\u672a\u6253\u5f00GPS\u529f\u80fd";
                break;
            case 0:
                msg = "\u672a\u521d\u59cb\u5316\u5b9a\u4f4d\u670d\u52a1";
                break;
            case 1:
                msg = "\u6b63\u5728\u521d\u59cb\u5316\u5b9a\u4f4d\u670d\u52a1";
                break;
            case 2:
                msg = "\u521d\u59cb\u5316\u5b9a\u4f4d\u670d\u52a1\u6210\u529f";
                break;
            case 3:
                msg = "\u6b63\u5728\u5b9a\u4f4d\u4e2d...";
                break;
            case 4:
                msg = "\u5b9a\u4f4d\u670d\u52a1\u521d\u59cb\u5316\u5931\u8d25";
                break;
            case 5:
                msg = "\u5f00\u542fGPS\u5931\u8d25";
                break;
            case 6:
                msg = "\u5f00\u542fGPS\u6210\u529f (\u6b63\u5728\u641c\u661f)";
                break;
            case 7:
                msg = "\u6682\u505cGPS\u670d\u52a1";
                break;
            case 8:
                // Reading the info can change the state: a timed-out continuous fix drops from 8
                // to 3. A later getState then returns 3.
                if (Gps.isLocTimeOut()) {
                    msg = "\u6b63\u5728\u5b9a\u4f4d\u4e2d...";
                    State = 3;
                } else
                    msg = "\u6b63\u5728\u8fde\u7eed\u5b9a\u4f4d...";
                break;
            case 9:
                msg = "\u5df2\u7ecf\u505c\u6b62\u5b9a\u4f4d";
                break;
            default:
                break;
        }

        return msg;
    }

    /**
     * get current location.
     * 
     * @return {@link Location}
     */
    public static Location getLocation() {
        return (Gps != null ? Gps.getLocation() : null);
    }

    /**
     * Get locaction changed CallBack.
     * 
     * @return {@link INotifyEvent}
     */
    public static INotifyEvent getOnLocationChanged() {
        return CallBack_LocationChanged;
    }

    /**
     * Set locaction changed CallBack.
     * 
     * @param value .
     *            {@link INotifyEvent}
     */
    public static void setOnLocationChanged(final INotifyEvent value) {
        CallBack_LocationChanged = value;
    }

    /**
     * Get cell Info.
     * 
     * @return {@link YxdLocationInfo.CellIDInfo}
     */
    public static YxdLocationInfo.CellIDInfo getCellInfo() {
        // Only the first cell in the list is used. An empty or missing list gives null.
        if (BaseStation != null &&
                BaseStation.LocationInfo != null &&
                BaseStation.LocationInfo.infoList != null &&
                BaseStation.LocationInfo.infoList.size() > 0)
            return BaseStation.LocationInfo.infoList.get(0);
        else
            return null;
    }

    /**
     * Whether GPS is enabled in the settings.
     * 
     * @return boolean
     *         <li><b>true</b> Enabled.
     *         <li><b>false</b> Not.
     */
    public static boolean existGpsOpen() {
        // False when GPS was not initialised, even if it is enabled in settings.
        return (Gps != null ? Gps.getGPSSettings() : false);
    }

    /**
     * get terminal number.
     * 
     * @return String
     */
    public static String getTerminalNumber() {
        return YxdLocationBasestation.getTerminalNumber(context);
    }

}
