/*
 * Reusable six-character password prompt: show starts it for a result with a title, hint and
 * button label. A valid entry is returned under the "pwd" extra with RESULT_OK, and the caller's
 * request code tells it which step the password belongs to.
 */
package phb.olpay.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.olpay.wallet.gridpwdview.GridPasswordView;

import nortador.ui.YxdActivity;

public class ui_OLPay_SetPwd extends YxdActivity implements View.OnClickListener {
	private GridPasswordView pwdView;
	
	public static void show(Activity context,String title,String hint,String action,int requestCode){
		Intent i=new Intent(context,ui_OLPay_SetPwd.class);
		i.putExtra("title", title);
		i.putExtra("hint", hint);
		i.putExtra("action", action);
		context.startActivityForResult(i, requestCode);
	}
	public int getContentView() {
		return R.layout.ui_olpay_setpwd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing here sets no result, so the caller sees a cancel.
		if(ui_OLPay_Main.Pay==null)
			 finish();
		else{		
			pwdView=(GridPasswordView)findViewById(R.id.pwdView);			
			findViewById(R.id.btnNext).setOnClickListener(this);
					
			Intent intent=getIntent();
			String v=intent.getStringExtra("title");
			if(!TextUtils.isEmpty(v))
				setTitle(v);
			
			TextView textView= (TextView)findViewById(R.id.tvHint);
			textView.setText(intent.getStringExtra("hint"));
			
			v=intent.getStringExtra("action");
			if(!TextUtils.isEmpty(v)){
				textView=(TextView)findViewById(R.id.btnNext);
				textView.setText(v);
			}
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			doNext();
			break;
		}
	}
	
	private void doNext(){
		String pwd=pwdView.getPassWord();
		// Only the length is checked here: exactly 6 characters.
		if(pwd==null || pwd.length()!=6)
			showHint("请输入有效的密码");
		else{
			Bundle bd=new Bundle();
			bd.putString("pwd", pwd);
			// The launching intent is reused as the result, so its title, hint and action extras
			// travel back alongside "pwd".
			Intent intent=getIntent();
			intent.putExtras(bd);
			setResult(RESULT_OK, intent);
			finish();
		}			
	}
}
