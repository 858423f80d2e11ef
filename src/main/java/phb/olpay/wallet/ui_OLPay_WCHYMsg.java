/*
 * Shows a pull-to-refresh list of freight orders fetched through ui_OLPay_Main.Pay, filtered by
 * origin city, destination city and a weight or volume class the user picks. onCreate wires the
 * views, restores saved filters from shared preferences and starts the first load, and onResume
 * starts a background thread that polls for newer orders while AutoRefresh is on. doRefresh is the
 * one loader: it uses the first or last GoodsId in Data as a paging anchor, inserts newer records
 * at the front and appends older pages, and the adapter renders Data directly. Filters and the
 * mute and auto-refresh flags are saved as JSON on back press and read back on the next create.
 * Tapping a row hands it to ui_OLPay_WCHY_HT through a static field.
 */
package phb.olpay.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.SelectCity;

import nortador.audio.YxdAudio;
import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.lbs.LBS;
import nortador.ui.YxdActivity;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

public class ui_OLPay_WCHYMsg extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * The dialog in doTonnage puts "不限" ahead of these entries, so entry i becomes tonnage code
	 * i+1. The first five entries are weight classes and the last four are volume classes;
	 * doRefresh maps them to wtype 1 and 2.
	 */
	protected static final String[] CARTONNAGE = { "微型(1.8吨以下)", 
		"轻型(1.8~6吨)", "中型(6~14吨)", 
		"重型(14吨以上)", 
		"超重型(30吨以上)", 		
		"0~12方", "12~45方", "45~100方", "100方以上"};
	  
	/**
	 * Name of the shared-preferences file that saveState writes and readState reads.
	 */
	private static final String sFile = "wchy_state";
	
	/**
	 * Int key in that file; readState restores the saved filters only when its value is at least
	 * 1.
	 */
	private static final String sExist = "exist";
     
    protected ImageView btnBgMode;
    protected ImageView btnFullScreen;
     
	protected YxdListView list;   
	protected ListViewAdapter listAdapter;
	/**
	 * Static, so it outlives the activity; onCreate compares it with the current time to decide
	 * whether to reload at once.
	 */
	protected static long DataLastUpdate = 0;
	
	private View btnMore;
	private CheckBox tvFrom, tvTo;
	private TextView tvTonnage, tvHint;       
	private SelectCity selCity;
	private ImageView btnMute;
	 
	/**
	 * from and to are city codes, with 0 meaning no city (the "全国" button sets 0); tonnage is the
	 * index picked in the doTonnage dialog, 0 to 9.
	 */
	private int from = 0, to = 0, tonnage = 0;
	protected boolean AutoRefresh = true;	 
	private boolean isFullScreen = false;
	private boolean mute = false;
	private boolean isChangeCity = false;
	
	/**
	 * Backing list for the adapter, kept newest first; it is created lazily by initData and
	 * cleared in onDestroy.
	 */
	private List<DataItem> Data = null;
  	protected YxdAudio audio = null;	
	/**
	 * Time of the last notification sound, used by PlayNotify to drop repeats within 500 ms.
	 */
	private long lastPlayNotify = 0;
	/**
	 * Set while a request is in flight, so overlapping doRefresh calls from the UI and the polling
	 * thread are ignored until the callback clears it.
	 */
	private boolean isRefreshing = false;
	/**
	 * Server filter derived from tonnage at each full refresh: wtype 0 means no filter, 1 weight,
	 * 2 volume; gsize_min and gsize_max are in thousandths of a ton or cubic metre.
	 */
	private int wtype = 0, gsize_min = 0, gsize_max = 0;
      
    @Override
    public int getContentView() {
    	// Keeps the screen on while this list is showing, so it can keep polling and notifying.
    	super.keepScreen();
        return R.layout.ui_olpay_wchymsg;
    }
    
    @Override
	public void onDestroy() {
		if(Data != null) Data.clear();
		// The polling thread checks this flag before each one-second sleep, so it exits within
		// about a second.
		thdRefreshStop = true;
		if(audio != null){
			audio.dispose();
			audio = null;
		}
		super.onDestroy();
		thdRefresh = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the shared payment object no request can be made, so the screen closes instead
		// of polling.
		if(ui_OLPay_Main.Pay == null){
			finish();
		}else{
			initData();	
			doAutoRefresh();
		}		
	}

	public void onBackPressed() {
		// Back first closes an open city panel; only when the panel is already hidden are the
		// filters saved and the screen left.
		if(selCity != null && selCity.getVisibility()==View.VISIBLE){
	    	selCity.hide();
	    }else{
	    	saveState();
	    	super.onBackPressed();
	    }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // User data can be gone after the process is reclaimed; the screen then closes before
        // touching any view.
        if(PtUser.User == null){
        	MLog.d(TAG, "内存被释放");
        	finish();
        	return;
        }

      
        list = (YxdListView)MRes.findViewById(this, "listview"); 
        
        btnMute = (ImageView)findViewById(R.id.btnMute);
        btnBgMode = (ImageView)findViewById(R.id.btnBgMode);
        btnFullScreen = (ImageView)findViewById(R.id.btnFullScreen);
        tvFrom = (CheckBox)findViewById(R.id.tvFrom);
        tvTo = (CheckBox)findViewById(R.id.tvTo);
        tvTonnage = (TextView)findViewById(R.id.tvTonnage);
        tvHint = (TextView)findViewById(R.id.tvHint);
        btnMore = (View)findViewById(R.id.btnMore);
        btnBgMode.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        tvTonnage.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnMore.setOnClickListener(this);
          
        setTitle("拖运货物");
        
        tvHint.setVisibility(View.GONE);
          
        list.setPullLoadEnable(false);
 		list.setPullRefreshEnable(true);
 		list.header_hint_normal = "下拉刷新列表";
 		list.header_hint_loading = "正在加载...";
 		list.header_hint_ready = "松开立即刷新"; 
         
        // City picker bound to the layout_SelCity panel and CityManage.Data; it serves both tvFrom
        // and tvTo, and the checked checkbox decides which field it edits.
        selCity = new SelectCity(this, findViewById(R.id.layout_SelCity), CityManage.Data, true);
        
        initData();  
        listAdapter = new ListViewAdapter(this);
        list.setAdapter(listAdapter);  
        list.setOnItemClickListener(this);
         
        selCity.setOnConfirmEvent(new INotifyEvent() {		
			@Override
			public void exec(Object sender) { 
				doChangeLine(true);
			}
		});
        
        
		// A pull-down does a full reload (isRefresh true) and a pull-up loads the next older page;
		// the newer-records path is taken only by the polling thread.
		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			 @Override
			public void onRefresh() {
				 doRefresh(true, false);				
			}
			
			@Override
			public void onLoadMore() {
				doRefresh(false, false);				
			}
		});
        
        selCity.setOnChangeEvent(new INotifyEvent() {	
        	@Override
        	public void exec(Object sender) { 
        		doChangeLine(false);        		
        	}	
        });
	 
        selCity.hide();    
        // Hiding the panel after a city change (isChangeCity set by doChangeLine) triggers one
        // reload; the checkbox listeners clear the flag when a panel opens, so merely opening and
        // closing it does not reload.
        selCity.setOnHideEvent(new INotifyEvent() {			
			@Override
			public void exec(Object sender) {
				selCity.hideView();
				if(isChangeCity){
					isChangeCity = false;
					list.startRefresh();
				}
			}
		});
          
		// State must be read after the views exist, because readState writes straight into
		// tvTonnage, tvFrom and tvTo.
		readState();
		InitAudio();
		
		// Checking one checkbox unchecks the other, so only one city field is edited at a time;
		// unchecking hides the panel.
		tvFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					tvTo.setChecked(false);	
					isChangeCity = false;
					setSelCity(true);
					selCity.setCity(from);
					selCity.show();
				}else{
					selCity.hide();
				}
			}
		});
		
		tvTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					 
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
				if(isChecked){
					tvFrom.setChecked(false);						
					isChangeCity = false;
					setSelCity(false);
					selCity.setCity(to);
					selCity.show();
				}else{
					selCity.hide();
				}				
			}
		});
		    
		if(Build.VERSION.SDK_INT >= 14){
			// Moves the city panel down by the checkbox height plus 2 dp so it opens below the
			// filter row.
			selCity.getView().setTop(selCity.getView().getTop() + tvFrom.getMeasuredHeight() + MCommon.DpToPx(this, 2));
		} 
		doBgMode(false);
		
		// A missing Pay object is created first, and the list loads only if the init callback
		// passes a non-null sender. Otherwise the list reloads only when DateHelper.cmpTimeHours
		// returns false for the current time against DataLastUpdate.
		if(ui_OLPay_Main.Pay == null){
			ui_OLPay_Main.InitPay(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if(sender == null) return;					
					list.startRefresh();					
				}
			});
		}else if(!DateHelper.cmpTimeHours(System.currentTimeMillis(), DataLastUpdate)){
			list.startRefresh();
		}		
		
    }
    
    @Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnMore:
			showMenu(); 
			break;			
		case R.id.btnMute:
			// Toggles mute, shows a hint for the new state, and doSwitchMute swaps the speaker
			// icon to match.
			if(mute){
				mute = false;
				showHint("已经启用新信息语音提示");
			}else{
				mute = true;
				showHint("已经关闭新信息语音提示");
			}
			doSwitchMute(mute);
			break;
		case R.id.tvTonnage:
			doTonnage((TextView)v);	
			break;	 
		case R.id.btnBgMode:
			doBgMode(true);
			break;
		case R.id.btnFullScreen:
			doFullScreen();
			break;
		default:
			break;
		}
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// The clicked item is passed to ui_OLPay_WCHY_HT through its static item field rather than
		// through the Intent.
		DataItem item = Data.get(position);
		if(item!=null){	
		  ui_OLPay_WCHY_HT.item = item;
		  Intent i = new Intent(this, ui_OLPay_WCHY_HT.class);
		  startActivity(i);
		}	
	}
	
	private void initData()
	{
		// Creates Data only once; later calls leave the existing list and its contents alone.
		if(Data == null){
			Data = new ArrayList<DataItem>();
			if(listAdapter!=null) listAdapter.notifyDataSetChanged();
		}		
	}
	
	private void updateHint()
	{
		View v = findViewById(R.id.tvHint);
		if(v != null)
		{   
			// A null or empty Data shows the "no matching data" hint; any rows hide it.
			if(Data == null || Data.size() == 0){
		    	((TextView)v).setText("没有找到匹配的数据。");
		    	v.setVisibility(View.VISIBLE);
			}else{
				v.setVisibility(View.GONE);
			}
		}		
	}
	 
	protected void showMenu(){
 		YxdDownListDialog dlg = new YxdDownListDialog(this);
 		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem() {
 			@Override
 			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
 				onInitMenuItem(context, list); 				
 			}
 		};
 		dlg.showList(btnMore, R.layout.lst_downpopup_item, R.layout.lst_downpopup_iconitem, onInit, null);
 	}
       
	protected void onInitMenuItem(Context context, YxdDownListDialog.YxdFuncMenuList list){
		// The menu has two entries: a manual refresh, and an auto-refresh toggle whose check icon
		// reflects the current AutoRefresh flag.
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("刷新", R.drawable.ofm_refresh_icon, new INotifyEvent() {
			@Override
			public void exec(Object arg0) {
				ui_OLPay_WCHYMsg.this.list.startRefresh();
			}
		}));
		
		int icon = R.drawable.ofm_check_icon;
		if(AutoRefresh) icon = R.drawable.ofm_check_sel_icon;			
		   
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("自动刷新", icon, new INotifyEvent() {
			@Override
			public void exec(Object arg0) {
				// The new AutoRefresh value is saved right away; the polling thread reads the flag
				// on its next tick.
				AutoRefresh = !AutoRefresh;
				if(AutoRefresh) showHint("已经开始自动刷新");
		                else showHint("已经停止自动刷新");
		            saveState();
			}
		}));
		    
	}
	
	private void doSwitchMute(boolean mute)
	{
		if(mute) btnMute.setImageDrawable(MRes.getDrawable(this, R.drawable.btn_top_volume_off));
		else btnMute.setImageDrawable(MRes.getDrawable(this, R.drawable.btn_top_volume));
	}
	
	private void saveState(){
		saveState(1);
	}	
      
	/**
	 * A positive isExist writes all filters, the mute flag and the auto-refresh flag as one JSON
	 * string under "data"; zero or less writes an empty string, which readState then skips because
	 * of the flag.
	 */
	private void saveState(int isExist){   
		SharedPreferences.Editor cfg = getSharedPreferences(sFile, 0).edit();
		
		cfg.putInt(sExist, isExist);
		if(isExist > 0){
			JSONObject json = new JSONObject();
			 
			json.put("from", from);
			json.put("to", to);
			json.put("tvFrom", tvFrom.getText().toString());
			json.put("tvTo", tvTo.getText().toString());
			json.put("tvTonnage", tvTonnage.getText().toString());
			json.put("tonnage", tonnage);
	             
			json.put("mute", mute);
			json.put("AutoRefresh", AutoRefresh);
			 
			cfg.putString("data", json.toJSONString());
		}else{
			cfg.putString("data", "");
		}
		cfg.commit();		
	} 
	
	private void readState(){
		SharedPreferences cfg = getSharedPreferences(sFile, 0);   
		// Returns when nothing was saved; any parse error is swallowed, so fields read before the
		// error keep their restored values.
		if(cfg.getInt(sExist, 0) < 1) return;   		 
		  
		  try{ 
			  JSONObject json = JSONObject.parseObject(cfg.getString("data", null));
			  tvTonnage.setText(json.getString("tvTonnage"));
			  AutoRefresh = json.getBooleanValue("AutoRefresh");
			 
			 
			  tonnage = json.getIntValue("tonnage");
			  from = json.getIntValue("from");
			  to = json.getIntValue("to");
			 
			  mute = json.getBooleanValue("mute");			 
			  
			  tvFrom.setText(json.getString("tvFrom"));
			  tvTo.setText(json.getString("tvTo"));
			  
		  }catch(Exception e){}		
	}
	
	/**
	 * 初始化语音
	 */
	private void InitAudio(){
		  try{   
			  audio = new YxdAudio(this);
			  // The notification sound is registered as id 0, the id PlayNotify plays; if loading
			  // fails, audio may stay null or lack the sound.
			  audio.addSound(0, getResources().getAssets().openFd("sound/newydtmsg.mp3"));
		  }catch (Exception e){
			  e.printStackTrace();
		  }				
	}
	 
	/**
	 * 发出语音通知
	 */
	
	private void PlayNotify(){
		// Notifications within 500 ms of the last one are dropped, so bursts of new records give
		// one sound.
		if(System.currentTimeMillis() -  lastPlayNotify < 500) return;		 
		if(audio!=null) audio.playSound(0, 0);		
		lastPlayNotify = System.currentTimeMillis();
	}
	
	/**
	 * synchronized plus isRefreshing lets only one request run at a time; the flag is cleared in
	 * the callback, not when this method returns.
	 */
	private synchronized void doRefresh(boolean isRefresh, boolean isLast){//isRefresh：是否刷新， isLast：是否加载最新的（为假时加载更旧的消息）
		if(isRefreshing) return;
		isRefreshing = true;
		 
		initData();
		// A full refresh empties the list, turns off load-more until the server reply shows
		// whether more pages exist, and recomputes the size filter from tonnage.
		if(isRefresh)
		{
			Data.clear();
			list.setPullLoadEnable(false);
			if(listAdapter!=null) listAdapter.notifyDataSetChanged();
			
			// Example: tonnage 3 is "中型(6~14吨)" and gives wtype 1 with sizes 6000 to 14000;
			// tonnage 7 is "12~45方" and gives wtype 2 with 12000 to 45000; 9999999 acts as an open
			// upper bound.
			switch(tonnage){
			 case 0:
				 gsize_min = 0;
				 gsize_max = 0;
				 wtype = 0;
				 break;
			 case 1:
				 gsize_min = 0;
				 gsize_max = 1800;
				 wtype = 1;
				 break;
			 case 2:
				 gsize_min = 1800;
				 gsize_max = 6000;
				 wtype = 1;
				 break;
			 case 3:
				 gsize_min = 6000;
				 gsize_max = 14000;
				 wtype = 1;
				 break;
			 case 4:
				 gsize_min = 14000;
				 gsize_max = 9999999;
				 wtype = 1;
				 break;
			 case 5:
				 gsize_min = 30000;
				 gsize_max = 9999999;
				 wtype = 1;
				 break;
			 case 6:
				 gsize_min = 0;
				 gsize_max = 12000;
				 wtype = 2;
				 break;
			 case 7:
				 gsize_min = 12000;
				 gsize_max = 45000;
				 wtype = 2;
				 break;
			 case 8:
				 gsize_min = 45000;
				 gsize_max = 100000;
				 wtype = 2;
				 break;
			 case 9:
				 gsize_min = 100000;
				 gsize_max = 9999999;
				 wtype = 2;
				 break;			
			 }
		}
		 
		// With an empty list gid and stype stay 0 and the first page is requested. Otherwise stype
		// 1 asks for records newer than the first GoodsId, and stype 2 for records older than the
		// last.
		int gid = 0, stype = 0;
		if(Data.size() > 0){
			if(isLast) 
				gid = Data.get(0).GoodsId;
			else 
				gid = Data.get(Data.size() - 1).GoodsId;
			
			if(isLast) stype = 1; else stype = 2;
		} 
		ui_OLPay_Main.Pay.getWCHYMsgList(0,0,null,null,gid,stype,wtype,gsize_min, gsize_max, from, to, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {				
				// Both loading indicators are stopped and the busy flag cleared before the null
				// check, so a failed call does not leave the list stuck in a loading state.
				if(list != null){
					list.stopLoadMore();
					list.stopRefresh();	
				}
				isRefreshing = false;
				if(sender == null) return;
				
				OLPay.OLPayWCHYMsgExecObj obj = (OLPay.OLPayWCHYMsgExecObj)sender;
				if(obj.isOK()){
					try{
						JSONArray ja = obj.result.getJSONArray("list");						
						
						for(int i=0;i<ja.size();i++){
							JSONObject item = ja.getJSONObject(i);
							if(item==null) continue;
							
							DataItem v = new DataItem();
							v.Addr = item.getString("Addr");
							v.AddTime = item.getDate("AddTime");
							v.FromCode = item.getIntValue("FromCode");
							v.GNumber = item.getString("GNumber");
							v.GoodsId = item.getIntValue("GoodsId");
							v.GoodsName = item.getString("GoodsName");
							v.GoodsWeight = item.getIntValue("GoodsWeight");
							v.PriceT = item.getIntValue("PriceT");
							v.Tel = item.getString("Tel");
							v.ToCode = item.getIntValue("ToCode");
							v.UserNameOld = item.getString("UserNameOld");
							v.WCType = item.getIntValue("WCType");
							v.States = item.getIntValue("States");
							v.PayState = item.getIntValue("PayState");
							v.Check = item.getIntValue("Check");
							
							// Newer records go to the front one at a time, in the order the server
							// returns them; older pages are appended at the end.
							if(obj.stype==1)
								Data.add(0, v);
							else
								Data.add(v);							
						}
						
						// For first or older pages, a page shorter than pageSize means nothing
						// older remains, so pull-up loading is turned off.
						if(obj.stype!=1){
							if(ja.size() < obj.pageSize)
								list.setPullLoadEnable(false);
							else 
								list.setPullLoadEnable(true);
						}						
						if(listAdapter!=null) listAdapter.notifyDataSetChanged();
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					// On a server error the list is left unchanged and the error code and message
					// are shown.
					showHint(String.format("加载失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
				}
				updateHint();
			}
		});
	}
       
	private long lastAutoRefresh = 0;
	private Thread thdRefresh = null;
	private boolean thdRefreshStop = false;
	private void doAutoRefresh() {
		// Only the Data null check can return early, since this is never null inside an instance
		// method.
		if(this == null || Data == null) return;
		lastAutoRefresh = System.currentTimeMillis();
		// An existing thread means polling is already set up, so no second one is made. Starting a
		// finished Thread throws IllegalThreadStateException; it is caught and control falls
		// through to create a new thread.
		if(thdRefresh!=null){
			try{
				if(!thdRefresh.isAlive()){
					thdRefresh.start();
				}
				return;
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
		thdRefreshStop = false;
		thdRefresh = new Thread() {
			private long lastCheckWifi = 0;
			// Per-thread poll period in milliseconds; it is re-checked against the Wi-Fi state at
			// most about every 10 seconds.
			private int interval = 10000;
			@Override
			public void run() {						
				while(!thdRefreshStop){
					if(ui_OLPay_WCHYMsg.this == null) break;
					if(AutoRefresh){
						long t = System.currentTimeMillis();
						// Polling runs every 10 s on Wi-Fi and every 15 s otherwise. Example:
						// without Wi-Fi, a request made at t=0 is followed by the next one once t
						// reaches 15000, checked on one-second ticks.
						if(t - lastCheckWifi > 10000){
							if(MCommon.existWifiConnect(ui_OLPay_WCHYMsg.this))
								interval = 10000;
							else
								interval = 15000;
						}
						if(t - lastAutoRefresh >= interval){
							lastAutoRefresh = t;
							try{
								MLog.d(TAG, "自动刷新列表");
								doRefresh(false, true);
							}catch(Exception e){
								e.printStackTrace();
							}
						}						
					}else{
						// While auto-refresh is off, the timestamp keeps moving forward, so
						// turning it back on waits a full interval before the first poll.
						lastAutoRefresh = System.currentTimeMillis();
					}
					try{
						if(thdRefreshStop) break; 
						sleep(1000);
					}catch(Exception e){}
				}		
			}
		};
		thdRefresh.start();
	}
	
	/**
	 * Plays the notification only when at least one new record arrived and
	 * PtConfig.Config.ydt_MainMute is true.
	 */
	protected void doAutoRefreshed(MpcTaskBase.MpcExecObj execObj, int newCount){
		 if(list!=null && newCount > 0){
			 if(PtConfig.Config.ydt_MainMute) PlayNotify();			 
		 }
	}
	
	private void doTonnage(TextView view)
	{
  	  // The options shown are "不限" followed by the CARTONNAGE entries, so the chosen index equals
  	  // the tonnage code used in doRefresh.
  	  String[] data = new String[CARTONNAGE.length+1];
  	  data[0] = "不限";
  	  System.arraycopy(CARTONNAGE, 0, data, 1, CARTONNAGE.length);
  	  showSelDialog("载重", data, new DialogInterface.OnClickListener() {
  		public void onClick(DialogInterface dialog, int which) {
  			if(which == 0){
  				tvTonnage.setText(null);
  			}else{
  				tvTonnage.setText(CARTONNAGE[which-1]);  				
  			}
  			// Every pick reloads the list, including "不限", which clears the label and sets tonnage
  			// to 0.
  			tonnage = which;
  			list.startRefresh();
  		  }
  	  });
  }	
	 
	private void setSelCity(boolean isLoc)
	{
		// For the origin field the shared button fetches the current location; for the destination
		// it picks code 0 ("全国") and confirms at once.
		if(isLoc){
			selCity.btnAll.setText("当前位置");
			selCity.btnAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyLocation();
				}
			});
		}else{			
			selCity.btnAll.setText("全国");
			selCity.btnAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selCity.setCity(0);
					selCity.doOK();
				}
			});
		}
	}
		
	  private void MyLocation()
	  {
		  Common.showWaitDlg(this, "正在获取您的位置...");
		  LBS.baseLocation(this);
		  LBS.getLocation(this, new INotifyEvent() {					
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						if(sender == null){
							showHint("无法获取到您的位置");
						}else{
							LBS.LBSLocationItem item = (LBS.LBSLocationItem)sender;		
						 
							// The located city name is mapped to a code; a result of 0 or less
							// counts as not found, though from has already been overwritten with
							// that value.
							from = CityManage.getCityCode(item.city);
							if(from > 0){
								selCity.setCity(from);
								selCity.doOK();
							}else{
								showHint("无法获取到您的位置");
							}
						}
					}
				});	
	  }	 
	
	private void doChangeLine(boolean isok)
	{
		// Marks a pending change so the panel's hide handler reloads the list. On confirm,
		// unchecking the checkbox runs its listener, which hides the panel.
		isChangeCity = true;
		if(tvFrom.isChecked()){
			from = selCity.getCityCode();
			tvFrom.setText(selCity.getText());
			if(isok) tvFrom.setChecked(false);
		}else{
			to = selCity.getCityCode();
			tvTo.setText(selCity.getText());
			 if(isok) tvTo.setChecked(false);
		}
	}
    
	public static class ViewHolder {
		public TextView from, to, time, msg;
		public TextView price, state;	 
		public View tel;
		
		/**
		 * Returns the display name for a city code from CityManage.Data; the adapter uses it for
		 * origin and destination.
		 */
		public static String getCityName(int id){
			return CityManage.Data.getCityCounty(id);
		}		
	}	
	   
	protected class ListViewAdapter extends BaseAdapter implements View.OnClickListener{
		private Context context;
		
		public ListViewAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// A null Data reports zero rows, so the adapter is safe to attach before initData
			// runs.
			return Data==null ? 0 : Data.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is re-inflated whenever no holder is found on convertView; the layout follows
			// PtConfig.Config.ydt_LightMode at inflate time.
			if(convertView!=null) holder = (ViewHolder)convertView.getTag();
			if(holder == null){
				holder = new ViewHolder();
				int rid = R.layout.ui_olpay_wchy_lstview_item;
				if(PtConfig.Config.ydt_LightMode) rid = R.layout.ui_olpay_wchy_lstview_light_item;
					convertView = LayoutInflater.from(context).inflate(rid, null);				
					holder.from = (TextView)convertView.findViewById(R.id.tvfrom);
					holder.to = (TextView)convertView.findViewById(R.id.tvto);
					holder.time = (TextView)convertView.findViewById(R.id.tvtime);
					holder.msg = (TextView)convertView.findViewById(R.id.tvvalue);
					holder.price = (TextView)convertView.findViewById(R.id.tvprice);
					holder.tel = (View)convertView.findViewById(R.id.btntel);
			}
			
			DataItem item = Data.get(position);
			if(item!=null){			
				holder.from.setText(ViewHolder.getCityName(item.FromCode));
				holder.to.setText(ViewHolder.getCityName(item.ToCode));
				if(item.AddTime!=null)
					holder.time.setText(MpcTask.getTimeView(item.AddTime.getTime()));
				else 
					holder.time.setText(null);
				// PriceT is in hundredths. Example: 12345 is shown as "运费: 123.45 元" in green.
				holder.price.setText(Html.fromHtml(String.format("运费: <font color='#009900'>%.2f</font> 元", item.PriceT/100f, item.getPayState()))); 
				String msg;
				// The address segment is added only when Addr is non-empty, giving "name / size /
				// address" or "name / size".
				if(item.Addr!=null && item.Addr.length() > 0)
					msg = String.format("%s <font color='#c0c0c0'>/</font> %s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize(), item.Addr); 
				else
					msg = String.format("%s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize()); 
				holder.msg.setText(Html.fromHtml(msg)); 				
				holder.tel.setOnClickListener(this);
				// The row position is kept as the phone button's tag so the shared click handler
				// can find the item.
				holder.tel.setTag(position);
			}else{
				holder.msg.setText(null);
				holder.time.setText(null);
				holder.price.setVisibility(View.GONE);
				holder.from.setText(null);
				holder.to.setText(null);
				holder.tel.setVisibility(View.GONE);
				holder.tel.setOnClickListener(null);
			}		
			 
			return convertView;
		}

		@Override
		public void onClick(View v) {
			 // The tag is bounds-checked against the current Data, because the list may have
			 // changed since the row was drawn.
			 int position = (Integer)v.getTag();
			 if(position >= 0 && position < Data.size()){
				 DataItem item = Data.get(position);				 
				 doDial(null, item);
			 } 
		}		 
	}
	
	private void doDial(String title, DataItem item)
	{
		// Nothing happens for a null item or a missing or empty phone number.
		if(item == null || TextUtils.isEmpty(item.Tel))return;		
		Common.DoDial(this, title, item.Tel);
	}
	
	
	private void setBackgroudColor(int vid, int color)
	{
		View v = findViewById(vid);
		if(v != null) v.setBackgroundColor(color);
	}
	
	/**
	 * With isChange false, the stored mode is only applied to the views. With true, it is flipped
	 * first, then the adapter is notified and the config is saved.
	 */
	private void doBgMode(boolean isChange) { // 动态设置样式（包含夜间模式）	
		if(isChange){
			PtConfig.Config.ydt_LightMode = !PtConfig.Config.ydt_LightMode;
			if(PtConfig.Config.ydt_LightMode){
				showHint("启用夜间模式");	 
			}
		}
		// When ydt_LightMode is true, the root and both filter bars go black with the light
		// divider color; otherwise the normal theme colors and navbar drawable are used.
		if(PtConfig.Config.ydt_LightMode){
			setBackgroudColor(R.id.layRoot, 0xff000000);
			setBackgroudColor(R.id.layfind, 0xff000000);
			setBackgroudColor(R.id.layfind_last, 0xff000000); 
			btnBgMode.setImageResource(R.drawable.ydt_btn_bgm_0);
			list.setDivider(new ColorDrawable(MRes.getColor(this, R.color.list_blank_light)));
			setTintColor(0xff000000);
			setNavarBackground(MRes.getColor(this, "navbar_bk_light"), false); 
		}else{
			setBackgroudColor(R.id.layRoot, MRes.getColor(this, R.color.bkcolor));
			setBackgroudColor(R.id.layfind, MRes.getColor(this, R.color.navbar_bk_pre));
			setBackgroudColor(R.id.layfind_last, MRes.getColor(this, R.color.navbar_bk_pre)); 
			btnBgMode.setImageResource(R.drawable.ydt_btn_bgm_1);
			list.setDivider(new ColorDrawable(MRes.getColor(this, R.color.list_blank)));			
			setTintColor(MRes.getColor(this, "statusbar_bk"));
			setNavarBackground(MRes.getDrawable(this, R.drawable.navbar_bg));
		}
		list.setDividerHeight(1);
		if(isChange){
			if(listAdapter!=null) listAdapter.notifyDataSetChanged();			
			PtConfig.Config.SaveToFile(null);
		} 
	}
	
	private void doFullScreen() { // 全屏时隐藏标题栏
		// Each call flips the state: full screen hides the title bar layTitle and swaps the button
		// icon, and the next call shows it again.
		isFullScreen = !isFullScreen;
		int v = View.VISIBLE;
		if(isFullScreen){
			v = View.GONE;
			btnFullScreen.setImageResource(R.drawable.ydt_btn_fullscreen_off);
		}else{
			btnFullScreen.setImageResource(R.drawable.ydt_btn_fullscreen_on);
		}
		findViewById(R.id.layTitle).setVisibility(v);
	}
	  
	public static final class DataItem{
		public Date AddTime;
		public String Addr;
		public int WCType;
		/**
		 * GoodsWeight is in thousandths of the unit chosen by WCType, the same scale as gsize_min
		 * and gsize_max in doRefresh.
		 */
		public int GoodsWeight, FromCode, ToCode, GoodsId, States, PayState, Check;
		public int Price, PriceT;
		public String Tel, UserNameOld, GNumber, GoodsName;
		 		
		public String getGoodsSize(){			
			// WCType 1 means tons and any other value means cubic metres. Example: GoodsWeight
			// 2500 with WCType 1 gives "2.5吨".
			if(WCType == 1) 
				return String.format("%.1f吨", ((float)GoodsWeight / 1000.0));
			else 
				return String.format("%.1f方", ((float)GoodsWeight / 1000.0));
		}
		 
		
		public String getPayState(){
			// Returns an HTML fragment with a grey separator for full (1) or half (2) payment, and
			// an empty string for any other value.
			if(PayState == 1) 
				return " <font color='#c0c0c0'>/</font> 货主已付全款";
			else if(PayState == 2) 
				return " <font color='#c0c0c0'>/</font> 货主已付半款";
			return "";
		}
		
		public String getState(){
			String s;
			// Maps order status codes 0 to 7 to display text; any other code gives an empty
			// string.
			switch(States){
			case 0:
				s = "无效订单";
				break;
			case 1:
				s = "等待承运";
				break;
			case 2:
				s = "合同未确认";
				break;
			case 3:
				s = "合同已确认";
				break;
			case 4:
				s = "司机已确认";
				break;
			case 5:
				s = "承运人已确认";
				break;
			case 6:
				s = "已装货";
				break;
			case 7:
				s = "已运达";
				break;
			default:
				s = "";
				break;	
			}
			return s;
		}
		
	}
	

}
