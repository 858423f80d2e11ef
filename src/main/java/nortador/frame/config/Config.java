/*
 * Fixed protocol and storage constants. The two request-type helpers switch on the literal 4, so
 * they return 0x69 and 0x6b. Those results are computed once, at class initialization, into
 * REQTypeHttpGetProxy and REQTypeHttpPostProxy.
 */
package nortador.frame.config;

public final class Config {
	public static final int Default_DevType = 2;  //Android 设备
	public static final int REQUESTTIMEOUT = 60 * 60 * 24;
	public static final short VERIFYWORD = 0x5688;
	public static final String ERR_InvalidArgs = "无效参数";
	public static final String ERR_InvalidReq = "无效请求";
	protected static final String ERR_RecvError = "接收数据失败.";
	public static final String ERR_InvalidData = "服务器返回数据错误!";
	
	public static final String DataDirRoot = "gxt";
	public static final String NetCachePath = "netcache";
	
	public static final String onlineRes = "onlineRes";
	public static final int MAXRECVMSGSIZE = 10485760; // 10M
	
	
	private static final int getReqTypeHttpGet(){
		switch(4){
		case 4:
		case 5:return 0x69;
		default: return 0x33;
		}
	}
	
	private static final int getReqTypeHttpPost(){
		switch(4){
		case 4:
		case 5:return 0x6b;
		default: return 0x34;
		}
	}
	
	public static final int REQTypeHttpGetProxy = getReqTypeHttpGet();
	public static final int REQTypeHttpPostProxy = getReqTypeHttpPost();
}
