/*
 * Runs the check, download and install cycle for an app update and tracks it in the numeric
 * updateState. A CheckUpdate overload fetches the check URL and lets a caller-supplied
 * IGetVersionCallBack turn the response into a YxdVersionInfo. procVersion then shows either a
 * result message or a new-version dialog. That dialog's buttons lead to DoStartUpdate, directly or
 * through a mirror chooser; it downloads the package to a fixed path, reports progress into a
 * shared wait dialog and calls startInstall. Most paths end by firing onComplete so callers learn
 * when the flow finishes.
 */
package nortador.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdProgressDialog;

public abstract class YxdUpdate 
{
	/**
	 * Holds the parsed manifest plus the running app's version; curversion is filled by the parser
	 * callback, since the constructor sets only the context.
	 */
	public static class YxdVersionInfo{
		public String version;
		public String time;
		public String minversion;
		public String remark;
		public String downfile;
		public String curversion;
		public JSONArray url;
		public Context context;
		
		public YxdVersionInfo(Context context){
			this.context = context;
		}
		
		/**
		 * True when the current version is older than minversion. A null curversion forces an
		 * update and a case-insensitive match does not. A null minversion ends in false because
		 * compareVersion catches the split failure.
		 */
		public boolean isMustUpdate(){
			if(curversion == null)
				return true;
			else if(curversion.equalsIgnoreCase(minversion))
				return false;
			else
				return compareVersion(curversion,minversion);
		}
		
		/**
		 * True only when curversion is older than version: "1.2" against "1.3" gives true, and
		 * equal strings give false.
		 */
		public boolean isNewVer(){
			return compareVersion(curversion,version);
		}
	}
	
	public static interface IGetVersionCallBack{
		YxdVersionInfo resultData(Object sender,String data);
	}
	
	public static String AlertTitle = "更新";
	public INotifyEvent onComplete;
	public INotifyEvent onStartDown;
	public nortador.frame.net.YxdHttp.IDownloadPlanCallBack onDownloadPlan;
	private YxdSyncExecObj syncExecObj = null;
	private long lastCheckTime = 0;
	private YxdVersionInfo ver = null;
	private String NetURLBase = null;
	/**
	 * Static and recomputed by every constructor, so all instances download to and install from
	 * the same file.
	 */
	private static String NewApkSavePath = null;
	public int updateState = 0;	//版本状态：0没有检测版本;1检测版本中;2等待开始下载;3下载完成,等待安装;4等待安装结果;5已是最新版本;6更新失败或不需要更新;
	public Context context = null;
	/**
	 * Static, so whichever instance last assigned a dialog here owns the one that the next cancel
	 * closes.
	 */
	private static Dialog m_Dialog=null;

	public YxdUpdate(Context context)
	{				
		this.context = context;
		NewApkSavePath = MCommon.GetCardDir(null) + "/download/" + MCommon.GetAppName(context) + ".apk";
		getCheckURL();
	}
	
	/**
	 * Read against the listed states: 0 and 1 count as cancelled, 2 to 4 as in progress, 1 and 2
	 * as waiting to download, 0, 5 and anything above 6 as updated, and 3 alone as downloaded.
	 */
	public boolean isUpdateCancel(){
		return updateState < 2;
	}
	
	public boolean isUpdateing(){
		return updateState > 1 && updateState <5;
	}	
	
	public boolean isWaitDownloading(){
		return updateState == 2 || updateState == 1;
	}
	
	public boolean isUpdated(){
		return updateState == 0 || (updateState > 4 && updateState != 6);
	}
	
	public boolean isDownloaded(){
		return updateState == 3;
	}
	
	public boolean isMustUpdate(){
		return ver != null ? ver.isMustUpdate() : false;
	}
	
	public boolean existNewVer(){
		return ver != null ? ver.isNewVer() : false;
	}
	
	public String getNewVersion(){
		return ver != null ? ver.version : null;
	}
	
	public String getVerRemark(){
		return ver != null ? ver.remark : null;
	}

	public String getNetURLBase(){return NetURLBase;}
	
	public String getDownURL(){
		if(ver != null && !TextUtils.isEmpty(ver.downfile)){
			if(ver.downfile.indexOf("http://") < 0 && ver.downfile.indexOf("https://") < 0){
				if(TextUtils.isEmpty(NetURLBase))
					return ver.downfile + ".apk";
				else
					return NetURLBase + ver.downfile + ".apk";
			}else
				return ver.downfile; 
		}
		else
			if(!TextUtils.isEmpty(NetURLBase))
				return NetURLBase + MCommon.GetAppName(context) + ".apk";
			else 
				return null;			
	}
	
	public String getCheckVerURL(){
		return SvrConfig.VerCheckURL;
	}
	
	public boolean CheckUpdate(final boolean async,final boolean showWait,final IGetVersionCallBack getVerCallback,final INotifyEvent downCallback){
		return CheckUpdate(async,showWait,0,getVerCallback,downCallback);
	}
	
	private String getCheckURL(){
		String url = getCheckVerURL();
		if(!TextUtils.isEmpty(url)){
			int i = url.lastIndexOf("/");
			if(i > 0){
				NetURLBase = url.substring(0, i + 1);
			}else
				NetURLBase = url + "/";
		}else
			NetURLBase = null;
		
		return url;
	}
	
	/**
	 * Branch order matters. With no parser, only onComplete(null) fires. A manifest that
	 * DateHelper.cmpTimeMinute accepts against lastCheckTime is reused without a request. Async
	 * mode starts an HTTP GET and returns true at once, and otherwise the blocking path runs.
	 */
	public boolean CheckUpdate(final boolean async,final boolean showWait,final int delay,final IGetVersionCallBack getVerCallback,final INotifyEvent downCallback){
		boolean ret = false;
		if(getVerCallback == null){
			if(onComplete != null)
				onComplete.exec(null);
		}else if(ver != null && DateHelper.cmpTimeMinute(System.currentTimeMillis(),lastCheckTime)){
			ret = procVersion(showWait,downCallback);
		}else if(async){
			String url = getCheckURL();
			if(TextUtils.isEmpty(url))
			{
				if(onComplete != null)
					onComplete.exec(null);				
			}else if(MCommon.existNetConnect(context)){
				YxdHttp.HttpGet(context, url,new IHttpGetCallBack() {					
					@Override
					public void resultData(Object sender, byte[] _ret, String encode, String contenttype) {
						// Without a reported encoding the platform default charset decodes the
						// body. An unsupported encoding yields "", and an empty body passes null
						// to the parser.
						String data = null;
						if(_ret != null && _ret.length > 0){
							if(TextUtils.isEmpty(encode))
								data = new String(_ret);
							else
								try {data = new String(_ret,encode);} catch (UnsupportedEncodingException e) {data = "";}									
						}
						
						// ver is replaced even with null, which procVersion then reports as a
						// failed check.
						ver = getVerCallback.resultData(this, data);						
						procVersion(showWait, downCallback);									
					}
				});
				
				ret = true;
			}else if(onComplete != null)
				onComplete.exec(null);
		}else{		
			ret = CheckUpdate(showWait,getVerCallback,downCallback);
		}
		
		return ret;
	}
	
	public boolean CheckUpdate(final boolean showWait,final IGetVersionCallBack getVerCallback,final INotifyEvent downCallback){
		return CheckUpdate(getCheckURL(), showWait, getVerCallback, downCallback);
	}
	
	/**
	 * Blocking variant that decodes the whole response with the platform default charset. An empty
	 * body, a missing network or any exception yields false.
	 */
	public boolean CheckUpdate(final String checkUpdateURL,final boolean showWait,final IGetVersionCallBack getVerCallback,final INotifyEvent downCallback){				
		boolean ret = false;
		
		if(!TextUtils.isEmpty(checkUpdateURL) && MCommon.existNetConnect(context))
		{							
			try {
				byte[] _ret;
				_ret = YxdHttp.HttpGetBytes(checkUpdateURL);				
				if(_ret != null && _ret.length != 0){
					ver = getVerCallback.resultData(this, new String(_ret));					
					ret = procVersion(showWait,downCallback);
				}
			} catch (Exception e) {}
		}		
		
		return ret;
	}
	
	private boolean checkAppTimeout(boolean showWait,final INotifyEvent downCallback){
		boolean ret = false;
		return ret;
	}
	
	/**
	 * Sets state 1 and stamps lastCheckTime before deciding, so the reuse test in CheckUpdate
	 * measures from here. Once checkAppTimeout declines, it either shows the new-version dialog
	 * and returns true, or sets state 5 or 6, optionally shows a message, fires onComplete with
	 * this and returns false.
	 */
	private boolean procVersion(boolean showWait,final INotifyEvent downCallback){
		boolean ret = true;
		updateState = 1;
		lastCheckTime = System.currentTimeMillis();
		
		if(checkAppTimeout(showWait,downCallback)){					
			if(onComplete != null)
				onComplete.exec(null);			
		}else{
			String downurl = getDownURL();
			// A null manifest means the check failed, and with showWait the dialog offers a button
			// that opens SvrConfig.VerDownloadURL.
			if(ver == null){
				updateState = 6;
				if(showWait){
					YxdAlertDialog.Builder bd = new YxdAlertDialog.Builder(context).setTitle(AlertTitle).setMessage("检测更新失败，请稍候再试。\n\n提示：如果您的软件出现异常，且不能自动更新，请手动到我们官方网站下载更新。\n网址：" + SvrConfig.VerDownloadURL).setNeutralButton("打开网站",new android.content.DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which){
		        			Common.openURL(context, SvrConfig.VerDownloadURL);
		        		}});
		        	bd.show();
				}
			}else if(!ver.isNewVer()){
				updateState = 5;
				if(showWait)
					YxdAlertDialog.MsgBox(context,AlertTitle,Html.fromHtml("您的软件已经是最新版本."
							+ "<br><br>当前版本: " + ver.curversion
							+ "<br>最新版本: " + ver.version
							+ "<br>发布时间: " + ver.time
							+ "<br>更新内容: <br>" + ver.remark));	
			}else if(TextUtils.isEmpty(downurl)){
				updateState = 6;
				if(showWait)
					YxdAlertDialog.MsgBox(context,AlertTitle,"服务器更新配置中无下载地址.");
			}else if(MCommon.existNetConnect(context)){									
				YxdAlertDialog.Builder DlgMsg;
				// One listener serves the install, re-download and update buttons and carries this
				// check's callback, showWait flag and URL into the download step.
				MyStartDownloadClick startUpdate = (this).new MyStartDownloadClick();
				startUpdate.downCallback = downCallback;
				startUpdate.showWait = showWait;
				startUpdate.downurl = downurl;
							
				// A saved package with this app's package name and the manifest version changes
				// the text and adds a re-download button.
				boolean isdownok = isDowndedNewFile();
				String msg;
				if(isdownok)
					msg = "已经为你准备好新版本的安装包。";
				else
					msg = "有新的版本可以下载。";
				
				if(ver.isMustUpdate())
					msg += "<br><font color='#ff0000'><b>注：</b>您现在的版本必须更新后才能正常使用。</font>";
				msg += "<br><b>当前版本：</b>" + ver.curversion;
				msg += "<br><b>最新版本：</b>" + ver.version;
				if(ver.time != null && ver.time.length() > 0)
					msg += "<br><b>发布时间：</b>" + ver.time;
				if(!TextUtils.isEmpty(ver.remark)){				
					msg += "<br><b>更新内容：</b><br>" + ver.remark;					
				}

				
				DlgMsg = (new YxdAlertDialog.Builder(context))
						.setTitle("发现新版本")
						.setMessage(Html.fromHtml(msg));
				if(isdownok){//下载完成，直接安装
					DlgMsg.setPositiveButton("立即安装", startUpdate);
					DlgMsg.setNeutralButton("重新下载", startUpdate);
				}else{
					DlgMsg.setPositiveButton("立即更新", startUpdate);
				}
				
				if(!ver.isMustUpdate())
					DlgMsg.setNegativeButton("下次再说", new MyCancelDownloadClick());
				DlgMsg.setCloseListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(onComplete != null)
							onComplete.exec(dialog);							
					}
				});

				final Dialog dlg = DlgMsg.create(); 					
							
				dlg.show();
				// Returns while the dialog is open, leaving updateState at 1 until a button
				// handler changes it.
				return ret;
			}else{
				updateState = 6;
				if(showWait)
					YxdAlertDialog.MsgBox(context,AlertTitle,"更新失败，网络异常请稍候再试.");
			}
		
			if(onComplete != null)
				onComplete.exec(this);
			ret = false;
		}
		
		return ret;		
	}
	
	/**
	 * When the manifest lists mirrors, and which is below 2 or no matching package is saved, it
	 * shows a chooser. Otherwise it goes straight to DoStartUpdate with the manifest URL.
	 */
	private class MyStartDownloadClick implements DialogInterface.OnClickListener {
		public String downurl = null;
		public boolean showWait = false;
		public INotifyEvent downCallback;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (ver.url != null && ver.url.size() > 0 && (which < 2 || !isDowndedNewFile())) {
				// The extra last slot is the direct download: two mirrors give three entries, and
				// index 2 uses downurl. A mirror whose "name" is empty is labelled with its
				// 1-based position.
				final String[] urls = new String[ver.url.size() + 1];
				urls[urls.length - 1] = "本地下载(较慢)";
				for (int i = 0; i < ver.url.size(); i++) {
					try {
						String u = ver.url.getJSONObject(i).getString("name");
						if (TextUtils.isEmpty(u))
							u = String.valueOf(i+1);
						urls[i] = "高速下载通道 - " + u;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				YxdAlertDialog.showSelDialog(context, "选择下载方式",
						urls, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which >= urls.length - 1){
								DoStartUpdate(downurl,showWait,downCallback);
							}else{								
								String url = ver.url.getJSONObject(which).getString("url");
								if(!TextUtils.isEmpty(url) && (url.indexOf("http://") >= 0 || url.indexOf("https://") >=0)){									
									// These two URL matches download inside the app. Any other
									// http(s) mirror is opened with ACTION_VIEW, setting state 5,
									// or 6 if starting it throws, and then ends the flow through
									// both callbacks.
									if("http://www.wandoujia.com/apps/com.NortaDor.CET/download".equals(url)){
										DoStartUpdate(url,showWait,downCallback);
									}else if(url.startsWith("http://imtt.dd.qq.com/16891/")){
										DoStartUpdate(url,showWait,downCallback);
									}else{
										try{
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											context.startActivity(it);
											updateState = 5;
										}catch (Exception e) {
					        				updateState = 6;
					        				MCommon.Hint(context, e.getMessage());
										}
										
										if(m_Dialog != null)
											m_Dialog.cancel();
										if(downCallback != null)
											downCallback.exec(this);
										if(onComplete != null)
											onComplete.exec(this);										
									}
								}else
									MCommon.Hint(context, "下载地址无效");
							}						
						}
					},new DialogInterface.OnClickListener() {
						// Dismissing the chooser reports completion without changing updateState.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(onComplete != null)
								onComplete.exec(this);							
						}
					});
			} else {
				DoStartUpdate(downurl,showWait,downCallback);
			}
		}
	}

	private class MyCancelDownloadClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateState = 6;
			if(onComplete != null)
				onComplete.exec(this);												
		}
	}
	
	/**
	 * Sets state 2 and closes any earlier dialog first. syncExecObj's callback passes its msg text
	 * to updateDownPlanMsg. A matching saved package is installed directly; otherwise HttpDownload
	 * writes to NewApkSavePath and calls startInstall when it finishes. An IOException closes the
	 * dialog and reports through both callbacks.
	 */
	private void DoStartUpdate(final String downurl, final boolean showWait,final INotifyEvent downCallback){
		updateState = 2;
		if(m_Dialog != null)
			m_Dialog.cancel();
		
		try {						
			//开始下载
    		syncExecObj = new YxdSyncExecObj();
    		syncExecObj.context = context;
            syncExecObj.CallBack = new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					updateDownPlanMsg(syncExecObj.msg);					
				}
			};
			
			if(isDowndedNewFile()){
				startInstall(showWait,downCallback);
			}else{
				YxdHttp.HttpDownload(context, downurl, NewApkSavePath, true
						, new doDownloadPlanCallBack()
						,new INotifyEvent(){
							@Override
							public void exec(Object sender) {
								startInstall(showWait,downCallback);
							}
						});
				
		        m_Dialog = MsgWaitBox(context,"请等待...","正在下载更新包...");
		        if(onStartDown != null)
		        	onStartDown.exec(context);
		        m_Dialog.show();     	        
			}
        } catch (IOException e) {        	    
        	e.printStackTrace();
			if(m_Dialog != null)
				m_Dialog.cancel();				
			if(showWait)
				MCommon.Hint(context, "下载更新包出错");
			if(downCallback != null)
				downCallback.exec(this);
			if(onComplete != null)
				onComplete.exec(this);
        }	
	}
	
	/**
	 * Needs ver to be set. Returns true only when the saved file exists, its package name matches
	 * this app case-insensitively and its version equals the manifest version exactly.
	 */
	private boolean isDowndedNewFile(){
		if(MCommon.existsFile(NewApkSavePath)){
			String n = MCommon.getAPKName(context, NewApkSavePath);
			if(n != null && n.equalsIgnoreCase(context.getPackageName())){
				String v = MCommon.getAPKVersion(context, NewApkSavePath);
				if(v != null && v.equals(ver.version))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Moves updateState from 3 to 4 to 5 around installAPK, so downCallback runs while the state
	 * is 3 and onComplete runs once it is 5.
	 */
	private void startInstall(boolean showWait,final INotifyEvent downCallback){
		updateState = 3;
		if(m_Dialog != null)
			m_Dialog.cancel();				
		if(showWait)
			MCommon.Hint(context, "下载更新包成功");
		if(downCallback != null)
			downCallback.exec(this);
		updateState = 4;
		MCommon.installAPK(context, NewApkSavePath);
		updateState = 5;
		if(onComplete != null)
			onComplete.exec(this);
	}
    public Dialog MsgWaitBox(Context context,String Title,String msg){    
    	return new YxdProgressDialog(context, msg, true);
    }    
    
	protected class doDownloadPlanCallBack implements nortador.frame.net.YxdHttp.IDownloadPlanCallBack{
		@Override
		public void onRecvData(int len, int i) {			
			if(syncExecObj != null)
			{	
				// Progress is a percentage of len: i=50 of len=200 gives "25.0%". With len 0, the
				// float division gives Infinity or NaN rather than throwing.
				syncExecObj.msg = String.format("正在下载更新包...%.1f%%\t\t", (float) i / len * 100.0);
				YxdExecBase.ExecuteRequest(null, syncExecObj, 0);
			}
			if(onDownloadPlan != null)
				onDownloadPlan.onRecvData(len, i);
		}
		
		@Override
		public void onError(String msg) {
			MCommon.Hint(context, msg);
		}		
	}
	
	private long lastupdateview = 0;
	protected void updateDownPlanMsg(String msg){		
		// Throttles dialog updates to one per 30 ms. The exact class test skips any dialog that is
		// not precisely a YxdProgressDialog.
		if(System.currentTimeMillis() - lastupdateview > 30){
			lastupdateview = System.currentTimeMillis();
			if(m_Dialog != null && m_Dialog.getClass() == YxdProgressDialog.class)
				((YxdProgressDialog)m_Dialog).updateMsg(msg);
		}		
	}
	
	/**
	 * True when curver is older than destver, comparing dot-separated segments as numbers, with 0
	 * passed to strToInt as the fallback. "1.2" vs "1.10" is true since 2 < 10. "1.2" vs "1.2.1"
	 * is true because the common segments are equal and curver is shorter. "2.0" vs "1.9" is
	 * false. A null argument throws inside the try and yields false.
	 */
	public static boolean compareVersion(String curver,String destver){
		try{
			int sp,sk;
			String[] cur;
			String[] dest;
			
	        cur = curver.split("\\.");
	        dest = destver.split("\\.");
	        sk = cur.length;
	        if(dest.length < sk)sk = dest.length;
	        
	        for(sp = 0;sp < sk;sp++){
	        	int scur = MCommon.strToInt(cur[sp], 0);
	        	int sdest = MCommon.strToInt(dest[sp], 0);
	        	if(scur >= sdest){
	        		if(scur > sdest)
	        			return false;
	        		continue;	//两个版本号的当前段相同，比较下一段
	        	}
	        	
	        	return true;
	        }
	        
	        if(cur.length < dest.length)return true;
		}catch(Exception e){
		}

        return false;
	}	
}
