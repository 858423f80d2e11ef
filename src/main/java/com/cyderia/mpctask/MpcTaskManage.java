/*
 * Runs calls to a native client (MpClnt) as task objects queued through the inherited addTask, and
 * keeps the login location and current server in static fields that all instances share. Init
 * prepares the client with a cache directory, DoTickRun and DoMsgFilteQuery queue repeating work
 * on time throttles, and stop disconnects. When a task fails, ErrorProc reads its error code,
 * re-queues the task and queues a reconnect, a partial connect or a saved login ahead of it. Each
 * nested ExecObj class wraps one client call, and several of them write results back into the
 * shared static state from DoExecuted.
 */
package com.cyderia.mpctask;

import android.content.Context;
import android.text.TextUtils;

import com.cyderia.mpc.MpClnt;

import java.util.Arrays;

import nortador.citydata.CityData;
import nortador.citydata.YDTCity;
import nortador.frame.base.CacheManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;

public class MpcTaskManage extends MpcTaskBase implements IMpcService {
	/**
	 * Location ID from the last successful login. getUserLocMatch compares it with LocID, and only
	 * LoginExecObj sets it.
	 */
	private static int MsgLoc=0;
	private static int LocID=0;										//最后一次所在城市
	private static String CurSvr=null;								//当前服务器
	private static String LocName=null;
	/**
	 * Static, so the cache directory is created only on the first Init in the process, while
	 * MpClnt.Init runs on every call.
	 */
	private static boolean isFirstInit=true;
	protected static boolean isNeedLogin=false;
					
	public MpcTaskManage(Context ct) {
		super(ct);
	}
	
	@Override
	public void Init(Context ct) {
		super.Init(ct);
		String strPath = CacheManage.getCachePath()+"so";
		if(isFirstInit){
			isFirstInit=false;
			MCommon.CreateDir(strPath);
		}
		MpClnt.Init(ct,strPath);
	}

	@Override
	public int getUserLocMatch() {
		if((LocID==0) || (MsgLoc==0)){
			return 0;
		}
	    if (MsgLoc == LocID)
	        return 1;

	    // Compares the IDs by their digits above 10000. The four listed prefixes count as a match
	    // on that part alone; for any other prefix, the two digits above 100 must match as well.
	    int nPrv1 = MsgLoc / 10000;
	    int nPrv2 = LocID / 10000;
	    if (nPrv1 == nPrv2)
	    {
	        if ((nPrv2 == 11) || (nPrv2 == 12) || (nPrv2 == 50) || (nPrv2 == 31))
	            return 1;

	        nPrv1 = (MsgLoc / 100) % 100;
	        nPrv2 = (LocID / 100) % 100;
	        if (nPrv1 == nPrv2)
	            return 1;
	    }
	    return 2;
	}
	
	@Override
	public int getUserLocID(){
		return LocID;
	}
	
	@Override
	public String getUserLocName(){
		return LocName;
	}
	
	@Override
	public String getSvr(){
		return CurSvr;
	}
	
	@Override
	public void stop(){
		super.stop();
		MpClnt.Disconnect();
	}
	//////////////////////////////////////Task Execute Obj Start////////////////////////////////
	private TickExecObj onTickObj = null;
	private ConnectExecObj onConnectObj = null;
	private NeedConnectPartExecObj onNeedConnectPart=null;
	private long lastTick=0;
	/**
	 * Queues at most one tick per 60 seconds, reusing a single TickExecObj. It is skipped while
	 * CommonState.isExitLogin is set or before a context exists, and lastTick moves only when a
	 * tick is actually queued.
	 */
	public void DoTickRun() {
		if (this != null && (System.currentTimeMillis() - lastTick) >= 60000&& !CommonState.isExitLogin&&context!=null) {
			if(onTickObj==null){
				onTickObj=new TickExecObj();
				onTickObj.context=context;
			}else{
				onTickObj.context=context;
			}
			MLog.d("MpcTaskBase", "DoTickRun");
			addTask(onTickObj);
			lastTick=System.currentTimeMillis();
		}
	}

	private MsgFilteQueryExecObj onMsgFilteQueryObj_A = null;
	private MsgFilteQueryExecObj onMsgFilteQueryObj_B = null;
	private long lastFilteQuery=0;
	private INotifyEvent onMsgFilteQueryCallBack=null;
	public boolean isMsgFilteQueryStart=false;
	private int[] msgFilteQueryFromTo = null;
	
	/**
	 * Runs at most every 10 seconds, and only between startMsgFilteQuery and stopMsgFilteQuery.
	 * Both reused objects share the caller's array and callback.
	 */
	public void DoMsgFilteQuery(){
		if(this != null){
			if((System.currentTimeMillis() - lastFilteQuery) >= 10000){
				if(isMsgFilteQueryStart&&msgFilteQueryFromTo!=null){
					//queue A
					if(onMsgFilteQueryObj_A==null){
						onMsgFilteQueryObj_A=new MsgFilteQueryExecObj();
					}
					onMsgFilteQueryObj_A.context=context;
					onMsgFilteQueryObj_A.callback = onMsgFilteQueryCallBack;
					// Queue A asks for the cargo (2) and queue B for the cars (1) of the same from_to array.
					onMsgFilteQueryObj_A.cat=2;
					onMsgFilteQueryObj_A.from_to=msgFilteQueryFromTo;
					addTask(onMsgFilteQueryObj_A);
					//queue B
					if(onMsgFilteQueryObj_B==null){
						onMsgFilteQueryObj_B=new MsgFilteQueryExecObj();
					}
					onMsgFilteQueryObj_B.context=context;
					onMsgFilteQueryObj_B.callback = onMsgFilteQueryCallBack;
					onMsgFilteQueryObj_B.cat=1;
					onMsgFilteQueryObj_B.from_to=msgFilteQueryFromTo;
					addTask(onMsgFilteQueryObj_B);
					
					lastFilteQuery=System.currentTimeMillis();
					MLog.d("MpcTaskBase", "DoMsgFilteQuery");
				}
			}
		}
	}
	
	/**
	 * Stores the array reference rather than a copy, so later changes the caller makes to it reach
	 * the next queued query.
	 */
	public void startMsgFilteQuery(int[] from_to,INotifyEvent callback){
		onMsgFilteQueryCallBack=callback;
		msgFilteQueryFromTo=from_to;
		isMsgFilteQueryStart=true;
	}
	
	/**
	 * Keeps msgFilteQueryFromTo; clearing the flag is enough to stop DoMsgFilteQuery from queuing.
	 */
	public void stopMsgFilteQuery(){
		onMsgFilteQueryCallBack=null;
		isMsgFilteQueryStart=false;
	}
	
	/**
	 * Re-queues a failed task with executeCallBack cleared. Connect, partial-connect and tick
	 * objects are never re-queued here, so a failing connection task does not pile up copies of
	 * itself.
	 */
	private void pushTask(MpcExecObj execObj){
		if((execObj instanceof ConnectExecObj)||
				(execObj instanceof NeedConnectPartExecObj)||
				(execObj instanceof TickExecObj)){
			return;
		}
		execObj.executeCallBack=false;
		addTask(execObj, 0);
	}
	
	@Override
	protected void ErrorProc(MpcExecObj execObj) {
		if (execObj != null) {
			switch (execObj.getErrorCode()) {
			case -13:
				isConnect = false;
				break;
			case -11:
				isConnect = false;
				pushTask(execObj);
				connect();
				break;
			case -12:
				pushTask(execObj);
				if (onNeedConnectPart == null) {
					onNeedConnectPart = new NeedConnectPartExecObj();
				}
				onNeedConnectPart.context = context;
				addTask(onNeedConnectPart, 0);
				break;
			case -21:
				// The saved login is sent again with its callback cleared, so the earlier caller
				// is not notified a second time.
				if(lastLoginObj!=null){
					pushTask(execObj);
					lastLoginObj.context=context;
					lastLoginObj.callback=null;
					addTask(lastLoginObj, 0);
				}else{
					doNeedLogin(execObj);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/////////////////////////////////////METHOD////////////////////////////////////
	protected boolean isConnect = false;
	protected boolean isConnecting = false;
	/**
	 * Server argument passed to MpClnt.Connect; it defaults to an empty string.
	 */
	public static String customSvr = "";
	/**
	 * Set only when a LoginExecObj succeeds, and null until then. ErrorProc replays it on code
	 * -21.
	 */
	private static LoginExecObj lastLoginObj=null;
	
	public static LoginExecObj getLastLoginExecObj(){
		return lastLoginObj;
	}
	
	/**
	 * Reuses a single ConnectExecObj and refreshes its context before each queueing.
	 */
	private void connect(){
		if(onConnectObj==null){
			onConnectObj=new ConnectExecObj();
		}
		onConnectObj.context=context;
		addTask(onConnectObj, 0);
	}
	
	private void doNeedLogin(MpcExecObj execObj){
		isNeedLogin=true;
	}
	
	
	/////////////////////////////////////TASK////////////////////////////////////
	
	public static class ConnectExecObj extends MpcExecObj {
		@Override
		public String Execute() {
			return MpClnt.Connect(customSvr);
		}

		@Override
		public void DoExecuted(boolean IsOK) {
			// On success the "server" value from the reply becomes CurSvr, which getSvr returns.
			if (IsOK) {
				CurSvr = result.getString("server");
			}
		}
	}
	
	public static class NeedConnectPartExecObj extends MpcExecObj {
		@Override
		public String Execute() {
			return MpClnt.ConnectPart();
		}

		@Override
		public void DoExecuted(boolean IsOK) {
			if (IsOK) {
				CurSvr = result.getString("server");
			}
		}
	}
	
	public static class TickExecObj extends MpcExecObj {
		@Override
		public String Execute() {
			return MpClnt.Tick();
		}
	}
	
	/**
	 * Inherits the position fields of UseSetPosExecObj and sends them together with the name and
	 * password.
	 */
	public static class LoginExecObj extends UseSetPosExecObj{
		public String name, pw;
		@Override
		public String Execute() {
			return MpClnt.UsrLogin(name, pw, mnc_sid, lac_nid, cid_bid, x_lng, y_lat, src, type);
		}
		
		@Override
		public void DoExecuted(boolean IsOK) {
			// Storing the object itself lets ErrorProc replay this same login when code -21 comes
			// back later.
			if(IsOK){
				lastLoginObj=LoginExecObj.this;
				//手动登录之后使用用登录返回的城市
				MsgLoc = CityData.getDecodeID(result.getIntValue("msgloc"));
				LocID = CityData.getDecodeID(result.getIntValue("loc_id"));
				LocName = result.getString("loc_name");
				isNeedLogin=false;
			}
		} 
	}
	
	/**
	 * Sends a position update. On success it replaces LocID and LocName but leaves MsgLoc as the
	 * last login set it, so getUserLocMatch then compares the new position with the login
	 * location.
	 */
	public static class UseSetPosExecObj extends MpcExecObj{
		public int mnc_sid, lac_nid, cid_bid, src, type;
		public double x_lng, y_lat;

		@Override
		public String Execute() {
			return MpClnt.UsrSetPos(mnc_sid,lac_nid,cid_bid,x_lng,y_lat,src,type);
		}
		
		@Override
		public void DoExecuted(boolean IsOK) {
			if(IsOK){
				LocID = CityData.getDecodeID(result.getIntValue("loc_id"));
				LocName = result.getString("loc_name");
			}
		}
	}
	
	public static class UsrCarSetInfoExecObj extends MpcExecObj{
		public String name,no;
		public float len,L,W,H,load;

		@Override
		public String Execute() {
			return MpClnt.UsrCarSetInfo(no,len,L,W,H,load,name);
		}
	}
	
	public static class UsrCarSetStateExecObj extends MpcExecObj{
		public String mobile;
		public int idle;
		public int[] expdir;
		
		/**
		 * A null expdir is replaced on the object itself, so the client always receives an array.
		 */
		@Override
		public String Execute() {
			if(expdir==null)
				expdir=new int[0];
			return MpClnt.UsrCarSetStat(idle, expdir, mobile);
		}
	}
	
	public static class MsgFilteQueryExecObj extends MpcExecObj{
		public int cat;
		public int[] from_to;
		
		@Override
		public String Execute() {
			if(from_to==null)
				from_to=new int[0];
			return MpClnt.MsgFilteQuery(cat,from_to);
		}
	}
	
	public static class MsgFilteRefreshExecObj extends MpcExecObj{
		public String session;
		
		@Override
		public String Execute() {
			return MpClnt.MsgFilteRefresh(session);
		}
	}
	
	public static class MsgFilteMoreExecObj extends MpcExecObj{
		public String session;
		
		@Override
		public String Execute() {
			return MpClnt.MsgFilteMore(session);
		}
	}
	
	/**
	 * On success the reply's "content" and "id" are written back into params, which
	 * UsrMsgChgExecObj later reads as item.msg and item.id.
	 */
	public abstract static class UsrNewMsgExecObj extends MpcExecObj{
		public MpcMsgHistory.UserNewMsgItem params;
		public int avFirst;
		
		@Override
		public void DoExecuted(boolean IsOK) {
			if(IsOK){
				if(params!=null){
					params.msg=getMsg();
					params.id=getMsgId();
				}
			} 
		}
		
		/**
		 * Returns 0 when there is no reply.
		 */
		public long getMsgId(){
			if(result!=null){
				return result.getLongValue("id");
			}
			return 0;
		}
		
		public String getMsg(){
			if(result!=null){
				return result.getString("content");
			}
			return null;
		}
	}
	
	public static class UsrNewMsgCarExecObj extends UsrNewMsgExecObj{
		@Override
		public String Execute() {
			// Returns null without calling the client when params is missing. The exact class is
			// checked, so a subclass of UserNewMsgCarItem is rejected too.
			if(params==null)return null;
			if(params.getClass()!=MpcMsgHistory.UserNewMsgCarItem.class)return null;
			
			MpcMsgHistory.UserNewMsgCarItem item=(MpcMsgHistory.UserNewMsgCarItem)params;
			// A null avTo stays null. Otherwise each destination is encoded into a new array and
			// the item keeps its raw IDs.
			int[] toAr=null;
			if(item.avTo!=null){
				toAr=new int[item.avTo.length];
				for(int m = 0;m<toAr.length; m++)
					toAr[m] = CityData.getEncodeID( item.avTo[m]);
			}
			return MpClnt.JniUsrMsgNewV(item.avPut, 
					CityData.getEncodeID(item.avFrom), toAr, item.avHaveLen, item.avHaveL, item.avHaveW, 
					item.avHaveH, item.avHaveLoad, item.avHaveName, item.avHaveNum, item.avNeedName, item.avNeedNum, 
					item.avNeedNumTo, item.avNeedUnit, item.avComment, item.avTel, 0, 0, 0);
		}
	}
	
	public static class UsrNewMsgCargoExecObj extends UsrNewMsgExecObj{
		@Override
		public String Execute() {
			if(params==null)return null;
			if(params.getClass()!=MpcMsgHistory.UserNewMsgCargoItem.class)return null;
			
			MpcMsgHistory.UserNewMsgCargoItem item=(MpcMsgHistory.UserNewMsgCargoItem)params;
			// Null extra-location strings are replaced with "" on the item itself before the call.
			if(item.avToEx==null)
				item.avToEx="";
			if(item.avFromEx==null)
				item.avFromEx="";
			// The length range goes as text: avNeedLen 6 with avNeedLenTo 0 gives "6", and with
			// avNeedLenTo 9 gives "6-9".
			return MpClnt.JniUsrMsgNewF(item.avPut, CityData.getEncodeID(item.avFrom), CityData.getEncodeID(item.avTo), item.avFromEx, item.avToEx, item.avHaveName, item.avHaveNum, item.avHaveNumTo, 
				0, 0, 0, item.avHaveUnit, item.avPrice, item.avPriceUnit, item.avNeedLen+(item.avNeedLenTo==0?"":("-"+item.avNeedLenTo)), item.avNeedLoad, item.avNeedLoadTo, 
				item.avNeedName, item.avNeedNum, item.avComment, item.avTel, 0, 0);
		}
	}
	
	public static class UsrMsgChgExecObj extends MpcExecObj{
		public MpcMsgHistory.UserNewMsgItem item;
		public int state;

		@Override
		public String Execute() {
			// Needs a non-null item whose id and msg are normally filled in by a successful
			// UsrNewMsgExecObj.
			return MpClnt.UsrMsgChg(item.id, item.msg, state);
		}
	}
	
	public static class MsgFilteExecObj extends MpcExecObj{
		public int cat,from,to;
		public String key;
		@Override
		public String Execute() {
			// Both city IDs are encoded before the call, so callers pass raw IDs.
			return MpClnt.MsgFilte(cat, CityData.getEncodeID(from), CityData.getEncodeID(to), key);
		}
	}

	public static class MsgFilteExExecObj extends MpcExecObj{
		public int cat;
		public int[] from, to;
		public String key;
		public boolean needEncode;
		@Override
		public String Execute() {
			int[] f = from, t = to;
			if(needEncode){
				if(from == null || to==null)
					return "";
				// With needEncode set, the IDs are encoded into new arrays and the caller's arrays
				// keep their raw IDs. Without it, the arrays are passed to the client as given, even if null.
				f = new int[from.length];
				for(int i=0;i<from.length;i++)
					f[i] = CityData.getEncodeID(from[i]);
				t = new int[to.length];
				for(int i=0;i<to.length;i++)
				  t[i] = CityData.getEncodeID(to[i]);
			}
			return MpClnt.MsgFilteEx(cat, f, t, key);
		}
	}

	public static class MsgFilteExRefreshExecObj extends MpcExecObj{
		public String session;
		@Override
		public String Execute() {
			return MpClnt.MsgFilteExRefresh(session);
		}
	}

	public static class MsgFilteExMoreExecObj extends MpcExecObj{
		public String session;
		@Override
		public String Execute() {
			return MpClnt.MsgFilteExMore(session);
		}
	}
	
	public static class MsgFilteMixExecObj extends MpcExecObj{
		public int cat;
		public int[] from_to;
		public String key;
		@Override
		public String Execute() {
			// A null or empty array returns "" without calling the client. Otherwise the encoded
			// copy is sent, and the caller's array is left unchanged.
			if(from_to != null && from_to.length > 0){
				int[] kk = new int[from_to.length];
				for(int i=0;i<from_to.length;i++)
					kk[i] = CityData.getEncodeID(from_to[i]);
				return MpClnt.MsgFilteMix(cat, kk, key);
			}
			else
				return "";
		}
	}

	public static class MsgFilteMixRefreshExecObj extends MpcExecObj{
		public String session;
		@Override
		public String Execute() {
			return MpClnt.MsgFilteMixRefresh(session);
		}
	}

	public static class MsgFilteMixMoreExecObj extends MpcExecObj{
		public String session;
		@Override
		public String Execute() {
			return MpClnt.MsgFilteMixMore(session);
		}
	}
	
	public static class MsgSearshExecObj extends MpcExecObj{
		public int cat;
		public int site;
		public String key;
		public String session;
		
		@Override
		public String Execute() {
			// Sends only cat, site and key.
			return MpClnt.MsgSearch(cat, site, key);
		}
	}
	
	public static class MsgSearshRefreshExecObj extends MpcExecObj{
		public String session;
		
		@Override
		public String Execute() {
			return MpClnt.MsgSearchRefresh(session);
		}
	}
	
	public static class MsgSearchMoreExecObj extends MpcExecObj{
		public String session;
		@Override
		public String Execute() {
			return MpClnt.MsgSearchMore(session);
		}
	}
	
	public static class MsgRadSearchExecObj extends MpcExecObj{
		public int cat;
		public int site;
		public int rad;
		public int[] to;
		public String to_key;
		public String key;
		public int exact_to;
		public int exact_from;
		public boolean isSiteId;
		
		@Override
		public String Execute() {
			if(to == null)
				return "";
			// The IDs are converted into a new array, using SiteToLoc when isSiteId is set and city
			// encoding otherwise. A null array returns "" without calling the client.
			int[] t = new int[to.length];
			for(int i=0; i<to.length; i++){
				if(isSiteId==false)
					t[i] = CityData.getEncodeID(to[i]);
				else
					t[i] = MpClnt.SiteToLoc(to[i]);
			}
			return MpClnt.MsgRadSearch(cat, site, rad, t, to_key, key, exact_to, exact_from);
		}

		@Override
		public String toString() {
			return "MsgRadSearchExecObj [cat=" + cat + ", site=" + site
					+ ", rad=" + rad + ", to=" + Arrays.toString(to)
					+ ", to_key=" + to_key + ", key=" + key + ", exact_to="
					+ exact_to + ", exact_from=" + exact_from + "]";
		}
	}
	
	public static class MsgRadSearchRefreshExecObj extends MpcExecObj{
		public String session;
		
		@Override
		public String Execute() {
			return MpClnt.MsgRadSearchRefresh(session);
		}
	}
	
	public static class MsgRadSearchMoreExecObj extends MpcExecObj{
		public String session;
		
		@Override
		public String Execute() {
			return MpClnt.MsgRadSearchMore(session);
		}
	}
	
	public static class GetUsrInfoExecObj extends MpcExecObj{
		public String name;

		/**
		 * Returns null unless the task succeeded.
		 */
		public String getIdent() {
			if (isOK())
				return result.getString("ident");
			return null;
		}
		
		public String getRealName() {
			if (isOK())
				return result.getString("realname");
			return null;
		}
		
		@Override
		public String Execute() {
			return MpClnt.GetUsrInfo(name);
		}
		
		/**
		 * Returns an empty builder when there is no reply or no name. Otherwise it builds labelled
		 * HTML lines for user, city, phones and mobile, then a blank line, then real name, company
		 * and address. Empty values are skipped, and the address line has no trailing break.
		 */
		public StringBuilder getInfoHtml(){
			StringBuilder info = new StringBuilder();
			String value = "";
			if (result != null && !TextUtils.isEmpty(name)) {
				info.append("<b>用户:</b> " + name + "<br>");
				int site = result.getIntValue("site");
				// The site value goes to YDTCity.getCityName without a CityData decode.
				value = YDTCity.getCityName(site);
				info.append("<b>城市:</b> " + value + "<br>");
				
				value = result.getString("tel1");
				String value2 = result.getString("tel2");
				// Phones are joined with a comma: tel1 "A" and tel2 "B" give "A,B", and only tel2
				// "B" gives "B".
				if(!TextUtils.isEmpty(value)||!TextUtils.isEmpty(value2)){
					info.append("<b>电话:</b> "+(TextUtils.isEmpty(value)?"":value));
					if(TextUtils.isEmpty(value)){
						info.append(value2);
					}else if(!TextUtils.isEmpty(value2)){
						info.append(",").append(value2);
					}
					info.append("<br>");
				}
				
				value = result.getString("mobile");
				if(!TextUtils.isEmpty(value)){
					info.append("<b>手机:</b> "+value+"<br>");
				}
				info.append("<br>");
				
				value = result.getString("realname");
				if(!TextUtils.isEmpty(value)){
					info.append("<b>姓名:</b> "+value+"<br>");
				}
				
				value = result.getString("company");
				if(!TextUtils.isEmpty(value)){
					info.append("<b>单位:</b> "+value+"<br>");
				}
				
				value = result.getString("address");
				if(!TextUtils.isEmpty(value)){
					info.append("<b>地址:</b> "+value);
				}
			}
			return info;
		}
	}
	
	public static class MsgGetExInfoExecObj extends MpcExecObj{
		public MpcTask.MpcMsgItem item;
		@Override
		public String Execute() {
			// Needs a non-null item and sends its id and content.
			return MpClnt.MsgGetExInfo(item.id, item.content);
		}
	}
	
	
	//////////////////////////////////////Task Execute Obj End////////////////////////////////
}
