/*
 * Runs the login screen: it restores saved server, user and password values, checks what the user
 * types, and hands the credentials to ui_Logon.Login with one callback for failures and one for
 * success. An error code of -12 makes reLogin download a server list over HTTP once and then try
 * its entries one after another through login. A successful login saves the credentials and the
 * history list to PtConfig, opens the main screen and finishes this activity. Side actions cover
 * update checks, a saved-account picker, calling the agent and sending an SMS to self-authorize
 * the device.
 */
package phb.cet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSON;
import com.cyderia.mpc.MpClnt;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.List;

import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.PtRemoteAddr;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.lbs.YxdLocationBasestation;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.update.YxdAppUpdate;

public final class ui_Login extends YxdActivity {
	/**
	 * One entry of the server list JSON array; fastjson fills url from each array object.
	 */
	public static class IP
	{
		public String url;
	}
	private EditText    edtAddr;      //记录服务器地址
	private EditText    edtServer;      //记录服务器地址
	private EditText    edtUser;      //用户名
	private EditText    edtPwd;       //密码
	/**
	 * Set only by onBackPressed, so onDestroy ends the process only when the user backs out, not
	 * when a successful login finishes this activity.
	 */
	private boolean     isExit = false;
	
	private LinearLayout layMore;
	private LinearLayout mainview;
	private ImageView    mMoreImage;
	private TextView     tvName;
	private TextView     tvVersion;
	
	@Override
	public int getContentView() {
		return R.layout.ui_login;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After a successful registration, the new credentials stored in PtConfig replace whatever
		// was typed.
		if (ui_Register.isRegOK){
			edtUser.setText(PtConfig.Config.UserName);
			edtPwd.setText(PtConfig.Config.Password);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Releases what MpcTask.Init set up in onCreate.
		MpcTask.Free();
		if (isExit){
			PtConfig.Config.exit(0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Saves config first so nothing is lost before onDestroy calls exit.
		PtConfig.Config.SaveToFile(null);
		isExit = true;
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonState.setIsExitLogin(true);
		MpcTask.Init(this);
		
		//程序版本
		tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(getString(R.string.app_name) + " V" + MCommon.GetVersionName(this));
		(((ImageView)findViewById(R.id.btnBack))).setImageDrawable(MRes.getDrawable(this, R.drawable.btn_top_close));
		layMore = (LinearLayout) findViewById(R.id.layMore);
		mainview = (LinearLayout) findViewById(R.id.mainview);
		mMoreImage = (ImageView) findViewById(R.id.more_image);
		
		edtAddr = (EditText) findViewById(R.id.edtAddr);
		edtServer = (EditText) findViewById(R.id.edtServer);
		edtUser = (EditText) findViewById(R.id.edtUser);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new LoginClick());
		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new RegisterClick());
		
		
		edtAddr.setText(PtConfig.Config.getCustomSvrAddr());
		
		//点击版本显示终端编号
		findViewById(R.id.tvVersion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(YxdLocationBasestation.getTerminalNumber(ui_Login.this));
			}
		});
		Intent intent = getIntent();
		// Credentials passed by the launching intent prefill the fields; the server field always
		// comes from saved config.
		edtPwd.setText(intent.getStringExtra("pwd"));
		edtUser.setText(intent.getStringExtra("user"));
		edtServer.setText(PtConfig.Config.ydt_SvrAddr);
		

		tvVersion = (TextView) findViewById(R.id.tvVersion);
		// getVerInfo also fills AgentTel, so doSvrTel has a number only after this call has run.
		tvVersion.setText(Html.fromHtml(getVerInfo()));
		((RelativeLayout) findViewById(R.id.layMoreBk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreView();
			}
		});
		findViewById(R.id.tvCheckUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.showWaitDlg(ui_Login.this, "正在检测更新...");
				// The callback hides the wait dialog, redraws the version text with any new update
				// info and records when the check happened.
				YxdAppUpdate.CheckUpdate(ui_Login.this, SvrConfig.VerCheckURL, true, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						tvVersion.setText(Html.fromHtml(getVerInfo()));
						PtConfig.Config.LastCheckUpdate = System.currentTimeMillis();
					}
				});
			}
		});
		findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelHistoryUser(false);
			}
		});
		findViewById(R.id.tvFeedBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ui_Login.this, ui_Feedback.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.tvFAQ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new YxdAlertDialog.Builder(ui_Login.this).setTitle("自助授权")
						.setMessage("请使用注册帐号时绑定的手机号发送短信到 13000000001 或 13000000002 自助授权。\n\n发送格式：qcid#用户名\n\n如：qcid#testUser")
						.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String msg = "qcid#";
								String s = edtUser.getText().toString();
								if (s != null){
									msg += s;
								}
								turnToSendSms("13000000001", msg);
							}
						})
						.setNegativeButton("取消", null)
						.create();
				dialog.show();
			}
		});
		findViewById(R.id.tvRePwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ui_Login.this, ui_ReSetPwd.class);
				// The user name is passed on only when one has been typed.
				if (edtUser.getText().length() > 0){
					intent.putExtra("user", edtUser.getText().toString());
				}
				startActivity(intent);
			}
		});
		findViewById(R.id.btnTel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSvrTel();
			}
		});
		//清理之前登录标志
    	PtConfig.Config.ClearLastLoginFlashExitFlags();
	}
	
	/**
	 * Filled by getVerInfo, either from config or from the built-in fallback.
	 */
	private String AgentTel = null;
	
	private void doSvrTel() {
		if (TextUtils.isEmpty(AgentTel)) return;
		// Numbers are picked from the text, split on commas and de-duplicated; a single number is
		// dialed directly, several are offered in a chooser.
		String[] tel = MCommon.removeDuplicate(MCommon.pickTelOrPhone(AgentTel).split(","));
		if (tel == null || tel.length == 0) return;
		if (tel.length == 1) {
			MCommon.startDial(this, tel[0], true);
		} else {
			showSelDialog("联系客服", tel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen item's text is the number that gets dialed.
					String itemString = ((YxdAlertDialog) dialog).getItems()[which].toString();
					MCommon.startDial(ui_Login.this, itemString, true);
				}
			});
		}
	}
	
	private String getVerInfo(){
		// Falls back to a built-in number when config has no agent phone.
		if (TextUtils.isEmpty(PtConfig.Config.ydt_AgentTel)) {
			AgentTel = "4000000000";
		} else {
			AgentTel = PtConfig.Config.ydt_AgentTel;
		}
		
		String s = "";
		// Stays empty unless update data reports a newer version; the text is HTML with bold
		// labels and <br> breaks for Html.fromHtml.
		if (YxdAppUpdate.update != null && YxdAppUpdate.update.existNewVer()) {
			s += "<b>当前版本:</b> " + MCommon.GetVersionName(this) + "<br>";
			s += "<b>最新版本:</b> " + YxdAppUpdate.update.getNewVersion() + "<br>";
			s += "<b>更新内容:</b><br>" + YxdAppUpdate.update.getVerRemark();
		}
		return s;
	}
	
	/**
	 * 折叠界面改变
	 */
	public void showMoreView() {
		// Hiding the panel shows the "up" arrow, and showing it shows the other arrow.
		if (layMore.getVisibility() == View.VISIBLE) {
			layMore.setVisibility(View.GONE);
			mMoreImage.setImageResource(R.drawable.login_more_up);
		} else {
			layMore.setVisibility(View.VISIBLE);
			mMoreImage.setImageResource(R.drawable.login_more);
		}
		mainview.invalidate();
	}
	
	private boolean useCustomAddr(){
		// Parses the "ip:port" text; on success copies the parsed address and port into config,
		// otherwise shows the format hint and returns false.
		if (PtRemoteAddr.setCustomSvr(edtAddr.getText().toString())){
			PtConfig.Config.CustomServerIP = PtRemoteAddr.RemoteAddr;
			PtConfig.Config.CustomServerPort = PtRemoteAddr.RemotePort;
			return true;
		} else {
			YxdAlertDialog.MsgBox(this, "登录", "网络设置不正确！\n正确格式是：\nIp地址:端口号");
			return false;
		}
	}
	
	private void login(String svr){
		// The wait dialog stays up until one of the callbacks hides it, or until reLogin runs out
		// of servers.
		Common.showWaitDlg(this, "正在登录，请稍等...");
		// The target server is stored and saved before connecting, and the flags are set so a
		// later start can tell that a login attempt was under way.
		PtConfig.Config.ydt_SvrAddr = svr;
		PtConfig.Config.SaveToFile(null);
		
		PtConfig.Config.SetLastLoginFlashExitFlags();
		// An empty svr skips the disconnect and is still passed on to ui_Logon.Login.
		if (!TextUtils.isEmpty(svr)){
			MpClnt.Disconnect();
		}
		ui_Logon.Login(this, edtUser.getText().toString(), edtPwd.getText().toString(), svr, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				MpcTaskManage.LoginExecObj rc = (MpcTaskManage.LoginExecObj) sender;
				// -12 moves on to the next server in the list while the wait dialog keeps showing;
				// -24 means the device is not authorized and offers SMS self-authorization; other
				// errors only hide the dialog.
				if (rc.getErrorCode() == -12){
					reLogin();
				} else {
					Common.hideWaitDlg();
					if (!rc.isOK()) {
						if (rc.getErrorCode() == -24) {
							Dialog dialog = new YxdAlertDialog.Builder(ui_Login.this)
									.setTitle("登录失败")
									.setMessage("在未授权的设备上使用，您可以致电服务商，也可以发送短信自助授权，您要自助授权吗？")
									.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String msg = "qcid#";
											String s = edtUser.getText().toString();
											if (s != null) {
												msg += s;
											}
											turnToSendSms("13000000001", msg);
										}
									})
									.setNegativeButton("取消", null)
									.create();
							dialog.show();
						}
					}
				}
			}
		}, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				// The success callback acts only when PtUser reports a logged-in user, then saves
				// the credentials and history before leaving.
				if (PtUser.User != null && PtUser.User.Logined) {
					MCommon.Hint(ui_Login.this, "登录成功");
					PtConfig.Config.UserName = edtUser.getText().toString();
					PtConfig.Config.Password = edtPwd.getText().toString();
					PtConfig.Config.addToHisUserList(PtConfig.Config.UserName, PtConfig.Config.Password);
					PtConfig.Config.SaveToFile(null);
					ui_Logon.gotoMain(ui_Login.this);
					// isExit stays false here, so onDestroy does not end the process.
					finish();
				}
			}
		});
	}
	

	/**
	 * ipList stays null until the first download and is kept afterwards; ipIndex points at the
	 * next entry to try.
	 */
	private List<IP> ipList;
	private int ipIndex;
	/**
	 * 获取服务器Ip列表
	 */
	private void getConfigIP(){
		IHttpGetCallBack hb = new IHttpGetCallBack() {
			@Override
			public void resultData(Object sender, byte[] buf, String ContentEncoding, String ContentType) {
				// An empty or missing response stops the attempt and shows the agent phone.
				if (buf == null || buf.length == 0){
					Common.hideWaitDlg();
					MCommon.Hint(ui_Login.this, "连接失败\n代理电话：" + PtConfig.Config.ydt_AgentTel);
				} else {
					String s;
					try {
						// Decodes with the server's reported encoding, otherwise gb2312; if
						// decoding throws, the platform default charset is used.
						if (ContentEncoding != null) {
							s = new String(buf, ContentEncoding);
						} else {
							s = new String(buf, "gb2312");
						}
					} catch (Exception e) {
						s = new String(buf);
					}
					try {
						// A parse failure takes the catch path, which ends the attempt the same
						// way an empty response does.
						ipList = JSON.parseArray(s,IP.class);
						ipIndex = 0;
						reLogin();
					} catch (Exception e) {
						e.printStackTrace();
						Common.hideWaitDlg();
						MCommon.Hint(ui_Login.this, "连接失败\n代理电话：" + PtConfig.Config.ydt_AgentTel);
					}
				}
			}
		};
		YxdHttp.HttpGet(this, "http://config.example/nortador/download/android_ip_config.htm", hb);
	}

	/**
	 * 尝试重新连接
	 */
	private void reLogin(){
		// With a list of 3 entries, successive -12 failures call login with entries 0, 1 and 2,
		// leaving ipIndex at 3. The next call only hides the dialog, and because the list is kept,
		// later -12 errors also stop at once. An empty list stops on the first call.
		if (ipList == null){
			getConfigIP();
		} else {
			if (ipIndex == ipList.size()) {
				Common.hideWaitDlg();
				return;
			}
			String svr = ipList.get(ipIndex).url;
			ipIndex ++;
			login(svr);
		}
	}
	
	/**
	 * 授权动作
	 */
	private void turnToSendSms(String phoneNum, String msg){  
	    // Opens the SMS app addressed to phoneNum with msg as the prefilled body.
	    Uri smsToUri = Uri.parse( "smsto:" + phoneNum);
	    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
	    intent.putExtra("sms_body", msg); 
	    startActivity(intent); 
	}
	
	private class LoginClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// User name and password each need at least 3 characters.
			if (edtUser.getText().length() < 3) {
				showHint("请输入正确的用户名");
				return;
			}
			if (edtPwd.getText().length() < 3) {
				showHint("请输入有效的密码");
				return;
			}
			// A bad custom address stops the login before the network check.
			if (!useCustomAddr()) 
				return;
			if (!MCommon.existNetAvailable(ui_Login.this)) {
				showHint("网络不可用");
				return;
			} else{
				final String ydtSvr = edtServer.getText().toString().trim();
				
				// A non-empty value that is not an IP address is resolved asynchronously first; an
				// empty value or an IP address goes straight to login.
				if (!TextUtils.isEmpty(ydtSvr) && !MCommon.isIp(ydtSvr)) {
					YxdHttp.DomainNameToAddr(ui_Login.this, ydtSvr, true, 0, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							String svr = (String) sender;
							// If resolution yields nothing, the raw text is used as the server.
							if (TextUtils.isEmpty(svr)){
								svr = edtServer.getText().toString().trim();
							}
							login(svr);
							// login has just saved the resolved address; this overwrites the saved
							// value with the typed host name so the field shows it next time.
							PtConfig.Config.ydt_SvrAddr = edtServer.getText().toString().trim();
							PtConfig.Config.SaveToFile(null);
						}
						
					});
				} else {
					login(ydtSvr);
				}
			}
		}
	}
	
	private class RegisterClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The result is ignored, so registration opens even when the address does not parse;
			// utype 1 is passed to the register screen.
			useCustomAddr();
			Intent intent = new Intent(ui_Login.this, ui_Register.class);
			intent.putExtra("utype", 1);
			startActivity(intent);
		}
	}
	
	/**
	 * hisList holds the saved account names in hisUserList order; hisSel holds the checked state
	 * for the manage dialog.
	 */
	private String[] hisList;
	private boolean[] hisSel;
	
	/**
	 * 選擇登錄過的用戶名
	 */
	private void onSelHistoryUser(boolean manage){
		// A null or empty history shows a hint instead of a dialog.
		if (PtConfig.Config.hisUserList == null || PtConfig.Config.hisUserList.size() == 0){
			showHint("无可用登录账号");
			return;
		}
		hisList = new String[PtConfig.Config.hisUserList.size()];
		for (int i=0; i<hisList.length; i++){
			hisList[i] = PtConfig.Config.hisUserList.get(i).name;
		}

		if (manage) {
			// A new all-false array is used each time as the checked state of the multi-choice
			// list, and the Delete button reads it back.
			hisSel = new boolean[hisList.length];
			new YxdAlertDialog.Builder(this).setTitle("管理账号")
					.setMultiChoiceItems(hisList, hisSel, null)
					.setNegativeButton("清空", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clear removes every listed name whether or not it is checked.
							for (int i = 0; i < hisSel.length; i++) {
								PtConfig.Config.removeFromHisUserList(hisList[i]);
							}
						}
					})
					.setNeutralButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (int i = 0; i < hisSel.length; i++) {
								if (hisSel[i]) {
									PtConfig.Config.removeFromHisUserList(hisList[i]);
								}
							}
						}
					})
					.show();
		} else {
			new YxdAlertDialog.Builder(this)
					.setTitle("选择登录账号")
					.setItems(hisList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes hisUserList directly, which matches because hisList
							// was built from it in the same order.
							PtConfig.HisUserRec item = PtConfig.Config.hisUserList.get(which);
							edtUser.setText(item.name);
							edtPwd.setText(item.pwd);
						}
					})
					.setNegativeButton("取消", null)
					.setNeutralButton("管理", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reopens the history dialog in manage mode.
							onSelHistoryUser(true);
						}
					}).show();
		}
	}
}
