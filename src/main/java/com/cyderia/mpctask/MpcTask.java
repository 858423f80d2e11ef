/*
 * Wraps one shared MpcTaskManage behind static calls. Each request method fills a MpcTaskManage
 * exec object and posts it, and the result comes back through the caller's INotifyEvent. Init
 * creates the manager and a tick event registered with GetMsgService; each tick runs the
 * line-match query, runs DoTickRun while the screen is on, and resends saved user messages. Line
 * watching starts in StartMsgFilteQuery, whose match counts drive DoMsgFilteQueryEvent to fetch
 * new items per line into MpcMsgList objects and queue spoken alerts. Speech goes through a queue
 * guarded by TTSLock and is played one message at a time, with the player's end and error
 * callbacks pulling the next one.
 */
package com.cyderia.mpctask;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.gardario.tts.offline.basic.ITTSControl;
import cn.gardario.tts.offline.basic.TTSFactory;
import cn.gardario.tts.offline.basic.TTSPlayerListener;
import cn.gardario.tts.offline.common.USCError;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpc.MpClnt;
import com.cyderia.mpctask.MpcMsgHistory.UserNewMsgCarItem;
import com.cyderia.mpctask.MpcMsgHistory.UserNewMsgCargoItem;
import com.cyderia.mpctask.MpcMsgHistory.UserNewMsgItem;
import com.cyderia.mpctask.MpcTaskBase.MpcExecObj;
import com.cyderia.mpctask.MpcTaskManage.GetUsrInfoExecObj;
import com.cyderia.mpctask.MpcTaskManage.LoginExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteExExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteExMoreExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteExRefreshExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteMixExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteMixMoreExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteMixRefreshExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteMoreExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteQueryExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgFilteRefreshExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgGetExInfoExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgRadSearchExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgRadSearchMoreExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgRadSearchRefreshExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgSearchMoreExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgSearshExecObj;
import com.cyderia.mpctask.MpcTaskManage.MsgSearshRefreshExecObj;
import com.cyderia.mpctask.MpcTaskManage.UseSetPosExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrCarSetInfoExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrCarSetStateExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrMsgChgExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrNewMsgCarExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrNewMsgCargoExecObj;
import com.cyderia.mpctask.MpcTaskManage.UsrNewMsgExecObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import phb.cet.server.GetMsgService;
import phb.data.CargoLines;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CarData.LineItem;

public class MpcTask {

	/**
	 * Key passed to TTSFactory.createTTSControl each time InitTTS builds a player.
	 */
	final private static String TTSAPIKey = "YOUR_TTS_APP_KEY";

	/**
	 * Created once by Init and kept after Free, so a later Init reuses it and only swaps its
	 * context; methods that do not call Init dereference it directly and need Init to have run
	 * first.
	 */
	private static MpcTaskManage Task = null;
	/**
	 * Built once and handed to GetMsgService on every Init call.
	 */
	private static INotifyEvent TaskTickEvent = null;
	
	// 播放器设置
	private static ITTSControl TTSPlayer = null;
	/**
	 * Guards TTSMsgList and the player re-creation done inside DoTTSPlay and StopMsgFilteQuery.
	 */
	private static Object TTSLock = new Object();
	/**
	 * Set only by the listener's onPlayBegin and cleared on end, cancel, error or stop; DoTTSPlay
	 * refuses to start while it is true.
	 */
	private static Boolean TTSPlaying = false;
	/**
	 * Pending speech texts in arrival order; the head is removed as it is played.
	 */
	private static List<String> TTSMsgList = new LinkedList<String>();
	/**
	 * Time of the last onPlayBegin, used by onPlayEnd to spot playback that ended almost at once.
	 */
	private static long TTSPlayStart = 0;
	

	
	// 初始化
	public static void Init(Context context){
		// Under the shared lock, a second Init does not build a new manager but only points the
		// existing one at the new context.
		synchronized(Common.syncLock){
			if (Task == null)
				Task = new MpcTaskManage(context);
			else{
				Task.context = context;
			}
			if (TaskTickEvent == null)
				TaskTickEvent = newTaskTickEvent();
			// TTS播放设定
			InitTTS(context);
		}
		// 设置线程运用
		GetMsgService.addThreadTask(TaskTickEvent);	
	}
	
	/**
	 * Stops the manager but leaves Task set; releases the player so the next InitTTS creates a
	 * fresh one, and drops queued speech.
	 */
	public static void Free(){
		synchronized(Common.syncLock){
			if (Task != null){
				Task.stop();
			}
			if (TTSPlayer != null){
				TTSPlayer.stop();
				TTSPlayer.release();
				TTSPlayer = null;
			}
			if (TTSMsgList != null){
				TTSMsgList.clear();
			}
		}

	}
	
	/**
	 * The entry is saved only when a logged-in user with a non-empty name exists, because the
	 * history store is opened per user name.
	 */
	public static void addToMsgHistory(Context context, UserNewMsgItem item){
		if (item == null)
			return;
		String user = null;
		if (PtUser.User != null)
			user = PtUser.User.getUserName();
		if (TextUtils.isEmpty(user))
			return;
		MpcMsgHistory his = new MpcMsgHistory(context, user);
		// The stored time is overwritten with the current time, whatever the caller set.
		item.time = System.currentTimeMillis();
		his.add(item);
		// The history object is freed right after the single add, so each call opens and closes
		// its own store.
		his.free();
		
	}
	
	/**
	 * Prefers the logged-in user's context and falls back to the application context when there is
	 * no user or no user context.
	 */
	private static Context getContext(){
		if (PtUser.User != null && PtUser.User.context != null)
			return PtUser.User.context;
		else
			return MCommon.getApplicationContext();
	}
	
	/**
	 * Does nothing before the first Init.
	 */
	public static void ClearTasks(){
		if (Task != null)
			Task.clear();
	}
	
	// 是否需要进行登录操作
	public static boolean isNeedLogin(){
		// True before the first Init, otherwise the manager's static flag decides.
		return Task == null || MpcTaskManage.isNeedLogin;
	}
	
	/**
	 * Builds the player only when none exists. This lets onPlayEnd null it out to force a rebuild
	 * on the next playback attempt.
	 */
	public static void InitTTS(Context context){
		if (TTSPlayer == null){
			try {
				// The player is assigned before the listener and init run, so if either throws,
				// the field keeps a player that was not fully set up.
				TTSPlayer = TTSFactory.createTTSControl(context, TTSAPIKey);
				TTSPlayer.setTTSListener(new TTSPlayerListener(){

					@Override
					public void onBuffer() {
					}

					@Override
					public void onPlayBegin() {
						// Start time and flag let DoTTSPlay hold back further messages until this
						// one ends.
						TTSPlayStart = System.currentTimeMillis();
						TTSPlaying= true;
					}

					@Override
					public void onPlayEnd() {
						TTSPlaying = false;
						// Playback shorter than 100 ms counts as a failure. For example, begin at
						// t and end at t+40 ms releases the player; the following doPlay then
						// builds a new one through InitTTS.
						if ((System.currentTimeMillis() - TTSPlayStart) < 100){
							MLog.e("MpcTask", "TTSPlayer 播放失败. ");
							// 播放时间过短视为播放失败, 下次播放时重新创建播放器
							if (TTSPlayer != null)
								TTSPlayer.release();
							TTSPlayer = null;
						}
						// Moves on to the next queued message, so the queue drains one message per
						// playback.
						doPlay();
					}

					@Override
					public void onCancel() {
						// Unlike end and error, a cancel does not pull the next message;
						// StopMsgFilteQuery clears the queue as it stops the player.
						TTSPlaying = false;
					}

					@Override
					public void onError(USCError error) {
						MLog.e("TTS Player", error.toString());
						TTSPlaying = false;
						// After an error the next queued message is still attempted, so one bad
						// message does not stall the queue.
						doPlay();
					}

					@Override
					public void onInitFinish() {
					}
					
					// Routes through SyncDoTTSPlay, which rebuilds the player if needed and runs
					// DoTTSPlay via PtExecBase.Synchronize rather than calling it directly from
					// the listener.
					private void doPlay(){
						MpcTask.SyncDoTTSPlay(MpcTask.getContext());
					}
					
				});
				// Errors here are only logged; the player field may stay null, and the next
				// InitTTS call tries again.
				TTSPlayer.init();
			} catch (Exception e) {
				// 初始化出错
				MLog.e("MpcTask", "InitTTS. " + e.getMessage());
				if (context != null)
					MLog.e("MpcTask", context.toString());
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Single reusable exec object that SyncDoTTSPlay hands to PtExecBase.Synchronize, created on
	 * first use.
	 */
	private static PlayExecObj onPlay = null;
	/**
	 * Exec wrapper whose Execute plays the next queued message.
	 */
	private static class PlayExecObj extends YxdExecuteObj{

		@Override
		protected void Execute() {
			DoTTSPlay();
			
		}
		
	}
	
	/**
	 * Makes sure a player exists first, since onPlayEnd may have just released it.
	 */
	private static void SyncDoTTSPlay(Context context){
		InitTTS(context);
		if (onPlay == null)
			onPlay = new PlayExecObj();
		// The third argument 1 is passed straight to PtExecBase.Synchronize.
		PtExecBase.Synchronize(context, onPlay, 1);
	}
	
	// 执行语音播放
	private static void DoTTSPlay(){
		// While a message is playing nothing new starts; the listener's end or error callback
		// calls back in once the flag clears.
		if (TTSPlaying)
			return;
		if (TTSMsgList != null){
			String msg = null;
			// Player creation and taking the head of the queue happen under one lock, so a
			// concurrent TTSPlay or StopMsgFilteQuery sees a consistent list.
			synchronized(TTSLock){
				if (PtUser.User != null && PtUser.User.context != null)
					InitTTS(PtUser.User.context);
				else
					InitTTS(MCommon.getApplicationContext());
				// With an empty queue msg stays null and nothing is played.
				if (TTSMsgList.size() > 0){
					msg = TTSMsgList.get(0);
					TTSMsgList.remove(0);
				}
			}
			// play runs outside the lock, and its exceptions are printed and dropped; the message
			// has already left the queue, so it is not retried.
			if (msg != null){
				try{
					TTSPlayer.play(msg);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	// 加入播放队列, 并且准备播放
	public static void TTSPlay(String value){
		// Empty or null text is ignored.
		if (TTSMsgList == null)
			return;
		if (TextUtils.isEmpty(value))
			return;
		// A text that is already waiting in the queue is not added again. Only pending entries are
		// compared, so a text that is currently playing can be queued once more.
		synchronized(TTSLock){
			boolean isExist = false;
			for(int i = 0; i < TTSMsgList.size(); i++){
				if (value.equals(TTSMsgList.get(i))){
					isExist = true;
					break;
				}
			}
			if (isExist == false){
				TTSMsgList.add(value);
			}
		}
		// Tries to start at once; if something is playing, the call returns and the listener picks
		// the message up later.
		DoTTSPlay();
	}
	
	// 线程执行体
	private static INotifyEvent newTaskTickEvent(){
		// Tick body: a Context sender replaces the manager's context before any work, so later
		// steps use the caller's current context.
		return new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				if (Task != null){
					if (sender != null){
						if (sender instanceof Context)
							Task.context = (Context)sender;
					}
					// The line-match query runs on every tick, while DoTickRun runs only when the
					// screen is on.
					Task.DoMsgFilteQuery();
					if (MCommon.isScreenOn(Task.context))
						Task.DoTickRun();
					// Resending is checked on every tick but throttled inside to once per 10
					// seconds.
					DoRePutUsrMsg();	
				}
			}
		};
	}
	
	/**
	 * Time of the last resend pass; 0 makes the first tick run a pass.
	 */
	private static long lastDoRePutUsrMsg = 0;
	private static void DoRePutUsrMsg(){
		// Runs at most once per 10 000 ms; the stamp is updated before any work, so an exception
		// still waits a full interval before the next pass.
		if (System.currentTimeMillis() - lastDoRePutUsrMsg >= 10 * 1000){
			lastDoRePutUsrMsg = System.currentTimeMillis();
			// When the pause-on-offline setting is on and there is no network, resending is
			// skipped until the next pass.
			if (PtConfig.Config.ydt_MsgPaueRePost && !MCommon.existNetConnect(getContext())){
				MLog.d("RePutUsrMsg", "网络已经断开，暂停自动重发");
			}else if (PtUser.User != null){
				MpcMsgHistory data = new MpcMsgHistory(getContext(), PtUser.User.getUserName());
				try
				{
					// Loads the messages that still have resends left for the current user; the
					// store is freed in finally.
					data.queryReSend();
					long v = System.currentTimeMillis();
					int max = data.size();
					for(int i = 0; i < max; i++){
						UserNewMsgItem item = data.get(i);
						// Each message gets re_c resends spread evenly over re_t seconds. Example:
						// re_t 600, re_c 3, re_time T gives the next send at T + 200 000 ms, and a
						// message older than 600 s past re_time is skipped.
						long t = item.re_time + item.re_t * 1000 / item.re_c;
						boolean expired = v - item.re_time > item.re_t * 1000;
						if (v < t || expired)
							continue;
						// Uses up one slice of the window. Continuing the example: re_t 600
						// becomes 400 and re_c becomes 2, so the next send is again 200 s later.
						item.re_t -= item.re_t/ item.re_c;
						item.re_c--;
						item.re_time = v;
						// The reduced counters and new timestamp are stored before the repost, so
						// a failed post still counts as one attempt.
						data.updateReSend(item);
						MLog.d("RePutUsrMsg", String.format("重发消息: %s", item.msg));
						// Passes no callback, so the result of an automatic resend is not reported
						// to anyone.
						UsrNewMsgRePut(item, null);						
					}
				}catch(Exception e){
				}finally{
					data.free();
				}
			}
		}		
	}

	
	// 当前地点的匹配方式
	public static int getUserLocMatch(){
		// The three location getters read the manager directly and need Init to have run first.
		return Task.getUserLocMatch();
	}
	
	
	// 当前登录的地点位置编号
	public static int getUserLocID(){
		return Task.getUserLocID();
	}
	
	// 当前登录的地点位置名称
	public static String getUserLocName(){
		return Task.getUserLocName();
	}
	
	/**
	 * Unlike the location getters, returns null before Init.
	 */
	public static String getSvr(){
		return Task == null ? null : Task.getSvr();
	}
	
	// 用户登录
	public static void UseLogin(Context context, String svr, String name, String pw, int mnc_sid, int lac_nid, int cid_bid, double x_lng, double y_lat, int src, int type, INotifyEvent callback){
		// Stored in a static of the manager, so the server choice also applies to requests posted
		// after this login.
		MpcTaskManage.customSvr = svr;
		LoginExecObj obj = new LoginExecObj();
		obj.context = context;
		obj.name = name;
		obj.pw = pw;
		obj.mnc_sid = mnc_sid;
		obj.lac_nid = lac_nid;
		obj.cid_bid = cid_bid;
		obj.x_lng = x_lng;
		obj.y_lat = y_lat;
		// The exec object gets the fixed values 11 and 2 for src and type.
		obj.src = 11;
		obj.type = 2;
		obj.callback = callback;
		// Posting is asynchronous; the outcome reaches the caller only through callback.
		Task.post(obj);
	}
	
	// 用户位置设置
	public static void UseSetPos(Context context, int mnc_sid, int lac_nid, int cid_bid, double x_lng, double y_lat, int src, int type){
		UseSetPosExecObj obj = new UseSetPosExecObj();
		obj.context = context;
		obj.mnc_sid = mnc_sid;
		obj.lac_nid = lac_nid;
		obj.cid_bid = cid_bid;
		obj.x_lng = x_lng;
		obj.y_lat = y_lat;
		obj.src = 11;
		obj.type = 2;
		Task.post(obj);
	}
	
	// 用户车辆信息设置
	public static void UseCarSetInfo(String no, double len, double L, double W, double H, double load, String name, INotifyEvent callback){
		UsrCarSetInfoExecObj obj = new UsrCarSetInfoExecObj();
		obj.no = no;
		// The double dimensions are narrowed to float for the request.
		obj.len = (float)len;
		obj.L = (float)L;
		obj.W = (float)W;
		obj.H = (float)H;
		obj.load = (float)load;
		obj.name = name;
		obj.callback = callback;
		Task.post(obj);		
	}
	
	
	// 用户车辆动态设置
	public static void UseCarSetState(int idle, int[] expdir, String mobile, INotifyEvent callback){
		UsrCarSetStateExecObj obj = new UsrCarSetStateExecObj();
		obj.idle = idle;
		obj.expdir = expdir;
		obj.mobile = mobile;
		obj.callback = callback;
		Task.post(obj);		
	}
	
	/**
	 * Reads the manager's flag; false before Init.
	 */
	public static boolean isMsgFilteQueryStart(){
		return Task == null ? false : Task.isMsgFilteQueryStart;
	}
	
	
	/**
	 * Last list identity seen from the match query; a change resets every matching line's
	 * counters.
	 */
	private static long MsgFilteListident = 0;
	/**
	 * Watched lines, indexed in the same order as the from/to pairs sent in StartMsgFilteQuery and
	 * the server's fromtomatch array.
	 */
	private static List<LineItem> MsgFilteLines = null;
	/**
	 * Per-line message lists keyed by "from-to", so two watched lines with the same endpoints
	 * share one entry.
	 */
	private static Map<String, MpcMsgList> MsgFilteData = null;
	
	// 启动查询
	public static void StartMsgFilteQuery(Context context, List<LineItem> Lines, INotifyEvent callback){
		// Replaces the watched lines and empties the per-line lists before the new query starts.
		Init(context);
		MsgFilteLines = Lines;
		if (MsgFilteData == null)
			MsgFilteData = new HashMap<String, MpcMsgList>();
		else
			MsgFilteData.clear();
		// A null or empty line list stops watching instead of starting an empty query.
		if (Lines == null || Lines.size() == 0){
			StopMsgFilteQuery();
		}else{
			
			// Pairs are flattened as from0,to0,from1,to1…; for example, two lines give an array of
			// 4 encoded ids.
			int[] from_to = new int[Lines.size() * 2];
			int i, j;
			LineItem item;
			j = 0;
			for(i = 0; i < Lines.size(); i++){
				item = Lines.get(i);
				from_to[j] = CityData.getEncodeID(item.from);
				from_to[j+1] = CityData.getEncodeID(item.to);
				j+= 2;
				MpcMsgList Data = new MpcMsgList();
				Data.line = item;
				MsgFilteData.put(item.from + "-" + item.to, Data);
			}
			
			// The wrapper event processes each match result before passing it on to callback.
			Task.startMsgFilteQuery(from_to, new DoStartMsgFilteQueryEvent(callback));				
		}
	}
	
	// 停止查询
	public static void StopMsgFilteQuery(){
		// Stopping also drops pending speech and stops playback, so no alert from the old lines is
		// spoken afterwards.
		Task.stopMsgFilteQuery();	
		synchronized(TTSLock){
			if (TTSMsgList != null)
				TTSMsgList.clear();
			if (TTSPlayer != null){
				TTSPlayer.stop();
				TTSPlaying = false;
			}
		}
	}
	
	// 获取时间的历史样式
	public static String getTimeView(long time){
		// A time of 0 gives an empty string.
		if (time == 0)
			return "";
		// Today shows only hour and minute, this year adds month and day, and older times show
		// only the date.
		if (DateHelper.cmpTimeDay(time, System.currentTimeMillis()))
			return DateFormat.format("kk:mm", time).toString();
		else if (DateHelper.cmpTimeYear(time, System.currentTimeMillis()))
			return DateFormat.format("M-d kk:mm", time).toString();
		else
			return DateFormat.format("yyyy-M-d", time).toString();
	}
	
	/**
	 * Returns the vehicle-source label for 1 and the cargo-source label for any other value.
	 */
	private static String getCatStr(int cat){
		return cat == 1 ? "车源" : "货源";
	}
	
	// 查询结果
	private static void DoMsgFilteQueryEvent(MsgFilteQueryExecObj obj, final INotifyEvent outCallback){
		// Results arriving after the lines were cleared, or without a result body, are ignored.
		if (obj == null || obj.result == null || MsgFilteLines == null)
			return; 
		long ident = obj.result.getLongValue("listident");
		JSONArray match;
		int i;
		LineItem item;
		// A new list identity means the server counters restarted, so lines of this category, or
		// of category 0 (any), reset their tags to 0 and all counts count as new again.
		if (ident != MsgFilteListident){
			MsgFilteListident = ident;
			for(i = 0; i < MsgFilteLines.size(); i++){
				item = MsgFilteLines.get(i);
				if (item.cat == obj.cat || item.cat == 0){
					item.lasttag = 0;
					item.tag = 0;
					item.lasttts = 0;
				}
			}
		}
		// fromtomatch holds one count per watched line in the order of MsgFilteLines; the loop
		// stops at the shorter of the two.
		match = obj.result.getJSONArray("fromtomatch");
		if (match != null){
			for(i = 0; i < MsgFilteLines.size() && i < match.size(); i++){
				item = MsgFilteLines.get(i);
				if (item.cat == obj.cat || item.cat == 0){
					item.tag = match.getIntValue(i);
					// A line triggers only when it is not muted, has both endpoints set, and its
					// count has risen above the value last handled. For example, lasttts 5 and tag
					// 7 trigger a fetch; tag 5 does not.
					if (item.mute == false && item.tag > item.lasttts && item.from > 0 && item.to > 0){
						// With the global mute on, no fetch is made, but lasttts still advances
						// below, so those counts will not trigger later.
						if (CargoLines.isAllMute == false){
							MpcMsgList Data = MsgFilteData.get(item.from + "-" + item.to);
							if (Data == null){
								Data = new MpcMsgList();
								Data.line = item;							
								MsgFilteData.put(item.from + "-" + item.to, Data);
							}

							// 查询
							final LineItem item1 = item;
							// The first fetch for a line runs a full query. Once
							// loadFromJsonWithoutRepeat has stored a session, later triggers only
							// refresh that session.
							if (Data.session == null){
								INotifyEvent callback = new INotifyEvent(){
									
									@Override
									public void exec(Object sender) {
										if (sender != null){
											MpcExecObj obj = (MpcExecObj)sender;
											if (obj.isOK()){
												MpcMsgList Data = MsgFilteData.get(item1.from + "-" + item1.to);
												// Appends without duplicates; only items whose
												// content is not already listed count as new. The
												// line is then flagged, the outer callback is
												// notified with null, and an alert naming the two
												// cities and the category is queued.
												int newCount = Data.loadFromJsonWithoutRepeat(obj.result, false);
												if (newCount > 0){
													item1.hasNewMessage = true;
													outCallback.exec(null);
													TTSPlay(String.format("%s到%s有新的%s信息.", CityManage.getName(item1.from), CityManage.getName(item1.to), getCatStr(item1.cat)));
												}
											}
										}
										
									}
									
								};
								MsgFilteExecObj msgFilteExecObj = new MsgFilteExecObj();
								msgFilteExecObj.cat = item.cat;
								msgFilteExecObj.from = item.from;
								msgFilteExecObj.to = item.to;
								// A blank key filters only by category and endpoints.
								msgFilteExecObj.key = "";
								msgFilteExecObj.callback = callback;
								Task.post(msgFilteExecObj);
								
								
							}else{
								INotifyEvent callback = new INotifyEvent(){
									
									@Override
									public void exec(Object sender) {
										if (sender != null){
											MpcExecObj obj = (MpcExecObj)sender;
											if (obj.isOK()){
												MpcMsgList Data = MsgFilteData.get(item1.from + "-" + item1.to);
												// Refresh results are treated as newer items and
												// prepended.
												int newCount = Data.loadFromJsonWithoutRepeat(obj.result, true);
												if (newCount > 0){
													item1.hasNewMessage = true;
													outCallback.exec(null);
													TTSPlay(String.format("%s到%s有新的%s信息.", CityManage.getName(item1.from), CityManage.getName(item1.to), getCatStr(item1.cat)));
												}
											}
										}
										
									}
									
								};
								final MsgFilteRefreshExecObj msgFilteRefreshExecObj = new MsgFilteRefreshExecObj();
								msgFilteRefreshExecObj.session = Data.session;
								msgFilteRefreshExecObj.callback = callback;
								Task.post(msgFilteRefreshExecObj);
							}
						
						}
						// Marks this count as handled whether or not a fetch was posted, so the
						// same tag does not trigger twice.
						item.lasttts = item.tag;
					}
				}
			}
		}

	}
	
	
	/**
	 * Event wrapper around a match-query result: it runs DoMsgFilteQueryEvent, then forwards the
	 * same sender to the caller's callback.
	 */
	protected static class DoStartMsgFilteQueryEvent implements INotifyEvent{

		public INotifyEvent callback;
		
		public DoStartMsgFilteQueryEvent(INotifyEvent callback){
			this.callback = callback;
		}
		
		@Override
		public void exec(Object sender) {
			if (sender != null){
				MsgFilteQueryExecObj obj = (MsgFilteQueryExecObj)sender;
				MpcTask.DoMsgFilteQueryEvent(obj, callback);
				// With the screen off, the client connection is closed after each result is
				// processed.
				if (!MCommon.isScreenOn(obj.context)){
					MpClnt.Disconnect();
				}
			}
			// Called even with a null sender, in addition to any null-sender calls made from
			// inside DoMsgFilteQueryEvent when new items arrive.
			if (callback != null)
				callback.exec(sender);
		}
		
	}
	
	// 匹配
	// cat:  信息类别, 1为车源
	// from: 出发地
	// to：目的地
	// key: 搜索关键字
	public static void MsgFilte(Context context, int cat, int from, int to, String key, INotifyEvent callback){
		// Each query and refresh entry first calls Init, so it can be the first call made; the
		// More variants do not, and need Init to have run already.
		Init(context);
		MsgFilteExecObj obj = new MsgFilteExecObj();
		obj.cat = cat;
		obj.from = from;
		obj.to = to;
		obj.key = key;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 刷新
	public static void MsgFilteRefresh(Context context, String session, INotifyEvent callback){
		Init(context);
		MsgFilteRefreshExecObj obj = new MsgFilteRefreshExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 加载更多
	public static void MsgFilteMore(String session, INotifyEvent callback){
		// With an empty session and a callback, the callback gets null at once and nothing is
		// posted; the same check guards each More method.
		if ((session == null || session.length() == 0) && callback != null){
			callback.exec(null);
			return;
		}
		MsgFilteMoreExecObj obj = new MsgFilteMoreExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	
	// 混合查询
	public static void MsgFilteMix(Context context, int cat, int[] from_to, String key, INotifyEvent callback){
		Init(context);
		MsgFilteMixExecObj obj = new MsgFilteMixExecObj();
		obj.cat = cat;
		obj.from_to = from_to;
		obj.key = key;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 混合查询刷新
	public static void MsgFilteMixRefresh(Context context, String session, INotifyEvent callback){
		Init(context);
		MsgFilteMixRefreshExecObj obj = new MsgFilteMixRefreshExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 混合查询更多
	public static void MsgFilteMixMore(String session, INotifyEvent callback){
		if ((session == null || session.length() == 0) && callback != null){
			callback.exec(null);
			return;
		}
		MsgFilteMixMoreExecObj obj = new MsgFilteMixMoreExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	
	// 扩展匹配
	public static void MsgFilteEx(Context context, int cat, int[] from, int[] to, String key, INotifyEvent callback){
		// Defaults needEncode to true.
		MsgFilteEx(context, cat, from, to, key, true, callback);			
	}
	
	// 扩展匹配
	public static void MsgFilteEx(Context context, int cat, int[] from, int[] to, String key, boolean needEncode, INotifyEvent callback){
		Init(context);
		MsgFilteExExecObj obj = new MsgFilteExExecObj();
		obj.cat = cat;
		obj.from = from;
		obj.to = to;
		obj.key = key;
		obj.needEncode = needEncode;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 扩展刷新
	public static void MsgFilteExRefresh(Context context, String session, INotifyEvent callback){
		Init(context);
		MsgFilteExRefreshExecObj obj = new MsgFilteExRefreshExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 扩展加载更多
	public static void MsgFilteExMore(String session, INotifyEvent callback){
		if ((session == null || session.length() == 0) && callback != null){
			callback.exec(null);
			return;
		}
		MsgFilteExMoreExecObj obj = new MsgFilteExMoreExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 搜索
	public static void MsgRadSearch(Context context, int cat, int site, int rad, int[] to, String to_key, String key, int exact_to, int exact_from, boolean isSiteId, INotifyEvent callback){
		Init(context);
		MsgRadSearchExecObj obj = new MsgRadSearchExecObj();
		obj.cat = cat;
		obj.site = site;
		obj.rad = rad;
		obj.to = to;
		obj.to_key = to_key;
		obj.key = key;
		obj.exact_to = exact_to;
		obj.exact_from = exact_from;
		obj.isSiteId = isSiteId;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 刷新检索
	public static void MsgRadSearchRefresh(Context context, String session, INotifyEvent callback){
		Init(context);
		MsgRadSearchRefreshExecObj obj = new MsgRadSearchRefreshExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 搜索更多
	public static void MsgRadSearchMore(String session, INotifyEvent callback){
		if ((session == null || session.length() == 0) && callback != null){
			callback.exec(null);
			return;
		}
		MsgRadSearchMoreExecObj obj = new MsgRadSearchMoreExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	/**
	 * One message as parsed from the server; put, from and to hold decoded city ids.
	 */
	public static class MpcMsgItem{
		public long id; 
		public long time; 
		public int put; 
		public int cat; 
		public int from; 
		public int to; 
		public String content; 
		 public boolean vc;
		 public String user;
		 public String tel; 
		 public String ident;
		 public int state;
		 
		 public void loadFromJson(JSONObject value){
			 loadFromJson(value, false);
		 }
		 
		 /**
		  * With justExInfo, only tel, user and state are updated, and only when success is 1;
		  * otherwise the full record is loaded and those contact fields are left untouched.
		  */
		 public void loadFromJson(JSONObject value, boolean justExInfo){		
			if (justExInfo){
				if (value.getIntValue("success") == 1){
					tel = value.getString("tel");
					user = value.getString("user");
					state = value.getIntValue("state");
				}
			}else{
				id = value.getLongValue("id");																
				try{
					// A missing or unparsable time becomes 0, which getTimeView shows as an empty
					// string.
					Date date = value.getDate("time");
					if (date != null)
						time = date.getTime();
					else
						time = 0;
				}catch(Exception ex1){
					time = 0;
				}
				// City ids arrive encoded and are decoded here, the reverse of the encoding used
				// in StartMsgFilteQuery.
				put = CityData.getDecodeID(value.getIntValue("put"));							
				cat = value.getIntValue("cat");
				from = CityData.getDecodeID(value.getIntValue("from"));			
				to = CityData.getDecodeID(value.getIntValue("to"));
				content = value.getString("content");
				state = value.getIntValue("state");
				// vc is true only when usridchecked is exactly 1.
				vc = value.getIntValue("usridchecked") == 1;				
			}
		 }
		 
		 public String getTimeView(){
			 return MpcTask.getTimeView(this.time);
		 }

	}
	
	/**
	 * Paged result of one query session: count is the server total and match the number matched so
	 * far, and items holds what has been loaded.
	 */
	public static class MpcMsgList{
		public long listident;
		public int count;
		public int match;
		public String session;
		public List<MpcMsgItem> items;
		public LineItem line = null;
		/**
		 * More can be fetched while the total exceeds the matched count.
		 */
		public boolean isMore(){
			return count > match;
		}
		
		public int size(){
			return items == null ? 0 : items.size();
		}
		
		/**
		 * Estimates the full list size from the loaded share. For example, 20 items, count 100 and
		 * match 40 give 20 + 20*60/40 = 50; match 0 with a different count returns count.
		 */
		public long getCount(){
			if (items == null)
				return 0;
			int mc = items.size();
			return count == match ? mc : match > 0 ? mc + mc * ((long)(count - match)) / match : count;
		}
		
		public MpcMsgItem get(int position){
			return items.get(position);
		}
		
		// isNew 指示是否为新的消息
		public int loadFromJson(JSONObject value, boolean isNew){
			// A null value changes nothing and returns 0.
			if (value != null){
				session = value.getString("session");
				long ident = value.getLongValue("listident");
				// A different list identity means a new server list, so the old items are dropped
				// before the new ones are added.
				if (listident != ident){
					listident = ident;
					if (items != null)
						items.clear();
				}
				count = value.getIntValue("count");
				match = value.getIntValue("match");
				JSONArray ja = value.getJSONArray("items");
				if (ja != null){
					if (items == null)
						items = new ArrayList<MpcMsgItem>();
					MpcMsgItem item;
					if (isNew){
						// Walking backwards and inserting each item at 0 keeps the server order at
						// the front: [a,b,c] ends up as a,b,c followed by the old items.
						for(int k = ja.size() - 1; k >=0; k--){
							item = new MpcMsgItem();
							item.loadFromJson(ja.getJSONObject(k));
							items.add(0, item);
						}
					}else
						for(int k = 0; k < ja.size(); k++){
							item = new MpcMsgItem();
							item.loadFromJson(ja.getJSONObject(k));
							items.add(item);
						}
					// Marks the line's current count as seen, so DoMsgFilteQueryEvent does not
					// fetch again for the same tag.
					if (line != null){
						line.lasttag = line.tag;
						line.lasttts = line.tag;
					}
					// Returns how many items came in the response, not how many items the list
					// holds.
					return ja.size();
				}
			}
			return 0;
		}
		
		/**
		 * 添加不重复的消息, 返回新增的条数
		 */
		public int loadFromJsonWithoutRepeat(JSONObject value, boolean isNew){
			if (value != null){
				session = value.getString("session");
				long ident = value.getLongValue("listident");
				if (listident != ident){
					listident = ident;
					if (items != null)
						items.clear();
				}
				count = value.getIntValue("count");
				match = value.getIntValue("match");
				JSONArray ja = value.getJSONArray("items");
				if (ja != null){
					if (items == null)
						items = new ArrayList<MpcMsgItem>();
					// The size is taken after any identity reset, so the return value counts only
					// items added by this call.
					int size = items.size();
					MpcMsgItem item;
					if (isNew){
						for(int k = ja.size() - 1; k >=0; k--){
							item = new MpcMsgItem();
							item.loadFromJson(ja.getJSONObject(k));
							boolean isRepeat = false;
							// Duplicates are found by equal content, compared against everything
							// already listed, including items added earlier in this same call.
							for (MpcMsgItem tempItem : items) {
								if (tempItem.content.equals(item.content)) {
									isRepeat = true;
								}
							}
							if (!isRepeat) {
								items.add(0, item);
							}
						}
					}else{
						for(int k = 0; k < ja.size(); k++){
							item = new MpcMsgItem();
							item.loadFromJson(ja.getJSONObject(k));
							boolean isRepeat = false;
							for (MpcMsgItem tempItem : items) {
								if (tempItem.content.equals(item.content)) {
									isRepeat = true;
								}
							}
							if (!isRepeat) {
								items.add(item);
							}
						}
					}
					if (line != null){
						line.lasttag = line.tag;
						line.lasttts = line.tag;
					}
					// Example: 10 items before the call, a response with 4 items of which 1
					// repeats an existing content gives 13 items, so 3 is returned.
					return items.size() - size;
				}
			}
			return 0;
		}
		
	
		
		/**
		 * Resets paging and identity, so the next load treats any listident as new; the line link
		 * is kept.
		 */
		public void clear(){
			if (items != null)
				items.clear();
			count = 0;
			match = 0;
			listident = 0;
			session = null;
		}

	}
	
	
	// 获取用户信息
	public static void GetUsrInfo(String name, INotifyEvent callback){
		// An empty name posts nothing, and the callback is not called.
		if (TextUtils.isEmpty(name) == false){
			GetUsrInfoExecObj obj = new GetUsrInfoExecObj();
			obj.name = name;
			obj.callback = callback;
			Task.post(obj);
		}
	}
	

	// 获取详细信息
	public static void MsgGetExInfo(MpcMsgItem item, INotifyEvent callback){
		// A null item posts nothing, and the callback is not called.
		if (item != null){
			MsgGetExInfoExecObj obj = new MsgGetExInfoExecObj();
			obj.callback = callback;
			obj.item = item;
			Task.post(obj);
		}
	}
	
	// 搜索消息
	// cat: 信息类别
	public static void MsgSearsh(Context context, int cat, int site, String key, INotifyEvent callback){
		Init(context);			
		MsgSearshExecObj obj = new MsgSearshExecObj();
		obj.cat = cat;
		obj.site = site;
		obj.key = key;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 刷新
	public static void MsgSearshRefresh(Context context, String session, INotifyEvent callback){
		Init(context);
		MsgSearshRefreshExecObj obj = new MsgSearshRefreshExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}
	
	// 加载更多
	public static void MsgSearshMore(String session, INotifyEvent callback){
		if ((session == null || session.length() == 0) && callback != null){
			callback.exec(null);
			return;
		}
		MsgSearchMoreExecObj obj = new MsgSearchMoreExecObj();
		obj.session = session;
		obj.callback = callback;
		Task.post(obj);
	}

	
	// 重新发送
	// params: 需要重发的消息
	// callback: 重发的回调函数
	public static void UsrNewMsgRePut(UserNewMsgItem params, INotifyEvent callback){
		if (params != null){
			UsrNewMsgExecObj obj;
			// Only the exact class UserNewMsgCarItem is sent as a vehicle post; every other item
			// goes out as cargo.
			if (params.getClass() == UserNewMsgCarItem.class)
				obj = new UsrNewMsgCarExecObj();
			else
				obj = new UsrNewMsgCargoExecObj();
			obj.params = params;
			// An id of 0 marks a message never stored on the server, so it is sent as a first
			// post.
			if (params.id == 0)
				obj.avFirst = 1;
			else
				obj.avFirst = 0;
			obj.callback = callback;
			Task.post(obj);		
		}
	}
	
	// 用户发布车源
	// src: 如果为重发车源信息，则提供原车源信息
	// avPut: 发布地点
	// avFrom: 出发地
	// avTo[]：目的地列表
	// avHaveXXXX：车源描述
	// avComment：车源描述
	// avTel：联系电话
	// re_t 重发时长(秒)
	// re_c 重发次数
	public static void UsrNewMsgCar(UserNewMsgItem src, int avPut, int avFrom, int[] avTo, float avHaveLen, float avHaveL, float avHaveW, float avHaveH,
			float avHaveLoad, String avHaveName, int avHaveNum, String avNeedName, float avNeedNum, float avNeedNumTo, String avNeedUnit, String avComment, String avTel, int re_t, int re_c, INotifyEvent callback){
		UsrNewMsgCarExecObj obj = new UsrNewMsgCarExecObj();
		UserNewMsgCarItem item;
		// A source item of type 1 is reused and overwritten in place, keeping its id; anything
		// else starts a new item sent as a first post.
		if (src != null && src.getType() == 1){
			item = (UserNewMsgCarItem)src;
			if (item.id == 0)
				obj.avFirst = 1;
			else
				obj.avFirst = 0;
		}else{
			item = new UserNewMsgCarItem();
			obj.avFirst = 1;
		}
		item.avPut = avPut;
		item.avFrom = avFrom;
		item.avTo = avTo;
		item.avHaveLen = avHaveLen;
		item.avHaveL = avHaveL;
		item.avHaveW = avHaveW;
		item.avHaveH = avHaveH;
		item.avHaveLoad = avHaveLoad;
		item.avHaveName = avHaveName;
		item.avHaveNum = avHaveNum;
		
		item.avNeedName = avNeedName;
		item.avNeedNum = avNeedNum;
		item.avNeedNumTo = avNeedNumTo;
		item.avNeedUnit = avNeedUnit;
		item.avComment = avComment;
		item.avTel = avTel;
		// 重发时长(秒)
		item.re_t = re_t;
		// 重发次数
		item.re_c = re_c;
		// Starts the resend window that DoRePutUsrMsg measures re_t against.
		item.re_time = System.currentTimeMillis();
		obj.callback = callback;
		obj.params = item;
		Task.post(obj);
	}


	// 用户发布车源
	// item： 他的内容必须与UserNewMsgCarItem所对应
	public static void UsrNewMsgCar(UserNewMsgItem item, int re_t, int re_c, INotifyEvent callback){
		if (item != null){
			UsrNewMsgCarExecObj obj = new UsrNewMsgCarExecObj();
			// Always sent as a first post, whatever the item's id; the item's type is not checked.
			obj.avFirst = 1;
			item.re_t = re_t;
			item.re_c = re_c;
			item.re_time = System.currentTimeMillis();
			obj.callback = callback;
			obj.params = item;
			Task.post(obj);			
		}
	}
	
	// 用户发布货源
	// src: 如果为重发货源信息，则提供原货源信息
	// avPut: 发布地点
	// avFrom: 出发地
	// avTo: 目的地
	// avHaveXXXX：货源描述
	// avComment：货源描述
	// avTel：联系电话
	// re_t 重发时长(秒)
	// re_c 重发次数
	public static void UsrNewMsgCargo(UserNewMsgItem src, int avPut, int avFrom, int avTo, 
			String avFromEx, String avToEx, 
			String avHaveName, float avHaveNum, float avHaveNumTo, String avHaveUnit, float avPrice, String avPriceUnit, float avNeedLen, float avNeedLenTo,
			float avNeedLoad, float avNeedLoadTo, String avNeedName, int avNeedNum,
			String avComment, String avTel, int re_t, int re_c, INotifyEvent callback){
		UsrNewMsgCargoExecObj obj = new UsrNewMsgCargoExecObj();
		UserNewMsgCargoItem item;
		// Mirrors the vehicle version, reusing the source only when its type is 2.
		if (src != null && src.getType() == 2){
			item = (UserNewMsgCargoItem)src;
			if (item.id == 0)
				obj.avFirst = 1;
			else
				obj.avFirst = 0;
		}else{
			item = new UserNewMsgCargoItem();
			obj.avFirst = 1;
		}
		item.avPut = avPut;
		item.avFrom = avFrom;
		item.avTo = avTo;
		item.avFromEx = avFromEx;
		item.avToEx = avToEx;
		item.avHaveName = avHaveName;
		item.avHaveNum = avHaveNum;
		item.avHaveNumTo = avHaveNumTo;
		item.avHaveUnit = avHaveUnit;
		item.avPrice = avPrice;
		item.avPriceUnit = avPriceUnit;
		
		item.avNeedLen = avNeedLen;
		item.avNeedLenTo = avNeedLenTo;
		item.avNeedLoad = avNeedLoad;
		item.avNeedLoadTo = avNeedLoadTo;
		item.avNeedName = avNeedName;
		item.avNeedNum = avNeedNum;
		item.avComment = avComment;
		item.avTel = avTel;
		// 重发时长(秒)
		item.re_t = re_t;
		// 重发次数
		item.re_c = re_c;
		// Resend timing is reset on every call, including reuse of an older item.
		item.re_time = System.currentTimeMillis();
		obj.callback = callback;
		obj.params = item;
		Task.post(obj);

	}
	
	// 用户发布货源
	// item： 他的内容必须与UserNewMsgCargoItem所对应
	public static void UsrNewMsgCargo(UserNewMsgItem item, int re_t, int re_c, INotifyEvent callback){
		// Always sent as a first post; the item's resend settings and start time are overwritten.
		if (item != null){
			UsrNewMsgCargoExecObj obj = new UsrNewMsgCargoExecObj();
			obj.avFirst = 1;
			item.re_t = re_t;
			item.re_c = re_c;
			item.re_time = System.currentTimeMillis();
			obj.callback = callback;
			obj.params = item;
			Task.post(obj);			
		}
	}
	
	// 用户消息变更
	public static void UsrMsgChg(UserNewMsgItem item, int state, INotifyEvent callback){
		// A null item posts nothing, and the callback is not called.
		if (item != null){
			UsrMsgChgExecObj obj = new UsrMsgChgExecObj();
			obj.item = item;
			obj.state = state;
			obj.callback = callback;
			Task.post(obj);
		}
	}

}
