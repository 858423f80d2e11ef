/*
 * Abstract user-session base on top of PtExecBase: it holds login state, credentials and event
 * hooks, while subclasses supply Login, ReLogin and initUserInfo. Clear resets the user fields and
 * fires onExitLogin. ExitLogin calls Clear, then drops the global session key and device type,
 * then runs its callback. The global CommonState exit flag is captured in DoCreate and written
 * back in the constructor.
 */
package nortador.frame;

import android.content.Context;

import nortador.frame.base.INotifyEvent;
import nortador.frame.config.CommonState;
import nortador.ver.Base;

/**
 * 依据标准框架架构开发的用户操作基类
 * 
 * 此类是建立在标准框架应用基础上对用户管理的基类，包括用户登录、退出登录等
 */
public abstract class PtUserExecBase extends PtExecBase {
	public INotifyEvent onExitLogin = null; // 用户退出登录事件
	public INotifyEvent OnStateChange = null;
	/**
	 * 登录后的回调函数，此回调函数不是必须的
	 */
	public INotifyEvent OnLogin = null;

	public boolean Logined; // 已登录
	public int UID;
	public String UserName;
	public String Password;
	public int UserState; // 用户状态
	private boolean tmpIsExitLogin;

	public long LoginTime; // 登录时间 毫秒数

	protected INotifyEvent OnSessionError = null;

	public PtUserExecBase(Context avOwner) {
		super(avOwner);
		Logined = false;
		UID = 0;
		UserName = null;
		Password = null;
		UserState = -1;
		LoginTime = 0;
		OnLogin = null;
		OnStateChange = null;
		OnSessionError = null;
		
		// tmpIsExitLogin has no initializer, so this writes whatever DoCreate stored during
		// super(...), or false if DoCreate has not run yet.
		CommonState.isExitLogin = tmpIsExitLogin;
	}

	@Override
	protected void DoCreate() {
		tmpIsExitLogin = CommonState.isExitLogin;
	}

	public String getStateString() {
		String s;
		if (Logined) {
			// Only a logged-in user gets a label from UserState: 0 maps to the disabled label, and
			// any other value, including -1, maps to the member label.
			switch (UserState) {
			case 0:
				s = "已禁用";
				break;

			default:
				s = "会员";
				break;
			}
		} else {
			s = "离线";
		}

		return s;
	}

	/***
	 * 判断用户是否锁定
	 * 
	 * @return
	 */
	public boolean isLock() {
		return UserState == 0;
	}

	/***
	 * 锁定用户
	 * 
	 * @param Reason
	 */
	public void LockUser(String Reason) {
		UserState = 0;// UserLocked;
	}

	/**
	 * 用户退出登录
	 * 
	 * @param Async
	 *            退出登录是否采用异步执行
	 * @param callback
	 *            退出登录完成后的回调函数
	 */

	public void ExitLogin(boolean Async, final INotifyEvent callback) {
		// Clear runs first, so onExitLogin fires before SessionKey becomes null and before
		// callback runs.
		Clear();
		Base.DevType = -1;

		PtRemoteAddr.SessionKey = null;
		if (callback != null) { // 执行回调函数
			callback.exec(this);
		}
	}

	/**
	 * 应用程序关闭或退出登录
	 */
	@Override
	public void Clear() {

		// The exit flag and AutoReLogin are set before super.Clear, and onExitLogin is fired last
		// so the listener sees the reset fields.
		CommonState.setIsExitLogin(true);
		AutoReLogin = false;

		super.Clear();
		Logined = false;
		LoginTime = 0;
		UserName = null;
		Password = null;
		UserState = -1;
		if (onExitLogin != null) {
			onExitLogin.exec(this);
		}
	}

	/**
	 * 尝试重新登录
	 * 
	 * @param avAsync
	 *            是否采用异步方式
	 * @param callback
	 *            完成后的回调函数
	 */
	public abstract void ReLogin(boolean avAsync, final INotifyEvent callback);

	/**
	 * 首次登录
	 * 
	 * @param UserName
	 *            用户名
	 * @param Password
	 *            用户密码
	 * @param callback
	 *            完成后的回调函数
	 */
	public abstract void Login(String UserName, String Password,
			final INotifyEvent callback);

	// 初始化用户资料
	protected abstract void initUserInfo();

	/**
	 * 获取用户名
	 */
	@Override
	public String getUserName() {
		return UserName;
	}

	/**
	 * 此属性不应进行写入操作。框架内已经对此进行。不是必要情况，禁止写入。
	 * 
	 */
	@Override
	public void setUserName(String value) {
		UserName = value;
	}

	/**
	 * 获取用户 UID
	 */
	@Override
	public int getUID() {
		return UID;
	}

	/**
	 * 设置用户 UID
	 */
	@Override
	public void setUID(int value) {
		UID = value;
	}

	/**
	 * 获取用户密码
	 */
	@Override
	public String getPassword() {
		return Password;
	}

	/**
	 * 设置用户密码
	 */
	public void setPassword(String v) {
		Password = v;
	}
}
