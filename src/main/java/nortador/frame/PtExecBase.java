/*
 * Base executor that adds user and session data to outgoing requests and turns failed requests
 * into retries. InitExecObj fills in UserName, UID and, for UDP, the session key before execution.
 * DoError handles a network error by switching server and a session error by returning a login
 * request that carries the failed request in Data; the login callback then updates that request
 * with the new session. Subclasses supply the user identity, the password and the login request,
 * and the nested classes build HTTP GET and POST proxy requests.
 */
package nortador.frame;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.base.YxdNetExecuteObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.SessionHelper;
import nortador.frame.config.CommonState;
import nortador.frame.config.Config;
import nortador.frame.config.SvrConfig;
import nortador.ver.Base;

// 登录相关操作
public abstract class PtExecBase extends YxdExecBase {
	// 是否session失败后，自动产生登录过程，以保证业务正确执行
	public boolean AutoReLogin = false;
	// SESSION 错误的通知
	public INotifyEvent OnSessionError = null;

	// 以下函数需要被重新
	public abstract int getUID();

	public abstract void setUID(int uid);

	public abstract String getUserName();

	public abstract void setUserName(String UserName);

	public abstract String getPassword();

	public PtExecBase(Context context) {
		super(context);
	}

	@Override
	public void Clear() {
	}

	@Override
	protected void InitExecObj(YxdExecuteObj execObj) {
		// Only request objects that carry a session are filled in. A UserName that is already set
		// is kept, while UID is always overwritten, and any exception is swallowed so filling
		// never stops execution.
		if (execObj != null) {
			try {
				if (execObj instanceof PtTCPRequestObj) {
					if (execObj instanceof PtSessionRequestObj) {
						PtSessionRequestObj obj = (PtSessionRequestObj) execObj;

						if (TextUtils.isEmpty(obj.UserName)) {
							obj.UserName = getUserName();
						}
						obj.UID = getUID();
					}
				} else if (execObj instanceof PtUDPRequestObj) {
					if (execObj instanceof PtUdpSessionRequestObj) {
						PtUdpSessionRequestObj obj = (PtUdpSessionRequestObj) execObj;
						if (TextUtils.isEmpty(obj.UserName)) {
							obj.UserName = getUserName();
						}
						obj.UID = getUID();
						// TCP session objects read the session key themselves in SetRequestValue;
						// UDP ones depend on this assignment.
						obj.Session = PtRemoteAddr.getSessionKey();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected YxdExecuteObj DoError(YxdExecuteObj obj) {
		// Returns the object to run again, or null to give up. Only rq_NetError and
		// rq_SessionError are handled, and the matching listener is told before recovery is tried.
		YxdExecuteObj result = null;
		if (obj != null) {
			switch (obj.ResultCode) {
			case MsgResponseCode.rq_NetError:
				if (OnOffLine != null)
					OnOffLine.exec(obj);
				result = DoNetErrorProc(obj);
				break;
			case MsgResponseCode.rq_SessionError:
				if (OnSessionError != null)
					OnSessionError.exec(obj);
				result = DoSessionErrorProc(obj, AutoReLogin);
				break;
			default:
				break;
			}
		}
		return result;
	}

	// 网卡掉线处理
	private YxdExecuteObj DoNetErrorProc(YxdExecuteObj obj) {
		// Returns null when the object is not a network request, when the local network is down or
		// when PtRemoteAddr.changeServer has no other server. Otherwise it returns the same object
		// with address and port cleared.
		YxdExecuteObj result = obj;
		if (result == null || !(obj instanceof YxdNetExecuteObj)) {
			result = null;
		} else {
			// 判断一下网卡是否断开
			if (!MCommon.existNetConnect(this.context)) {
				// 本地网络问题
				Log.d(result.getClass().getName(), "本地网络已经断开");
				result = null;
			} else {
				YxdNetExecuteObj obj1 = (YxdNetExecuteObj) obj;
				Log.d(result.getClass().getName(), String.format(
						"连接远程服务器 %s 失败", obj1.getRemoteAddr()));
				SvrConfig.PtSvrItem svr = PtRemoteAddr.changeServer();
				if (svr == null) {
					// 没有其它服务器切换了。
					result = null;
				} else {
					// 还原到初始连接数据
					((YxdNetExecuteObj) result).setRemoteAddr(null);
					((YxdNetExecuteObj) result).setRemotePort(0);
					// Requests that need a session go on through DoSessionErrorProc, so a server
					// switch becomes a re-login when AutoReLogin is set, or null when it is not.
					Log.d(result.getClass().getName(), "改变服务器："
							+ svr.ip);
					// 如果是登录添加一个会话则不需要检测登录
					if (((YxdNetExecuteObj) result).needCheckSession())
						result = DoSessionErrorProc(obj, AutoReLogin);
				}
			}
		}
		return result;
	}

	// seeion错误处理
	private YxdExecuteObj DoSessionErrorProc(YxdExecuteObj obj,
			boolean AutoReLogin) {
		// Re-login happens only with a working network, AutoReLogin true and
		// CommonState.isExitLogin false; every other path returns null. The stored session key is
		// cleared first.
		YxdExecuteObj result = obj;
		if (this == null || result == null
				|| !(obj instanceof YxdNetExecuteObj)) {
			result = null;
		} else {
			// 判断一下网卡是否断开
			if (!MCommon.existNetConnect(this.context)) {
				// 本地网络问题
				Log.d(result.getClass().getName(), "本地网络已经断开.");
				result = null;
			} else {
				// 只在SESSION失败时才需要执行登入
				if (AutoReLogin && !CommonState.isExitLogin) {
					// 清空原来的SEESION
					PtRemoteAddr.SessionKey = null;
					// A failing login request is returned unchanged, to be run again. Any other
					// request is wrapped: the new login object keeps it in Data and becomes the
					// result.
					if (result.getClass() != getLoginClass()) {
						YxdExecuteObj execObj = getLoginExecObj(getUserName(),
								getPassword(), true, new INotifyEvent() {
									@Override
									public void exec(Object sender) {
										// After a successful login, the request saved in Data gets
										// the current UID, the user name and the new session key,
										// and its address and port are reset. This callback only
										// updates the request and does not run it.
										if (sender != null) {
											YxdExecuteObj obj = (YxdExecuteObj) sender;
											if (obj.getIsOK()) {
												obj = (YxdExecuteObj) obj.Data;
												if (obj != null) {
													if (obj instanceof PtSessionRequestObj) {
														((PtSessionRequestObj) obj).UID = getUID();
														((PtSessionRequestObj) obj).UserName = getUserName();
														((PtSessionRequestObj) obj).Session = PtRemoteAddr.SessionKey;
														((PtSessionRequestObj) obj)
																.setRemoteAddr(null);
														((PtSessionRequestObj) obj)
																.setRemotePort(0);
													} else if (obj instanceof PtUdpSessionRequestObj) {
														((PtUdpSessionRequestObj) obj).UID = getUID();
														((PtUdpSessionRequestObj) obj).UserName = getUserName();
														((PtUdpSessionRequestObj) obj).Session = PtRemoteAddr.SessionKey;
														((PtUdpSessionRequestObj) obj)
																.setRemoteAddr(null);
														((PtUdpSessionRequestObj) obj)
																.setRemotePort(0);
													}
												}
											} else {
												Log.d(obj.getClass().getName(),
														"自动重新登录失败.");
											}
										}
									}
								});
						execObj.Data = result;
						// 执行登录过程，这个过程需要保留当前request的状况
						result = execObj;
						Log.d(getClass().getName(), "正在重新登录...");
					}
				} else {
					Log.d(result.getClass().getName(), "自动重连被停用.");
					result = null;
				}
			}
		}
		return result;
	}

	/************************************************************
	 * HttpGet功能性函数
	 * ***************************************************************/
	public PtExecHttpGetProxyBase getNewHttpGetProxyExec() {
		// These factories let subclasses supply their own proxy request types to HttpGet and
		// HttpPost.
		return new PtExecHttpGetProxyBase();
	}

	public PtExecHttpPostProxyBase getNewHttpPostProxyExec() {
		return new PtExecHttpPostProxyBase();
	}

	// http请求:url请求地址,CallBack回调处理函数,回调函数返回相关请求结果信息
	public void HttpGet(String url, boolean isAsyn, INotifyEvent CallBack) {
		// A URL that is null, empty or longer than 1024 characters is rejected, and the callback
		// receives null.
		if (url == null || url.length() == 0 || url.length() > 1024) {
			if (CallBack != null)
				CallBack.exec(null);
			return;
		}
		// Without a callback the request is never sent, whereas HttpPost sends even when CallBack
		// is null.
		if (CallBack != null) {
			PtExecHttpGetProxyBase execObj = getNewHttpGetProxyExec();
			execObj.url = url;
			execObj.CallBack = CallBack;
			Execute(execObj, isAsyn);
		}
	}

	// http请求:url请求地址,CallBack回调处理函数,回调函数返回相关请求结果信息
	public void HttpPost(String url, String charset, String params,
			boolean isAsyn, INotifyEvent CallBack) {
		if (url == null || url.length() == 0 || url.length() > 1024) {
			if (CallBack != null)
				CallBack.exec(null);
			return;
		}
		PtExecHttpPostProxyBase execObj = getNewHttpPostProxyExec();
		execObj.url = url;
		execObj.params = params;
		execObj.charset = charset;
		execObj.CallBack = CallBack;
		Execute(execObj, isAsyn);
	}

	/************************************************************
	 * 登录相关请求
	 * ***************************************************************/
	protected abstract Class<?> getLoginClass();

	// 生成一个用于重新登录的YxdExecuteObj对象
	protected abstract YxdExecuteObj getLoginExecObj(String UserName,
			String UserInfo, boolean AutoLogin, INotifyEvent CallBack);

	/************************************************************
	 * 以下内容主要为了分别配合YxdNetExecuteObj中相关对象
	 * ***************************************************************/
	// 用于tcp username 验证之用,有些不需要验证的请求，不能去掉其中的内容
	public static class PtNotSessionRequestBase extends PtTCPRequestObj {

		/**
		 * Requests built on this base carry only the device type and no session token.
		 */
		public byte getDevType() {
			return Base.DevType;
		}

		@Override
		public void SetRequestValue(MsgRequest request) {
			request.DevType = getDevType();
		}
	}

	public static class PtSessionRequestObj extends PtNotSessionRequestBase {
		public int UID = 0;
		public String Session = null;

		@Override
		public void SetRequestValue(MsgRequest request) {
			// The session key is read fresh each time, and the token is computed from it together
			// with the same request's Time field.
			Session = PtRemoteAddr.getSessionKey();
			((MsgRequest) request).ToKen = SessionHelper.CalSessionByte(
					request.Time, Session);
			request.DevType = getDevType();
		}

		@Override
		public boolean needCheckSession() {
			return true;
		}
	}

	public static class PtNotSessionRequest extends PtNotSessionRequestBase {
	}

	public static class PtSessionRequest extends PtSessionRequestObj {
	}

	public static class PtLoginRequestBase extends PtNotSessionRequestBase {
		/**
		 * These fields are not written by the inherited SetRequestValue, which sets only the
		 * device type.
		 */
		public String Password = "";
		public String ComputerID = "";
		public String Session = null;
	}

	/* * UDP对象 ***/
	// 用于udp username 验证之用,有些不需要验证的请求，不能去掉其中的内容
	public static class PtUdpNotSessionRequestBase extends PtUDPRequestObj {

		public byte getDevType() {
			return Base.DevType;
		}

		@Override
		public void SetRequestValue(MsgRequest request) {
			request.DevType = getDevType();
		}
	}

	public static class PtUdpSessionRequestObj extends
			PtUdpNotSessionRequestBase {
		public int UID = 0;
		public String Session = null;

		/**
		 * Unlike the TCP version, the token uses the Session field as set by InitExecObj or the
		 * re-login callback, not a fresh lookup.
		 */
		@Override
		public void SetRequestValue(MsgRequest request) {
			((MsgRequest) request).ToKen = SessionHelper.CalSessionByte(
					request.Time, Session);
			request.DevType = getDevType();
		}
	}

	public static class PtExecHttpGetProxyBase extends PtNotSessionRequestBase {
		public String url;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			((MsgRequest) request).RequestType = Config.REQTypeHttpGetProxy;
			((MsgRequest) request).RequestParam = url;
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// When the content starts with "HTTP", everything up to and including the first blank
			// line is dropped; for example "HTTP/1.1 200 OK\r\nA: b\r\n\r\nbody" becomes "body".
			// With no blank line, the text is kept whole.
			if (IsOK && ResultContent != null
					&& ResultContent.indexOf("HTTP") == 0) {
				int i = ResultContent.indexOf("\r\n\r\n");
				if (i > 0) {
					this.ResultContent = ResultContent.substring(i + 4);
				}
			}
		}
	}

	public static class PtExecHttpGetProxy extends PtExecHttpGetProxyBase {
	}

	public static class PtExecHttpPostProxyBase extends
			PtNotSessionRequestBase {
		public String url;
		public String params = null;
		public String charset;
		public String ContentType;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			((MsgRequest) request).RequestType = Config.REQTypeHttpPostProxy;
			// The parameters travel as one JSON object that always has url and has params, charset
			// and ContentType only when they are non-null; HttpPost never sets ContentType.
			JSONObject json = new JSONObject();
			try {
				json.put("url", url);
				if (params != null) {
					json.put("params", params);
				}
				if (charset != null) {
					json.put("charset", charset);
				}
				if (ContentType != null) {
					json.put("ContentType", ContentType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			((MsgRequest) request).RequestParam = json.toString();
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// Strips the headers in the same way as the GET proxy.
			if (IsOK && ResultContent != null
					&& ResultContent.indexOf("HTTP") == 0) {
				int i = ResultContent.indexOf("\r\n\r\n");
				if (i > 0) {
					this.ResultContent = ResultContent.substring(i + 4);
				}
			}
		}
	}

	public static class PtExecHttpPostProxy extends PtExecHttpPostProxyBase {
	}
}
