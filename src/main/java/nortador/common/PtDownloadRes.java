/*
 * Manages downloadable resource packs and cached images in a folder on external storage. A type
 * number selects a zip name and an unpack folder: 0 weather icons, 1 head portraits, any other
 * value default emoji. downlaodRes checks whether a pack is already unpacked; if not, it shows
 * Common's shared wait dialog, downloads the zip, unpacks it and pushes progress into the dialog.
 * httpGet and httpDownloadBmp try YxdCache first, and for images an optional copy on disk, before
 * fetching over HTTP.
 */
package nortador.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipException;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdSyncExecObj;
import nortador.frame.common.MCommon;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;

public class PtDownloadRes {
	/**
	 * 在线资源的下载路径
	 */
	private static final String downresUrl = "http://appserver.example/download/res/";
	/**
	 * 天气预报图片
	 */
	private static final String weathericon = "weather_icon.zip";
	/**
	 * 头像图片
	 */
	private static final String headportrait = "headportrait.zip";
	/**
	 * 默认表情
	 */
	private static final String emojidefaulttrait = "emojidefault.zip";
	/**
	 * 资源解压文件夹及资源存档路径
	 */
	private static final String filepath =MCommon.GetCardDir("gxt/onlineRes") + "/";
	static {
		// Runs once when the class loads, so the folder exists before any save path is used.
		MCommon.CreateDir(filepath);
	}

	private static boolean isReUnZip=false;
	/**
	 * 上次更新下载进度提示的时间
	 */
	private static long lastupdate = 0;
	/**
	 * 获取资源的本地化存档文件名称
	 * @param fname
	 * @return
	 */
	public static String getDownResSaveFileName(String fname) {
		// filepath already ends in '/', so a bare name such as "server.config" lands directly
		// inside the resource folder.
		return filepath + fname;
	}
	/**
	 * 获取下载资源的本地文件名称
	 * @param restype 0:表示天气预报图片;1:表示头像;2:表示默认表情
	 * @return
	 */
	private static String getDownResFileName(int restype) {
		// Any restype other than 0 or 1 maps to the emoji pack, so out-of-range values still yield
		// a name.
		return restype == 0 ? weathericon : (restype == 1 ? headportrait
				: emojidefaulttrait);
	}
	public static String getOnLineResName(int restype) {
		// Names end with '/', so the results work as directory prefixes.
		return restype == 0 ? "weather/" :(restype == 1 ? "headportrait/"
				: "emoji_default/");
	}
	/**
	 * 获取下载资源的本地文件名称
	 * @param restype 0:表示天气预报图片;1:表示头像;2:表示默认表情
	 * @return
	 */
	public static String getDownResSaveFileName(int restype) {
		String fname = getDownResFileName(restype);
		return getDownResSaveFileName(fname);
	}
	public static String getOnLineResPath(int restype) {
		String fname = getOnLineResName(restype);
		// Gives the unpack directory for the type inside the resource folder.
		return getDownResSaveFileName(fname);
	}
	
	/**
	 * 检查资源是否已下载并解压
	 * @param reunzip 是否重新解压
	 * @return
	 */
	public static boolean existDownRes(int restype,boolean reunzip) {
		String f = getDownResSaveFileName(restype);
		if (MCommon.existsFile(f)) {
			String destPath = MCommon.ExtractDir(f)
					+ getOnLineResName(restype);
			// A non-empty folder counts as ready unless reunzip forces a fresh unpack over it.
			if (!reunzip && MCommon.existsDirNotEmpty(destPath)) {
				isReUnZip=false;
				return true;
			} else {
				MCommon.CreateDir(destPath);
				File srczip = new File(f);
				try {
					isReUnZip=true;
					MCommon.upZipFile(srczip, destPath);
					return true;
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the zip is absent or unpacking threw; the zip is deleted so that the next
		// check downloads it again.
		MCommon.DeleteFile(f);
		return false;
	}

	/**
	 * 下载资源文件,如：天气预报图片
	 * 
	 * @param context
	 * @param Async  是否异步下载
	 *            true:表示异步下载;false:表示同步强制下载
	 * @param restype
	 *            表示资源类型：0:表示天气预报图片;1:表示头像;2:表示默认表情
	 * @param callback
	 *            表示结束时间
	 * @param onDownloadPlan
	 *            表示下载进度，如果null表示不需要进度;如果传递null时，只能支持完全下载
	 * @return 下载资源下本地的路径
	 */
	public static String downloadRes(Context context, boolean Async,
			int restype, INotifyEvent callback,
			YxdHttp.IDownloadPlanCallBack onDownloadPlan) {
		// The zip name serves both as the URL suffix and as the local save name, so server and
		// device must use the same names.
		String url = getDownResFileName(restype);
		String fname = getDownResSaveFileName(url);
		MCommon.CreateDir(MCommon.ExtractDir(fname));
		try {
			// The path is returned whatever the download outcome; success is signalled only
			// through callback.
			YxdHttp.HttpDownload(context, downresUrl + url, fname, Async,
					onDownloadPlan, callback);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException gives callback null, the same failure signal downloadZipRes and
			// downlaodRes check for.
			if (callback != null)
				callback.exec(null);
		}
		return fname;
	}

	/**
	 * 下载资源的压缩文件，并且将数据解成,如
	 * 
	 * @param context
	 * @param restype
	 *            0:表示天气预报图片;1:表示头像;2:表示默认表情
	 * @param callback
	 *            表示结束时间
	 * @param onDownloadPlan
	 *            表示下载进度，如果null表示不需要进度
	 */
	public static void downloadZipRes(final Context context,final int restype,
			final INotifyEvent callback, YxdHttp.IDownloadPlanCallBack onDownloadPlan) {
		// Always asynchronous; unpacking runs inside the download callback.
		PtDownloadRes.downloadRes(context, true, restype, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// A null sender means the download failed, so unpacking is skipped and the null is
				// passed on.
				if (sender == null) {
					if (callback != null)
						callback.exec(sender);
					return;
				}
				try {
					// reunzip true forces unpacking the new zip over any older folder.
					if (!PtDownloadRes.existDownRes(restype,true)) {
						MCommon.Hint(context, "解压缩资源文件失败");
					}
				} finally {
					// finally makes the callback run even if unpacking throws, with the download's
					// sender.
					if (callback != null)
						callback.exec(sender);
				}
			}
		}, onDownloadPlan);
	}
	
	/**
	 * 下载资源的压缩文件，并且将数据解成,三步骤：下载、解压、回调
	 * <p>
	 * 如果资源已经下载过，直接回调<br/>
	 * 如果回调函数callback中能取到数据，表示资源已经下载成功<br/>
	 * 如果为空时，表示无令网络或下载资源管理员解压失败
	 * 
	 * @param context
	 * @param restype
	 *            0:表示天气预报图片;1:表示头像;2:表示默认表情
	 * @param waitmsg
	 *            下载提示
	 * @param callback
	 *             回调函数,表示结束时间<br/>回调参数如果sender==null,表示资源下载不成功。
	 * @param nextdown
	 *             再下一个资源下载, 即:显示多风下载时
	 */
	public static void downlaodRes(Context context,int restype,String waitmsg,final INotifyEvent callback,final INotifyEvent nextdown){
		// syncExecObj holds the latest progress text; each progress report passes it to
		// YxdExecBase.ExecuteRequest, and its CallBack copies msg into the wait dialog.
		final YxdSyncExecObj syncExecObj = new YxdSyncExecObj();
		syncExecObj.context = context;
		syncExecObj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// Stops updating once the wait dialog was hidden or dismissed.
				if (Common.isCancelWait())
					return;
				// Skips an update when the previous one was at most 5 milliseconds ago.
				if (System.currentTimeMillis() - lastupdate <= 5)
					return;
				lastupdate = System.currentTimeMillis();
				Common.updateWaitMsg(context, syncExecObj.msg);
			}
		};
		// A pack not yet unpacked is downloaded with the wait dialog shown; otherwise callback
		// gets the zip path right away and no dialog appears.
		if(!PtDownloadRes.existDownRes(restype,false)){
			Common.showWaitDlg(context, waitmsg);
			PtDownloadRes.downloadZipRes(context, restype,
					new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							// The dialog is hidden before callback and nextdown run, so a chained
							// nextdown can open its own dialog.
							Common.hideWaitDlg();
							if (callback != null) {
								callback.exec(sender);
							}
							if(nextdown != null){
								nextdown.exec(null);
							}
						}
					}, new YxdHttp.IDownloadPlanCallBack() {
						@Override
						public void onRecvData(int size, int position) {
							// Percent from bytes: position 512 of size 2048 gives 25, shown as
							// waitmsg followed by "(25%)".
							int num = (int) ((position / (float) size) * 100.0);
							syncExecObj.msg = String.format(waitmsg
									+ "(%d%%)", num);
							YxdExecBase.ExecuteRequest(null,
									syncExecObj, 0);
						}

						@Override
						public void onError(String msg) {
							MCommon.Hint(context, msg);
						}
					});
		}else{
			if(callback!=null){
				callback.exec(getDownResSaveFileName(restype));
			}
			if(nextdown != null){
				nextdown.exec(null);
			}
		}
	}
	
	/**
	 * 访问网络
	 * @param context
	 * @param url
	 * @param useCacle
	 * @param callback
	 */
	public static void httpGet(Context context,String url,boolean useCacle,final INotifyEvent callback){
		// With useCacle, a non-empty cached string ends the call at once and is delivered
		// synchronously; this method never writes to the cache.
		if(useCacle){
			String data = YxdCache.getString(url);
			if(data!=null && data.length()>0){
				 if (callback != null){
					 callback.exec(data);
				 }
				 return;
			}
		}
		YxdHttp.HttpGet(context, url, new IHttpGetCallBack() {
			@Override
			public void resultData(Object sender, byte[] data, String contentCharset, String contentType) {
				String s = null;
				// Text is taken only when the sender's class is exactly
				// YxdHttp.YxdExecuteHttpReqObj; otherwise callback gets null.
				if (sender != null
						&& sender.getClass() == YxdHttp.YxdExecuteHttpReqObj.class)
					s = ((YxdHttp.YxdExecuteHttpReqObj) sender).resultAsString();
				if (callback != null)
					callback.exec(s);				
			}
		});
	}
	
	/**
	 * 从网络上下载图片
	 * @param context
	 * @param url
	 * @param useCacle ：true：表使用过缓存;false:表示不使用缓存
	 * @param saveToLocal : true:表示将图片存储到本地 ;false:表示不存储到本地
	 *     存储到本地的图片位于在线资源目录下的imgcache中
	 * @param callback
	 */
	public static void httpDownloadBmp(Context context,final String url,boolean useCacle,final boolean saveToLocal,final INotifyEvent callback){
		// Lookup order with useCacle: memory cache, then the copy on disk when saveToLocal is set,
		// then the network.
		if(useCacle){
			Bitmap bmp = YxdCache.getBitmap(url);
			if(bmp == null && saveToLocal){
				String localFile = getLocalCacheBmpFileName(url);
				if(!TextUtils.isEmpty(localFile)){
					try{
						bmp = BitmapFactory.decodeFile(localFile);
						//加入到内存,让下次快速加载
						if(bmp!=null)
							YxdCache.put(url, bmp);
					}catch(Exception e){
						e.printStackTrace();
						bmp = null;
					}
				}
			}
			if(bmp!=null){
				 if (callback != null){
					 callback.exec(bmp);
				 }
				 return;
			}
		}
		YxdHttp.getHttpBitmapBuffer(context, url, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Bitmap bmp = null;
				// A null sender means the fetch failed, and callback then gets null.
				if (sender != null) {
					byte[] buffer = (byte[])sender;
					bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					if(useCacle){
						YxdCache.put(url, bmp);
					}
					if(saveToLocal){//保存图片到本地
						// The raw downloaded bytes are written rather than a re-encoded bitmap, so
						// the file decodes the same way next time.
						String fname=getLocalCacheBmpFileName(url);
						try{
							FileOutputStream out = new FileOutputStream(fname);
							out.write(buffer);
							out.close();	
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				if (callback != null)
					callback.exec(bmp);	
			}
		});
	}
	/**
	 * 获取在线图片的本地存放文件名称
	 * @param url
	 * @return
	 */
	public static String getLocalCacheBmpFileName(String url){
		String path = filepath+"/imgcache/";
		MCommon.CreateDir(path);
		// Hashing the full URL keeps apart URLs that share the same file tail.
		int hash = url.hashCode();
		int i = url.lastIndexOf("/");
		if(i>0){
			url = url.substring(i+1);
		}
		i = url.indexOf("?");
		if(i>0){
			url = url.substring(0,i);
		}
		url = url.replaceAll("[:/,%?&=-]+", "");
		if(url.length()>24){//保留24字符就够了
			url = url.substring(url.length()-24);
		}
		return path +"cache_"+Integer.toHexString(hash)+"_"+url;
	}
}
