/*
 * Keeps the process-wide server address, port and session key in static fields. getRemoteAddr
 * fills an empty address from getDefaultRemoteAddr, which starts at a time-based index into
 * SvrConfig.AppSvr or falls back to a built-in server. changeServer then advances the shared
 * SvrListIndex under syncLock, and setCustomSvr overrides the pair from "host" or "host:port".
 */
package nortador.frame;

import android.text.TextUtils;

import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.config.SvrConfig;

public final class PtRemoteAddr {

	private static Object syncLock = new Object();

	/**
	 * -1 means no start position has been chosen yet; getDefaultRemoteAddr replaces it with a
	 * time-based index on first use.
	 */
	private static int SvrListIndex = -1; 

	/**
	 * 当前使用的服务器地址
	 */
	public static String RemoteAddr = null;
	public static int RemotePort = 0;
	public static String SessionKey = "";

	public static void setSessionKey(String SessionKey){
		PtRemoteAddr.SessionKey=SessionKey;
	}
	public static String getSessionKey(){
		return SessionKey;
	}
	/**
	 * 获取当前服务器地址,为空时采用默认服务器
	 */
	public static String getRemoteAddr() {
		// The unlocked check keeps the common case lock-free; the re-check inside syncLock stops a
		// second waiting thread from applying the default again.
		if (RemoteAddr == null || RemoteAddr.length() == 0) {
			synchronized (syncLock) { // 使用锁，保证同一时刻只有一个线程在获取服务器地址
				if (RemoteAddr == null || RemoteAddr.length() == 0) {
					ApplyDefaultServer();
				}
			}
		}

		return RemoteAddr;
	}

	/**
	 * 设置自定义服务器地址，格式为 地址 或 地址:端口
	 */
	public static boolean setCustomSvr(String svr) {
		if (TextUtils.isEmpty(svr)) {
			RemoteAddr = null;
			RemotePort = 0;
		} else {
			String[] s = svr.split(":");
			if (s.length == 1 && s[0].length() < 20) {
				RemoteAddr = s[0];
				RemotePort = SvrConfig.DefaultPort;
			} else if (s.length == 2 && s[0].length() < 20) {
				RemoteAddr = s[0];
				RemotePort = MCommon.strToInt(s[1], SvrConfig.DefaultPort);
			} else {
				return false;
			}
		}

		return true;
	}

	public static boolean isEmpty() {
		return TextUtils.isEmpty(RemoteAddr) || RemotePort == 0;
	}

	// 采用默认服务器，只临时保存，不持久化保存。
	public static void ApplyDefaultServer() {
		SvrConfig.PtSvrItem item = getDefaultRemoteAddr();
		if(item!=null){
		    RemoteAddr = item.ip;
		    RemotePort = item.port;
		}
	}
	
	/** 上次切换服务器时间 */
	private static long lastChangeSvr = 0;
	private static int lastChageRef = 0;
	
	/**
	 * 切换到服务器列表中的下一个服务器，6秒内不重复切换。
	 * 超过60秒未切换时重新计数，连续切换次数超过服务器数时不再切换。
	 * @return 新服务器地址，否则返回null
	 */
	public static SvrConfig.PtSvrItem changeServer() {
		synchronized (syncLock) {
		int m = DateHelper.getDateSecond(System.currentTimeMillis(), lastChangeSvr);
		if (m < 6) {
			return null; // 时间在6秒内，不立即切换，避免切换速度过快
		} else if (m > 60) {
			lastChageRef = 0;
		}
		
		// With 3 servers the counter reaches 1, 2, 3 and then 4 on successive switches, so the
		// fifth switch without a 60-second gap is refused; a refusal leaves lastChangeSvr
		// unchanged.
		if (lastChageRef>SvrConfig.AppSvr.size()){
			return null;	//连续切换服务器数大于服务器数，直接返回null，告诉调用者切换没有成功
		} else {
			lastChageRef += 1;
		}

		// 顺序使用列表中的服务器，如果列表中到最后一个就从第一个开始。
		SvrListIndex += 1;
		lastChangeSvr = System.currentTimeMillis();

		if (SvrListIndex >= SvrConfig.AppSvr.size()) {
			SvrListIndex = 0;
		}

		if(SvrConfig.AppSvr.size()==0)
		{
			return null;
		}
		
		SvrConfig.PtSvrItem item = SvrConfig.AppSvr.get(SvrListIndex);
		if (item != null && !TextUtils.isEmpty(item.ip)) {
			RemoteAddr = item.ip;
			RemotePort = item.port;
		} else if (item == null) {
			return null;
		}
		return item;	// 返回新值
		}
	}

	/**
	 * 获取默认服务器，首次调用时按当前时间在服务器列表中随机选取一项；列表为空时使用内置服务器。
	 * @return 默认服务器
	 */
	public static SvrConfig.PtSvrItem getDefaultRemoteAddr() {
		if (SvrConfig.AppSvr == null || SvrConfig.AppSvr.size()==0) {
			return defaultSvr;
		}

		if (SvrListIndex < 0) {
			SvrListIndex = (int) (System.currentTimeMillis() % SvrConfig.AppSvr.size());
		}

		SvrConfig.PtSvrItem item = SvrConfig.AppSvr.get(SvrListIndex);
		return item;
	}
	
	private static final SvrConfig.PtSvrItem defaultSvr = new SvrConfig.PtSvrItem("203.0.113.10", 8689);

}
