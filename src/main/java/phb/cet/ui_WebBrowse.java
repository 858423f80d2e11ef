/*
 * Opens a web page in a browser activity built on YxdWebBrowse. The openURL overloads build an
 * Intent, for this class or for a class the caller supplies, and pass it to YxdWebBrowse.openURL,
 * using NORMAL text size when none is given. The text size is loaded from PtConfig before the base
 * onCreate runs and written back on a back press, so a size change made while browsing carries
 * over to the next page.
 */
package phb.cet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.NortaDor.CET.R;

import phb.data.PtConfig;

import nortador.ui.ex.YxdWebBrowse;

public class ui_WebBrowse  extends YxdWebBrowse 
{
	public static void openURL(Context ctx,String Url,String Title) 
	{
		openURL(ctx, Url, Title, WebSettings.TextSize.NORMAL);
	}

	/**
	 * Lets the caller launch a different activity class with the same URL, title and default
	 * NORMAL text size.
	 */
	public static void openURL(Context ctx,String Url,String Title,Class<?> classtype) 
	{
		openURL(ctx, Url, Title, WebSettings.TextSize.NORMAL,classtype);
	}

	public static void openURL(Context ctx,String Url,String Title,WebSettings.TextSize textsize) 
	{
		Intent m_Intent=new Intent(ctx, ui_WebBrowse.class);
		YxdWebBrowse.openURL(ctx, m_Intent, Url, Title, textsize);
	}

	public static void openURL(Context ctx,String Url,String Title,WebSettings.TextSize textsize,Class<?> classtype) 
	{
		Intent m_Intent=new Intent(ctx, classtype);
		YxdWebBrowse.openURL(ctx, m_Intent, Url, Title, textsize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Set before super.onCreate so the saved size is already in place while the base class
		// sets itself up.
		WebBrowseTextSize=PtConfig.Config.WebBrowseTextSize;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The size is stored only on a back press, so leaving the activity any other way keeps the
		// earlier saved value.
		PtConfig.Config.WebBrowseTextSize=WebBrowseTextSize;
	}

	@Override
	public int getContentView() {
		return R.layout.ui_webbrowse;
	}
	
	@Override
	protected int getLayDownPopupResID() 
	{
		return R.layout.lst_downpopup_item;
	}
	
	@Override
	protected int getLayDownPopupIconResID()
	{
		return R.layout.lst_downpopup_iconitem;
	}	


}
