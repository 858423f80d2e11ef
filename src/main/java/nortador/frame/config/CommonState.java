/*
 * Process-wide flags kept in static fields that other code reads and writes directly;
 * setIsExitLogin is a setter for the logout flag alone. Only emptyChange starts as true.
 */
package nortador.frame.config;

public final class CommonState {

	public static boolean isMsgListChange = false; // 列表消息上有新的变化
	public static boolean isFriendChange = false; // 我的好友列表消息有新的变化
	public static boolean isSelfDataChange = false; // 个人数据是否发生了改变
	public static boolean locationChange = false;
	public static boolean emptyChange = true;
	
	public static boolean useHttpGetProxy = false; //使用了HTTPGET代理
	
	public static boolean isExitLogin = false;//是否执行了退出登陆
	public static boolean isKick = false;//被踢下线

	

	public static void setIsExitLogin(boolean v) {
		isExitLogin = v;
	}
}
