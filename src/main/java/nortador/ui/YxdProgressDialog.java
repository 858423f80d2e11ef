/*
 * A Dialog showing a message in a layout inflated by resource name, using a style found by name;
 * touches outside do not close it. The static show and MsgWaitBox only construct the dialog, so
 * Dialog.show() must still be called on the returned instance. updateMsg changes the text
 * afterwards.
 */
package nortador.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nortador.frame.common.MRes;

// 自定义loading窗口
public final class YxdProgressDialog extends Dialog {
	public Context context = null;
	public int tag = 0;
	private View msgLayout;
	private TextView tvName;

	public YxdProgressDialog(Context context, String msg) {
		// getThemeId is static so it can run inside the super call, before the instance exists.
		super(context, getThemeId(context));
		this.initmsgLayout(context, msg);
	}

	/**
	 * A cancelable of false also blocks closing with the back key.
	 */
	public YxdProgressDialog(Context context, String msg, Boolean cancelable) {
		super(context, getThemeId(context));
		this.initmsgLayout(context, msg);
		this.setCancelable(cancelable);
	}

	private final void initmsgLayout(Context context, String msg) {
		this.context = context;
		msgLayout =MRes.inflate(LayoutInflater.from(context), "msg_progress_popview", null);
		this.addContentView(msgLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// 设置点击其它位置不关闭对话框
		this.setCanceledOnTouchOutside(false);
		// If the layout has no "tvText" view, tvName stays null, the message is not shown, and
		// updateMsg does nothing.
		tvName=(TextView)MRes.findViewById(msgLayout, "tvText");
		if (tvName!=null)
			tvName.setText(msg);
	}

	private final static int getThemeId(Context context) {
		return MRes.getIdByName(context, "style", "dialog");
	}

	public void updateMsg(String msg) {
		if (msgLayout != null && tvName!=null) {
			tvName.setText(msg);
		}
	}
	
	public static YxdProgressDialog show(Context context, String msg,
			Boolean cancelable) {
		YxdProgressDialog box = new YxdProgressDialog(context,msg, cancelable);
		return box;
	}

	public static YxdProgressDialog MsgWaitBox(Context context, String msg) {
		// Wait boxes built here can be cancelled by the user.
		return show(context, msg, true);
	}

}
