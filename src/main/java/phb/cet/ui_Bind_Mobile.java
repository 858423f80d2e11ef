/*
 * Binds a mobile number to the logged-in account. The field is prefilled from LastData, and the
 * select button offers numbers from the user's profile and the verified list. doSendSms obtains an
 * SMS code through PtUser.User and caches it per number in this class's own static sc map.
 * doBindMobile checks the typed code against that cache, then posts the number with the user's
 * Ident. An ok reply saves the number to LastData and closes the screen.
 */
package phb.cet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import phb.cet.ydt.data.LastData;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_Bind_Mobile extends YxdActivity implements View.OnClickListener,
		TextWatcher {

	private EditText mobileView;
	private EditText codeView;
	private Button seletcMobileButton;
	private Button sendMessageButton;
	private Button bindMobileButton;

	@Override
	public int getContentView() {
		return R.layout.ui_bind_mobile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mobileView = (EditText) findViewById(R.id.editMobile);
		mobileView.setText(LastData.loadBindMobile());
		mobileView.addTextChangedListener(this);
		codeView = (EditText) findViewById(R.id.editCode);
		seletcMobileButton = (Button) findViewById(R.id.btnSelectMobile);
		seletcMobileButton.setOnClickListener(this);
		sendMessageButton = (Button) findViewById(R.id.btnSendSms);
		sendMessageButton.setOnClickListener(this);
		// The button starts disabled because the prefilled text was set before the watcher was
		// added, so afterTextChanged has not run yet; any later edit re-evaluates it.
		sendMessageButton.setEnabled(false);
		bindMobileButton = (Button) findViewById(R.id.btnBindMobile);
		bindMobileButton.setOnClickListener(this);
	}

	private void doSendSms() {
		if (mobileView.length() != 11)
			return;

		// 重复发送时限制，避免被刷。
		final long t = System.currentTimeMillis();
		// Any two sends must be 10 seconds apart; for example, 4,200 ms elapsed gives a 6-second
		// hint. A number already in sc waits 60 seconds.
		if (t - lastSendSms < 10000) {
			showHint(String.format("请等待%d秒后再试", 10 - (int) ((t - lastSendSms) / 1000)));
			return;
		}
		initSC();
		if (sc.containsKey(mobileView.getText().toString())
				&& (t - lastSendSms < 60000)) {
			showHint(String.format("短信已经发送，请等待%d秒后再试", 60-(int)((t - lastSendSms)/1000)));
			return;
		}

		showWaitDlg("正在发送短信...");

		if (PtUser.User == null)
			ui_Logon.Init(this);
		PtUser.User.context = this; // 设置当前窗口为UI窗口。
		PtUser.User.GetSmsSafeCode(mobileView.getText().toString(),
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						hideWaitDlg();
						if (sender == null)
							return;
						PtUserManage.PtExecGetSmsSafeCode r = (PtUserManage.PtExecGetSmsSafeCode) sender;
						if (r.ErrorMessage != null && r.ErrorMessage.length() > 0) {
							showHint(r.ErrorMessage);
							return;
						}
						if (r.IsOK) {
							if (!android.text.TextUtils
									.isEmpty(r.ResultContent)) {
								initSC();
								sc.put(r.UserName, r.ResultContent);
								codeView.setText("");
							}
							// Unlike the cache update above, the throttle timestamp is set on any
							// OK reply, even one carrying no code.
							lastSendSms = System.currentTimeMillis();
							DispMsg("短信已发送.");
						} else
							DispMsg("短信发送失败.");
					}
				});
	}

	private static HashMap<String, String> sc = null; // 短信码缓存。
	private static long lastSendSms = 0;

	private void initSC() {
		if (sc == null)
			sc = new HashMap<String, String>();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the length is checked here; there is no phone-pattern test.
		sendMessageButton.setEnabled(mobileView.getText().length() == 11);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSendSms:
			doSendSms();
			break;
		case R.id.btnSelectMobile:
			doPhone();
			break;
		case R.id.btnBindMobile:
			doBindMobile();
			break;
		}
	}

	private void doPhone() {
		// Joins profile phone, profile tel and the verified list with "; " and lets
		// MCommon.pickPhone extract numbers from that text. The result is then split on commas
		// into choices.
		String phone = MCommon.pickPhone((new StringBuilder()
				.append(PtUser.User.Info.Phone).append("; "))
				.append(PtUser.User.Info.Tel).append("; ")
				.append(PtConfig.Config.AuthMobileList).append("; ").toString(), false);
		String list[] = null;
		if (phone != null && phone.length() > 0)
			list = MCommon.removeDuplicate(phone.split(","));
		if (list == null || list.length == 0) {
			showHint("没有可选的手机号码");
			return;
		} else {
			(new YxdAlertDialog.Builder(this)).setTitle("手机号码")
					.setMessage("选择要绑定的手机号码：")
					.setItems(list, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							
							YxdAlertDialog d = (YxdAlertDialog)dlg;
							// Setting the text fires afterTextChanged, which enables the send
							// button when the picked number has 11 characters.
							mobileView.setText(d.getItems()[which].toString());
						}
					})
					.setNegativeButton("取消", null).show();
			
			return;
		}
	}

	private void doBindMobile() {
		if (mobileView.length() != 11) {
			showHint("请输入有效的手机号");
			return;
		}
		initSC();

		final String tsc = sc.get(mobileView.getText().toString());
		// Requires exactly 6 characters matching the code cached for this exact number. A number
		// that was never sent a code has no entry and fails here.
		if (codeView.length() != 6 || tsc == null || !tsc.equals(codeView.getText().toString())) {
			showHint("请输入正确的验证码");
			return;
		}

		showWaitDlg("正在绑定，请稍候...");
		String url = "http://api.example/service/ChangeBDMobileno.asp";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Use_UniqueKey", PtUser.User.Ident));
		params.add(new BasicNameValuePair("BDMobileNo",mobileView.getText().toString()));
		
		YxdHttp.httpPost(this, url, params, "UTF-8", null, true, 0, new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if (sender == null || sender.getClass() != YxdHttp.YxdHttpPostReqObj.class)
					return;

				YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj) sender;
				// An empty body is reported as a likely network problem. A trimmed body starting
				// with ok or OK is success, so " ok\n" counts. Anything else is shown to the user
				// rendered as HTML.
				if (obj.ResultContent == null || obj.ResultContent.length() == 0)
					DispMsg("绑定不成功,可能是网络问题");
				else if (obj.ResultContent.trim().startsWith("ok") || obj.ResultContent.trim().startsWith("OK")) {
					// Saved so that onCreate prefills this number on the next visit.
					LastData.saveBindMobile(mobileView.getText().toString());
					showHint("绑定成功");
					finish();
				} else
					YxdAlertDialog.MsgBox(ui_Bind_Mobile.this,
							"绑定失败", Html.fromHtml(obj.ResultContent));
			}
		});
	}
}
