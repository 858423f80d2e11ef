/*
 * Exposes a native client library, loaded as mpcv6, through static JNI methods, most of which
 * return Strings. Java wrappers fill in fixed arguments for common calls. Most query wrappers come
 * in triples. The first call passes an empty session string with the caller's criteria. The
 * Refresh and More forms pass a session string with zeroed criteria and put 0 or 1 in the second
 * argument. Class initialization loads the library and registers location and site lookups with
 * the CityManage and YDTCity data tables, so the first call of any method wires those tables.
 */
package com.cyderia.mpc;

import android.util.Log;

import java.util.ArrayList;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;

public class MpClnt
{
		/**
		 * Codes are negative and clustered in tens: -1 to -2, -11 to -15, -21 to -26, -31, -41 to
		 * -48 and -51.
		 */
		public static final int ecNeedUpgrade	= -1;
		public static final int ecNeedInit		= -2;
		public static final int ecNeedConnect	= -11;
		public static final int ecNeedConnectPart	= -12;
		public static final int ecConnectFail	= -13;
		public static final int ecCommFail		= -14;
		public static final int ecSessionInvalid = -15;
		/**
		 * ecNeedNeedLogin and ecNeedLogin both equal -21, so a check against either matches the
		 * same value.
		 */
		public static final int ecNeedNeedLogin	= -21;
		public static final int ecNeedLogin	= -21;
		public static final int ecLoginUid	= -22;
		public static final int ecLoginPwd	= -23;
		public static final int ecLoginMid	= -24;
		public static final int ecLoginSvcOut	= -25;
		public static final int ecLoginLevel	= -26;
		public final static int ecHitTooFast = -31; // 操作过快
		public static final int ecNewMsgLevel	= -41;
		public static final int ecNewMsgCntLen	= -42;
		public static final int ecNewMsgTelLen	= -43;
		public static final int ecNewMsgInterval = -44;
		public static final int ecNewMsgFromTo	= -46;
		public static final int ecNewMsgFrom	= -47;
		public static final int ecNewMsgCntTel	= -48;
		public static final int ecUsrNotFound	= -51;

		public static native String Init(Object self, String lpCfg);
		public static native String Connect(String lpSvr);
		public static native String ConnectPart();
		public static native String Disconnect();
		public static native String Tick();
		public static native String JniUsrLogin( String lpUid, String lpPwd, int iOption, int iMc, int iLac, int iCellId, double Lng, double Lat, int iSrc, int iType );

		/**
		 * Forwards to JniUsrLogin with 0 inserted as iOption. The other arguments keep their
		 * order, so mnc_sid lands in iMc, lac_nid in iLac and cid_bid in iCellId.
		 */
		public static String UsrLogin( String name, String pw, int mnc_sid, int lac_nid, int cid_bid, double x_lng, double y_lat, int src, int type )
		{
				return JniUsrLogin( name, pw, 0, mnc_sid, lac_nid, cid_bid, x_lng, y_lat, src, type );
		}
		public static native String UsrSetPos( int bsMode, int iLoc, int iSite, double Lng, double Lat, int iRad, int iFlags );
		public static native String GetUsrInfo(String utfid);

		public static native String JniUsrMsgNewF( 
			int	bsPutOrFind,
			int iSrcLoc,
			int iDstLoc,
			String lpHaveCargo,
			String lpNeedmt,
			String lpTel,
			float fltHaveCarLen,
			float fltHaveCarWid,
			float fltHaveCarHih,
			float fltHaveCarLod,
			float fltMinHaveCarNum,
			String lpHaveCarLenPlus,
			float fltNeedCarNum,
			String lpNeedCarLenPlus,
			String lpOtherMsg,
			float fltMaxNeedCarNum,
			float fltMaxWaitPrice,
			String lpWaitTime,
			int data1,
			String lpCar,
			String lpName,
			int data3,
			int data4 );
		
		public static native String JniUsrMsgNewF2( 
			int bsPutOrFind, 
			int iSrcLoc, 
			int iDstLoc, 
			String lpCargo, 
			String lpOther, 
			int iMsgTimeOut, 
			int bAutoSendSms );
		
		public static native String JniUsrMsgNewV( 
			int bsPutOrFind, 
			int iSrcLoc, 
			int[] lpRouteList,
			float fltCarLen, 
			float fltCarWid, 
			float fltCarHih, 
			float fltCarLod, 
			float fltCarWgt,
			String lpCargo,
			int bsCargoVol,
			String lpNeedLenPlus, 
			float fltNeedCarNum, 
			float fltClerkNum, 
			String lpNeedUnit,
			String lpOtherMsg, 
			String lpTel,
			int data1,
			int data2,
			int data3 );
		/**
		 * Same call as UsrMsgNewV below, except that data1 is 1 instead of 0; data2 and data3 are
		 * 0 here. By position, avHaveLen maps to fltCarLen, avHaveL to fltCarWid, avHaveW to
		 * fltCarHih, avHaveH to fltCarLod, avHaveLoad to fltCarWgt, avHaveNum to bsCargoVol and
		 * avNeedNumTo to fltClerkNum.
		 */
		public static String UsrMsgNewVB( 
			int avPut, 
			int avFrom, 
			int[] avTo,
			float avHaveLen, 
			float avHaveL, 
			float avHaveW, 
			float avHaveH, 
			float avHaveLoad,
			String avHaveName,
			int avHaveNum,
			String avNeedName, 
			float avNeedNum, 
			float avNeedNumTo, 
			String avNeedUnit,
			String avComment, 
			String avTel,
			int avFirst )
		{
				return JniUsrMsgNewV( avPut, avFrom, avTo, 
					avHaveLen, avHaveL, avHaveW, avHaveH, avHaveLoad,
					avHaveName, avHaveNum, avNeedName, avNeedNum, avNeedNumTo,
					avNeedUnit, avComment, avTel, 1, 0, 0 );
		}

		public static native String JniUsrMsg(String lpSession, int bMore);

		/**
		 * Starts a listing with an empty session string and bMore 0.
		 */
		public static String UsrMsg()
		{
				return JniUsrMsg("", 0);
		}

		/**
		 * Reuses the given session with bMore 0.
		 */
		public static String UsrMsgRefresh(String lpSession)
		{
				return JniUsrMsg(lpSession, 0);
		}

		/**
		 * Same session with bMore 1; UsrMsg, UsrMsgRefresh and UsrMsgMore differ only in these two
		 * arguments.
		 */
		public static String UsrMsgMore(String lpSession)
		{
				return JniUsrMsg(lpSession, 1);
		}

		/**
		 * Forwards only the message code and the flag, passing 0 as iDstLoc.
		 */
		public static String UsrMsgChg(long iMsgCode, String lpTel, int iBusFlag)
		{
				return JniUsrMsgChg(iMsgCode, 0, iBusFlag);
		}
		
		public static native String MsgLinesQuery(int bsPutOrFind, int[] lpRouteList);
		
		/**
		 * Alias of MsgLinesQuery with identical arguments.
		 */
		public static String MsgFilteQuery(int bsPutOrFind, int[] lpRouteList)
		{
				return MsgLinesQuery(bsPutOrFind, lpRouteList);
		}

		public static native String JniIdStSeek(String lpSession, int bsPutOrFind, int iLoc, 
			int iRad, double Lng, double Lat, 
			int iType, float fltCarLen, 
			float fltCarLod, int iDest, int iOrderBy);
		
		public static native String IdStGet(String lpCfg);
		public static native int LocNameToId(String lpName);
		public static native int SiteNameToId(String lpName);
		public static native int SiteToLoc(int iSite);
		public static native int PosToLoc(double Lng, double Lat, int iMaxDistance);
		public static native String LocIdToName2(int iLoc, int bShowProv);

		/**
		 * Fixes bShowProv at 0.
		 */
		public static String LocIdToName(int iLoc)
		{
				return LocIdToName2(iLoc, 0);
		}
		public static native String SiteIdToName(int iSite);
		public static native String LocDist(int iLoc1, int iLoc2);
		public static native String GetLoc(int iLoc);
		public static native String GetSite(int iSite);
		public static native String GetNear(int iLoc, int iLevel);
		public static native String JniUsrMsgChg( long iMsgCode, int iDstLoc, int iBusFlag );
		public static native String UsrCarSetInfo( String utfid, float fltCarLen, float fltCarWid, float fltCarHih, float fltCarLod, float fltCarWgt, String carno );
		public static native String UsrCarSetStat( int State, int[] iMsgCodes, String carlist );
		public static native String MsgGetView( String lpSession, long code );
		public static native String MsgGetExInfo( long code, String other );
		public static native String MsgAddCall( long iMsgCode, String cTel );
		public static native String MsgSingleFilte( String lpSession, int bsPutOrFind, int iLoc, int iSite, 
			int bStartDate, int bEndDate, String lpTel);
		public static native String MsgLinesFilte( String lpSession, int bsPutOrFind, 
			int iDstLevel, int[] lpRoute, String lpTel );
		public static native String MsgCrossFilte( String lpSession, int bsPutOrFind, 
			int iLocLevel, int[] iLocs, int[] iSites, String lpTel );
		public static native String MsgFilteEx1( String lpSession, int bsPutOrFind, 
		int iLoc, int iSite, 
		int alldate, 
		int[] lpRoute, String lpRouteLevel, String lpTel,
		int dstLocIsFrom, int dstSiteIsFrom);
		/**
		 * Maps cat to iLoc, site to iSite and key to lpTel, and passes 0 in bsPutOrFind and in
		 * both date slots.
		 */
		public static String MsgSearch( int cat, int site, String key )
		{
				return MsgSingleFilte( "", 0, cat, site, 0, 0, key );
		}
		/**
		 * Makes the same call as MsgFilteRefresh: the session is kept and every criterion is zero
		 * or empty.
		 */
		public static String MsgSearchRefresh( String lpSession )
		{
				return MsgSingleFilte( lpSession, 0, 0, 0, 0, 0, "" );
		}
		/**
		 * Passes 1 in the slot declared bsPutOrFind, which is its only difference from
		 * MsgSearchRefresh; MsgFilteMore makes the same call.
		 */
		public static String MsgSearchMore( String lpSession )
		{
				return MsgSingleFilte( lpSession, 1, 0, 0, 0, 0, "" );
		}
		/**
		 * Unlike MsgSearch, leaves iSite at 0 and sends from and to into bStartDate and bEndDate.
		 */
		public static String MsgFilte( int cat, int from, int to, String key )
		{
				return MsgSingleFilte( "", 0, cat, 0, from, to, key );
		}
		public static String MsgFilteRefresh( String lpSession )
		{
				return MsgSingleFilte( lpSession, 0, 0, 0, 0, 0, "" );
		}
		public static String MsgFilteMore( String lpSession )
		{
				return MsgSingleFilte( lpSession, 1, 0, 0, 0, 0, "" );
		}
		/**
		 * cat goes to iDstLevel, from_to to lpRoute and key to lpTel.
		 */
		public static String MsgFilteMix( int cat, int[] from_to, String key ){
			  return MsgLinesFilte( "", 0, cat, from_to, key );
		}
		/**
		 * The Refresh and More forms pass null for both route and tel, and differ only in the 0 or
		 * 1 second argument.
		 */
		public static String MsgFilteMixRefresh( String lpSession ){
			  return MsgLinesFilte( lpSession, 0, 0, null, null );
		  }
		public static String MsgFilteMixMore( String lpSession ){
			  return MsgLinesFilte( lpSession, 1, 0, null, null );
		}
		/**
		 * cat goes to iLocLevel, from to iLocs and to to iSites; the follow-up forms pass null
		 * arrays and an empty tel.
		 */
		public static String MsgFilteEx( int cat, int[] from, int[] to, String key ){
			  return MsgCrossFilte( "", 0, cat, from, to, key );
		}
		public static String MsgFilteExRefresh( String lpSession ){
			  return MsgCrossFilte( lpSession, 0, 0, null, null, "" );
		  }
		public static String MsgFilteExMore( String lpSession ){
			  return MsgCrossFilte( lpSession, 1, 0, null, null, "" );
		}
		public static native String MsgFilteEx2( String lpSession, int bsPutOrFind, 
		int iLoc, int iSite, int iExactSite,
		int iDstLoc, int iDstSite, String lpTel, int iSaveSite );
		/**
		 * By position: cat to iLoc, site to iSite, rad to alldate, to to lpRoute, to_key to
		 * lpRouteLevel, key to lpTel, exact_to to dstLocIsFrom and exact_from to dstSiteIsFrom.
		 */
		public static String MsgRadSearch( int cat, int site, int rad, int[] to, String to_key, String key, int exact_to, int exact_from )
		{
				return MsgFilteEx1( "", 0, cat, site, rad, to, to_key, key, exact_to, exact_from );
		}
		/**
		 * Keeps the session and passes a null route, empty strings and zeros; the More form below
		 * differs only by the 1 in the second argument.
		 */
		public static String MsgRadSearchRefresh( String lpSession )
		{
				return MsgFilteEx1( lpSession, 0, 0, 0, 0, null, "", "", 0, 0 );
		}
		public static String MsgRadSearchMore( String lpSession )
		{
				return MsgFilteEx1( lpSession, 1, 0, 0, 0, null, "", "", 0, 0 );
		}
		/**
		 * By position: cat to iLoc, from to iSite, from_rad to iExactSite, to to iDstLoc, to_rad
		 * to iDstSite, key to lpTel and exact_to to iSaveSite.
		 */
		public static String MsgRadFilte( int cat, int from, int from_rad, int to, int to_rad, String key, int exact_to )
		{
			return MsgFilteEx2( "", 0, cat, from, from_rad, to, to_rad, key, exact_to );
		}
		public static String MsgRadFilteRefresh( String lpSession )
		{
				return MsgFilteEx2( lpSession, 0, 0, 0, 0, 0, 0, "", 0 );
		}
		public static String MsgRadFilteMore( String lpSession )
		{
				return MsgFilteEx2( lpSession, 1, 0, 0, 0, 0, 0, "", 0 );
		}
		/**
		 * cat fills bsPutOrFind, len and load fill fltCarLen and fltCarLod, and iOrderBy is fixed
		 * at 0. IdStSeekOrder below passes the caller's order instead.
		 */
		public static String IdStSeek( int cat, int loc, int rad, double x_lng, double y_lat, int type, float len, float load, int dest )
		{
				return JniIdStSeek("", cat, loc, rad, x_lng, y_lat, type, len, load, dest, 0 );
		}
		public static String IdStSeekOrder( int cat, int loc, int rad, double x_lng, double y_lat, int type, float len, float load, int dest, int order )
		{
				return JniIdStSeek("", cat, loc, rad, x_lng, y_lat, type, len, load, dest, order );
		}
		/**
		 * Keeps only the session and zeroes every criterion, including the second argument, which
		 * the other More wrappers set to 1.
		 */
		public static String IdStSeekMore( String lpSession )
		{
				return JniIdStSeek(lpSession, 0, 0, 0, 0.0, 0.0, 0, 0.0F, 0.0F, 0, 0 );
		}

		/**
		 * Differs from UsrMsgNewVB above only in passing 0 as data1.
		 */
		public static String UsrMsgNewV( 
				int avPut, 
				int avFrom, 
				int[] avTo,
				float avHaveLen, 
				float avHaveL, 
				float avHaveW, 
				float avHaveH, 
				float avHaveLoad,
				String avHaveName,
				int avHaveNum,
				String avNeedName, 
				float avNeedNum, 
				float avNeedNumTo, 
				String avNeedUnit,
				String avComment, 
				String avTel,
				int avFirst )
		{
				return JniUsrMsgNewV( avPut, avFrom, avTo, 
					avHaveLen, avHaveL, avHaveW, avHaveH, avHaveLoad,
					avHaveName, avHaveNum, avNeedName, avNeedNum, avNeedNumTo,
					avNeedUnit, avComment, avTel, 0, 0, 0 );
		}
		/**
		 * Runs on the first call into this class. It loads mpcv6 before registering the lookups,
		 * so the natives those callbacks invoke are loaded before any table can call them.
		 */
		static
		{
				try { System.loadLibrary("mpcv6"); }
				catch (Exception e) { e.printStackTrace(); }
				// CityManage resolves ids through GetLoc, while YDTCity below resolves them
				// through GetSite, even though both callbacks implement the interface method named
				// GetLoc.
				CityManage.Data.initData(new CityData.IInitCityData() {
						@Override
						public String GetLoc(int site) { return MpClnt.GetLoc(site); }
				});
				YDTCity.Data.initData(new CityData.IInitCityData() {
						@Override
						public String GetLoc(int site) { return MpClnt.GetSite(site); }
				});
				
		}
		public MpClnt()
		{
		}

		/**
		 * The body is empty, but calling it still initializes the class, which runs the static
		 * block above.
		 */
		public static void init() {
				
		}
		/**
		 * 用来测试整个模块
		 */
		protected static void test(CityData Data) {
				// For each of five city names, logs the name, its code in Data, that entry's
				// parent or -1 when getItem returns null, and the code CityManage.Data gives. This
				// puts two tables side by side.
				ArrayList<String> cities = new ArrayList<String>();
				cities.add("北京");cities.add("天津");cities.add("上海");cities.add("重庆");cities.add("郑州");
				for (int i = 0; i < cities.size(); ++i) {
						String city = cities.get(i);
						int city_code = Data.getCityCode(city);
						// The null check guards the parent access on the following line, which
						// calls getItem a second time.
						if (Data.getItem(city_code) != null)
								Log.d(Data.getClass().getName(), String.format("%s, %d, %d, %d", city, city_code, Data.getItem(city_code).parent, CityManage.Data.getCityCode(city)));
						else
								Log.d(Data.getClass().getName(), String.format("%s, %d, %d, %d", city, city_code, -1, CityManage.Data.getCityCode(city)));
				}
		}
}
