/*
 * Abstract base for a page built on an existing View: it stores the Context and view, records the
 * screen width in pixels, then calls initUI from the constructor.
 */
package nortador.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public abstract class YxdPageDataBase {
	// 该页面对应的View
	public View view = null;
	public Context context = null;//当前Activity实例

	public YxdPageDataBase(Context context, View view) {
		this.context = context;
		this.view = view;
		// Set before initUI so subclasses can use it while building their UI.
		ScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		initUI();
	}
	
	/*
	 * 初始化界面
	 * */
	protected abstract void initUI();

	public void startActivity(Intent intent)
	{
		if(context!=null) context.startActivity(intent);
	}
	
	protected int ScreenWidth=0; 
}
