/*
 * Serves as the base for the app's screens. onCreate hides the title bar, runs the initWindowBack
 * hook, inflates the layout the subclass names in getContentView, tints the status and navigation
 * bars, and wires optional tvName and btnBack views found by resource name. onResume checks shared
 * MCommon dial fields to notice a phone call that returned almost at once. It also keeps one
 * reusable progress dialog whose tag field tracks whether a wait is in progress, plus thin
 * wrappers over MCommon hints and YxdAlertDialog pickers.
 */
package nortador.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.common.SystemBarTintManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class YxdActivity extends Activity {
	protected final String TAG = getClass().getName(); 
	private static final String startDialError = "出现此问题一般是由于您的手机中安装了安全管理类应用，禁用了本软件拨打电话相关权限。\n\n";
	
	protected SystemBarTintManager mTintManager;
	
	private TextView tvName;
	
	/**
	 * When this activity is embedded in a parent activity, back handling goes to the parent so the
	 * host decides what to close.
	 */
	@Override
	public void onBackPressed() {//子级activity交给父级处理
		if( getParent()!=null )
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}

	protected void keepScreen()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * A return within 150 ms of starting a dial is read as the call being blocked. Example: a dial
	 * at t and a resume at t+100 trigger the check, while a resume at t+200 does not. The first
	 * interception shows a hint and sets startDial_Dial, so a repeat shows the message box
	 * instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//拨号后很快又回到本界面，说明拨号被拦截
		if(MCommon.startDial_lastTime>0 && 
				System.currentTimeMillis()-MCommon.startDial_lastTime<150)
		{
			if(MCommon.startDial_Dial)
			{
				YxdAlertDialog.MsgBox(this, "拨打电话失败", 
						startDialError+"请您检查手机设置，启用相关权限后再试。");
			}
			else
			{
				showHint(startDialError+
						MCommon.GetAppName(this)+"已经切换至默认系统拨号，请重试。");
				MCommon.startDial_Dial = true;
			}
		}
	}
	
	/**
	 * requestWindowFeature must come before setContentView or Android throws. initWindowBack
	 * likewise runs before the layout is set. tvName and btnBack are looked up only afterwards and
	 * stay null when the layout lacks them.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initWindowBack();
        setContentView(getContentView());
        
        mTintManager = new SystemBarTintManager(this);
        initTintManager();
        
        tvName = (TextView)MRes.findViewById(this, "tvName");
        
        View btnBack = MRes.findViewById(this, "btnBack");
    	if(btnBack!= null)
			btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}});
    }
	
	/**
	 * Empty hook for subclasses; it is called before the content view exists.
	 */
	protected void initWindowBack()
	{
	}
	
	/**
	 * Overridable; it is called once from onCreate right after mTintManager is created.
	 */
	protected void initTintManager()
	{
		mTintManager.setStatusBarTintEnabled(true); 
		mTintManager.setNavigationBarTintEnabled(true); 
		mTintManager.setTintColor(MRes.getColor(this, "statusbar_bk"));
	}
	
	protected void setTintColor(int color)
	{
		if(mTintManager != null)
			mTintManager.setTintColor(color);
	}
	
	protected void setNavarBackground(int color,boolean changeTint)
	{
		// Errors are swallowed, and a missing layTitle view still lets the tint change go ahead.
		View v = findViewById(MRes.id(this, "layTitle"));
		try
		{
			if(v != null)
				v.setBackgroundColor(color);
			
			if(changeTint)
				this.setTintColor(color);
		}
		catch(Exception excp)
		{
			
		}
	}
	
	protected void setNavarBackground(Drawable value)
	{
		setBackground(findViewById(MRes.id(this, "layTitle")),value);
	}
	
	/**
	 * Uses setBackground on API 16 and above and setBackgroundDrawable below it; null views and
	 * errors are ignored.
	 */
	protected void setBackground(View v,Drawable bk) 
	{
		try
		{
			if(v != null)
				if(Build.VERSION.SDK_INT >= 16)
					v.setBackground(bk);
				else
					v.setBackgroundDrawable(bk);
		}
		catch(Exception excp){}//skip
	}
	
	/**
	 * Does nothing below API 14 or for a null view; failures are only logged.
	 */
	protected void setActivated(View obj, boolean v)
	{
		if(obj!=null && Build.VERSION.SDK_INT >= 14)
			try
			{
				obj.setActivated(v);
			}
			catch(Exception err)
			{
				Log.e(TAG, err.getMessage());
			}
	}

	public abstract int getContentView();
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		
		if(tvName != null)
			tvName.setText(title);
	}
	
	
	/**
	 * Shared by every showWaitDlg call: tag is 1 while a wait is shown and is reset to 0 by the
	 * dismiss listener.
	 */
	private YxdProgressDialog dlg = null;
	
	public void showWaitDlg(String msg)
	{
		showWaitDlg(msg, null);
	}
	
	public void showWaitDlg(String msg,final DialogInterface.OnDismissListener onDismiss)
	{
		if(this==null)
			return;
		
		try
		{
			if(dlg == null)
				dlg = new YxdProgressDialog(this,msg);
			else
				dlg.updateMsg(msg);
			
			// The listener is replaced on every call, so only the most recent onDismiss callback
			// runs.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(onDismiss != null)
						onDismiss.onDismiss(dialog);
					
					dlg.tag = 0;
				}});
				
			dlg.tag = 1;
			if(!dlg.isShowing())
				dlg.show();
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}

	}
	
	public void hideWaitDlg()
	{
		try
		{
			if(this==null || dlg==null)
				return;
		    
			dlg.dismiss();
		    
		} catch (Exception excp) 
		{
			excp.printStackTrace();
		}
	}
	
	/**
	 * True only after the dialog was shown and then dismissed, whether by the user or by
	 * hideWaitDlg. It is false if no dialog was ever created.
	 */
	public boolean isCancelWait(){
		return dlg!=null && dlg.tag!=1;
	}
	
	/**
	 * Returns false so a failing boolean method can show its message and return in one statement.
	 */
	public boolean DispMsg(String msg)
	{
		MCommon.Hint(this, msg);
		return false;
	}
	
	public boolean DispMsg(String msg,boolean result)
	{
		MCommon.Hint(this, msg);
		return result;
	}
	
	public void showHint(String msg)
	{
		MCommon.Hint(this, msg);
	}
	
	public void showSelDialog(String title,String[] list,TextView v)
	{
		YxdAlertDialog.showSelDialog(this, title, list, v);
	}
	
	public void showSelDialog(String title,CharSequence[] list,DialogInterface.OnClickListener onclick)
	{
		YxdAlertDialog.showSelDialog(this, title, list, onclick);
	}

	
	public void showGirdSelDialog(String title,int column,String[] list,View v,YxdAlertDialog.OnGridItemClickListener onItemClick)
	{
		YxdAlertDialog.GridListDialog dlg = new YxdAlertDialog.GridListDialog(this, list, title,column,v, onItemClick);
			dlg.show();
	}
}
