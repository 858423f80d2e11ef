/*
 * Shows the driver's current vehicle record in an editable form, then sends the requested changes
 * as a feedback message for manual review instead of updating the record itself. onCreate fills
 * the fields from the shared PtUser.User and PtConfig.Config objects, and taps on the plate and
 * type labels open pickers that write back into those labels. The submit button validates the
 * form, builds a before-and-after text and posts it over HTTP. The asynchronous reply closes the
 * wait dialog and then either shows a failure hint or finishes the activity.
 */
package phb.cet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import phb.data.LBMP;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.ex.YxdCarNumberInput;

public class ui_ModifyCarInfo extends YxdActivity implements View.OnClickListener {
	private TextView tvCarNumber;
	private TextView tvCarType;
	private EditText edtCarLength, edtCarTonnage, edtMobile, edtRealName;

	@Override
	public int getContentView() {
		return R.layout.ui_modify_car_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvCarNumber = (TextView) findViewById(R.id.tvCarNumber);
		tvCarType = (TextView) findViewById(R.id.tvCarType);
		edtCarLength = (EditText) findViewById(R.id.edtCarLength);
		edtCarTonnage = (EditText) findViewById(R.id.edtCarTonnage);
		edtMobile = (EditText) findViewById(R.id.edtMobile);
		edtRealName = (EditText)findViewById(R.id.edtRealName);
		tvCarNumber.setOnClickListener(this);
		tvCarType.setOnClickListener(this);
		
		tvCarNumber.setText(PtUser.User.CarNo);
		// Length and load are shown with one decimal place, so 9.6 stays "9.6" and 12 becomes
		// "12.0".
		edtCarLength.setText(String.format("%.1f", PtUser.User.CarLen));
		edtCarTonnage.setText(String.format("%.1f", PtUser.User.CarLoad));
		tvCarType.setText(PtUser.User.CarName);
		edtRealName.setText(PtUser.User.getRealName());
		// Joins the user's phone, telephone and the configured authorised mobile list into one
		// string. pickPhone returns the numbers comma-joined, duplicates are dropped, and only the
		// first one is prefilled. If no number is found, the mobile field stays blank.
		String s = PtUser.User.Info.Phone + "; " + PtUser.User.Info.Tel + "; "
				+ PtConfig.Config.AuthMobileList + "; ";
		s = MCommon.pickPhone(s, false);
		String[] ss = null;
		if (s != null && s.length() > 0) {
			ss = s.split(",");
			ss = MCommon.removeDuplicate(ss);
		}
		if (ss != null && ss.length > 0) {
			edtMobile.setText(ss[0]);
		}

		findViewById(R.id.btnSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCarNumber:
			doSelectCarNumber();
			break;
		case R.id.tvCarType:
			showSelDialog("选择车型", LBMP.CARTYPEEX, tvCarType);
			break;
		case R.id.btnSubmit:
			submit();
			break;
		}

	}

	/**
	 * The input dialog starts from the current plate text, and its callback replaces the label
	 * with whatever number the dialog reports.
	 */
	private void doSelectCarNumber() {
		YxdCarNumberInput dlg = new YxdCarNumberInput(this, tvCarNumber
				.getText().toString(), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				tvCarNumber.setText(((YxdCarNumberInput) sender)
						.getCarNumber());
			}
		});
		dlg.show();
	}
	
	/**
	 * Checks the fields in screen order and stops at the first empty one, showing a hint and
	 * focusing that field. The real name is optional. Only emptiness is checked, so length and
	 * load are sent exactly as typed.
	 */
	private void submit() {
		String sCarNumber = tvCarNumber.getText().toString();
		if (sCarNumber.length() == 0) {
			showHint("请输入车牌号码");
			tvCarNumber.requestFocus();
			return;
		}
		String sCarType = tvCarType.getText().toString();
		if (sCarType.length() == 0) {
			showHint("请输入车辆类型");
			tvCarType.requestFocus();
			return;
		}
		String sCarLength = edtCarLength.getText().toString();
		if (sCarLength.length() == 0) {
			showHint("请输入车长");
			edtCarLength.requestFocus();
			return;
		}
		String sCarLoad = edtCarTonnage.getText().toString();
		if (sCarLoad.length() == 0) {
			showHint("请输入载重");
			edtCarTonnage.requestFocus();
			return;
		}
		String sMobile = edtMobile.getText().toString();
		if(TextUtils.isEmpty(sMobile)) {
			showHint("请输入正确的联系方式");
			edtMobile.requestFocus();
			return;
		}
		String sRealName = edtRealName.getText().toString();
		StringBuilder sb = new StringBuilder();
		// The content pairs the old values from PtUser.User with the new form values. For example,
		// it gives the old plate, type, 9.6米 and 12.0吨, then the new plate, type, length and load
		// followed by the real name, and the version note is added in parentheses later.
		sb.append("原来车辆信息：").append(PtUser.User.CarNo).append("，").append(PtUser.User.CarName).append("，").append(PtUser.User.CarLen).append("米").append("，").append(PtUser.User.CarLoad).append("吨").append("；")
		.append("修改为：").append(sCarNumber).append("，").append(sCarType).append("，").append(sCarLength).append("米").append("，").append(sCarLoad).append("吨").append("，").append(sRealName);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Title", "修改车辆信息"));
		String softVersion = String.format("V%s", MCommon.GetVersionName(this));
		// The app name is appended only for a non-empty user, giving "V" plus the version name and
		// then ", " and the app name; otherwise only the version part is used.
		if (PtUser.User != null && !PtUser.User.isEmpty) {
			softVersion += ", " + PtUser.User.getAppName();
		}
		sb.append("(").append(softVersion).append(")");
		params.add(new BasicNameValuePair("Content",sb.toString()));
		params.add(new BasicNameValuePair("Tel", sMobile));
		params.add(new BasicNameValuePair("email", getString(R.string.app_name)));
		if (PtUser.User != null) {
			params.add(new BasicNameValuePair("user", PtUser.User.getUserName()));
		} else {
			params.add(new BasicNameValuePair("user", "nortador_cet.unknown"));
		}
		params.add(new BasicNameValuePair("addr", "203.0.113.10"));
		// The wait dialog is shown before the post because the callback hides it first thing on
		// every reply.
		Common.showWaitDlg(this, "正在提交，请稍等...");
		YxdHttp.httpPost(
				this,
				"http://client.example/feedback/Doaddfeedback.asp",
				params,
				"GB2312",
				null,
				true,
				0,
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						// The do/while(false) lets each failure branch break out after its hint. A
						// sender of any other type skips every branch, so no hint appears and the
						// activity stays open.
						do {
							if(sender!=null && sender.getClass()==YxdHttp.YxdHttpPostReqObj.class) {
								YxdHttp.YxdHttpPostReqObj reqObj = (YxdHttp.YxdHttpPostReqObj)sender;
								if(reqObj.ResultContent==null||reqObj.ResultContent.length()==0) {
									showHint("很报歉，提交车辆信息失败");
									break;
								}
								// A reply starting with "Error" counts as failure. Any other
								// non-empty reply counts as success, which shows the review notice
								// and closes the screen.
								if(reqObj.ResultContent.indexOf("Error")==0) {
									showHint("很报歉，提交车辆信息失败");
									break;
								}
								showHint("新的车辆信息已经提交成功，请耐心等待人工审核");
								finish();
							}
						}while(false);
					}
				});
	}
}
