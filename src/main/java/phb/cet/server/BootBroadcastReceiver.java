/*
 * Watchdog that starts GetMsgService when a broadcast arrives; GetMsgService registers it for the
 * per-minute TIME_TICK broadcast. On TIME_TICK the start is skipped when PtCommon.msgSvr is set
 * and the service appears in the system's running-service list.
 */
package phb.cet.server;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import phb.data.PtCommon;

import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;

public class BootBroadcastReceiver extends BroadcastReceiver {
    /** 
     * Restart service receiver 
     */  

    public static final String MSGSvrDec = "phb.cet.server.msgsvr.destroy";
    private final static String TAG = "BootBroadcastReceiver";  
    private static final String ACTION = "android.intent.action.BOOT_COMPLETED"; 

    @Override 
    public void onReceive(Context context, final Intent intent) {  
        // Any other action, including a null one, always starts the service, as does a TIME_TICK
        // while PtCommon.msgSvr is null.
        String action = intent.getAction();  
        MLog.d(TAG, action);
        // 除TIME_TICK且服务已在运行外，均启动服务
        if (!(action!=null && action.equals("android.intent.action.TIME_TICK")
                && PtCommon.msgSvr!=null && isServiceRunning(GetMsgService.SvrName)))
	    {
	        Intent SvrIntent = new Intent(context, GetMsgService.class);  
	        context.startService(SvrIntent);  
	        if (action!=null && action.equals(ACTION)) {
	        }
	    }
    }
    
	/**
	 * Compares the class names of up to Integer.MAX_VALUE running services with the given name;
	 * SvrName matches GetMsgService's full class name.
	 */
	public boolean isServiceRunning(String strServiceName)	{ 	
		
		boolean	result	=	false; 
		     
		ActivityManager Manager = (ActivityManager) MCommon.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);     
		List<RunningServiceInfo> serviceList = Manager.getRunningServices(Integer.MAX_VALUE); 
             
		for(int i = 0; i < serviceList.size(); i++){ 
                 
			String  strAllServiceName = serviceList.get(i).service.getClassName(); 
			if(strAllServiceName.equals(strServiceName)){ 
				result = true; 
				break; 
			} 
		}
		return result; 
	} 
}
