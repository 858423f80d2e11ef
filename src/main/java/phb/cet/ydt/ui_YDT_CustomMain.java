/*
 * Manages the user's subscribed routes, held in the static CargoLines.Lines, and a running state
 * held in PtConfig.Config.isEmpty. When isEmpty is true, showView shows layNext with the route
 * list, mute, add, stop and delete buttons, and starts MpcTask's message filter; otherwise it
 * shows layFirst with a start button and stops the filter. For isCET users, layFirst also holds a
 * phone and a path picker; these are kept in SharedPreferences and sent with the state by
 * doSubmit. Every route edit is written into PtConfig.Config.AutoCargo by CargoLines.Save, then to
 * disk by SaveToFile. The static showAutoCargoView is the entry point: it asks for a first route
 * when none exist, otherwise it opens this activity.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;

import phb.cet.ui_AddMoblie;
import phb.cet.ui_CarInfo;
import phb.cet.ui_SelLine;
import phb.data.CargoLines;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.frame.config.CommonState;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdMultiSelectCity;

public class ui_YDT_CustomMain extends YxdActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	/**
	 * SharedPreferences file that holds the saved phone and path for isCET users; readState
	 * restores them only when the sExist int is at least 1.
	 */
	private static final String sFile="cargostate";
	private static final String sExist="exist";
	
	/**
	 * When true, the adapter shows a delete button on each row instead of the message indicators;
	 * doDelete toggles it and adding a line resets it.
	 */
	private boolean isDelete=false;
	private ListView list;
	private ListViewAdapter listAdapter;
	private Button btnDelete;
	private ImageView btnMute;
	
	private TextView tvPhone;
	private TextView tvPath;
	/**
	 * City codes for the chosen path, taken from the picker or converted from tvPath's text;
	 * doSubmit passes them to the server and local state, so they may still be null if no path was
	 * ever set.
	 */
	private int[] paths;
	/**
	 * Set when the phone or path is edited, or found missing, in showView; onBackPressed asks
	 * about saving while it is set, and doSubmit clears it.
	 */
	private boolean isChange=false;
	
	private View layFirst;
	private View layNext;
	
	@Override
	public int getContentView() {
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		return R.layout.ui_ydt_main_custom;
	}
	
	@Override
    public void onBackPressed() {
		// Unsaved phone or path edits show a prompt instead of leaving: "否" finishes the activity,
		// while "保存" saves and submits but stays on the screen.
		if (isChange) {
			doQuestionSave();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws rows on return, since opening a line cleared its hasNewMessage flag and other
		// screens may have changed the lines; doLightMode reapplies colours in case the mode
		// changed.
		if (listAdapter!=null) {
			listAdapter.notifyDataSetChanged();
		}
		doLightMode();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The rest of onCreate dereferences the static user, so when it is null the activity shows
		// a hint and closes at once.
		if(PtUser.User==null){
			showHint("内存被释放，请重新启动APP");
			this.finish();
			return;
		}
		
		// Both buttons go to doAllMsg, which chooses the category from the button's text.
		findViewById(R.id.btnAllCar).setOnClickListener(this);
		findViewById(R.id.btnAllCargo).setOnClickListener(this);
		
		if (PtUser.User.isCET()) {//车调不显示全部车源
			findViewById(R.id.btnAllCar).setVisibility(View.GONE);
		}
		
		btnMute=(ImageView)findViewById(R.id.btnMute);
		tvPath=(TextView)findViewById(R.id.tvPath);
		tvPhone=(TextView)findViewById(R.id.tvPhone);
		btnDelete=(Button)findViewById(R.id.btnDelete);
		
		layFirst=findViewById(R.id.layFirst);
		layNext=findViewById(R.id.layNext);
		
		list = (ListView) MRes.findViewById(this,"listview");
		listAdapter = new ListViewAdapter(this);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		
		// Loads the lines from AutoCargo under the user name only while Lines is still null and a
		// user name exists; an empty AutoCargo is created first so Load always gets an object.
		if(CargoLines.Lines == null && !TextUtils.isEmpty(PtUser.User.getUserName())){
			if(PtConfig.Config.AutoCargo == null){
				PtConfig.Config.AutoCargo = new JSONObject();
			}
			CargoLines.Load(PtConfig.Config.AutoCargo, PtUser.User.getUserName());
			listAdapter.notifyDataSetChanged();
		}
		
		// The mute icon reflects the saved global flag before showView picks the layout.
		doSwitchMute(CargoLines.isAllMute);
		showView();
		
		doLightMode();
	}
	
	@Override
	public void onClick(View v) {
		// Some of these listeners are registered only by showView for the current state; for
		// example, btnStart clicks arrive only in the stopped layout.
		switch (v.getId()) {
		case R.id.btnAdd:
			doAdd();
			break;
		case R.id.btnStop:
			doStop();
			break;
		case R.id.btnDelete:
			doDelete();
			break;
		case R.id.btnMute:
			// Flips the global mute flag and persists it through Save and SaveToFile so it
			// survives a restart, then updates the icon.
			if (CargoLines.isAllMute) {
				CargoLines.isAllMute=false;
				showHint("已启用语音播报");
			}else{
				CargoLines.isAllMute=true;
				showHint("已停止语音播报");
			}
			if(PtConfig.Config.AutoCargo == null){
				PtConfig.Config.AutoCargo = new JSONObject();
			}
			CargoLines.Save(PtConfig.Config.AutoCargo,PtUser.User.getUserName());
			PtConfig.Config.SaveToFile(null);
			doSwitchMute(CargoLines.isAllMute);
			break;
		case R.id.btnStart:
			doStart(true);
			break;
		case R.id.tvPhone:
			doSelPhone();
			break;
		case R.id.btnAllCar:
		case R.id.btnAllCargo:
			doAllMsg((TextView)v);
			break;
		case R.id.tvPath:
			doSelPath();
			break;
		}
	}
	
	private void doSwitchMute(boolean mute){
		if (mute) {
			btnMute.setImageDrawable(MRes.getDrawable(this,R.drawable.btn_top_volume_off));
		}else {
			btnMute.setImageDrawable(MRes.getDrawable(this,R.drawable.btn_top_volume));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions outside the current line count, such as those of a list that shrank
		// after the tap.
		if(position<0||position>=CargoLines.getCount()){
			return;
		}
		
		CarData.LineItem line = CargoLines.Lines.get(position);
		if (line != null) {
			// Clears the new-message mark before opening, so the refresh in onResume hides the
			// dot; the position tells ui_YDT_LineMsg which line to show, while doAllMsg passes -1.
			line.hasNewMessage=false;
			Intent i = new Intent(this,ui_YDT_LineMsg.class);
			i.putExtra("position", position);
			startActivity(i);
		}
	}
	
	/**
	 * Rebuilds the screen from isEmpty. In the running branch, the list controls get listeners and
	 * filtering starts; in the stopped branch, only btnStart and, for isCET users, the phone and
	 * path fields are active.
	 */
	private void showView() {
		if (PtConfig.Config.isEmpty) {
			layFirst.setVisibility(View.GONE);
			layNext.setVisibility(View.VISIBLE);
			
			btnMute.setVisibility(View.VISIBLE);
			btnMute.setOnClickListener(this);
			
			(findViewById(R.id.btnStop)).setOnClickListener(this);
			(findViewById(R.id.btnAdd)).setOnClickListener(this);
			btnDelete.setOnClickListener(this);
			
			doStartMsgFilte();
			if (listAdapter!=null) {
				listAdapter.notifyDataSetChanged();
			}
		}else {
			layFirst.setVisibility(View.VISIBLE);
			layNext.setVisibility(View.GONE);
			btnMute.setVisibility(View.INVISIBLE);
			btnMute.setOnClickListener(null);
			(findViewById(R.id.btnStart)).setOnClickListener(this);
			
			if (PtUser.User.isCET()) {//车调显示切换区域
				findViewById(R.id.mainview).setVisibility(View.VISIBLE);
				
				tvPath.setOnClickListener(this);
				tvPhone.setOnClickListener(this);
				
				// Saved values are restored first; then a non-empty car path or user phone
				// overrides them. b holds isChange from before the missing-value checks.
				readState();
				boolean b=isChange;
				if(PtUser.User!=null&&PtUser.User.Car!=null){
					String path=PtCommon.getPath(PtUser.User.Car.path);
					if (!TextUtils.isEmpty(path)) {
						tvPath.setText(path);
						paths=YxdMultiSelectCity.CityNamesToCityCodes(path, false);
					}else {
						isChange=true;
					}
				}
				if(PtUser.User!=null&&PtUser.User.Info!=null){
					if (!TextUtils.isEmpty(PtUser.User.Info.Phone)) {
						tvPhone.setText(PtUser.User.Info.Phone);
					}else {
						isChange=true;
					}
				}
				// Submits only when a missing value newly set isChange during this call; for
				// example, with isChange false and an empty phone, isChange becomes true while b
				// is false, so the state is submitted once.
				if (isChange && b != isChange) {//状态发生变化
					isChange=false;
					doSubmit();
				}
			}else{
				findViewById(R.id.mainview).setVisibility(View.GONE);
			}
			
			// In the stopped layout no message filtering runs.
			MpcTask.StopMsgFilteQuery();
		}
	}
	
	/**
	 * Only isCET users persist; sExist=1 lets readState restore the values later, and commit
	 * writes synchronously.
	 */
	private void saveState(){
		if(PtUser.User!=null && PtUser.User.isCET()){
			SharedPreferences cfg = this.getSharedPreferences(sFile, 0);
			SharedPreferences.Editor editor = cfg.edit();
			editor.putInt(sExist,1);
			editor.putString("phone", tvPhone.getText().toString());
			editor.putString("path", tvPath.getText().toString());
			editor.commit();
		}
	}
	
	/**
	 * With no saved data getInt returns 0 and the fields are left untouched; otherwise paths is
	 * recomputed from the restored path text.
	 */
	private void readState(){
		SharedPreferences cfg = this.getSharedPreferences(sFile, 0);
		int i=cfg.getInt(sExist,0);
		if (i>=1) {
			tvPhone.setText(cfg.getString("phone", null));
			tvPath.setText(cfg.getString("path", null));
			paths=YxdMultiSelectCity.CityNamesToCityCodes(tvPath.getText().toString(), false);
		}
	}
	
	/**
	 * The button passes check=true; an isCET user with an empty phone or path gets a warning, and
	 * "继续" re-enters with check=false to skip it.
	 */
	private void doStart(boolean check){
		if (PtUser.User.isCET()&&check&&(tvPhone.length() == 0 || tvPath.length() == 0)) {
			new YxdAlertDialog.Builder(this)
			.setTitle(getTitle())
			.setMessage("随车手机或期望流向未设置。\n\n您可以点击“继续”按钮开始配货，但货主可能无法快速联系到您。")
			.setNegativeButton("取消", null)
			.setNeutralButton("继续", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doStart(false);
				}
			}).show();
		}else {
			// Pending edits are saved; the running state is then set, written to file and
			// submitted.
			if (isChange) {
				saveState();
			}
			PtConfig.Config.isEmpty = true;
			CommonState.emptyChange = true;
			PtConfig.Config.SaveToFile(null);
			doSubmit();
			showView();
		}
	}
	
	/**
	 * The stopped state is stored and the view switched before the submit; the spoken notice plays
	 * only when not muted.
	 */
	private void doStop(){
		PtConfig.Config.isEmpty = false;
		CommonState.emptyChange = true;
		PtConfig.Config.SaveToFile(null);
		showView();
		doSubmit();
		if (!CargoLines.isAllMute) {
			MpcTask.TTSPlay("已停止新信息提醒");
		}
	}
	
	private void doQuestionSave(){
		new YxdAlertDialog.Builder(this)
		.setTitle("是否保存")
		.setMessage("资料已被修改，是否保存？")
		.setNeutralButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveState();
				doSubmit();
			}
		}).show();
	}
	
	/**
	 * Maps isEmpty to 1 or 0 for UseCarSetState, and gives the same paths and phone to the local
	 * user state; for non-isCET users this only clears isChange.
	 */
	private void doSubmit(){
		if (PtUser.User.isCET()) {
			int i=0;
			if (PtConfig.Config.isEmpty) {
				i=1;
			}
			MpcTask.UseCarSetState(i, paths, tvPhone.getText().toString(), null);
			PtUser.User.UpdateUserState(PtConfig.Config.isEmpty, paths, tvPhone.getText().toString(), null);
		}
		
		isChange=false;
	}
	
	private void doAdd(){
		// A CET user whose car needs authentication is stopped at 5 lines and offered the car
		// info screen. Everyone else goes through the CheckMaxSize limit.
		if (PtUser.User.isCET() && CargoLines.getCount()>=5 && PtUser.User.needCarAuth()) {
			new YxdAlertDialog.Builder(this)
			.setTitle(getTitle())
			.setMessage("完善车辆信息后，可增加更多的订阅线路。\n\n是否现在就去完善车辆资料？")
			.setNegativeButton("取消", null)
			.setNeutralButton(Html.fromHtml("<font color='#009900'>完善资料</font>"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ui_YDT_CustomMain.this, ui_CarInfo.class);
					startActivity(intent);
				}
			}).show();
		}else {
			// True from CheckMaxSize means the limit is reached; it is checked again with a
			// context when a route is picked.
			if(CargoLines.CheckMaxSize(null)){
				showHint("路线已经达到最大数，不能继续添加了");
			}else {
				// cfg is 1 for non-isCET users and 0 otherwise, passed unchanged to the route
				// selector.
				int cfg = 0;
				if (PtUser.User != null && !PtUser.User.isCET()) {
					cfg = 1;
				}
				ui_SelLine.showSelLine(this, "增加订阅路线", "增加",
						"提示: 出发地和目的地的“省份”、“城市”必须指定，“区县”可选。未指定“区县”时，将包含所选城市及所属全部区县。(直辖市可不设置“城市”、“区县”)",
						CityManage.getCityCode(MapConfig.city), 0, cfg, new ui_SelLine.OnSelLineEvent() {
					@Override
					public void onSelLine(Context context, int from, int to, int cat) {
						// Rechecks the limit and rejects a duplicate from/to pair. After adding,
						// delete mode ends so the new row shows normally, the lines are saved, and
						// the filter restarts with the new list if running, before the config is
						// written.
						if (!CargoLines.CheckMaxSize(context)) {
							if (CargoLines.Exist(CargoLines.Lines, from, to)) {
								showHint("线路已经存在");
							}else {
								CargoLines.Add(from, to, cat);
								isDelete = false;
								btnDelete.setText("删除");
								if (listAdapter != null) {
									listAdapter.notifyDataSetChanged();
								}
								
								if(PtConfig.Config.AutoCargo == null){
									PtConfig.Config.AutoCargo = new JSONObject();
								}
								CargoLines.Save(PtConfig.Config.AutoCargo,PtUser.User.getUserName());
								if (PtConfig.Config.isEmpty) {
									doStartMsgFilte();
								}
								
								PtConfig.Config.SaveToFile(null);
							}
						}
					}
				});
			}
		}
	}
	/**
	 * Starts MpcTask's filter over the current Lines; its callback redraws the list, and it is
	 * restarted whenever the lines or mode change while running.
	 */
	private void doStartMsgFilte(){
		MpcTask.StartMsgFilteQuery(this, CargoLines.Lines,
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						if (listAdapter!=null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				});
	}
	/**
	 * Toggles delete mode, switching the button text between 删除 and 取消, and redraws every row to
	 * show or hide delete buttons.
	 */
	private void doDelete(){
		isDelete = !isDelete;
		if (isDelete) {
			btnDelete.setText("取消");
		}else {
			btnDelete.setText("删除");
		}
		if (PtConfig.Config.isEmpty) {
			doStartMsgFilte();
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The picker starts from the current path text and allows up to 5 cities; on confirm it sets
	 * the text and the city codes together and marks the edit as unsaved.
	 */
	private void doSelPath(){
		YxdMultiSelectCity dlg=new YxdMultiSelectCity(this,tvPath.getText().toString(),1,false,
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						YxdMultiSelectCity dlg=(YxdMultiSelectCity)sender;
						tvPath.setText(dlg.getSelectName());
						paths=dlg.getSelectCityIDs(false);
						isChange=true;
					}
				});
		dlg.setSelectCountContainChild(false);
		dlg.setMaxSelected(5);
		dlg.show("选择城市");
	}
	/**
	 * Candidates are the user's phone, tel and authenticated mobiles joined by "; " and passed to
	 * pickPhone; its result is split on commas and deduplicated. No candidates leads to a dialog
	 * offering ui_AddMoblie.
	 */
	private void doSelPhone(){
		String phone = MCommon.pickPhone(PtUser.User.Info.Phone+"; "+
				PtUser.User.Info.Tel+"; "+
						PtConfig.Config.AuthMobileList+"; ", false);
		String[] list =null;
		if (phone!=null && phone.length()>0) {
			list = MCommon.removeDuplicate(phone.split(","));
		}
		if (list == null || list.length==0) {
			new YxdAlertDialog.Builder(this)
			.setTitle(getTitle())
			.setMessage("无可供选择的手机号码。\n\n您需要先添加验证手机号后，才能进行选择。")
			.setNegativeButton("取消", null)
			.setNeutralButton("添加手机号",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							doAddMobile();
						}
					}).show();
		}else{
			showSelDialog("选择随车手机", list, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					YxdAlertDialog dlg=(YxdAlertDialog)dialog;
					// The chosen item's text becomes the phone; it is saved only on start or
					// through the save prompt.
					tvPhone.setText(dlg.getItems()[which]);
					isChange=true;
				}
			});
		}
	}
	/**
	 * cat is 1 when the button text contains "车源", else 2; with no lines of that category a hint
	 * is shown, otherwise ui_YDT_LineMsg opens with position -1 and the category.
	 */
	private void doAllMsg(TextView v){
		int cat=1;//车源
		if (v.getText().toString().indexOf("车源")<0) {
			cat=2;//货源
		}
		if (CargoLines.getCount(cat)==0||v==null) {
			showHint("请先添加订阅线路");
		}else{
			Intent i=new Intent(this,ui_YDT_LineMsg.class);
			i.putExtra("position", -1);
			i.putExtra("cat", cat);
			startActivity(i);
		}
	}
	
	private void doAddMobile(){
		Intent i=new Intent(this,ui_AddMoblie.class);
		i.putExtra("title","设置随车手机");
		startActivity(i);
	}
	
	/**
	 * Reads straight from the static CargoLines without a copy, so every change to the lines must
	 * be followed by notifyDataSetChanged; it also handles clicks on the per-row delete buttons.
	 */
	protected class ListViewAdapter extends BaseAdapter implements View.OnClickListener{
		private Context context;
		public ListViewAdapter(Context context){
			this.context = context;
		}
		public int getCount() {
			return CargoLines.getCount();
		}
		public Object getItem(int position) {
			return CargoLines.Lines.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row brings its holder in the tag; a new row is inflated from the light or
			// dark layout at that moment, so recycled rows keep the layout they were built with.
			if(convertView != null){
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(holder == null){
				holder = new ViewHolder();
				int rid=R.layout.ui_ydt_main_custom_lst_item;
				if (PtConfig.Config.ydt_LightMode) {
					rid=R.layout.ui_ydt_main_custom_light_lst_item;
				}
				convertView = LayoutInflater.from(context).inflate(rid, null);
				holder.from = (TextView)convertView.findViewById(R.id.from);
				holder.to = (TextView)convertView.findViewById(R.id.to);
				holder.cat = (TextView)convertView.findViewById(R.id.cat);
				holder.newMsg = (TextView)convertView.findViewById(R.id.newMsg);
				holder.imgMute=convertView.findViewById(R.id.imgMute);
				holder.imgMsgEx=convertView.findViewById(R.id.imgMsgEx);
				holder.btnDelete = (Button)convertView.findViewById(R.id.btnDelete);
			}
			
			CarData.LineItem item = CargoLines.Lines.get(position);
			if(item != null){
				holder.from.setText(CityManage.getName(item.from));
				holder.to.setText(CityManage.getName(item.to));
				if (item.cat==1) {
					holder.cat.setText("车源");
				}else{
					holder.cat.setText("货源");
				}
				
				// In delete mode the indicators are hidden and the delete button carries its row
				// position as a tag, which onClick reads back.
				if(isDelete){
					holder.btnDelete.setVisibility(View.VISIBLE);
					holder.newMsg.setVisibility(View.GONE);
					holder.imgMsgEx.setVisibility(View.GONE);
					holder.imgMute.setVisibility(View.GONE);
					
					holder.btnDelete.setTag(position);
					holder.btnDelete.setOnClickListener(this);
				}else{
					holder.btnDelete.setVisibility(View.GONE);
					holder.imgMsgEx.setVisibility(View.VISIBLE);
					if(item.hasNewMessage){
						holder.newMsg.setText(null);
						holder.newMsg.setVisibility(View.VISIBLE);
					}else{
						holder.newMsg.setVisibility(View.GONE);
					}
					if (item.mute) {
						holder.imgMute.setVisibility(View.VISIBLE);
					}else {
						holder.imgMute.setVisibility(View.GONE);
					}
				}
			}else{
				holder.newMsg.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.GONE);
				holder.imgMsgEx.setVisibility(View.GONE);
				holder.imgMute.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// After a successful delete the list is redrawn and saved. Removing the last line
			// stops the service, submits, and calls showAutoCargoView, which with zero lines asks
			// for a new route, then closes this screen.
			int position = (Integer)v.getTag();
			if(CargoLines.Delete(position)){
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				
				if(PtConfig.Config.AutoCargo == null){
					PtConfig.Config.AutoCargo = new JSONObject();
				}
				CargoLines.Save(PtConfig.Config.AutoCargo,PtUser.User.getUserName());
				
				if (CargoLines.getCount() == 0) {
					PtConfig.Config.isEmpty = false;
					PtConfig.Config.SaveToFile(null);
					CommonState.emptyChange = true;
					MpcTask.StopMsgFilteQuery();
					doSubmit();
					ui_YDT_CustomMain.showAutoCargoView(ui_YDT_CustomMain.this);
					ui_YDT_CustomMain.this.finish();
				}else {
					PtConfig.Config.SaveToFile(null);
				}
			}
		}
	}
	
	/**
	 * Caches the child views of one row in its tag so getView avoids repeated lookups.
	 */
	private class ViewHolder{
		public Button btnDelete;
		public TextView from;
		public TextView to;
		public TextView cat;
		public TextView newMsg;
		public View imgMute;
		public View imgMsgEx;
	}
	
	/**
	 * Loads the lines if needed. With none, it opens the route selector; a pick adds the line,
	 * saves it, sets the stopped state and calls itself again, so with one line it then opens
	 * ui_YDT_CustomMain. If CheckMaxSize returns true the pick is dropped.
	 */
	public static void showAutoCargoView(final Context context){
		if(CargoLines.Lines == null) {
			if(!TextUtils.isEmpty(PtUser.User.getUserName())) {
				if(PtConfig.Config.AutoCargo == null) {
					PtConfig.Config.AutoCargo = new JSONObject();
				}
				CargoLines.Load(PtConfig.Config.AutoCargo, PtUser.User.getUserName());
			}
		}

		if (CargoLines.getCount() == 0) {
			int cfg = 0;
			
			if (PtUser.User != null && !PtUser.User.isCET()) {
				cfg = 1;
			}
			
			ui_SelLine.showSelLine(context, "智能配货", "设置配货路线",
					"提示: 出发地和目的地的“省份”、“城市”必须指定，“区县”可选。未指定“区县”时，将包含所选城市及所属全部区县。(直辖市可不设置“城市”、“区县”)",
					CityManage.getCityCode(MapConfig.city), 0, cfg, new ui_SelLine.OnSelLineEvent() {
				@Override
				public void onSelLine(Context context, int from, int to, int cat) {
					if (!CargoLines.CheckMaxSize(context)) {
						CargoLines.Add(from, to, cat);
						if (PtConfig.Config.AutoCargo == null) {
							PtConfig.Config.AutoCargo = new JSONObject();
						}
						CargoLines.Save(PtConfig.Config.AutoCargo, PtUser.User.getUserName());

						PtConfig.Config.isEmpty = false;PtConfig.Config.SaveToFile(null);
						CommonState.emptyChange = true;
						showAutoCargoView(context);
					}
				}
			});
		}else{
			Intent intent=new Intent(context,ui_YDT_CustomMain.class);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Sets a divider 1 pixel high in the mode's colour. Light mode uses a black tint and the light
	 * navbar colour, and paints both layouts black; dark mode uses navbar_bk_pre and the navbar
	 * drawable.
	 */
	private void doLightMode(){
		if (list!=null) {
			if (PtConfig.Config.ydt_LightMode) {
				list.setDivider(new ColorDrawable(MRes.getColor(this,R.color.list_blank_light)));
			}else{
				list.setDivider(new ColorDrawable(MRes.getColor(this,R.color.list_blank)));
			}
			list.setDividerHeight(1);
		}
		
		int c=Color.BLACK;
		if (!PtConfig.Config.ydt_LightMode) {
			c=MRes.getColor(this,R.color.navbar_bk_pre);
			setTintColor(MRes.getColor(this,"statusbar_bk"));
			setNavarBackground(MRes.getDrawable(this,R.drawable.navbar_bg));
		}else {
			setTintColor(Color.BLACK);
			setNavarBackground(MRes.getColor(this,"navbar_bk_light"),false);
		}
		
		findViewById(R.id.layFirst).setBackgroundColor(c);
		findViewById(R.id.layNext).setBackgroundColor(c);
	}
}
