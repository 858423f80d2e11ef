/*
 * Runs a background service whose polling thread, while a user is logged in and a network is
 * present, runs registered tasks, requests base-station locations and sends heartbeats. The
 * heartbeat interval depends on foreground, background or hide mode. The static flags and task
 * list are shared by that thread, the ServiceBinder given to bound clients and the static helpers.
 * onCreate also registers BootBroadcastReceiver for TIME_TICK and an alarm that sends this service
 * a start command about once a minute.
 */
package phb.cet.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.cyderia.mpctask.MpcTask;

import java.util.ArrayList;
import java.util.List;

import phb.cet.ui_Logon;
import phb.cet.ui_Main;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.PtRemoteAddr;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;
import nortador.im.GetMsgServiceBase;
import nortador.lbs.LBS;
import nortador.lbs.YxdLocationBasestation;
import nortador.map.MapConfig;

public class GetMsgService extends GetMsgServiceBase {
	public static final String SvrName="phb.cet.server.GetMsgService";
	private static Object syncLock = new Object();
	private static boolean threadDisable=false;   
	private static Thread thread=null;
	/**
	 * Written by ServiceBinder; while false, or while CommonState.isExitLogin is set, the loop
	 * only sleeps 10 s per pass.
	 */
	private static boolean isRun=true;
	/**
	 * Background gives an 8 s heartbeat and a 2 s loop pause, foreground gives 1 s and 500 ms;
	 * hide mode is checked first and gives 15 s.
	 */
	private static boolean isBgMode=true;
	private static boolean isHideMode=false;
	private static List<INotifyEvent> taskList=new ArrayList<INotifyEvent>();
	private ServiceBinder serviceBinder = new ServiceBinder();	
	AlarmManager mAlarmManager=null;
	PendingIntent mPendingIntent=null;
	private long lastCheckNet=0;
	
	public static void sethideMode(boolean ishide, Context c) {
		isHideMode=ishide;
		if (ishide && PtUser.User!=null) { 
			if (PtUser.User.context==null) {
				PtUser.User.context=c;
			}
		}
	}
	
	/**
	 * A handler already in the list by equals is not added again.
	 */
	public static void addThreadTask(INotifyEvent handler) {
		synchronized (syncLock) {
			if (taskList.indexOf(handler)<0) {
				taskList.add(handler);
			}
		}
	}

	public static void removeThreadTask(INotifyEvent handler) {
		synchronized (syncLock) {
			taskList.remove(handler);
		}
	}

	public static void clearThreadTask() {
		synchronized (syncLock) {
			taskList.clear();
		}
	}

	//////////////////////////////////////////////////
	//// Android组件的基本函数
	//////////////////////////////////////////////////
	@Override
	public void onCreate() 
	{
		// Registration errors are caught, so super.onCreate and the delayed thread start still
		// run; FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service.
		MLog.d("GetMsgService", "onCreate.");
	    try {
			/*************注册TIME_TICK广播，定时检测服务*******************/
		    IntentFilter filter = new IntentFilter(
		    		"android.intent.action.TIME_TICK"
		    		);
		    BootBroadcastReceiver m = new BootBroadcastReceiver();  
		    registerReceiver(m, filter);
		    /*************添加alarm 启动 service*******************/
		    
		    Intent intent =new Intent(getApplicationContext(),GetMsgService.class);
			mAlarmManager =(AlarmManager)this.getSystemService(ALARM_SERVICE);
			mPendingIntent =PendingIntent.getService(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
			long triggerTime = System.currentTimeMillis() ;
			mAlarmManager.setInexactRepeating(AlarmManager.RTC, triggerTime, 60*1000, mPendingIntent);
			/*************添加alarm 启动 service*******************/
	    }catch(Exception e){
	    	e.printStackTrace();
	    	
	    }
		super.onCreate();
		YxdExecBase.delayedExec(context, 5000, new INotifyEvent() {
			public void exec(Object sender) {
				if (thread == null || !thread.isAlive()) {
					startThread();
				}
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startThread();	
	}

	@Override
	public void onDestroy() {
		stopThread();
		super.onDestroy();
		if (PtCommon.isEntirelyOut==false) {
			Intent i = new Intent(BootBroadcastReceiver.MSGSvrDec);                                 
		    sendBroadcast(i);
		}
	}

    /**
     * Does not call super, so start commands reach only checkFlashExit and not onStart; the thread
     * comes from the delayed task in onCreate or from onBind.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	checkFlashExit();
          return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		startThread();		
		return serviceBinder; 
	}


	@Override
	protected void OnHearted(Object sender, boolean isOK) 
	{
		if (isOK) {
			PtCommon.ClearLocationState=0;
		}
	}
	
	/**
	 * After a recorded crash exit, clears the flags and the exit-login state and reruns InitApp
	 * with this service as context, which also turns hide mode on.
	 */
	private void checkFlashExit() 
	{
		if (PtConfig.Config.IsLastFlashExit()) {
			MLog.d("GetMsgService", "上次发生了闪退，正在重置。");
			PtConfig.Config.ClearLastFlashExitFlags();
			CommonState.setIsExitLogin(false);
			InitApp(this);
		}
	}
	
	/**
	 * Creates a thread only when none is alive; the interrupt from stopThread surfaces as a caught
	 * exception, after which the loop sees threadDisable and ends.
	 */
	private void startThread() {
		checkFlashExit();
		if (thread == null || !thread.isAlive()) {
			threadDisable = false;
			thread = new Thread() {
				public void run() {
					MLog.d("GetMsgService", "服务线程开启成功.");
					while (threadDisable == false) {
						try {							
							if (!isRun || CommonState.isExitLogin) {
								Thread.sleep(10000);
								continue;
							}
							boolean netOK=MCommon.existNetConnect(context);
							if (netOK==false) {
								MLog.d("GetMsgService", "网络连接失败");
								// With no available network the thread waits 30 s; otherwise it
								// calls threadRun(false) at most once a minute, which can still
								// send a heartbeat, and rechecks every 10 s.
								if(!MCommon.existNetAvailable(context)) {
									Thread.sleep(30000);
									continue;
								}
								if (System.currentTimeMillis()-lastCheckNet>1000*60) {
									threadRun(false);
									lastCheckNet=System.currentTimeMillis();
								}
								Thread.sleep(10000);
								continue;
							}
							threadRun(true);
							if (isBgMode) {
								Thread.sleep(2000);
							} else {
								Thread.sleep(500);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
			MLog.d("GetMsgService", "getmsg service created.");
		}
	}
	
	private void stopThread() {
		threadDisable = true;
		if (thread != null)
			thread.interrupt();
	}
	
	/**
	 * Example: in hide mode, a pass at hearttime 12 s that is more than 18 s after MapConfig.time
	 * requests an LBS fix but sends no heartbeat. At the 1 s and 8 s intervals the heartbeat
	 * normally resets lastgettime before hearttime passes 10 s.
	 */
	private void threadRun(boolean netOk) {
		if (CommonState.isExitLogin || context==null) {
			return;
		}
		// 执行任务列表中的任务
		if (netOk==true) {
			doThreadTask();
		}
		// Lbs基站定位(规则：距上次定位超过18秒，且必须在有网络的情况下）
		long nowtime=System.currentTimeMillis();
		boolean islbs=DateHelper.getDateMillSecond(nowtime, MapConfig.time)>18*1000;
		boolean isHeart;
		long hearttime=DateHelper.getDateMillSecond(nowtime, lastgettime);
		if (isHideMode) {
			isHeart=hearttime>=15*1000;
		} else if (isBgMode) {
			isHeart=hearttime>=8*1000;
		} else {
			isHeart=hearttime>=1*1000;
		}
		// 发送LBS定位
		if (hearttime>10*1000 && islbs && netOk) {
			// On a false return the same request is posted through MsgEventHandler for a second
			// try.
			if (LBS.baseLocation(context)==false) {
				MsgEventHandler.postNotify(context, this, null, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						LBS.baseLocation(context);
					}
				});
			}
			MLog.d("GetMsgService", "LBS.baseLocation.");
		}
		// CheckEnvironment can set exit-login or leave no user, so both are rechecked before
		// lastgettime moves.
		if (isHeart) {
			CheckEnvironment(this);
			if (CommonState.isExitLogin || PtUser.User==null) {
				return;
			}
			lastgettime=nowtime;
			String user=PtUser.User.getUserName();
			if (!TextUtils.isEmpty(user)) {
				// The flag is true when under 90 s have passed since lastheartime; for example, a
				// gap of 100000 ms gives false.
				Heart(user, nowtime-lastheartime>=1000*90?false:true);
			}
			MLog.d("GetMsgService", "Heart.");
		}
	}

	/**
	 * Each entry is read under syncLock but run outside it, so handlers can add or remove tasks; a
	 * handler that throws is logged and the rest still run.
	 */
	private void doThreadTask() {
		if (taskList==null) {
			return;
		}
		for(int i=0; i<taskList.size(); i++) {
			INotifyEvent handler=null;
			synchronized (syncLock) {
				if (i<taskList.size()) {
					handler=taskList.get(i);
				}
			}
			if (handler!=null) {
				try {
					handler.exec(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Errors are only logged, so the heartbeat pass goes on.
	 */
	private static void CheckEnvironment(Context context) {
		try {
			if (PtRemoteAddr.isEmpty() ) {
				MLog.d("GetMsgService", "Common.initServerConfig(context)");
				Common.initServerConfig(context, null);
			}
			if (PtUser.User==null || TextUtils.isEmpty(PtUser.User.getUserName())) {
				InitApp(context);
			}
			checkChatObj(context);
		} catch(Exception e) {
			MLog.e("GetMsgService", "CheckEnvironment. "+e.getMessage());
		}
	}
	
	/**
	 * The device key also reaches GpsSvr's reply filter through MapConfig.DevKey. Without a saved
	 * UserName, exit-login is set, which parks the polling loop. Otherwise PtUser.User is used
	 * without a null check after ui_Logon.Init, and any context other than ui_Main turns hide mode
	 * on.
	 */
	private static void InitApp(Context context) {
		if (context==null)
			return;
		MLog.d("GetMsgService", "InitApp. "+context.toString());
		MpcTask.Init(context);
		PtConfig.Config.DeviceKey=YxdLocationBasestation.getTerminalNumber(context);
		MapConfig.DevKey=PtConfig.Config.DeviceKey;
		if (PtRemoteAddr.isEmpty()) {
			MLog.d("GetMsgService", "Common.initServerConfig(context)");
			Common.initServerConfig(context, null);
		}
		if (PtConfig.Config.UserName==null) {
			CommonState.setIsExitLogin(true);
			MLog.d("GetMsgService", "IsExitLogin.");
		} else {
			PtRemoteAddr.setCustomSvr(PtConfig.Config.getCustomSvrAddr());
			ui_Logon.Init(context);
			if (context.getClass()!=ui_Main.class) {
				sethideMode(true, context);
			}
			PtUser.User.setUserName(PtConfig.Config.UserName);
			PtUser.User.setPassword(PtConfig.Config.Password);
		}
	}

	public class ServiceBinder extends Binder implements IMsgService {

		public void start() 
		{
			isRun=true;
			MLog.d("GetMsgService", "开始工作.");
		}
		public void stop() 
		{
			isRun=false;
			MLog.d("GetMsgService", "停止工作.");
		}
		public boolean isRun()
		{
			return isRun;
		}
		
		/**
		 * Any mode change made here turns hide mode off; entering background also gives
		 * PtUser.User the service's context when it has none.
		 */
		public void setbgMode(boolean isbg)
		{
			isBgMode=isbg;
			if (isHideMode) {
				isHideMode=false;
			}
			if (isbg && PtUser.User!=null) { 
				if (PtUser.User.context==null) {
					PtUser.User.context=context;
				}
				
			}
		}
		
		public void sethideMode(boolean ishide) {
			GetMsgService.sethideMode(ishide, context);
		}
	}
	
}
