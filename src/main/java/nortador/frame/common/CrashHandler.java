/*
 * Takes over the process-wide uncaught-exception handler on the first getInstance call and keeps
 * the one set before it; each crash is logged with the user name last set and then handed on to
 * that earlier handler.
 */
package nortador.frame.common;

import android.util.Log;

/**
 * 未捕获异常处理：记录当前登录的用户名，与异常一起写入日志后交给系统默认处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private String userName = "";

	private CrashHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Synchronized so two threads making the first call cannot both install a handler.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "user: " + userName, ex);
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
