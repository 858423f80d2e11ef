/*
 * Runs work on an app's main thread through Android's Handler. postNotify wraps the sender, text
 * and callback in a MsgInfoCls and sends it with what 2 to a new handler on the context's main
 * looper, where handleMessage calls the callback. what 1 calls DoEnd on a YxdExecuteObj, and other
 * codes are ignored.
 */
package nortador.frame.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MsgEventHandler extends Handler {

	public MsgEventHandler(Looper looper) {
		super(looper);
				
	}
	
	public MsgEventHandler() {
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		switch (msg.what){
		case 1:
			if(msg.obj!=null){
				try{
					// asSubclass throws ClassCastException for any other class, which the empty
					// catch absorbs, so DoEnd runs only for YxdExecuteObj instances.
					if(msg.obj.getClass().asSubclass(YxdExecuteObj.class)!=null){						
						((YxdExecuteObj)msg.obj).DoEnd();
					}
				}catch(Exception e){
				}
			}
			return;
		case 2:
			if(msg.obj!=null){
				// This is an exact class match, so subclasses of MsgInfoCls are ignored.
				if(msg.obj.getClass()==MsgInfoCls.class){
					try{
						MsgInfoCls obj = (MsgInfoCls) msg.obj;
						if(obj.callback!=null){
							obj.callback.exec(obj);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}						
			}
			return;
		}
	}
	
	private static void postNotify(Context context, int what, Object obj){		
		if(context!=null){
			Handler hdr = new MsgEventHandler(context.getMainLooper());
			Message msg = new Message();
			msg.obj = obj;
			msg.what = what;
			hdr.sendMessage(msg);
		}
	}
	
	public static void postNotify(Context context, Object sender, String strMsg, INotifyEvent callback){
		
		MsgInfoCls msg = new MsgInfoCls();
		msg.context = context;
		msg.sender = sender;
		msg.text = strMsg;
		msg.callback = callback;
		postNotify(context, 2, msg);
	}
	
	
	/**
	 * 消息封装
	 */
	public static class MsgInfoCls{
		public Context context;
		public Object sender;
		public String text;
		public int tag;
		public INotifyEvent callback;
	}
}
