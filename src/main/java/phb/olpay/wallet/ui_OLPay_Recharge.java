/*
 * Recharge screen: validates an amount and asks the shared Pay object for a recharge order. When
 * an order code comes back, it launches the UnionPay payment plugin with that code, and the
 * plugin's outcome returns through onActivityResult. The screen closes at once if Pay is null.
 */
package phb.olpay.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.NortaDor.CET.R;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_OLPay_Recharge extends YxdActivity implements View.OnClickListener {
	private EditText edtMenory;

	/**
	 * Passed unchanged as the last argument of UPPayAssistEx.startPayByJAR.
	 */
	private final String mMode = "00";
	
	public int getContentView() {
		return R.layout.ui_olpay_recharge;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ui_OLPay_Main.Pay==null)
			 finish();
		else{		
			edtMenory=(EditText)findViewById(R.id.edtMenory);
			findViewById(R.id.btnNext).setOnClickListener(this);	
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			doNext();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/********************* 
		* 处理银联手机支付控件返回的支付结果 
		**********************/  
		if(data==null){  
			return;  
		}  
		// A result string other than the three listed leaves msg empty, so the dialog shows no
		// text.
		String msg="";  
		//支付控件返回字符串:success、fail、cancel      分别代表支付成功，支付失败，支付取消  
		String str=data.getExtras().getString("pay_result");  
		if(str.equalsIgnoreCase("success")){  
			showHint("支付成功");
			finish();
			return;
		}
		else if(str.equalsIgnoreCase("fail")){  
			msg="支付失败！";  
		}  
		else if(str.equalsIgnoreCase("cancel")){  
			msg="用户取消了支付";
		}
		YxdAlertDialog.MsgBox(this, "支付结果通知", msg);
	}
	
	
	private void doNext(){
		if(ui_OLPay_Main.Pay!=null){
			// Text that does not parse becomes 0 and is rejected, so accepted amounts lie in (0,
			// 10000]: 10000 passes and 10000.01 is refused.
			double menory=MCommon.strToDouble(edtMenory.getText().toString(), 0);
			if(menory<=0)
				showHint("请输入正确的充值金额");
			else if(menory>10000)
				showHint("单次最大充值金额不能超过10000元");
			else{
				showWaitDlg("正在处理中，请稍等...");
				ui_OLPay_Main.Pay.recharge(menory, new INotifyEvent() {					
					@Override
					public void exec(Object sender) {
						hideWaitDlg();
						if(sender!=null){
							OLPay.OLPayRechargeExecObj exec=(OLPay.OLPayRechargeExecObj)sender;
							if(exec.isOK()){
								// The "info" field of the result holds the order code that is
								// handed to the plugin as its tn.
								String ocode=exec.result.getString("info");
								if(TextUtils.isEmpty(ocode))
									showHint("生成订单号失败，请重试。");
								else
									doStartUnionPayPlugin(ocode);
							}else if(exec.getErrorCode()==2){
								Intent intent=new Intent(ui_OLPay_Recharge.this,ui_OLPay_ViewHtml.class);
								intent.putExtra("title", "充值付款");
								intent.putExtra("textsize", 2);
								intent.putExtra("content", exec.getErrorMsg());
							    startActivity(intent);
							    finish();
							}else
								showHint(String.format("充值失败(%d). %s",exec.getErrorCode(), exec.getErrorMsg()));
						}
						
					}
				});
			}
		}
	}
	
	
	private void doStartUnionPayPlugin(String tn){
		/*************************************************    
		 * 通过银联工具类启动支付插件   
		 * 参数：	tn --- TN码 
		 *************************************************/
		UPPayAssistEx.startPayByJAR(this, PayActivity.class, null,  null, tn, mMode);  
	}
}
