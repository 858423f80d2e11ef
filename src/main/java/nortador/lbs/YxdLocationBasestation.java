/*
 * Collects telephony data for cell-based positioning: it keeps one TelephonyManager in a static
 * field shared by every instance, classifies the SIM carrier from the subscriber ID prefix into
 * the static NetworkType code, and reads the serving cell and neighbouring cells into
 * LocationInfo.infoList. initTelephonyManager runs the steps in a fixed order: look up the
 * service, set NetworkType, fill infoList with the serving cell, then replace infoList with the
 * GSM or CDMA cell list. refresh repeats that sequence at most once per 600-second window, and
 * getLocationInfo calls refresh before returning the shared LocationInfo.
 */
package nortador.lbs;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.common.DateHelper;
import nortador.lbs.YxdLocationInfo.CellIDInfo;

/// <summary>基站定位信息</summary>
public class YxdLocationBasestation {
	/**
	 * Network type is unknown
	 */
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	/**
	 * Current network is GPRS
	 */
	public static final int NETWORK_TYPE_GPRS = 1;
	/**
	 * Current network is EDGE
	 */
	public static final int NETWORK_TYPE_EDGE = 2;
	/**
	 * Current network is UMTS
	 */
	public static final int NETWORK_TYPE_UMTS = 3;
	/**
	 * Current network is CDMA: Either IS95A or IS95B
	 */
	public static final int NETWORK_TYPE_CDMA = 4;
	/**
	 * Current network is EVDO revision 0
	 */
	public static final int NETWORK_TYPE_EVDO_0 = 5;
	/**
	 * Current network is EVDO revision A
	 */
	public static final int NETWORK_TYPE_EVDO_A = 6;
	/**
	 * Current network is 1xRTT
	 */
	public static final int NETWORK_TYPE_1xRTT = 7;
	/**
	 * Current network is HSDPA
	 */
	public static final int NETWORK_TYPE_HSDPA = 8;
	/**
	 * Current network is HSUPA
	 */
	public static final int NETWORK_TYPE_HSUPA = 9;
	/**
	 * Current network is HSPA
	 */
	public static final int NETWORK_TYPE_HSPA = 10;
	/**
	 * Current network is iDen
	 */
	public static final int NETWORK_TYPE_IDEN = 11;
	/**
	 * Current network is EVDO revision B
	 */
	public static final int NETWORK_TYPE_EVDO_B = 12;
	/**
	 * Current network is LTE
	 */
	public static final int NETWORK_TYPE_LTE = 13;
	/**
	 * Current network is eHRPD
	 */
	public static final int NETWORK_TYPE_EHRPD = 14;
	/**
	 * Current network is HSPA+
	 */
	public static final int NETWORK_TYPE_HSPAP = 15;

	/**
	 * Membership lists scanned by checkType; any type in neither list takes the fallback branch of
	 * getCellIDInfo.
	 */
	private static final int gsm_types[] = { NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE,
			NETWORK_TYPE_HSDPA, NETWORK_TYPE_UMTS };
	private static final int cdma_types[] = { NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT,
			NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A };

	private static TelephonyManager TM = null;
	/**
	 * Time of the last refresh-driven re-initialisation; only refresh writes it, so the
	 * constructor's initialisation does not start the 600-second window.
	 */
	private static long lastInitTM = 0;
	/**
	 * Static, so it is shared by all instances and read by the static isCdma as well as by
	 * getPhoneInfo and getSimOperatorName.
	 */
	public static int NetworkType = -1; // 0中国电信、1中国移动、2中国联通、-1未知、-2无SIM卡、-3SIM卡被锁定、设备不支持或未知状态
	public boolean Network3G = false; // 是否为3G网络
	public boolean Network4G = false; // 是否为4G网络，仅支持 LTE。
	
	/// <summary>基站定位信息</summary>
	public YxdLocationInfo LocationInfo = new YxdLocationInfo();

	public Context context;

	/// <summary>基站定位信息</summary>
	public YxdLocationBasestation(Context pContext) {
		// A new instance's context is still null here, so any non-null pContext clears the shared
		// TM and forces a fresh service lookup.
		if(context != pContext)
			TM = null;
		context = pContext;
		if (TM == null)
			initTelephonyManager();
	}
	
	/**
	 * 重新初始化TM
	 */
	public void refresh(){
		// Re-initialises only when DateHelper.getDateSecond of now and lastInitTM reaches 600 (10
		// * 60); otherwise the call does nothing.
		if(DateHelper.getDateSecond(System.currentTimeMillis(), lastInitTM) >= 10 * 60){
			// The stamp is taken before initTelephonyManager, so the nested getCellIDInfo call,
			// which can call refresh again, finds the window already reset and does not recurse.
			lastInitTM = System.currentTimeMillis();
			initTelephonyManager();
		}
	}
	
	/**
	 * 初始化TM
	 */
	private void initTelephonyManager(){
		try {
			if (TM == null)
				TM = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

			// Must come first: getPhoneInfo and isCdma both read the NetworkType this call sets;
			// any exception here, such as a missing permission, abandons the remaining steps.
			initNetworkType();
			getPhoneInfo();
			// Replaces the list getPhoneInfo just filled; if getCellIDInfo returns null, infoList
			// becomes null and later getPhoneInfo calls skip their work.
			LocationInfo.infoList = getCellIDInfo();
		} catch (Exception ex) {
			// 权限或接口不支持
		}
	}

	/**
	 * 获取所使用的网络类型:0中国电信、1中国移动、2中国联通、-1未知、-2无SIM卡、-3SIM卡被锁定、设备不支持或未知状态
	 * 
	 */
	public int initNetworkType() {
		// Only Network3G is reset on every call; Network4G keeps its old value unless the SIM is
		// ready, and NetworkType keeps its old value when the subscriber ID is null.
		Network3G = false;
		if (TM.getSimState() == TelephonyManager.SIM_STATE_READY) {
			int networkType = TM.getNetworkType();
			String imsi = TM.getSubscriberId();
			Network4G = networkType == NETWORK_TYPE_LTE;
			// eHRPD and HSPA+ add to the 3G test for the first two prefixes but exclude the type
			// from 3G in the third branch.
			boolean Network3Gex = networkType == NETWORK_TYPE_EHRPD || networkType == NETWORK_TYPE_HSPAP;
			
			if (imsi != null) {
				if (imsi.startsWith("46001")) { //中国联通
					NetworkType = 2;
					Network3G = (networkType == NETWORK_TYPE_UMTS || networkType == NETWORK_TYPE_HSUPA || Network3Gex); 
				} else if (imsi.startsWith("46003")) { // 中国电信
					NetworkType = 0;
					Network3G = (networkType == NETWORK_TYPE_EVDO_0 || networkType == NETWORK_TYPE_EVDO_A || Network3Gex); 
				} else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
					// 中国移动
					NetworkType = 1;
					// For the third group of prefixes, 3G means any type other than GPRS, EDGE,
					// eHRPD or HSPA+.
					Network3G = !(networkType == NETWORK_TYPE_GPRS || networkType == NETWORK_TYPE_EDGE || Network3Gex);
				} else
					NetworkType = -1;
			}
		} else if (TM.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			NetworkType = -2;
		} else {
			NetworkType = -3;
		}
		return NetworkType;
	}

	/**
	 * 返回所使用的网络类型
	 * @return 0中国电信、1中国移动、2中国联通、-1未知、-2无SIM卡、-3SIM卡被锁定、设备不支持或未知状态
	 */
	public String getNetworkTypeStr(){
		switch (NetworkType) {
		case 0:
			return "中国电信";
		case 1:
			return "中国移动";
		case 2:
			return "中国联通";
		case -1:
			return "未知";
		case -2:
			return "无SIM卡";
		case -3:
			return "SIM卡被锁定、设备不支持或未知状态";
		default:
			return "未知";
		}
	}
	
	/**
	 * Returns a constant indicating the radio technology (network type) currently in use on the
	 * device for data transmission.
	 * 值列表 :NETWORK_TYPE_EHRPD/NETWORK_TYPE_EVDO_B/NETWORK_TYPE_LTE/NETWORK_TYPE_HSPAP/NETWORK_TYPE_IDEN/<br>
	 * NETWORK_TYPE_HSPA/NETWORK_TYPE_HSUPA/NETWORK_TYPE_HSDPA/NETWORK_TYPE_1xRTT/NETWORK_TYPE_EVDO_A/<br>
	 * NETWORK_TYPE_EVDO_0/NETWORK_TYPE_CDMA/NETWORK_TYPE_UMTS/NETWORK_TYPE_EDGE/NETWORK_TYPE_GPRS/NETWORK_TYPE_UNKNOWN<br>
	 * @return Returns getNetworkType()
	 */
	public int getNetworkType() {
		// Returns NETWORK_TYPE_UNKNOWN (0) both when no manager has been obtained and when the SIM
		// is not ready.
		if (TM != null && TM.getSimState() == TelephonyManager.SIM_STATE_READY)
			return TM.getNetworkType();
		else
			return NETWORK_TYPE_UNKNOWN;
	}

	public String getSimOperatorName() {
		// A negative NetworkType (unknown, no SIM, locked) yields the same label getNetworkTypeStr
		// gives for -1 instead of querying TM.
		if (NetworkType < 0)
			return "未知";
		else
			return TM.getSimOperatorName();
	}

	public String getDeviceId() {
		return TM.getDeviceId();
	}

	public String getLine1Number() {
		return TM.getLine1Number();
	}

	public String getSimSerialNumber() {
		return TM.getSimSerialNumber();
	}

	public String getSubscriberId() {
		return TM.getSubscriberId();
	}

	/**
	 * Static entry point that fills the shared TM itself if no instance has done so.
	 */
	public static String getTerminalNumber(Context context) {
		if (TM == null)
			TM = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

		String terminalId = TM.getSubscriberId();
		if (terminalId != null) {
			char[] tid = terminalId.toCharArray();
			// Needs at least 15 characters: for a 15-character subscriber ID, the characters at
			// indexes 4 through 14 follow "9", giving a 12-character result; shorter IDs yield
			// null.
			if (tid.length - 4 >= 11)
				terminalId = "9" + String.copyValueOf(tid, 4, 11);
			else
				terminalId = null;
		}
		return terminalId;
	}

	public static boolean isGsm(int pNetworkType) {
		return checkType(pNetworkType, gsm_types);
	}

	/*
	 * 当前运营商为中国电信时也按CDMA处理
	 */
	public static boolean isCdma(int pNetworkType) {
		// When NetworkType is 0, every network type counts as CDMA, so getCellIDInfo and
		// getPhoneInfo take their CDMA branch.
		return (NetworkType == 0) || checkType(pNetworkType, cdma_types);
	}

	/**
	 * Linear scan returning true on the first equal entry; an empty array gives false.
	 */
	private static boolean checkType(int NewType, int[] pNetworkTypes) {
		boolean rlt = false;
		for (int networkType : pNetworkTypes) {
			if (NewType == networkType) {
				rlt = true;
				break;
			}
		}
		return rlt;
	}

	/** 获取CellID 信息 */
	public List<CellIDInfo> getCellIDInfo() throws Exception {
		List<CellIDInfo> cellsInfo = new ArrayList<CellIDInfo>();
		// The type is read from TM again instead of reusing initNetworkType's value, so it can
		// differ if the network changed in between.
		int phoneType = TM.getNetworkType();// 此处操作可能不支持

		if (isGsm(phoneType)) {
			cellsInfo = getCellGsmList(TM);
		} else if (isCdma(phoneType)) {
			Log.d("CXT DEBUG", "中国电信CDMA网络");
			cellsInfo = getCellCDMAList(TM);
			// When the CDMA read yields nothing, a GSM read is tried; the unclassified branch
			// tries the opposite order.
			if (cellsInfo == null || cellsInfo.isEmpty())
				cellsInfo = getCellGsmList(TM);
		} else {
			cellsInfo = getCellGsmList(TM);
			if (cellsInfo == null || cellsInfo.isEmpty())
				cellsInfo = getCellCDMAList(TM);
			// Null means both reads failed, which triggers a rate-limited re-initialisation; an
			// empty list does not.
			if(cellsInfo == null)
				refresh();
		}
		return cellsInfo;
	}

	/** 获取CDMA当前基站及邻区基站信息，失败时返回null */
	private static List<CellIDInfo> getCellCDMAList(TelephonyManager tm) {
		List<CellIDInfo> list = null;

		try {
			list = new ArrayList<CellIDInfo>();

			CellIDInfo cell = new CellIDInfo();

			CdmaCellLocation loca = (CdmaCellLocation) tm.getCellLocation();
			// A null location gives null rather than an empty list, which getCellIDInfo treats as
			// failure; a non-CDMA location throws on the cast and also ends in null.
			if (loca == null)
				return null;
			int nSID = loca.getSystemId();
			String operator = tm.getNetworkOperator(); // 获取运营商代码
			// The MCC is the first three characters of the operator string; a string shorter than
			// three characters throws and the method returns null.
			int nMCC = Integer.parseInt(operator.substring(0, 3));
			// The MNC is derived from the CDMA network ID by adding 20, e.g. network ID 13 gives
			// 33, and the system ID is stored in the LAC field.
			int nMNC = 20 + loca.getNetworkId(); // 获取移动网络码
			int nBID = loca.getBaseStationId();

			cell.cellId = nBID;
			cell.MCC = nMCC;
			cell.MNC = nMNC;
			cell.LAC = nSID;
			cell.TYPE = "cdma";

			cell.LAT = loca.getBaseStationLatitude();
			cell.LNG = loca.getBaseStationLongitude();

			list.add(cell);

			List<NeighboringCellInfo> lt = tm.getNeighboringCellInfo(); // 获取邻区基站信息
			int size = lt.size();
			// Neighbour entries get only the cell ID plus the serving cell's MCC, MNC and LAC;
			// TYPE stays null and LAT/LNG stay Integer.MAX_VALUE.
			for (int i = 0; i < size; i++) {
				CellIDInfo info = new CellIDInfo();
				info.cellId = lt.get(i).getCid();
				info.MCC = nMCC;
				info.MNC = nMNC;
				info.LAC = nSID;

				list.add(info);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ex) {
			}
			return null;
		}
		return list;
	}

	/** 获取GSM当前基站及邻区基站信息，失败时返回null */
	private static List<CellIDInfo> getCellGsmList(TelephonyManager tm) {
		List<CellIDInfo> list = null;
		try {
			list = new ArrayList<CellIDInfo>();

			CellIDInfo cell = new CellIDInfo();
			GsmCellLocation loc = (GsmCellLocation) tm.getCellLocation();
			if (loc == null)
				return null;
			int nLac = loc.getLac(); // 获取LAC
			String operator = tm.getNetworkOperator(); // 获取运营商代码
			int nMCC = Integer.parseInt(operator.substring(0, 3));
			// The MNC is taken as exactly two digits after the MCC, e.g. operator "12345" gives
			// MCC 123 and MNC 45.
			int nMNC = Integer.parseInt(operator.substring(3, 5)); // 获取移动网络码

			cell.cellId = loc.getCid();
			cell.MCC = nMCC;
			cell.MNC = nMNC;
			cell.LAC = nLac;
			cell.TYPE = "gsm";

			list.add(cell);

			List<NeighboringCellInfo> lt = tm.getNeighboringCellInfo(); // 获取邻区基站信息
			int size = lt.size();
			for (int i = 0; i < size; i++) {
				CellIDInfo info = new CellIDInfo();
				info.cellId = lt.get(i).getCid();
				info.MCC = nMCC;
				info.MNC = nMNC;
				info.LAC = nLac;

				list.add(info);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ex) {
			}
			return null;
		}
		return list;
	}

	public void getPhoneInfo() {
		// Clears the list and adds at most the serving cell; nothing is added when NetworkType is
		// negative, when the type is in neither group, or when the cell location is null.
		if (LocationInfo.infoList != null) {
			LocationInfo.infoList.clear();
			if (NetworkType >= 0) {
				int phoneType = TM.getNetworkType();
				CellIDInfo cellInfo = new CellIDInfo();

				if (isGsm(phoneType)) {
					GsmCellLocation gcl = (GsmCellLocation) TM.getCellLocation();
					if (gcl == null) {
						return;
					}
					cellInfo.cellId = gcl.getCid();
					cellInfo.LAC = gcl.getLac();
					cellInfo.MCC = Integer.valueOf(TM.getNetworkOperator()
							.substring(0, 3));
					cellInfo.MNC = Integer.valueOf(TM.getNetworkOperator()
							.substring(3, 5));
					cellInfo.TYPE = "gsm";
				} else if (isCdma(phoneType)) {
					CdmaCellLocation cdmacl = (CdmaCellLocation) TM.getCellLocation();
					if (cdmacl == null) {
						return;
					}
					cellInfo.cellId = cdmacl.getBaseStationId();

					cellInfo.MCC = Integer.parseInt(TM.getNetworkOperator().substring(0, 3));
					cellInfo.MNC = 20 + cdmacl.getNetworkId();
					cellInfo.LAC = cdmacl.getSystemId();
					cellInfo.TYPE = "cdma";
				}
				// Reached for any type in neither group, in which case a record with only default
				// field values is added.
				LocationInfo.infoList.add(cellInfo);
			}
		}
	}

	/** 返回当前位置 */
	public YxdLocationInfo getLocationInfo() {
		
		// May re-read all telephony data first, so the returned object and its list can change
		// between calls.
		refresh();				
		return LocationInfo;
	}
	
	/// <summary> 监听具体的信息，如更改网络、信号强度等 </summary>
	PhoneStateListener MyPhoneListener = new PhoneStateListener() {
		/// <summary> 基站位置更改 </summary>
		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Each override only passes the event on to PhoneStateListener's own handler.
			super.onCellLocationChanged(location);
		}

		/// <summary> 网络服务状态更改,如网络运营商，飞行模式等 </summary>
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
		}

		/// <summary> 网络信号强度更改 </summary>
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
     
		}

	};

}
