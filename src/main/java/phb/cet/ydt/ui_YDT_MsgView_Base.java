/*
 * Shows a shared list of freight messages in a pull-to-refresh list. A background thread asks the
 * task layer to refresh that list every 10 or 15 seconds while auto-refresh is on and a session
 * exists. Refresh results come back through AutoRefreshCallback, which merges the JSON into Data,
 * trims it, redraws the adapter and then passes the result to doAutoRefreshed for subclasses.
 * Tapping a row or its phone view first fetches extra info when the item has no phone number, then
 * shows a popup or dials. Failures go to showErrMsg. Font scale, light mode and the auto-refresh
 * flag live in the shared config and are saved with SaveToFile.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;
import com.cyderia.mpctask.MpcTaskManage;

import phb.cet.ui_Main;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.lbs.LBS;
import nortador.lbs.YxdLocation;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

public abstract class ui_YDT_MsgView_Base extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Static, so one list is shared by every instance of every subclass in the process; the
	 * adapter, item clicks and the refresh thread all read this same object.
	 */
	protected static MpcTask.MpcMsgList Data = new MpcTask.MpcMsgList(); 		//采集数据
	protected YxdListView list;
	protected ListViewAdapter listAdapter;
	/**
	 * Percent scale for row text; 100 keeps the base sizes used in doChangeFontSize.
	 */
	private int fontSize = 100;
	protected ImageView btnBgMode;
	protected ImageView btnFullScreen;
	protected CheckBox btnGoods;
	protected CheckBox btnCars;
	protected boolean isReInitList = false;
	private View btnMore;
	
	/**
	 * Text sizes in sp for title, message and time, recomputed from fontSize by
	 * doChangeFontSize(false) and applied on every getView.
	 */
	private float spFont1;
	private float spFont2;
	private float spFont3;
	
	protected boolean isNewSearsh = false;
	protected boolean isJZ = false;
	/**
	 * Read from the intent extra "flags" in onCreate, defaulting to 0 when absent.
	 */
	protected int flags = 0;				//页面传参标志
	protected int mode = -1;				//0 使用 MsgSearshRefresh 刷新, 其它使用 MsgRadSearchRefresh
	
	
	/**
	 * The pull indicators are stopped before the result is checked, so they also stop on failure.
	 * On success, loadFromJson's count goes to doAutoRefreshed. On failure, pull-to-load-more is
	 * disabled.
	 */
	INotifyEvent AutoRefreshCallback = new INotifyEvent() {
		@Override
		public void exec(Object sender) {
			if(ui_YDT_MsgView_Base.this == null) return;
			if(list != null){
				list.stopRefresh();
			    list.stopLoadMore();
			}
			if(sender != null){
				int count = 0;
				MpcTaskBase.MpcExecObj obj = (MpcTaskBase.MpcExecObj)sender;
				if(obj.isOK()){
					count = Data.loadFromJson(obj.result, true);
					// Once the list passes 5000 items it is cut back by removing from the end down
					// to index 3001. For example, 5200 items lose indices 5199..3001, which leaves
					// 3001 items (indices 0..3000).
					if(Data.size() > 5000){
						for(int i = Data.size() - 1; i > 3000; i--)
							Data.items.remove(i);
					}
				}else{
					if(list != null)
						list.setPullLoadEnable(false);
				}
				if(listAdapter != null)
					listAdapter.notifyDataSetChanged();		
				doAutoRefreshed(obj, count);
			}
		}
	};
	
	/**
	 * The worker thread started by doAutoRefresh. thdRefreshStop is its exit flag. lastAutoRefresh
	 * is written both here on the UI thread and inside the loop.
	 */
	private Thread thdRefresh = null;
	private boolean thdRefreshStop = false;
	private long lastAutoRefresh = 0;
	
	/**
	 * Redraws first because the static Data may have changed while paused. If the task layer needs
	 * a login, auto-refresh starts only after ReLogin calls back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(listAdapter != null)
			listAdapter.notifyDataSetChanged();
		if(MpcTask.isNeedLogin()){
			ui_Main.ReLogin(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					doAutoRefresh();
				}
			});
		}else{
			doAutoRefresh(); 
		}
	}
	
	/**
	 * Setting the stop flag lets the loop exit at its next check, which comes after at most one
	 * second of sleep.
	 */
	@Override
	public void onDestroy() {
		thdRefreshStop = true;
		super.onDestroy();
		thdRefresh = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// With no user in memory the screen closes before any view is looked up.
		if(PtUser.User == null){						//内存被释放
			MLog.d(TAG, "内存被释放");
			finish();
			return;
		}
		flags = this.getIntent().getIntExtra("flags", 0);

		LBS.baseLocation(this);
		YxdLocation.InitLocaction(this);
		
		// The saved scale is loaded before the sp sizes are computed, so the first rows already
		// use it.
		this.fontSize = PtConfig.Config.ydt_FontSize;
		doChangeFontSize(false);
		
		btnBgMode = (ImageView)findViewById(R.id.btnBgMode);
		btnBgMode.setOnClickListener(this);
		btnFullScreen = (ImageView)findViewById(R.id.btnFullScreen);
		btnFullScreen.setOnClickListener(this);
		
		list = (YxdListView)MRes.findViewById(this, "listview");
		// Load-more starts off; only pull-to-refresh is offered at first.
		list.setPullLoadEnable(false);
		list.setPullRefreshEnable(true); 

		list.header_hint_normal = "下拉刷新列表";
		list.header_hint_loading = "正在加载...";
		list.header_hint_ready = "松开立即刷新";
		
		listAdapter = new ListViewAdapter(this);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        // Scroll positions are forwarded to onListScroll, which is empty here so subclasses can
        // override it.
        list.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
        });
        btnGoods = (CheckBox)findViewById(R.id.btnGoods);
        btnCars = (CheckBox)findViewById(R.id.btnCars);
        doBgMode(false);
        btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);
        // Only layouts that have both switch boxes get the initial goods-selected state, and no
        // refresh is started for it.
        if(btnGoods != null && btnCars != null)
        	setSwitchGC(true, false);
	}
	
	@Override
    public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.btnMore:
			showMenu();
			break;
		case R.id.btnBgMode:
			doBgMode(true);
			break;
		case R.id.btnFullScreen:
			doFullScreen();
			break;
		}
	}
	
	public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is checked against the current size of the shared list before the item is
		// read.
		if((Data != null) && (position>=0) && (position < Data.size())) {
			MpcTask.MpcMsgItem item = Data.get(position);
			doShowItem(item);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		// The menu key on key-down opens the same menu as btnMore and consumes the event; all
		// other keys take the normal path.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
			showMenu();
			b = true;
		}else
			b = super.dispatchKeyEvent(event);
		return b;
	}
	
	/**
	 * Makes the two check boxes act as an exclusive pair. Listeners are removed before setChecked
	 * so these programmatic changes do not re-enter the handlers, and are attached again
	 * afterwards.
	 */
	protected void setSwitchGC(boolean isGoods, boolean needRefresh){
		btnGoods.setOnCheckedChangeListener(null);
		btnCars.setOnCheckedChangeListener(null);
		if(isGoods){
			btnGoods.setChecked(true);
			btnCars.setChecked(false);
		}else{
			btnGoods.setChecked(false);
			btnCars.setChecked(true);
		}
		btnGoods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the selected box re-checks it, so both can never be clear. Example:
				// with Goods checked, tapping Cars makes Cars fire with isChecked true while Goods
				// is still checked, so setSwitchGC(false, true) swaps the pair and refreshes.
				if(isChecked == false)
					btnGoods.setChecked(true);
				else if(btnCars.isChecked())
					setSwitchGC(true, true);
			}
		});
		btnCars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == false)
					btnCars.setChecked(true);
				else if(btnGoods.isChecked())
					setSwitchGC(false, true);
			}
		});
		// isReInitList is set before the pull refresh starts, so code handling that refresh can
		// see the list is being rebuilt for the new category.
		if(needRefresh){
			isReInitList = true;
			list.startRefresh();
		}
	}
	
	protected int getCat(){
		// 2 when goods is selected, otherwise 1; the adapter likewise labels cat 1 as vehicle
		// source.
		return btnGoods.isChecked() ? 2 : 1;
	}
	
	/**
	 * The popup is anchored at btnMore, and its entries come from onInitMenuItem, which subclasses
	 * can override to add items.
	 */
	protected void showMenu(){
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem(){
			@Override
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
				onInitMenuItem(context, list);
			}
		};
		dlg.showList(btnMore, R.layout.lst_downpopup_item, R.layout.lst_downpopup_iconitem, onInit, null);
	}
	
	protected void onInitMenuItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("字体大小", R.drawable.ofm_font_icon, new INotifyEvent() {
			@Override
			public void exec(Object arg0) {
				doChangeFontSize(true);
			}
		}));
		
		// The icon reflects the auto-refresh state at the moment the menu is built.
		int icon = R.drawable.ofm_check_icon;
		if(PtConfig.Config.ydt_AutoRefresh)
			icon = R.drawable.ofm_check_sel_icon;
		
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("自动刷新",
				icon, new INotifyEvent() {
			@Override
			public void exec(Object arg0) {
				// No restart is needed: the refresh thread reads this flag on every one-second
				// pass.
				PtConfig.Config.ydt_AutoRefresh = !PtConfig.Config.ydt_AutoRefresh;
				if(PtConfig.Config.ydt_AutoRefresh)
					showHint("已经开始自动刷新");
				else
					showHint("已经停止自动刷新");
				PtConfig.Config.SaveToFile(null);
			}
		}));
	}
	
	/**
	 * With showSel the user picks a scale, which is saved only when it differs, then sizes are
	 * recomputed and rows redrawn. Without it, only the sp sizes are recomputed; for example 125
	 * gives 20, 22.5 and 17.5.
	 */
	private void doChangeFontSize(boolean showSel){
		if(showSel){
			showSelDialog("字体大小", new String[]{ "50%", "75%", "100%", "125%", "150%", "175%", "200%"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int witch) {
					// The choice index maps to a percent: index 0 is 50, and each step adds 25, so
					// index 3 is 125.
					switch(witch){
					case 0: fontSize = 50; break;
					case 1: fontSize = 75; break;
					case 2: fontSize = 100; break;
					case 3: fontSize = 125; break;
					case 4: fontSize = 150; break;
					case 5: fontSize = 175; break;
					case 6: fontSize = 200; break;
					}
					if(PtConfig.Config.ydt_FontSize != fontSize){
						PtConfig.Config.ydt_FontSize = fontSize;
						PtConfig.Config.SaveToFile(null);
					}
					doChangeFontSize(false);
					if(listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			});
		}else{
			spFont1 = 16 * (fontSize / 100f);
			spFont2 = 18 * (fontSize / 100f);
			spFont3 = 14 * (fontSize / 100f);		
		}
	}
	
	/**
	 * Empty here; subclasses override it to react to each refresh result and the number of items
	 * it loaded.
	 */
	protected void doAutoRefreshed(MpcTaskBase.MpcExecObj execObj, int newCount){   //供子类处理刷新结果
	}
	
	/**
	 * Stamping lastAutoRefresh makes the first automatic refresh wait a full interval. When a
	 * thread object already exists, the method returns without creating a second one.
	 */
	protected void doAutoRefresh(){ 
		if(this == null || Data == null) return;
		lastAutoRefresh = System.currentTimeMillis();
		if(thdRefresh != null){
			try{
				if(!thdRefresh.isAlive())
					thdRefresh.start();
				return;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		thdRefreshStop = false;
		thdRefresh = new Thread(){
			private long lastCheckWifi = 0;
			private int interval = 10 * 1000;
			@Override
			public void run(){
				// Polls once a second. The interval is 10 seconds on Wi-Fi and 15 seconds
				// otherwise. Example: on Wi-Fi, started at t=0, the first refresh runs near t=10
				// s.
				while(!thdRefreshStop && ui_YDT_MsgView_Base.this != null){
					if((TextUtils.isEmpty(Data.session) == false) && PtConfig.Config.ydt_AutoRefresh)
					{
						long t = System.currentTimeMillis();
						if((t - lastCheckWifi) > 10 * 1000){
							if(MCommon.existWifiConnect(ui_YDT_MsgView_Base.this)) interval = 10 * 1000;
							else interval = 15 * 1000;
						}
						if((t - lastAutoRefresh) >= interval){
							lastAutoRefresh = t;
							try{
								MLog.d(TAG, "自动刷新列表");
								// Exceptions from the refresh call are caught and printed, so the
								// loop keeps running.
								doRefresh(ui_YDT_MsgView_Base.this);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}else
						lastAutoRefresh = System.currentTimeMillis();
					try{
						if(!thdRefreshStop) 
							sleep(1 * 1000);
					}catch(Exception e){					
					}
				}
			}
		};
		thdRefresh.start();
	}
	
	/**
	 * mode 0 uses the search refresh; any other value, including the initial -1, uses the radius
	 * search refresh. Both pass the current session and the shared callback.
	 */
	protected void doRefresh(Context context){
		if(context == null) return;
		if(mode == 0)
			MpcTask.MsgSearshRefresh(context, Data.session, AutoRefreshCallback);
		else
			MpcTask.MsgRadSearchRefresh(context, Data.session, AutoRefreshCallback);
	}
	
	/**
	 * Returns true here; subclasses may override it.
	 */
	protected boolean isNotAll(){
		return true;
	}
	
	private void doShowItem(MpcTask.MpcMsgItem item){
		if(item != null){
			// Without a phone number the item is fetched first (flag 0), and doShowItem runs again
			// with the loaded item.
			if(TextUtils.isEmpty(item.tel)) doGetExInfo(item, 0);
			else{
				YDT_Msg_Popup pop = new YDT_Msg_Popup(this, item);
				pop.show(); 
			}
		}
	}
	
	private void doDial(String title, MpcTask.MpcMsgItem item){
		if(item != null){
			// Same fetch-then-retry path as doShowItem, using flag 1 so the retry dials instead of
			// opening the popup.
			if(TextUtils.isEmpty(item.tel)) doGetExInfo(item, 1);
			else{ 
				Common.DoDial(this, title, item.tel);
			}
		}
	}
	
	/**
	 * The flags parameter shadows the field of the same name: 0 means show the item, anything else
	 * means dial.
	 */
	private void doGetExInfo(MpcTask.MpcMsgItem item, final int flags){
		showWaitDlg("正在获取数据...");
		MpcTask.MsgGetExInfo(item, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// The wait dialog is hidden before the result is checked, so it closes on success,
				// on failure and when sender is null.
				hideWaitDlg();
				if(sender != null){
					MpcTaskManage.MsgGetExInfoExecObj obj = (MpcTaskManage.MsgGetExInfoExecObj)sender;
					if(obj.isOK()){
						obj.item.loadFromJson(obj.result, true);
						if(flags == 0) doShowItem(obj.item);
						else doDial(null, obj.item);
					}else
						showErrMsg(ui_YDT_MsgView_Base.this, obj);
				}
			}
		});
	}
	
	private static String getCurCity(){
		// Returns an HTML string, used inside Html.fromHtml messages, with red text when no city
		// is known yet.
		return TextUtils.isEmpty(MapConfig.city) ? "<font color='#ff0000'>正在定位, 请稍候再试</font>" : MapConfig.city;
	}
	
	private static String getCurCityHint(){   //免费用户，获取当前地址信息
		return TextUtils.isEmpty(MapConfig.city) ? "定位未成功时不能查看信息电话。" : "可查看 <font color='#009900'><b>" + MapConfig.city + "</b></font> 出发的信息";
	}
	
	/**
	 * Static so other screens can report task errors. Only error code 3 gets dialogs. Users who
	 * are not vehicle owners get either the upgrade explanation (free type) or the location
	 * dialog. Vehicle owners get a fixed message.
	 */
	public static void showErrMsg(final Context context, MpcTaskBase.MpcExecObj obj){
		String msg = obj.getErrorMsg();
		int err = obj.getErrorCode();
		
		if(err == 3){
			if(TextUtils.isEmpty(msg)) msg = "不能查看外地信息电话";
			if(PtUser.User == null || !PtUser.User.IsCarOwner){
				boolean isFreeType = PtUser.User != null && PtUser.User.isFreeType();
				if(isFreeType){
					// Locating is started when no city is known, but getCurCity is read right
					// away, so the message can still show the waiting text.
					if(TextUtils.isEmpty(MapConfig.city))
						LBS.baseLocation(context);
					msg = String.format("<font color='#ff0000'>%s</font><br><br><b>定位城市:</b> %s<br><br><b>错误提示:</b> 只能查看定位所在城市出发信息<br><br>您当前是体验版用户，%s。升级为初级版（或更高级版本）后可查看全国信息。",
							msg, getCurCity(), getCurCityHint());
					// Once an upgrade has been requested, the dialog offers only cancel and
					// relocate instead of the upgrade button.
					if(PtConfig.Config.ydt_ReqUpgradeOK){
						msg = msg + "<br><br><font color='#0099ff'>您已经提交过升级请求，请耐心等待，或主动联系客服。</font>";
						new YxdAlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(msg))
							.setNegativeButton("取消", null)
							.setNeutralButton("重新定位", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LBS.baseLocation(context);
								}
							}).show();
						return;
					}
					msg = msg + "<br><br>点击“我要升级”提交升级请求，申请成功后当地代理商会尽快联系您。<br><br><b>全国服务热线:</b> 400-000-0000";
					new YxdAlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(msg))
						.setNegativeButton("重新定位", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LBS.baseLocation(context);
							}
						}).setNeutralButton(Html.fromHtml("<font color='#00cc00'>我要升级</font>"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PtCommon.requestUpgradeVer(context);
							}
						}).show();
					return;
				}
				msg = String.format("<font color='#ff0000'>%s</font><br><br><b>定位城市:</b> %s<br><b>匹配状态:</b> %s<br><br>点击“重新定位”按钮可重新确定位置（您也可以打“个人中心”->“定位状态”页面重新定位）。<br><br><b>提示</b>：建议到室外开阔的地方打开手机GPS以使用GPS定位。",
						msg, getCurCity(), PtCommon.locMatchToMsg(PtCommon.UserLocMatch));
				new YxdAlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(msg))
					.setNegativeButton("取消", null)
					.setPositiveButton("重新定位", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Common.showWaitDlg(context, "正在获取位置...");
							// Success is announced only when UserLocMatch equals 1; any other
							// match value goes to checkLBSState.
							LBS.getLocation(context, new INotifyEvent() {
								@Override
								public void exec(Object sender) {
									Common.hideWaitDlg();
									if(sender != null){
										if(PtCommon.UserLocMatch == 1)
											MCommon.Hint(context, "定位成功");
										else
											PtCommon.checkLBSState(context, true);
									}
								}
							});
						}
					}).show();
				return;
			}
			// For vehicle owners the message is always replaced, so the hint below shows this
			// text.
			msg = "无定位或在外地不移动时间超过限制";
		}
		
		// A non-empty message from the server or from the code-3 branch takes priority; the code
		// table is used only when the message is empty.
		if(!TextUtils.isEmpty(msg)) MCommon.Hint(context, msg);
		else{
			switch(err){
			case 1:
				MCommon.Hint(context, "信息不存在，可能已被删除或成交，请刷新数据再试。");		
				break;
			case 2:
				MCommon.Hint(context, "用户不存在");				
				break;
			case 3:
				MCommon.Hint(context, "不能查看外地信息电话");	
				break;
			case 4:
				MCommon.Hint(context, "已经达到最大点击数，可联系客服开通更高级版本");	
				break;
			case 5:
				MCommon.Hint(context, "已经达到最大浏览城市数，可联系客服开通更高级版本");	
				break;
			default:
				MCommon.Hint(context, "下载数据失败，未知错误，请检查是否有更新版本");
				break;
			}
		}
	}
	
	/**
	 * Shows plain content by default. cKey, the green color from the adapter, is passed so
	 * overriding subclasses can use it.
	 */
	protected void doSetItemContent(TextView v, MpcTask.MpcMsgItem item, int cKey){
		v.setText(item.content);
	}
	
	/**
	 * Binds rows straight from the static Data rather than a copy. The phone view in each row
	 * dials that row's item.
	 */
	protected class ListViewAdapter extends BaseAdapter implements View.OnClickListener
    {
        private Context context;
        private int cKey;
        
        private String getCityName(int id){
    		return CityManage.Data.getCityCounty(id);
    	} 
        
        @Override
        public void onClick(View v) {
        	// The position comes from the tag that getView sets on the phone view.
        	int position = (Integer)v.getTag();
    		if((position>=0) && (position < Data.size())) {
    			MpcTask.MpcMsgItem item = Data.get(position);
    			doDial(null, item);
    		}
        }
        
        public ListViewAdapter(Context context){
            this.context = context;
            // The highlight color is resolved once when the adapter is created.
            cKey = ui_YDT_MsgView_Base.this.getResources().getColor(R.color.green);
        }
        @Override
        public int getCount() {
        	return Data == null ? 0 : Data.size();
        }
        @Override
        public Object getItem(int position) { 
            return Data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        private class ViewHolder
        {
        	public TextView title; 
            public TextView time;
            public TextView cat;
            public TextView msg; 
            public TextView state;
            public View vc;
            public View tel;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView != null) holder = (ViewHolder)convertView.getTag();
            if(holder == null){
                holder = new ViewHolder();
                int rid = R.layout.ui_ydt_linemsg_lst_item;
                // The layout is chosen by light mode when a row is inflated.
                if(PtConfig.Config.ydt_LightMode)
                	rid = R.layout.ui_ydt_linemsg_light_lst_item;
                convertView = LayoutInflater.from(context).inflate(rid, null);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.time = (TextView)convertView.findViewById(R.id.time);
                holder.cat = (TextView)convertView.findViewById(R.id.cat);
                holder.msg = (TextView)convertView.findViewById(R.id.msg); 
                holder.state = (TextView)convertView.findViewById(R.id.state);
                holder.vc = convertView.findViewById(R.id.vc);
                holder.tel = convertView.findViewById(R.id.tel);
            }
            
            MpcTask.MpcMsgItem item = Data.get(position);
            if(item != null){
            	if(item.cat == 1)
            		holder.cat.setText("车源");
            	else
            		holder.cat.setText("货源");
            	if(item.vc) 
            		holder.vc.setVisibility(View.VISIBLE);
            	else 
            		holder.vc.setVisibility(View.GONE);
            	// City ids above 0 count as present. For example from 5 and to 0 gives "name ->",
            	// and both absent clears the title.
            	if(item.from > 0){
            		if(item.to > 0) holder.title.setText(String.format("%s -> %s", getCityName(item.from), getCityName(item.to)));
            		else holder.title.setText(String.format("%s ->", getCityName(item.from)));
            	}else if(item.to > 0)
            		holder.title.setText(String.format("-> %s", getCityName(item.to)));
            	else
            		holder.title.setText(null);
            	// state 0 hides the label, 1 shows completed, and any other value shows deleted.
            	if(item.state == 0) holder.state.setVisibility(View.GONE);
            	else{
            		if(item.state == 1)
            			holder.state.setText("已成交");
            		else
            			holder.state.setText("已删除");
            		holder.state.setVisibility(View.VISIBLE);
            	}
            	holder.time.setText(item.getTimeView());
    			doSetItemContent(holder.msg, item, cKey);
    			holder.tel.setOnClickListener(this);
    			holder.tel.setTag(position);
            }else{
            	holder.msg.setText(null);
            	holder.time.setText(null);
            	holder.state.setVisibility(View.GONE);
            	holder.cat.setText(null);
            	holder.title.setText(null);
            	holder.vc.setVisibility(View.GONE);
            }
            // Sizes are applied on every bind, so a font change shows after notifyDataSetChanged.
            holder.title.setTextSize(spFont1);
            holder.time.setTextSize(spFont3);
            holder.msg.setTextSize(spFont2);
            return convertView;
        } 
    }
	
	/**
	 * Ids missing from the current layout are ignored.
	 */
	private  void setBackgroudColor(int vid, int color){
		View v = findViewById(vid);
		if(v != null) v.setBackgroundColor(color);
	}
	
	/**
	 * With isChange the light-mode flag is toggled, then rows are redrawn and the config is saved.
	 * Without it, the saved mode is only applied, as onCreate does.
	 */
	private void doBgMode(boolean isChange){
		if(isChange){
			PtConfig.Config.ydt_LightMode = !PtConfig.Config.ydt_LightMode;
			if(PtConfig.Config.ydt_LightMode) showHint("启用夜间模式");
		}
		if(PtConfig.Config.ydt_LightMode){
			setBackgroudColor(R.id.layRoot, Color.BLACK);
			setBackgroudColor(R.id.layfind, Color.BLACK);
			setBackgroudColor(R.id.layfind_last, Color.BLACK);
			btnBgMode.setImageResource(R.drawable.ydt_btn_bgm_0);
			list.setDivider(new ColorDrawable(MRes.getColor(this, R.color.list_blank_light)));
			setTintColor(Color.BLACK);
			setNavarBackground(MRes.getColor(this, "navbar_bk_light"), false);
			setBackground(btnGoods, MRes.getDrawable(this, R.drawable.text_bk_navbar_sw_left_light));
			setBackground(btnCars, MRes.getDrawable(this, R.drawable.text_bk_navbar_sw_right_light));
		}else{
			setBackgroudColor(R.id.layRoot, MRes.getColor(this, R.color.bkcolor));
			setBackgroudColor(R.id.layfind, MRes.getColor(this, R.color.navbar_bk_pre));
			setBackgroudColor(R.id.layfind_last, MRes.getColor(this, R.color.navbar_bk_pre));
			btnBgMode.setImageResource(R.drawable.ydt_btn_bgm_1);
			list.setDivider(new ColorDrawable(MRes.getColor(this, R.color.list_blank)));
			setTintColor(MRes.getColor(this, "statusbar_bk"));
			setNavarBackground(MRes.getDrawable(this, R.drawable.navbar_bg));
			
			setBackground(btnGoods, MRes.getDrawable(this, R.drawable.text_bk_navbar_sw_left));
			setBackground(btnCars, MRes.getDrawable(this, R.drawable.text_bk_navbar_sw_right));
		}
		// The divider height is reset after each setDivider call in both branches.
		list.setDividerHeight(1);
		if(isChange){
			if(listAdapter != null)
				listAdapter.notifyDataSetChanged();
			PtConfig.Config.SaveToFile(null);
		}
	}
	
	private boolean isFullScreen = false;
	/**
	 * Hides or shows the title bar and swaps the button icon; the state is held only in this field
	 * and is not saved.
	 */
	private void doFullScreen(){
		isFullScreen = !isFullScreen;
		int v = View.VISIBLE;
		if(isFullScreen){
			v = View.GONE;
			btnFullScreen.setImageResource(R.drawable.ydt_btn_fullscreen_off);
		}else
			btnFullScreen.setImageResource(R.drawable.ydt_btn_fullscreen_on);
		findViewById(R.id.layTitle).setVisibility(v);
	}
}
