/*
 * Keeps one shared YxdAppUpdate and runs update checks through it. CheckUpdate rebinds that
 * instance to the caller's context. If a download or install is already in progress, it fires the
 * completion callback with null at once. Otherwise it starts an asynchronous check whose callback
 * turns the fetched JSON manifest into a YxdVersionInfo for YxdUpdate to act on. The static
 * getters read from whatever manifest the shared instance last parsed.
 */
package nortador.update;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;

@SuppressWarnings("deprecation")
public class YxdAppUpdate extends YxdUpdate
{
	public static YxdAppUpdate update = null;
	public YxdAppUpdate(Context context){
		super(context);
	}

	public static String getUpdateNote(){
		return update != null ? update.getVerRemark() : null;
	}
	
	public static void initAppUpdate(Context context){
		if(update == null)
			update = new YxdAppUpdate(context);
		else
			update.context = context;
	}
	
	public static String getDownloadURL(Context context){
		initAppUpdate(context);
		return update.getDownURL();		
	}
	
	public static void CheckUpdate(final Context context, final String checkFileName, final boolean showwait,final INotifyEvent UpdateComplete)
	{
		if(update == null)
			update = new YxdAppUpdate(context);
		else
			update.context = context;
		
		// isUpdateing covers states 2 to 4, so a check made while a package is pending, downloaded
		// or installing does no network work.
		synchronized(Common.syncLock)
		{
			if(update.isUpdateing()){
				if(UpdateComplete != null)
					UpdateComplete.exec(null);
				return;
			}						
		}
		
		update.onComplete = UpdateComplete;
		update.onStartDown = null;
		update.CheckUpdate(true,showwait,50,new IGetVersionCallBack() {
					@Override
					public YxdVersionInfo resultData(Object sender, String data) {
						YxdVersionInfo ret = null;
						// Under 3 characters counts as no manifest, and the null result makes
						// procVersion report a failed check.
						if(data != null && data.length() >= 3){
							ret = new YxdVersionInfo(context);
							ret.curversion = MCommon.GetVersionName(context);							
							
							try{
								JSONObject js;
								if((byte)data.charAt(0) == (byte)0xFF)
									js = JSONObject.parseObject(data.substring(1));
								else
									js = JSONObject.parseObject(data);
								ret.version = js.getString("version");
								ret.time = js.getString("time");
								ret.minversion = js.getString("minversion");
								ret.remark = js.getString("remark");
								if(!TextUtils.isEmpty(ret.remark)){
									// Pipes become line breaks because the remark is later
									// rendered through Html.fromHtml.
									ret.remark = ret.remark.replace("|", "<br>");
								}
								ret.downfile = js.getString("apkname");
								ret.url = js.getJSONArray("urls");
							}catch(JSONException je){
								if(ret.version == null)
									ret = null;
							}							
						}
						
						return ret;
					}
				}, null);
	}
}
