/*
 * Verifies a mobile number by SMS code. Typing an 11-digit number enables the send button, and
 * doSendSms asks PtUser.User to send a code, which is cached per number in the static sc map.
 * doSubmit then compares the typed code with that cache. On a match, the number is added to the
 * comma-separated PtConfig.Config.AuthMobileList and saved, so later sends for it are refused.
 * Because sc and lastSendSms are static, throttling and received codes outlive a single instance
 * of this screen.
 */
package phb.cet;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.NortaDor.CET.R;

import java.util.HashMap;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.ui.YxdActivity;

/**
 * 手机短信验证界面。
 * 注意，此界面可以接收值title - 自定义界面标题。
 */
public class ui_AddMoblie extends YxdActivity implements View.OnClickListener,
                                                            TextWatcher {
	
	public ui_AddMoblie()
	{
		
	}
	
	@Override
	public int getContentView() {
		return R.layout.ui_addmoblie;
	}
	
	private Button btnSubmit, btnSendSms;
	private EditText reg_phone, reg_sc;
	

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
       // The send button is enabled only for exactly 11 characters that MCommon.pickPhone accepts
       // as a phone number. A 10- or 12-character entry disables it silently, while an
       // 11-character non-phone also shows a hint.
       boolean b = reg_phone.length() == 11;
       if (b && android.text.TextUtils.isEmpty(MCommon.pickPhone(reg_phone.getText().toString(), true))) {
           b= false;
           showHint("不是有效的手机号码");
       }
       
       //手机号发生变化时判断状态。
       reg_sc.setText(null);
       btnSendSms.setEnabled(b);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		reg_phone = (EditText)findViewById(R.id.reg_phone);
		reg_sc = (EditText)findViewById(R.id.reg_sc);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSendSms = (Button)findViewById(R.id.btnSendSms);
		btnSubmit.setOnClickListener(this);
		
		btnSendSms.setOnClickListener(this);
		reg_phone.addTextChangedListener(this);

	      String t = getIntent().getStringExtra("title");
	        if (!android.text.TextUtils.isEmpty(t)) this.setTitle(t);
	        else this.setTitle("手机号验证");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btnSendSms:
			doSendSms();
			break;
		case R.id.btnSubmit:
			doSubmit();
			break;
		}
	}

	/**
	 * Maps each phone number to the code the server returned for it. It is created lazily by
	 * initSC, which every reader calls first.
	 */
	private static HashMap<String,String> sc = null; //短信码缓存。
	private static long lastSendSms = 0;
	
	private void initSC() 
	{
		if (sc == null)	sc = new HashMap<String, String>();
	}
	
	private void doSendSms() 
	{
		if (reg_phone.length() != 11) return;
		
		//检查手机号是否已经验证...
        String s = PtConfig.Config.AuthMobileList;
        if (s != null && s.indexOf(reg_phone.getText().toString()) > -1)
        {
            showHint("此手机号码已经通过短信验证");
            return;
        }
        
        //重复发送时限制，避免被刷。
        final long t = System.currentTimeMillis();
        // Worked example: 3,500 ms after the last send, 3500/1000 is 3, so the hint asks to wait 7
        // seconds.
        if (t - lastSendSms < 10000) 
        {
            showHint( String.format("请等待%d秒后再试", 10-(int)((t - lastSendSms)/1000)) );
            return;
        }
        
        initSC();
        // A number that already has a cached code is held back for 60 seconds; at 25,400 ms
        // elapsed the hint shows 35 seconds. Other numbers face only the 10-second limit.
        if (sc.containsKey(reg_phone.getText().toString()) && (t - lastSendSms < 60000))
        {
            showHint( String.format("短信已经发送，请等待%d秒后再试", 60-(int)((t - lastSendSms)/1000)) );
            return;
        }

		showWaitDlg("正在发送短信...");
		
		if (PtUser.User == null) ui_Logon.Init(this);
		// Set before the request so the user object reports back through this activity.
		PtUser.User.context = this;  //设置当前窗口为UI窗口。
		PtUser.User.GetSmsSafeCode(reg_phone.getText().toString(),new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				if (sender == null) return;
				PtUserManage.PtExecGetSmsSafeCode r = (PtUserManage.PtExecGetSmsSafeCode)sender;
				if (r.ErrorMessage != null && r.ErrorMessage.length() > 0){
					showHint(r.ErrorMessage);
					return;
				}
				if (r.IsOK){
					if (!android.text.TextUtils.isEmpty(r.ResultContent)){
						initSC();
						// The cache is keyed by r.UserName from the reply, not by the field text.
						// lastSendSms is updated only when a non-empty code arrives, so a reply
						// without one starts no throttle.
						sc.put(r.UserName, r.ResultContent);
						reg_sc.setText(null);
						lastSendSms = System.currentTimeMillis();
						DispMsg("短信已发送.");
					}
				} else{
				    DispMsg("短信发送失败.");
				}
			}
		});
	}
	
	private void doSubmit() 
	{
		String phone = reg_phone.getText().toString();
		if (phone.length() != 11)
		{
			showHint("请输入有效的手机号");
			return ;
		}
		initSC();
			
		final String tsc = sc.get(reg_phone.getText().toString());
		// An empty lookup means no code was received for this exact number, for example after the
		// number was edited.
		if (reg_sc.getVisibility() == View.GONE || android.text.TextUtils.isEmpty(tsc)){
			showHint("请先点击“发送验证码”来获取验证短信");
			return ;
		}
		
		if (reg_sc.length() != 6 || !tsc.equals(reg_sc.getText().toString())){
			showHint("请输入正确的验证码");
			return ;
		}
		
		//验证通过。
		if (PtConfig.Config.AuthMobileList == null) PtConfig.Config.AuthMobileList = phone;
		else
		{
		    if (PtConfig.Config.AuthMobileList.indexOf(phone) < 0)
		        PtConfig.Config.AuthMobileList += "," + phone;
		}
		
		PtConfig.Config.SaveToFile(null);
		finish();
	}

}
