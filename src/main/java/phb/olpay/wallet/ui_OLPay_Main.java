/*
 * Wallet home screen: shows the user's name and balance, opens the other wallet screens from its
 * buttons, and runs the payment-password dialog. The static Pay object is shared with those
 * screens, which finish when it is null; InitPay creates or re-initialises it and onDestroy logs
 * it out and clears it. The password steps chain through ui_OLPay_SetPwd: each prompt's request
 * code comes back in onActivityResult as the next step, and the last step submits through
 * Pay.resetPwd.
 */
package phb.olpay.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.cet.ui_WebBrowse;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;

public class ui_OLPay_Main extends YxdActivity implements View.OnClickListener {
	public static OLPay Pay =null;
	private TextView tvMoney;	
	private ProgressBar progressBar;
	
	public int getContentView() {
		return R.layout.ui_olpay_main;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once Pay is cleared, every wallet screen opened later sees it as null until InitPay runs
		// again.
		if(Pay!=null){
			Pay.logout();
			Pay=null;
		}
	}
	
    
	/**
	 * Holds the old password from step 1. It stays null when no payment password exists yet, and
	 * is then passed to resetPwd as null.
	 */
	private String oldpwd=null;
	private String firstpwd=null;
	/**
	 * Steps: 0 asks for the old password, 1 asks for a new one, 2 rejects a repeat of the old one
	 * and asks for confirmation, and any higher value compares the two entries and submits.
	 */
	private void doSetPwd(int skip,String pwd){
		if(Pay==null)
			return;
		if(skip==0){
			oldpwd=null;
			ui_OLPay_SetPwd.show(this, "快付钱包 - 更改支付密码","请输入原支付密码", "下一步", 880002);
		}else if(skip==1){
			// Continues with a non-empty old password, or with none when no payment password
			// exists yet; otherwise the flow silently stops.
			if(!TextUtils.isEmpty(pwd) || !Pay.extisPayPwd()){
				oldpwd=pwd;
				ui_OLPay_SetPwd.show(this, "快付钱包 - 支付密码","请设置新支付密码(必须是6位数字)", "下一步", 880003);
			}
		}else if(skip==2){
			if(!TextUtils.isEmpty(pwd)){
				// Example: old 123456 and new 123456 shows the hint and restarts at step 1 with
				// the old password kept, so the user is not asked for it again.
				if(oldpwd!=null && pwd.equals(oldpwd)){
					showHint("新密码不能与原密码相同");
					doSetPwd(1,oldpwd);
				}else{
					firstpwd=pwd;
					ui_OLPay_SetPwd.show(this, "快付钱包 - 支付密码","请再次输入支付密码", "确定", 880004);
				}
			}
		}else{
			if(pwd!=null && firstpwd!=null){
				if (!pwd.equals(firstpwd)) {
					showHint("两次输入的密码不一致，请重新设置。");
					doSetPwd(1,oldpwd);
				}else if(Pay!=null){
					Common.showWaitDlg(this, "正在提交，请稍等...");
					Pay.resetPwd(oldpwd, pwd, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							Common.hideWaitDlg();
							if(sender!=null){
									OLPay.OLPayRePwdExecObj exec=(OLPay.OLPayRePwdExecObj)sender;
									if(exec.isOK()){
										showHint("支付密码设置成功");
									}else
										showHint(String.format("操作失败: (%d) %s",exec.getErrorCode(),exec.getErrorMsg()));
							}
						}
					});
				}
			}else
				showHint("无效请求");
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every return to the screen, so changes made on the recharge or payment screens
		// show up; if Pay or the user has been released, the screen closes.
		if(Pay!=null && PtUser.User!=null)
			updateMoney(true);
		else{
			showHint("数据被释放，请重新打开");
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(PtUser.User==null){
			showHint("内存被释放，请重新启动APP");
			finish();
		}else{
			tvMoney=(TextView)findViewById(R.id.tvMoney);
			progressBar=(ProgressBar)findViewById(R.id.progressBar);
			findViewById(R.id.btnRecharge).setOnClickListener(this);
			findViewById(R.id.btnPay).setOnClickListener(this);
			findViewById(R.id.btnPayBank).setOnClickListener(this);
			findViewById(R.id.btnInMoney).setOnClickListener(this);
			findViewById(R.id.tvPayList).setOnClickListener(this);
			findViewById(R.id.tvPayPwd).setOnClickListener(this);
			findViewById(R.id.tvPayTransList).setOnClickListener(this);
			findViewById(R.id.tvPayTransListReceipt).setOnClickListener(this);
			findViewById(R.id.tvPayTransListComplete).setOnClickListener(this);
			findViewById(R.id.tvPayTransListBack).setOnClickListener(this);
			findViewById(R.id.imgTransferMoney).setOnClickListener(this);			

			
			TextView tvUser=(TextView)findViewById(R.id.tvUser);
			tvUser.setText("我的账户: "+PtUser.User.getUserName());
			
			InitPay(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if(Pay==null || !Pay.isInitOK()){
						showHint("很抱歉，钱包系统正在维护中，请稍候再试。");
						finish();
					}
				}
			});
			updateMoney(true);
			
			if(getIntent().getIntExtra("flags", 0)==1)   //直接进入付款
				doPay();
		}
	}
	
	
	/**
	 * Reads PtUser.User fields directly, so the user must be non-null; a null context does nothing
	 * and the callback never fires.
	 */
	public static void InitPay(Context context, INotifyEvent callback) {
		if (context != null) {
			if (Pay == null) {
				Pay = new OLPay(context, PtUser.User.UserName, PtUser.User.Password, PtUser.User.Ident,
						callback);
			} else
				Pay.Init(context, PtUser.User.UserName, PtUser.User.Password, PtUser.User.Ident,
						callback);
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnPay:
			doPay(); 
			break;
		case R.id.imgTransferMoney:{
			ui_WebBrowse.openURL(this, "http://www.wallet-help.example/help/transfer.aspx", "资金周转使用说明");
			break;}
		case R.id.btnRecharge:
			doRecharge();
			break;
		case R.id.btnPayBank:
			doExtract();
			break;
		case R.id.tvPayPwd:
			doSetPwd();
			break;
		case R.id.tvPayList:
			doPayList(0,0);
			break;
		case R.id.tvPayTransList:
			doPayList(1,0);
			break;
		case R.id.tvPayTransListReceipt:
			doPayList(1,2);
			break;
		case R.id.tvPayTransListComplete:
			doPayList(1,3);
			break;
		case R.id.tvPayTransListBack:
			doPayList(1,4);
			break;
		case R.id.btnInMoney:
			inMoney();
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// -1 is Activity.RESULT_OK, so cancelling a password prompt ends the flow without
		// advancing.
		if(resultCode!=-1)
			return ;
		if(data!=null){
			Bundle b=data.getExtras();
			if(b!=null)
				switch(requestCode){
				case 880002:
					doSetPwd(1,b.getString("pwd"));
					break;
				case 880003:
					doSetPwd(2,b.getString("pwd"));
					break;
				case 880004:
					doSetPwd(3,b.getString("pwd"));
					break;
				
				}
		}
	}
	
	private void doRecharge(){
		Intent intent=new Intent(this,ui_OLPay_Recharge.class);
		startActivity(intent);
	}
	
	private void doPay(){
		if(Pay!=null){
			// Without a payment password, paying first starts the set-password flow at step 1,
			// skipping the old-password prompt.
			if(Pay.extisPayPwd()){
				Intent intent=new Intent(this, ui_OLPay_PayMent.class);
				startActivity(intent);
			}else{
				oldpwd=null;
				doSetPwd(1, null);
			}
		}
	}

	private void doPayList(int flags,int state){
		Intent intent=new Intent(this,ui_OLPay_PayList.class);
		intent.putExtra("trans", flags);
		intent.putExtra("state", state);
		startActivity(intent);
	}
	private void doExtract(){
		Intent intent=new Intent(this,ui_OLPay_Extract.class);
		startActivity(intent);
	}
	
	private void inMoney(){
		Intent intent=new Intent(this,ui_OLPay_TransferMoney.class);
		startActivity(intent);
	}
	
	private void doSetPwd(){
		if(Pay.extisPayPwd())
			doSetPwd(0, null);
		else
			doSetPwd(1, null);
	}
		
	
	/**
	 * With isupdate true it starts an asynchronous balance query whose callback hides the progress
	 * bar and calls back with false, which only renders. Either way, the current values are shown
	 * at once.
	 */
	private void updateMoney(boolean isupdate){
		if(this==null || tvMoney==null)
			return ;
		if(isupdate && Pay!=null){
			progressBar.setVisibility(View.VISIBLE);
			Pay.queryMenory(new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					progressBar.setVisibility(View.GONE);
					updateMoney(false);
				}
			});
		}
		// Example: Monery 12.5 and AccountMonery 10 show as "¥12.50 (¥10.00可用)".
		if(Pay!=null && Pay.isInitOK())	
			tvMoney.setText(String.format("¥%.2f", Pay.Monery)+" ("+String.format("¥%.2f", Pay.AccountMonery)+"可用)");
	}	
}
