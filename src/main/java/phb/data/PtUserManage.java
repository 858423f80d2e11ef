/*
 * Builds request objects for user account operations. Most extend PtExecBase.PtSessionRequest and
 * only fill in the MsgRequest in SetRequestValue: they call super first, then set RequestType and
 * usually a fastjson RequestParam. PtExecLogin also parses the login reply into the shared
 * PtUser.User record and stores the session key in PtRemoteAddr, and PtExecModifState updates that
 * record after its request succeeds. PtExecGetSmsSafeCode fetches a code over HTTP and reports on
 * the main looper. PtExecUploadImage sends a prepared packet over TCP and decodes a MessagePack
 * map from the reply.
 */
package phb.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;

import org.msgpack.core.MessageMap;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import nortador.frame.PtExecBase;
import nortador.frame.PtRemoteAddr;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.base.MsgStream;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.cethet.MsgRequestType;
import nortador.frame.common.Base64;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.config.CarData;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.YxdHttp;
import nortador.frame.net.YxdTcpClient;
import nortador.map.MapConfig;

public class PtUserManage {
	/**
	 * 用户注销
	 */
	public static class PtExecExitLogin extends PtExecBase.PtSessionRequest {
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			// Only the request type is added to what the base class sets.
			request.RequestType = MsgRequestType.cs_User_ExitLogin.getIndex();
		}

	}
	
	/**
	 * 获取验证码服务
	 */
	public static class PtExecGetSmsSafeCode extends YxdExecuteObj {
		/**
		 * The OnComplete callback reads these result flags; UserName goes into the query string as
		 * the mobile number.
		 */
		public boolean IsOK;
		public String UserName;

		@Override
		protected void Execute() {
			YxdHttp.YxdExecuteHttpReqObj req = new YxdHttp.YxdExecuteHttpReqObj();
			req.URL = String.format("http://sms.example/service/SendMobileCode.aspx?mobileNo=%s", UserName);
			// ProcResult receives the finished HTTP request object or null, and every branch ends
			// by calling OnComplete exactly once.
			req.ProcResult = new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					// A null sender is reported on the calling thread, while the other outcomes
					// are posted to the main looper first.
					if(sender==null) {
						ErrorMessage = "程序问题";
						IsOK = false;
						OnComplete.exec(PtExecGetSmsSafeCode.this);
					}
					else {
						YxdHttp.YxdExecuteHttpReqObj resp = (YxdHttp.YxdExecuteHttpReqObj)sender;
						final String raw = resp.resultAsString();
						final String data = raw == null ? null : raw.trim();
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								if (data == null) {
									ErrorMessage = "网络原因";
									IsOK = false;
									OnComplete.exec(PtExecGetSmsSafeCode.this);
								} else if (data.length() == 0) {
									ErrorMessage = "返回内容为空";
									IsOK = false;
									OnComplete.exec(PtExecGetSmsSafeCode.this);
								} else if (data.length() != 6) {
									ErrorMessage = data;
									IsOK = false;
									OnComplete.exec(PtExecGetSmsSafeCode.this);
								} else {
									IsOK = true;
									ResultContent = data;
									OnComplete.exec(PtExecGetSmsSafeCode.this);
								}
							}
						});
					}
				}
			};
			req.DoExecute();
		}
		

	}
	
	/**
	 * 用户登录
	 */
	public static class PtExecLogin extends PtExecBase.PtLoginRequestBase {
		/**
		 * Fallback error text for a result code 2 reply whose first line is empty.
		 */
		private final static String EntryLogin = "您已经被禁止登录！";
		/**
		 * Must be set before SetRequestValue, which reads profile fields from it; ProcResponse
		 * writes the image fields and the agent phone back into it.
		 */
		public UserInfoRec Info;
		public java.util.Date LoginTime = null;
		public java.util.Date AddTime = null;
		public int ClickQtyLimit = 0;
		public int ClickSpeedLimit = 0;
		public boolean isReLogin = false;
		
		/**
		 * Reads MANUFACTURER and MODEL from Build by reflection and joins them with a dash; any
		 * reflection failure returns the fallback text.
		 */
		private String getJX(){//机型
			Class<android.os.Build> build_class = android.os.Build.class;
			try{
				java.lang.reflect.Field manu_field = build_class.getField("MANUFACTURER");
				java.lang.reflect.Field model_field = build_class.getField("MODEL");
				return manu_field.get(new android.os.Build()) + "-"+model_field.get(new android.os.Build());
			}catch(Exception e){}
			return "未知";
		}
		/**
		 * Screen size in pixels as width*height, for example 480*800.
		 */
		private String getFBL(){//分辨率
			DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
			int w = dm.widthPixels;// 屏幕宽（像素，如：480px） 
			int h = dm.heightPixels;// 屏幕高（像素，如：800p） 
			return String.format("%d*%d", w,h); 
		}
		private int getSystemVer(){
			return android.os.Build.VERSION.SDK_INT;
		}
		@Override
		public String getCacheKey(MsgRequest req) {
			return String.format("user_data_%s.cache", req.User);
		}
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Login.getIndex();
			request.Pass = Base64.StrToUnicodeBase64(Password);
			// Device, display, profile and version details travel as one JSON string in
			// RequestParam.
			JSONObject json = new JSONObject();
			json.put("CID",ComputerID);
			json.put("devtype", getJX());
			json.put("display", getFBL());
			json.put("rname", Info.RealName);
			json.put("tel", Info.Tel);
			json.put("phone", Info.Phone);
			json.put("city", Info.CityCode);
			json.put("level", Info.Level);
			json.put("devno", MapConfig.DevKey);
			json.put("ver", MCommon.GetVersionName(context));
			json.put("osver", getSystemVer());
			request.RequestParam = json.toJSONString();
		}

		/**
		 * After the base class parses the reply, code 0 is changed to 3, code 2 carries
		 * CRLF-separated error and agent-phone lines, and code 1 carries the JSON profile.
		 */
		public void ProcResponse(MsgResponse response){
			super.ProcResponse(response);
			if(ResultCode==0){
				ResultCode = 3;
			}else if(ResultCode==2){
				// For a reply whose lines are a message and a phone number, ErrorMessage gets the
				// message and AgentTel gets the number; if the first line is empty, the fallback
				// text is used instead.
				String[] s  = response.ResultContent.split("\r\n");
				if(s[0].length()==0) {
					ErrorMessage = EntryLogin;
				}
				else {
					ErrorMessage = s[0];
				}
				if(s.length>1) Info.AgentTel = s[1];
			}else if(ResultCode==1){
				try {
					JSONObject json = JSONObject.parseObject(response.ResultContent);
					PtUser.User.UID = json.getIntValue("id");
					// A UID below 1 stops parsing here, leaving the car, session and add time
					// unset.
					if(PtUser.User.UID < 1) return;
					Info.Icon = json.getIntValue("icon");
					// An agent phone that is already set is kept; otherwise a placeholder is
					// filled in.
					if(TextUtils.isEmpty(Info.AgentTel)) Info.AgentTel = "000-00000000";
					Info.img_CheSheng = json.getString("img_cs");
					Info.img_CheTou = json.getString("img_ct");
					Info.img_IdCard = json.getString("img_ic");
					Info.img_XSZ = json.getString("img_xsz");
					// A new CarData replaces any previous one, and its id equals the user id.
					PtUser.User.Car = new CarData();
					PtUser.User.Car.id = PtUser.User.UID;
					PtUser.User.Car.carNumber=json.getString("no");
					PtUser.User.Car.carType=json.getString("t");
					PtUser.User.Car.fdjh=json.getString("sno");
					PtUser.User.Car.length=json.getDouble("l");
					PtUser.User.Car.line=json.getString("line");
					PtUser.User.Car.path=json.getString("path");
					PtUser.User.Car.line=json.getString("line");
					PtUser.User.Car.tonnage=json.getDouble("dw");
					PtUser.User.Car.remark=json.getString("remark");
					// The session key is kept on this request and also handed to PtRemoteAddr.
					Session = json.getString("session");
					PtRemoteAddr.setSessionKey(Session);
					AddTime = DateHelper.StrToDate(json.getString("addtime"),"yyyy-MM-dd HH:mm:ss");
				} catch (Exception e) {
					setError("当前版本与服务器不同步，请升级到最新版再试。");
				}
			}
		}
	}
	
	/**
	 * 修改用户图标
	 */
	public static class PtExecModifIcon extends PtExecBase.PtSessionRequest {
		public int newIcon;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_ModifIcon.getIndex();
			JSONObject json = new JSONObject();
			json.put("icon", newIcon);
			request.RequestParam = json.toJSONString();
		}
	}
	
	/**
	 * The route list and phone are copied into the local user record only after the server accepts
	 * the update.
	 */
	public static class PtExecModifState extends PtExecBase.PtSessionRequest {
		public int[] paths;
		public boolean empty;
		public String mobile;
		private String path;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_UpdateState.getIndex();
			JSONObject json = new JSONObject();
			// empty and cps are sent only when set; cps carries PtCommon.ClearLocationState, which
			// is reset to 0 after success.
			if(empty) json.put("empty", 1);
			if(PtCommon.ClearLocationState!=0) json.put("cps", PtCommon.ClearLocationState);
			json.put("phone", mobile);
			// Routes are joined with commas, so {3,7,12} becomes "3,7,12"; null gives an empty
			// string.
			StringBuilder sb = new StringBuilder();
			if(paths!=null){
				for(int i=0;i<paths.length;i++){
					if(i>0) sb.append(",");
					sb.append(""+paths[i]);
				}
			}
			// Kept in a field so ProcResponse stores exactly the string that was sent.
			path = sb.toString();
			json.put("path", path);
			request.RequestParam = json.toJSONString();
		}
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if(IsOK && PtUser.User != null){
				// If the car record is missing, it is created first so the route can be stored.
				if(PtUser.User.Car == null) PtUser.User.Car = new CarData();
				PtUser.User.Car.path = path;
				PtUser.User.Info.Phone = mobile;
				PtCommon.ClearLocationState = 0;
			}
		}
	}
	public static class PtExecQueryUserLocation extends PtExecBase.PtSessionRequest {
		public String user;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_QueryLocation.getIndex();
			// The user is sent as the raw parameter, not wrapped in JSON.
			request.RequestParam = user;
		}
	}
	
	public static class PtExecUpdateCarData extends PtExecBase.PtSessionRequest {
		/**
		 * Must be set before the request is built; its fields map to short JSON keys, such as
		 * tonnage as t and remark as rem.
		 */
		public CarData data = null; 
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_Car_Update.getIndex();
			JSONObject json = new JSONObject();
			json.put("id", data.id);
			json.put("cno", data.carNumber);
			json.put("type", data.carType);
			json.put("l", data.length);
			json.put("t", data.tonnage);
			json.put("fdjh", data.fdjh);
			json.put("line", data.line);
			json.put("rem", data.remark);
			request.RequestParam = json.toJSONString();
		}
		
	}
	public static class PtExecUploadImage extends YxdExecuteObj{
		public ByteArrayOutputStream s;
		public MessageMap map = null;
		private YxdTcpClient tcp;
		
		/**
		 * Needs tcp set by Execute. An empty remote address returns false with no error text;
		 * otherwise it connects with a 360000 ms (six-minute) timeout and records a message if the
		 * connection fails.
		 */
		protected boolean Prepare() {
			boolean ret;
			if(TextUtils.isEmpty(tcp.RemoteAddr)) ret = false;
			else {
				tcp.setTimeOut(360000);
				ret = tcp.connect();
				if(!ret) setError("连接服务器失败。");
			}
			return ret;
		}
		@Override
		protected void Execute() {
			// s must already hold the encoded upload packet; its bytes are sent as they are.
			if(s==null) {
				setError("无效的数据包");
				return;
			}
			if(SvrConfig.UploadImage==null || !SvrConfig.UploadImage.isValid()){
				setError("无效的服务器地址");
				return;
			}
			
			// A new client is created for each run, addressed from SvrConfig.UploadImage.
			tcp = new YxdTcpClient(SvrConfig.UploadImage.ip,SvrConfig.UploadImage.port);
			if(Prepare()){
				try{
					tcp.send(s.toByteArray());
					MsgStream out = new MsgStream();
					// A positive return means a reply arrived in out; it is decoded into map,
					// which stays available to the caller.
					int ret = tcp.receive(out);
					if(ret > 0) {
						MessagePack msg = new MessagePack();
						MessageUnpacker pk = msg.newUnpacker(out.getBytes());
						if(pk != null){
							map = new MessageMap();
							map.load(pk);
							// Success depends only on the Result flag; otherwise Info supplies the
							// error text, with a generic fallback.
							if(map.getBoolean("Result",false)) ResultCode = 1;
							else{
								String info = map.getString("Info");
								if(info != null) setError(info);
								else setError("未知");
							}
						}else setError("返回数据异常");
					}
					else setError("服务器无响应");
				}catch(Exception e){
					// The exception's message becomes the error, and the connection is still
					// closed below.
					e.printStackTrace();
					setError(e.getMessage());
				}
				if(tcp != null) tcp.close();
			}
		}
		
	}
}
