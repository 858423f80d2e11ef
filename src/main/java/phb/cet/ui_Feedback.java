/*
 * Collects a feedback subject, contact number and message, validates them, and posts them as form
 * fields in GB2312 encoding. A non-empty reply not starting with Error counts as success and
 * closes the screen. The contact field is prefilled from the current user's name, phone and tel
 * when a user exists.
 */
package phb.cet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;

public class ui_Feedback extends YxdActivity implements View.OnClickListener{
	
	private EditText edtTitle;
	private EditText edtPhone;
	private EditText edtMsg;

	@Override
	public int getContentView()
	{
		return R.layout.ui_feedback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		this.findViewById(R.id.btnSave).setOnClickListener(this);
		this.findViewById(R.id.btnSend).setOnClickListener(this);
		edtTitle = (EditText)findViewById(R.id.edtTitle);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		edtMsg = (EditText)findViewById(R.id.edtMsg);
		
	      String s = "";
	        if (PtUser.User != null) 
	        {
	            s = PtUser.User.getUserName();
	            if (PtUser.User.Info != null)
	                s = s + "," + PtUser.User.Info.Phone + "," + PtUser.User.Info.Tel;
	        }
		// MCommon.pickTelOrPhone extracts a number from the comma-joined user name, phone and tel.
		// With no user it receives an empty string.
		edtPhone.setText(MCommon.pickTelOrPhone(s));
	}
	
	private void submit() 
	{
		// Minimum lengths are 3 characters for the subject and 5 for the message. The contact
		// field must yield a number through the same helper used for prefilling.
		if (edtTitle.getText().toString().length() < 3)
		{
			showHint( "请输入有效的反馈信息主题");
            return;
		}
		if (TextUtils.isEmpty(MCommon.pickTelOrPhone(edtPhone.getText().toString())))
        {
            showHint( "请正确输入您的联系手机号码，以便我们及时与您取得联系");
            return;
        }
		
		if (edtMsg.getText().toString().length() < 5) 
		{
			this.showHint("您输入的信息内容太短或为空");
			return;
		}

		//构造参数信息
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("Title",edtTitle.getText().toString()));
		
		String s = String.format("V%s", MCommon.GetVersionName(this));
        if (PtUser.User != null && !PtUser.User.isEmpty)
            s += ", " + PtUser.User.getAppName();
		// The message gets a suffix of V plus the version name, followed by the app name for a
		// non-empty user. For example, "abc" becomes "abc(V" + version + ", " + app name + ")".
		params.add(new BasicNameValuePair("Content",edtMsg.getText().toString()+"("+s+")"));
        params.add(new BasicNameValuePair("Tel", edtPhone.getText().toString()));
		
		// The email field carries the app name string resource, not an address.
		params.add(new BasicNameValuePair("email",getString(R.string.app_name)));
		if (PtUser.User != null) 
		    params.add(new BasicNameValuePair("user",PtUser.User.getUserName()));
		else 
		    params.add(new BasicNameValuePair("user","nortador_cet.unknown"));
		params.add(new BasicNameValuePair("addr","203.0.113.10"));
		
		Common.showWaitDlg(this, "正在提交，请稍等...");
		YxdHttp.httpPost(ui_Feedback.this, "http://api.example/feedback/Doaddfeedback.asp", params,"GB2312", null, true,0, new INotifyEvent() {
			@Override
			public void exec(Object sender)
			{
				Common.hideWaitDlg();
				if (sender == null)  return;
				if (sender.getClass() != YxdHttp.YxdHttpPostReqObj.class) return;
				
				YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj)sender;
				if (obj.ResultContent == null || obj.ResultContent.length() == 0)
				{
					showHint("很报歉，提交反馈信息失败");
					return;
				}
				// Only a reply that begins with Error fails here; Error appearing later in the
				// text still counts as success.
				if (obj.ResultContent.indexOf("Error") == 0)
				{
					showHint("很报歉，提交反馈信息失败");
					return;
				}
				
				showHint("您的反馈信息提交成功，感谢");
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Both buttons run the same submit.
		case R.id.btnSave:
		case R.id.btnSend:
			this.submit();
			break;
		}
	}
}
