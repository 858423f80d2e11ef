/*
 * Sends ShareContent through the WeChat open SDK. register must run before share, because share
 * uses the API object that register creates; unregister does nothing until then. share copies
 * title, description and a scaled thumbnail into a media message, picks the media object by type,
 * and sends it to the scene given by tag, or to a chat session by default.
 */
package phb.cet.ydt.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShareFactory {

	public static WXShare createWXShare() {
		return new WXShare();
	}
	
	public interface Share {
		public void register(Context context);
		public void unregister();
		public void share(ShareContent shareContent);
	}
	
	public static class WXShare implements Share {
		private static final String APP_ID = "YOUR_WECHAT_APP_ID";
		private IWXAPI api;
		
		@Override
		public void register(Context context) {
			// 通过WXAPIFactory工厂，获取IWXAPI的实例
			api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		
			// 将应用的appid注册到微信
			api.registerApp(APP_ID);
		}
	
		@Override
		public void unregister() {
			if(api != null) {
				api.unregisterApp();
			}
		}
		
		@Override
		public void share(ShareContent shareContent) {
			WXMediaMessage msg = new WXMediaMessage();
			
			if(shareContent.title != null) {
				msg.title = shareContent.title;
			}
			if(shareContent.content != null) {
				msg.description = shareContent.content;
			}
			
			if(shareContent.thumbImage != null) {
				// The thumbnail is rescaled to 150×150 whatever the source aspect ratio.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(shareContent.thumbImage, 150, 150, true);
				msg.setThumbImage(thumbBmp);
			}
		
			switch (shareContent.type) {
			// Only the field matching the type is read; a link share, for example, ignores text
			// and image.
			case ShareContent.TYPE_TEXT:
				WXTextObject textObject = new WXTextObject();
				textObject.text = shareContent.text;
				msg.mediaObject = textObject;
				break;
			case ShareContent.TYPE_IMAGE:
				WXImageObject imageObject = new WXImageObject();
				imageObject.imagePath = shareContent.image;
				msg.mediaObject = imageObject;
				break;
			case ShareContent.TYPE_LINK:
				WXWebpageObject webPageObject = new WXWebpageObject();
				webPageObject.webpageUrl = shareContent.url;
				msg.mediaObject = webPageObject;
				break;
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			// A non-null tag must be an Integer scene value, or the cast fails.
			if(shareContent.tag != null) {
				req.scene = (Integer)shareContent.tag;
			}
			api.sendReq(req);
		}
	}
	
}
