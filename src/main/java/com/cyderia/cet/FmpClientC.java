/*
 * Exposes a native client library as static methods: the static initializer loads the "fmpcc"
 * library when the class is first initialized, and each method forwards to its native
 * implementation. The calls cover message sites and locations, server setup and login, a current
 * result set read by index, and search and message-posting requests. The login, search, posting
 * and some result-item methods are synchronized, so they serialize on the class object. The other
 * natives are not locked against them.
 */
package com.cyderia.cet;

public final class FmpClientC
{
	public static native String[] ResStrGetArray(String name);
	public static native int ErrIsOutdated(int err);
	public static native String ErrMsg(int err);
	public static native int LocNameToId(String locName);
	public static native String LocIdToName(int locId);
	public static native String[] LocGetChildren(String locName);
	public static native int LocToMsgSite(int loc);
	public static native int MsgSiteNameToId(String msgSiteName);
	public static native String MsgSiteIdToName(int msgSiteId);
	public static native String[] MsgSiteGetChildren(String msgSiteName);
	public static native String[] TelStrToArray(String telStr);
	public static native void FmpcSetSvr(String server);
	public static native String FmpcGetSvr();
	/**
	 * MainActivity calls this right after FmpcSetSvr and before its resume login task runs.
	 */
	public static native void FmpcInit(Object activity, String iniDbPath);
	/**
	 * Being synchronized static, this holds the FmpClientC class lock, so it cannot run at the
	 * same time as any other synchronized method here, such as the search calls.
	 */
	public synchronized static native int FmpcUserLogin(String userName, String password);
	public static native String FmpcUserIdent();
	public static native int FmpcUserSite();
	public static native String FmpcUserTel();
	public static native int FmpcUserDays();
	public static native int FmpcUserLevel();
	public static native String FmpcUserInfo();
	public synchronized static native String[] FmpcResultItemTelR(int index);
	public synchronized static native int FmpcResultSetState(int index, int newState);
	public static native int FmpcResultCount();
	public static native int FmpcResultVisualCount();
	public static native int FmpcResultReset();
	public static native int FmpcResultMerge();
	public static native String[] FmpcResultItem(int index);
	public synchronized static native String FmpcResultItemUser(String telR);
	public synchronized static native int FmpcSearchSetSite(int site);
	public synchronized static native int FmpcSearchSetFast(int msgSite, boolean bForward, String keys);
	public synchronized static native int FmpcSearchSetAdv(int msgSite, int minute, boolean bVagueVal, String norm0, String contact);
	public synchronized static native int FmpcSearchMore();
	public synchronized static native int FmpcSearchRequery();
	public synchronized static native int FmpcSearchMyMsg();
	public synchronized static native int FmpcPutMsgV(int msgFrom, int msgSite, int[] fromTels, String car, String len, String type, String norm0, String spec, String val0, String norm1, String val1, String contact, boolean bPutMsg);
	public static native int FmpcAgentSite();
	public static native String FmpcAgentTel();

	static {
		// Runs once when the class is initialized. If the library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError and the class fails to initialize, so
		// none of the native methods can be used.
		System.loadLibrary("fmpcc");
	}
}
