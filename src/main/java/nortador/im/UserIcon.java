/*
 * Resolves a numbered avatar to a Bitmap by checking YxdCache, then drawables, then the default
 * avatar the same way, caching what it finds; the online resource path is fetched once and kept.
 */
package nortador.im;

import android.content.Context;
import android.graphics.Bitmap;

import nortador.common.PtDownloadRes;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MRes;

public class UserIcon {
	// 根据头像编号取得用户头像，找不到时用默认头像
	public static Bitmap getBitmap(Context context,int icon){
		// The number is zero-padded to three digits, e.g. 7 becomes icon_007.
		String fname=String.format("icon_%1$,03d", icon);
		Bitmap bmp=YxdCache.getBitmap(fname);
		if (bmp==null){
			bmp=MRes.drawableBMP(context, fname);
			if (bmp==null){
				fname="default_avatar";
				bmp=YxdCache.getBitmap(fname);
				if (bmp==null){
					bmp=MRes.drawableBMP(context, fname);
					if (bmp!=null){
						YxdCache.put(fname, bmp);
					}
				}
			}else if(bmp!=null){
				YxdCache.put(fname, bmp);
			}
		}
		return bmp;
	}
	
	static private String onLineResPath=null;
	public static String getResPath(){
		if (onLineResPath==null){
			onLineResPath=PtDownloadRes.getOnLineResPath(1);
		}
		return onLineResPath;
	}
}
