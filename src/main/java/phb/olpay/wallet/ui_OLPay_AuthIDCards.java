/*
 * Collects a real name and ID-card number and submits them for identity verification through the
 * shared payment object ui_OLPay_Main.Pay. onCreate closes the screen at once when that object is
 * absent. Otherwise it wires the submit button and prefills both fields from PtUser.User when its
 * Info is present. doSubmit validates the input locally and shows a wait dialog; the callback
 * hides it, then closes the screen on success or shows the error code and message.
 */
package phb.olpay.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.NortaDor.CET.R;

import phb.cet.ui_Authentication;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;

public class ui_OLPay_AuthIDCards extends YxdActivity implements View.OnClickListener {

	// 真实姓名
	private EditText edtRealName;
	// 身份证号码
	private EditText edtIDCards;
	
	@Override
	public int getContentView() {
		return R.layout.ui_olpay_authidcards;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ui_OLPay_Main.Pay==null){
			finish();
		}else{
			edtRealName = (EditText) findViewById(R.id.edtRealName);
			edtIDCards = (EditText) findViewById(R.id.edtIDCards);
			
			(findViewById(R.id.btnSubmit)).setOnClickListener(this);
			
			// 尝试填充已知的真实姓名和身份证号
			if(PtUser.User!=null&&PtUser.User.Info!=null){
				edtRealName.setText(PtUser.User.getRealName());
				edtIDCards.setText(PtUser.User.Info.IdCardNo);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			doSubmit();  // 提交正式身份认证
			break;
		}
	}

	/// <summary>
	/// 发起身份认证
	/// </summary>
	private void doSubmit() {
		final String RealName = edtRealName.getText().toString().trim();		// 真实姓名
		// The name is trimmed first, so "  张三 " counts as 2 characters and passes, while a blank
		// or a name longer than 20 characters is rejected.
		if(RealName==null||RealName.length()<1||RealName.length()>20){
			super.showHint("请填写正确的真实姓名");
			return;
		}
		
		// Unlike the name, the ID number is not trimmed, so surrounding spaces reach the checker
		// as typed.
		final String IdCardNo= edtIDCards.getText().toString();				// 身份证号码
		if(IdCardNo==null||!ui_Authentication.IDNumberChecker.isLegal(IdCardNo)){
			super.showHint("请填写正确的身份证号码");
			return;
		}
		
		// 发起实名认证
		if(ui_OLPay_Main.Pay != null){
			Common.showWaitDlg(this, "正在审核，请稍等...");
			ui_OLPay_Main.Pay.authentication(RealName, IdCardNo, new INotifyEvent() {
				
				@Override
				public void exec(Object sender) {
					Common.hideWaitDlg();
					// A null result only closes the wait dialog; the screen stays open with no
					// hint.
					if(sender==null)
						return;
					
					OLPay.OLPayAuthenticationExecObj exec = (OLPay.OLPayAuthenticationExecObj)sender;
					if(exec.isOK()){
						// 实名认证成功
						showHint("身份证审核通过");
						finish();
						return;
					}
					
					// 其他错误
					showHint(String.format("提交审核时发生错误, (%d) %s", exec.getErrorCode(),exec.getErrorMsg()));
				}
			});
		}
	}

}
