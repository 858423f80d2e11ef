/*
 * Runs a location-reporting service whose thread, once per interval while running and connected,
 * takes the latest GPS fix and sends it over UDP as a comma-separated text report. It then waits
 * for a reply from the configured server. An OK reply records lastGpsOkTime; any other reply
 * addressed to this device's key is parsed, and INFO messages become a status-bar notification.
 * Other code drives the service through the static startSvr, stopSvr and bind helpers, whose
 * connection calls start on the binder.
 */
package phb.cet.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.NortaDor.CET.R;

import java.util.Date;

import phb.data.PtConfig;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.Base64;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.YxdUdpClient;
import nortador.lbs.GPS;
import nortador.lbs.YxdLocation;
import nortador.map.MapConfig;

public class GpsSvr extends Service
{
	public  static final String SvrName="phb.cet.server.GpsSvr";
	private static final String TAG = "GPSSvr";

	public static String RemoteAddr="203.0.113.10";
	public static int RemotePort=5566;
	public static int mInterval=5000; 
	private ServiceBinder serviceBinder = new ServiceBinder();	
	
	private NotificationManager m_NotificationManager;
	private Notification	m_Notification;

	//////////////////////////////////////////////////
	//// 外部调用
	//////////////////////////////////////////////////
	static {
		// The first configured GPS server, if any, replaces the default address and port;
		// GpsInterval is in seconds, so 30 gives 30000 ms.
		if (SvrConfig.GPSSvr.size()>0) {
			RemoteAddr=SvrConfig.GPSSvr.get(0).ip;
			RemotePort=SvrConfig.GPSSvr.get(0).port;
		}
		mInterval=PtConfig.Config.GpsInterval*1000;
	}

	/**
	 * Set by startSvr and cleared by stopSvr; bindSvr does nothing while it is null.
	 */
	private static Intent mSvrIntent=null;
	private static ILocationService mSvr=null;
	private static Context lastbindContext=null;

	public static void startSvr(Context c) 
	{
		startSvr(c, false);
	}
	
	/**
	 * With isprompt true and GPS off, the GPS settings screen opens after the service is started
	 * and bound.
	 */
	public static void startSvr(Context c, boolean isprompt) 
	{
		if (c!=null) {
			if (mSvrIntent==null) {
				// The intent is built from the action string SvrName, within this package.
				mSvrIntent=new Intent(SvrName).setPackage(c.getPackageName());
			}
			c.startService(mSvrIntent);
			bindSvr(c);
			GPS.startGps(c, true);
			if (isprompt && !YxdLocation.existGpsOpen()) {
				YxdLocation.openGPSSettings(c);
			}
		}
	}

	/**
	 * Clearing the intent makes the next startSvr build a new one.
	 */
	public static void stopSvr(Context c) 
	{
		if (mSvrIntent!=null && c!=null) {
			c.stopService(mSvrIntent);
		}
		// 停止定位
		GPS.stopGps();
		mSvrIntent=null;
	}
	
	/**
	 * Takes seconds; for example, 10 sets 10000 ms, which threadRun compares with the time since
	 * the last send.
	 */
	public static void setGpsInterval(int seconds)
	{
		mInterval=seconds*1000;
	}

	public static void bindSvr(Context c) {
		if (mSvrIntent!=null) {
			c.bindService(mSvrIntent, GpsServiceConnection, BIND_AUTO_CREATE);
			// Remembered as the most recent binding context.
			lastbindContext=c;
		}
	}

	public static void unbindSvr(Context c) {
		// Calls from a context that holds no binding fail and are ignored.
		if (mSvr==null)
			return;
		// 解除绑定
		try {
			if (c!=null && GpsServiceConnection!=null) {
				c.unbindService(GpsServiceConnection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ServiceConnection GpsServiceConnection = new ServiceConnection() {
		// The cast succeeds only for this service's in-process ServiceBinder; after it, start sets
		// isRun and starts GPS.
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				mSvr = (ILocationService) service; 
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}
			if (mSvr != null) {
				mSvr.start();
			}
		}

		// Clearing mSvr makes unbindSvr a no-op until the next connection.
		public void onServiceDisconnected(ComponentName className) {
			mSvr = null;
		}
	};

	//////////////////////////////////////////////////
	//// Android组件的基本函数
	//////////////////////////////////////////////////

	private Context context = this;

	@Override
	public void onCreate() {
		MLog.d(TAG, "onCreate.");
		super.onCreate();
		// Covers creation by bindService alone, which does not call onStart: the thread starts
		// after 5 s if none exists.
		YxdExecBase.delayedExec(context, 5000, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				if (thread == null) {
					startThread();
				}
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		MLog.d(TAG, "onStart: (startId: " + String.valueOf(startId));
		startThread();		
	}

	@Override
	public void onDestroy() 
	{
		stopThread();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return serviceBinder; 
	}

	@Override
	public boolean onUnbind(Intent paramIntent)
	{
		return super.onUnbind(paramIntent);
	}
	
	/**
	 * super.onStartCommand forwards to onStart, which starts the thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}


	//////////////////////////////////////////////////
	//// 线程函数
	//////////////////////////////////////////////////
	private static boolean isRun=true; 
	private static Thread thread=null;   
	private static boolean threadDisable=false;   
	/**
	 * Wall-clock time of the last send attempt, used by threadRun to time the interval.
	 */
	private static long lasttime=0;
	public static long lastGpsTime=0;           // 上次成功发送到定位服务器的时间 
	public static long lastGpsUploadTime=0;     // 上次发送定位服务器的时间
	public static long lastGpsOkTime=0;         // 上次定位服务器返回ok的时间

	private void startThread() {
		// Only creates a thread when none exists. stopThread clears it so a later start makes a new one.
		threadDisable = false;
		if (thread == null) {
			thread = new Thread() {

				public void run() {
					MLog.d(TAG, "服务线程开启成功.");
					// Checking thread == this lets an old thread exit after stopThread, even when
					// a following startThread has set threadDisable back to false.
					while (threadDisable == false && thread == this)	{
						try {
							if (isRun==false) {
								Thread.sleep(10000);
								continue;
							}
							if (!MCommon.existNetConnect(context)) {
								Thread.sleep(10000);
								continue;
							}
							threadRun();
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
			MLog.d(TAG, "location service created.");
		}
	}

	private void stopThread() {
		threadDisable = true;
		thread = null;
	}

	/**
	 * Example: with mInterval 5000 and a 1 s loop pause, a send is attempted once the gap since
	 * lasttime reaches 5000 ms, about every 5 to 6 s.
	 */
	private void threadRun() 
	{
		long nowtime=System.currentTimeMillis();
		long defltime=DateHelper.getDateMillSecond(nowtime, lasttime);
		if (defltime>=mInterval) {
			lasttime=System.currentTimeMillis();
			sendGpsLocation();
			MLog.i(TAG, "Send Gps Location.");
		}
	}

	//////////////////////////////////////////////////
	//// 业务函数
	//////////////////////////////////////////////////

	private void sendGpsLocation() 
	{
		if (!GPS.isGpsing()) {
			return;
		}
		// 获取Gps定位信息
		Location loc=GPS.getLocation();
		// Only fixes stamped later than the last upload are sent; an older fix is skipped until
		// GPS gives a newer one.
		if (loc!=null && loc.getTime()>lastGpsUploadTime) {
			// 发送到定位服务器
			if (sendToGpsService(getGpsLocationReport(loc))) {
				lastGpsTime=System.currentTimeMillis();
			}
		}
	}

	private String getGpsLocationReport(Location loc) 
	{
		String ret=null;
		if (loc==null)
			return ret;
		// Latitude and longitude are multiplied by 100 and printed with four decimals, and speed
		// gets three; for example, 31.5 gives 3150.0000 and 10 m/s gives 36.000. The N and E
		// markers are fixed text.
		StringBuilder sb=new StringBuilder();
		//loc.getSpeed() m/s => km/h
		sb.append("*HQ,").append(YxdLocation.getTerminalNumber()).append(",V1,")
		  .append(DateFormat.format("kkmmss", loc.getTime())).append(",A,")
		  .append(String.format("%.4f",loc.getLatitude()*100)).append(",N,")
		  .append(String.format("%.4f",loc.getLongitude()*100)).append(",E,")
		  .append(String.format("%.3f",loc.getSpeed()*3.6)).append(",,")
		  .append(DateFormat.format("ddMMyy", loc.getTime())).append(",");
		// The status field depends only on PtConfig.Config.isEmpty.
		if (PtConfig.Config.isEmpty) { // 空车
			sb.append("FFFFF0FF");
		} else { // 重车
			sb.append("FFFFFBFF");
		}
		sb.append("#");
		ret=sb.toString();
		return ret;
	}
	
	private boolean sendToGpsService(String report) 
	{
		if (report!=null) {
			MLog.d(TAG, report);
			try {
				// One client is created on first use and reused, taking the current RemoteAddr and
				// RemotePort on each send.
				if (udpGps==null) {
					udpGps=new YxdUdpClient(RemoteAddr, RemotePort);
				} else {
					udpGps.setRemoteAddr(RemoteAddr);
					udpGps.setRemotePort(RemotePort);
				}
				
				// Recorded before sending, so a failed send still counts for the fix filter in
				// sendGpsLocation.
				lastGpsUploadTime=(new Date()).getTime();
				MLog.i(TAG, report);
				udpGps.send(MCommon.StrToPascalStrByte(report));
				// Waits for a reply with a timeout argument of 5000; a null result skips reply
				// handling.
				byte[] result = udpGps.receive(5000);
				if(result != null){
					String ss = new String(result);
					if(ss.equals("OK")){
						lastGpsOkTime=(new Date()).getTime();
					}
					else{
						udpReceive(result);
					}
				}
				// Returns true once the send and wait finish without an exception, whatever the
				// reply; any exception gives false and leaves lastGpsTime unchanged.
				return true;
			} catch (Exception e) {
				// ok;
			}
		}
		return false;
	}
	
	/**
	 * Example: with DevKey DEV, "x DEV,INFO,2,abc#" becomes "DEV,INFO,2,abc#" and then
	 * "INFO,2,abc#", giving cmd_type INFO and passing "2,abc#" to procCmd_Info. Text without the
	 * key is dropped.
	 */
	private void udpReceive(byte[] data) {
		String s=new String(data);
		int ekey=s.indexOf(MapConfig.DevKey);
		if (ekey<0) { // 过滤掉非本机的请求信息
			return;
		}
		s=s.substring(ekey); // 非法数据处理
		s=s.substring(s.indexOf(",")+1); // ,分割cmd类型
		
		int pos=s.indexOf(",");
		if (pos<0) {
			return;
		}
		String cmd_type=s.substring(0, pos);
		if (cmd_type.length()==0) {
			return;
		}
		s=s.substring(pos+1);
		//// 根据不同类型的信息执行对应的操作
		// 通知类信息
		if (cmd_type.equals("INFO")) {
			procCmd_Info(s);
		}
	}
	
	/**
	 * Example: "2,abc#" gives state 2 and content "abc", since the last character is dropped; the
	 * content is Base64-decoded and read as UTF-16. Negative states, empty text and parse or
	 * decode errors show nothing.
	 */
	private void procCmd_Info(String data) {
		if (data==null)
			return;
		int pos=data.indexOf(",");
		if (pos<0)
			return;
		int state=-1;
		try {
			state=Integer.valueOf(data.substring(0, pos));
			String content=data.substring(pos+1, data.length()-1);
			if (state>=0 && content!=null) {
				byte[] Base64Bytes=Base64.decode(content);
				String notify=new String(Base64Bytes, "UTF-16");
				if (notify.length()==0)
					return;
				showNotifyMode(state, "来自服务中心的消息", notify);
			}
		} catch(Exception e) {
			// ok;
		}
	}
	
	/**
	 * Creates the manager and a single Notification on first use; later calls reuse them.
	 */
	private void initNotifyMode() {
		if (m_Notification==null) {
			m_NotificationManager = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			m_Notification = new Notification();
		}
	}
	
	/**
	 * Tapping the notification opens the app's launch activity; with id 0, each new message
	 * replaces the one shown before.
	 */
	public void showNotifyMode(int state, String m_Title, String m_Str) {
		initNotifyMode();
		// 定义Notification的各种属性
		Intent m_Intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent m_PendingIntent = PendingIntent.getActivity(this, 0, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
		m_Notification.icon = R.drawable.ic_launcher;
		// 显示在状态栏中的文字
		m_Notification.tickerText = m_Title;
		// 通知声音
		m_Notification.defaults = Notification.DEFAULT_SOUND;
		// 点击后立刻取消
		m_Notification.flags = Notification.FLAG_AUTO_CANCEL;
		m_Notification.setLatestEventInfo(this, m_Title, m_Str, m_PendingIntent);
		//id取0，便于canel对应
		m_NotificationManager.notify(0, m_Notification);
	}

	/**
	 * Created on first use by sendToGpsService.
	 */
	private YxdUdpClient udpGps=null;
	
	/**
	 * start and stop also start and stop GPS; while isRun is false the thread only sleeps 10 s per
	 * pass.
	 */
	public class ServiceBinder extends Binder implements ILocationService {

		@Override
		public void start() 
		{
			isRun=true;
			GPS.startGps(context, true);
			MLog.d(TAG, "开始工作.");
		}
		@Override
		public void stop() 
		{
			isRun=false;
			GPS.stopGps();
			MLog.d(TAG, "停止工作.");
		}
		@Override
		public boolean isRun()
		{
			return isRun;
		}
	}
	
}
