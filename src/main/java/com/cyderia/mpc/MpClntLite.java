/*
 * Exposes a smaller set of location and site lookups from the native mpcv6lite library, with the
 * same signatures as the matching MpClnt methods. Its static block registers its own GetLoc and
 * GetSite with CityManage.Data and YDTCity.Data. The first use of this class therefore wires those
 * tables without loading mpcv6.
 */
package com.cyderia.mpc;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;

public class MpClntLite {

        static
        {
                try { System.loadLibrary("mpcv6lite"); }
                catch (Exception e) { e.printStackTrace(); }
                // These callbacks call this class, so lookups use mpcv6lite and do not
                // initialize MpClnt.
                CityManage.Data.initData(new CityData.IInitCityData() {
                                @Override
                                public String GetLoc(int site) { return MpClntLite.GetLoc(site); }
                });
                YDTCity.Data.initData(new CityData.IInitCityData() {
                                @Override
                                public String GetLoc(int site) { return MpClntLite.GetSite(site); }
                });
        }
        public static native String GetLoc(int iLoc);
        public static native String GetSite(int iSite);
        public static native String GetNear(int iLoc, int iLevel);
        public static native int LocNameToId(String lpName);
        public static native int SiteNameToId(String lpName);
        public static native String LocIdToName2(int iLoc, int bShowProv);
        /**
         * Calls LocIdToName2 with bShowProv fixed at 0, matching MpClnt.LocIdToName.
         */
        public static String LocIdToName(int iLoc)
        {
                return LocIdToName2(iLoc, 0);
        }
        public static native String SiteIdToName(int iSite);
        public static native int SiteToLoc(int iSite);
        public static native String LocDist(int iLoc1, int iLoc2);
}
