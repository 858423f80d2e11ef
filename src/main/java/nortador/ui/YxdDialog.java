/*
 * Dialog that defaults to the "alertdialog" style resource and widens itself when shown.
 */
package nortador.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

public class YxdDialog extends Dialog {

	
	public YxdDialog(Context context) {
		super(context, MRes.getIdByName(context, "style", "alertdialog")); 
	}
	
	public YxdDialog(Context context,int theme)
	{
		super(context, theme);
	}
	
	@Override
	public void show()
	{
		try
		{
			super.show();
			// The width is set after super.show() so it applies to the shown window: screen width
			// minus 16, so 1080 gives 1064.
			WindowManager.LayoutParams lp = getWindow().getAttributes();  
			
			lp.width = MCommon.getScreenWidth(getWindow())-16; 
			getWindow().setAttributes(lp);
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
	}

}
