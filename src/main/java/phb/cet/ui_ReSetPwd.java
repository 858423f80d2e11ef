/*
 * Runs a two-step password reset screen. The first step posts the entered user name to a server,
 * extracts phone numbers from the reply into tel, and switches to the second layout with the first
 * number shown. On the second step the user can pick a number, request an SMS code through
 * PtUser.User, and submit the ID number, code and new password. The code is checked against the
 * static sc map before the final post. The send timestamp and the code map are static, so they
 * outlive any one instance of this activity within the process.
 */
package phb.cet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import phb.data.PtUser;
import phb.data.PtUserManage;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

/**
 * Receives clicks from its own buttons and from the phone label through onClick.
 */
public class ui_ReSetPwd extends YxdActivity implements View.OnClickListener{

	private  EditText edtUser,edtIDCard,edtPwd,edtSC;
	private  View layFirst,layNext;//first and second step pages
	private  TextView tvUser,tvTel;
	/**
	 * Cleared before each request in doNext and doSubmit; doSelTel does nothing while it is null
	 * or empty.
	 */
	private String tel[] = null;//phone numbers bound to the user
	@Override
	public int getContentView() {
		return R.layout.ui_resetpwd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		edtUser = (EditText)findViewById(R.id.edtUser);
		edtIDCard = (EditText)findViewById(R.id.edtIDCard);
		edtPwd = (EditText)findViewById(R.id.edtPwd);
		edtSC = (EditText)findViewById(R.id.edtSC);
		
		layFirst = findViewById(R.id.layFirst);
		layNext = findViewById(R.id.layNext);
		
		tvUser = (TextView)findViewById(R.id.tvUser);
		tvTel = (TextView)findViewById(R.id.tvTel);
	
		// The screen starts on the first step, and doNext shows the second only after a reply
		// yields at least one number.
		layFirst.setVisibility(View.VISIBLE);
		layNext.setVisibility(View.GONE);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		findViewById(R.id.btnSendSms).setOnClickListener(this);
		tvTel.setOnClickListener(this);
		//prefill the user name passed by the caller
		edtUser.setText(getIntent().getStringExtra("user"));
	}
	

	@Override
	public void onClick(View v) {
		// Views with other ids are ignored.
		switch (v.getId()) {
		case R.id.btnSendSms:
			doSendSms();
			break;
		case R.id.btnSubmit:
			doSubmit();
			break;
		case R.id.tvTel:
			doSelTel();
			break;
		case R.id.btnNext:
			doNext();
			break;
		}
	}

	/**
	 * First page: look up the phone numbers bound to the user and go to the next page
	 */
	private void doNext() {
		if (edtUser.length()==0) {
			showHint("\u8bf7\u8f93\u5165\u8981\u91cd\u7f6e\u5bc6\u7801\u7684\u7528\u6237\u540d");
		}else{
			showWaitDlg("\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u7b49...");
			String URL = "http://client.service.example/Service/CET_resetpwd_1.asp";
			// The user name is form-encoded in gb2312 by enc, matching the charset passed to
			// httpPost below.
			String PostData = "Use_UserName="+enc(edtUser.getText().toString())+"&submit=submit";
			 tel = null;
			INotifyEvent callback = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					String ResultContent = null;
					// The body is used only when sender is exactly YxdHttpPostReqObj and getIsOK
					// is true; otherwise ResultContent stays null and the failure message is
					// shown.
					if (sender != null && sender.getClass() == YxdHttp.YxdHttpPostReqObj.class) {
						YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj) sender;
						if (obj.getIsOK())
							ResultContent = obj.ResultContent;
					}
					if (!TextUtils.isEmpty(ResultContent)) {
						// The numbers extracted from the reply come back comma-separated and are
						// split into the tel array.
						tel = MCommon.removeDuplicate(MCommon.pickTelOrPhone(ResultContent).split(","));
						if (tel==null || tel.length<=0) {
							// When no number is found, the reply is shown as HTML in a message box
							// and the first step stays visible.
							YxdAlertDialog.MsgBox(ui_ReSetPwd.this, "\u91cd\u7f6e\u5bc6\u7801", Html.fromHtml(ResultContent));
						}else{
							layFirst.setVisibility(View.GONE);
							layNext.setVisibility(View.VISIBLE);
						
							tvUser.setText(edtUser.getText().toString());
							tvTel.setText(tel[0]);
						}
					} else
						DispMsg("\u64cd\u4f5c\u5931\u8d25,\u53ef\u80fd\u662f\u7f51\u7edc\u95ee\u9898");
				}
			};
			YxdHttp.httpPost(this, URL, PostData, "gb2312", "application/x-www-form-urlencoded", true, 0, callback);
		}
	}

	private void doSubmit() {
		// An empty tvUser means the first step never succeeded, so the click is silently ignored.
		if (tvUser.length() ==0) {
			//no user from the first step, nothing to submit
		}else if (tvTel.length()!=11) {
			showHint("\u8bf7\u9009\u62e9\u624b\u673a\u53f7");
		}else if (edtIDCard.length()==0) {
			showHint("\u8bf7\u8f93\u5165\u7ed1\u5b9a\u7684\u8eab\u4efd\u8bc1\u53f7");
		}else{
			String idcard = edtIDCard.getText().toString();
			if (!ui_Authentication.IDNumberChecker.isLegal(idcard)) {
				showHint("\u8eab\u4efd\u8bc1\u53f7\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
			}else{
				// The map is created first so that sc.get cannot fail when no SMS has been sent
				// yet.
				initSC();
				String tsc = sc.get(tvTel.getText().toString());
				// The code must have 6 characters and equal the value stored in sc under the
				// selected number; a missing entry gives null and is rejected.
				if (edtSC.length()!=6 || tsc==null||!tsc.equals(edtSC.getText().toString())) {
					showHint("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u9a8c\u8bc1\u7801");
				}else{
					// Lengths 6 to 18 inclusive pass; for example, 5 or 19 characters are
					// rejected.
					if (edtPwd.length()<6 || edtPwd.length()>18) {
						showHint("\u8bf7\u8bbe\u7f6e\u6709\u6548\u7684\u767b\u5f55\u5bc6\u7801\uff086-18\u4f4d\uff09");
					}else{
						String pwd = edtPwd.getText().toString();
						if (pwd.equals("123456")||pwd.equals("888888")||pwd.equals("456789")||pwd.equals("111111")) {
							showHint("\u5bc6\u7801\u8fc7\u4e8e\u7b80\u5355\uff0c\u8bf7\u66f4\u6362");
						}else{
							showWaitDlg("\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u7b49...");
							String URL = "http://client.service.example/Service/CET_resetpwd_2.asp";
							StringBuilder sp = new StringBuilder();
							sp.append("Use_UserName=").append(enc(tvUser.getText().toString()));
							// The ID number is appended as typed, while the name and password go
							// through enc.
							sp.append("&Use_IDCardNo=").append(idcard);
							
							sp.append("&Use_Password=").append(enc(edtPwd.getText().toString()));
							sp.append("&Use_Tel=").append(tvTel.getText().toString());
							
							sp.append("&Use_ClientVer=").append(MCommon.GetVersionName(this));
							sp.append("&Use_SoftType=").append("7");
							
							 tel = null;
							INotifyEvent callback = new INotifyEvent() {
								@Override
								public void exec(Object sender) {
									hideWaitDlg();
									String ResultContent = null;
									if (sender != null && sender.getClass() == YxdHttp.YxdHttpPostReqObj.class) {
										YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj) sender;
										if (obj.getIsOK())
											ResultContent = obj.ResultContent;
									}
									if (!TextUtils.isEmpty(ResultContent)) {
										// Only a body equal to OK, ignoring case, counts as
										// success and closes the activity; any other body is shown
										// as HTML.
										if ("OK".equalsIgnoreCase(ResultContent)) {
											DispMsg("\u606d\u559c\uff0c\u91cd\u7f6e\u5bc6\u7801\u6210\u529f");
											finish();
										}else
											YxdAlertDialog.MsgBox(ui_ReSetPwd.this, "\u91cd\u7f6e\u5bc6\u7801", Html.fromHtml(ResultContent));
									} else
										DispMsg("\u64cd\u4f5c\u5931\u8d25,\u53ef\u80fd\u662f\u7f51\u7edc\u95ee\u9898");
								}
							};
							YxdHttp.httpPost(this, URL, sp.toString() , "gb2312", "application/x-www-form-urlencoded", true, 0, callback);
						}
					}
				}
			}
		}
	}

	private void doSelTel() {
		if (tel != null && tel.length !=0) {
			showSelDialog("\u9009\u62e9\u624b\u673a\u53f7", tel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					initSC();
					// Picking a different number clears the typed code, because stored codes are
					// looked up per number; picking the same number keeps it.
					if (!tel[which].equals(tvTel.getText().toString())) {
						tvTel.setText(tel[which]);
						edtSC.setText(null);
					}
				}
			});
		}
	}

	
	/**
	 * Time of the last successful send, shared by all instances; 0 means none, so the first check
	 * always passes.
	 */
	private static long lastSendSms = 0;
	/**
	 * Codes received per phone number
	 * key: phone number   value: verification code
	 */
	private static HashMap<String, String> sc = null;
	
	/**
	 * Send the verification SMS
	 */
	private void doSendSms() {
	
		 if(tvTel.length()!=11)
		  {
			return;  
		  }
		long t = System.currentTimeMillis();
		
		// Any send within 10 s of the last one is blocked, with remaining seconds 10 minus whole
		// seconds elapsed; for example, 3.4 s elapsed shows 7.
		if (t - lastSendSms < 10*1000) {
			//too frequent
			showHint(String.format("\u8bf7\u7b49\u5f85%d\u79d2\u540e\u518d\u8bd5",10-(int)((t - lastSendSms)/1000)));
			return;
		}
		//already sent to this number recently
		initSC();
		// A number that already has a stored code waits 60 s instead; for example, 25 s elapsed
		// shows 35.
		if (sc.containsKey(tvTel.getText().toString())) {
			if (t - lastSendSms < 60*1000) {
				showHint(String.format("\u77ed\u4fe1\u5df2\u7ecf\u53d1\u9001\uff0c\u8bf7\u7b49\u5f85%d\u79d2\u540e\u518d\u8bd5",60-(int)((t - lastSendSms)/1000)));
				return;
			}
		}
		showWaitDlg("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1...");
		// With no global user, ui_Logon.Init(this) is called before PtUser.User is used, and its
		// context is pointed at this activity.
		if (PtUser.User == null) {
			ui_Logon.Init(this);
		}
		PtUser.User.context = this;
		PtUser.User.GetSmsSafeCode(tvTel.getText().toString(), new INotifyEvent() {
			@Override
			public void exec(final Object sender) {
				hideWaitDlg();
				if (sender != null) {
					// A non-empty ErrorMessage takes precedence over IsOK.
					PtUserManage.PtExecGetSmsSafeCode obj = (PtUserManage.PtExecGetSmsSafeCode) sender;
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
						showHint(obj.ErrorMessage);
					else if (obj.IsOK) {
						if (!TextUtils.isEmpty(obj.ResultContent)) {
							initSC();
							// The returned code is stored under obj.UserName, and any typed code
							// is cleared.
							sc.put(obj.UserName, obj.ResultContent);
							edtSC.setText(null);
						}
						// The timestamp moves only on success, so a failed send does not start the
						// cooldown.
						lastSendSms = System.currentTimeMillis();
						DispMsg("\u77ed\u4fe1\u5df2\u53d1\u9001.");
					} else
						DispMsg("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25.");
				}
			}
		});
	}

	/**
	 * Falls back to the unencoded string if the gb2312 charset is unavailable.
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "gb2312");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Creates the shared map lazily; it is called before each sc access so that the map is never
	 * null there.
	 */
	private void initSC() {
		if (sc == null) {
			sc = new HashMap<String, String>();
		}
	}
}
