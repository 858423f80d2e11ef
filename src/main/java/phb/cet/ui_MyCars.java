/*
 * Shows the user's car list from the shared LBMP.MyCars store, with pull-to-refresh, text search,
 * a delete mode, per-car distance from the current position and a drop-down menu for adding cars.
 * Three fields decide which list is shown: isFindMode, isDeleteMode and filterItems. getCount,
 * getItem and getCarItem all apply the same rule, so rows, taps and button clicks address the same
 * items. lat and lng start from MapConfig and are replaced when the LBS callback fires, which then
 * recomputes every car's distance. Server calls run through PtUser.User and report back in
 * INotifyEvent callbacks, which refresh the adapter and close any wait dialog.
 */
package phb.cet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import phb.data.LBMP;
import phb.data.PtLbmpManage;
import phb.data.PtUser;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.im.PtFirendList;
import nortador.im.UserIcon;
import nortador.im.ui_AddFriend;
import nortador.lbs.LBS;
import nortador.map.MPoint;
import nortador.map.MapConfig;
import nortador.qrcode.ui_MyQRCode;
import nortador.qrcode.ui_QRCodeCapture;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

public class ui_MyCars extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher{
	
	@Override
	public int getContentView() { return R.layout.ui_mycars; }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// Redraws on return because the detail screen may have changed entries in LBMP.MyCars; the
		// null check covers a resume before the adapter exists.
		if(listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves delete mode and restores the normal toolbar; only a second press
		// closes the activity.
		if(isDeleteMode){
			setDeleteMode(false);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Current position used for distance; the distance code treats 0 or negative as having no fix.
	 */
	private double lat;
	private double lng;
	
	private EditText edtFind;
	private View clearfind;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		list = (YxdListView)MRes.findViewById(this, "listview");
		
		list.setPullLoadEnable(false);
		list.setPullRefreshEnable(true);
		list.header_hint_normal = "下拉刷新列表";
		list.header_hint_loading = "正在刷新...";
		list.header_hint_ready = "松开立即刷新";

		listAdapter = new ListViewAdapter(this);
		list.setAdapter(listAdapter);
		
		list.setOnItemClickListener(this);

		// 设置下拉刷新, 下拉时加载最新的数据
		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				doRefresh();
			}

			@Override
			public void onLoadMore() {
				//	该功能，不使用
			}
		});
		
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnClear).setOnClickListener(this);
		
		edtFind = (EditText)findViewById(R.id.edtFind);
		edtFind.addTextChangedListener(this);
		clearfind = findViewById(R.id.clearfind);
		clearfind.setVisibility(View.GONE);
		clearfind.setOnClickListener(this);
		
		// Seeds the position with the last known coordinates so rows can show a distance before
		// the location callback arrives.
		lat = MapConfig.latitude;
		lng = MapConfig.longitude;
		
		LBS.getLocation(this, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// The callback takes the new position from MapConfig, not from sender, and then
				// refreshes the distance of every car.
				lat = MapConfig.latitude;
				lng = MapConfig.longitude;
				doLocationChange();
			}
		});
		
		//	启动时，检查并更新数据
		if(!DateHelper.cmpTimeHours(System.currentTimeMillis(), LBMP.MyCars.lastUpdate)){
			Common.showWaitDlg(this, "正在刷新...");
			doRefresh();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnAdd:
			{
				showMenu();
			}
			break;
			case R.id.btnDelete:
			{
				setDeleteMode(true);
			}
			break;
			case R.id.btnClear:
			{
				setDeleteMode(false);
			}
			break;
			case R.id.clearfind:
			{
				// Clearing the text fires afterTextChanged, which calls find with an empty string;
				// the explicit find(null) also leaves find mode and hides this button.
				edtFind.setText("");
				find(null);
			}
			break;
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		if(position >= 0){
			final LBMP.LbmpCarItem item = getCarItem(position);
			if(item != null){
				if(isDeleteMode)
				{
					YxdAlertDialog.Builder builder = new YxdAlertDialog.Builder(this);
					builder.setTitle("删除车辆")
						.setMessage("确定要删除车辆“" + item.carNumber + "”吗?")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On confirmation the item is looked up again by position rather
								// than reusing the item captured when the dialog opened.
								doDelete(getCarItem(position));
							}
						})
						.show();
				}
				else
				{
					if(item.isBindUser()){
						PtFirendList.showUserData(this, item.bindUser);
					}
					else
					{
						Intent i = new Intent(this, ui_MyCars_CarInfo.class);
						// In find mode the position indexes filterItems, so the detail screen
						// receives the item's index in LBMP.MyCars instead.
						if(isFindMode){	//	查找模式下，需要修正位置
							i.putExtra("index", LBMP.MyCars.indexOf(item));
						}
						else
						{
							i.putExtra("index", position);
						}
						startActivity(i);
					}
				}
			}
		}
	}

    /**
     * 处理扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only request started for a result is the scan in doScan, and requestCode is not
        // checked. An empty result shows a hint. A value with no URL and a length from 2 to 49 is
        // treated as a user id and opens the add-friend screen with usertype 2. A value containing
        // a URL is opened. Anything else, such as a 60-character plain string, is reported as
        // invalid.
        if (resultCode == Activity.RESULT_OK) {
        	String value = data.getExtras().getString("result");
        	if(TextUtils.isEmpty(value)){
        		MCommon.Hint(this, "扫描失败");
        	}
        	else
        	{
        		String url = MCommon.pickUrl(value);
        		if(TextUtils.isEmpty(url) && value.length() < 50 && value.length() > 1){
        			//	添加通用id
        			Intent intent;
        			intent = new Intent(this, ui_AddFriend.class);
        			intent.putExtra("usertype", 2);
        			intent.putExtra("title", "查找车主");
        			intent.putExtra("user", value);
        			startActivity(intent);
        		}
        		else
        		if(url != null && url.length() > 0){
        			ui_MyQRCode.openUrl(this, value, url);
        		}
        		else
        		{
        			MCommon.Hint(this, "“" + value + "”无效");
        		}
        	}
        }
    }
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private void doLocationChange(){
		//	更新所有车辆的距离
		LBMP.LbmpCarItem item;
		// Coordinates count only when the current position is positive and the car lies in the
		// range 10 < lat < 500 and 20 < lng < 500; otherwise distance becomes -1, which getView
		// treats as unknown. The product with 1000 is truncated to int, so 2.3456 becomes 2345.
		for(int i = 0; i < LBMP.MyCars.size(); i++)
		{
			item = LBMP.MyCars.get(i);
			if(item != null)
			{
				if(lat > 0 && lng > 0 && item.lat > 10 && item.lng > 20 && item.lat < 500 && item.lng < 500){
					item.distance = (int)(MPoint.CalcMapDistance(lat, lng, item.lat, item.lng) * 1000);	//	单位 ：米
				}
				else
				{
					item.distance = -1;
				}
			}
		}
		listAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////

	private boolean isFindMode = false;
	private boolean isDeleteMode = false;
	
	/**
	 * Matches from the last search; read only while in find mode and not in delete mode.
	 */
	private List<LBMP.LbmpCarItem> filterItems = new ArrayList<LBMP.LbmpCarItem>();
	
	/**
	 * Delete mode hides the search bar and the add and delete buttons, shows the clear button and
	 * disables pull-to-refresh; turning it off reverses all of this. Entering it also ends any
	 * search, so positions in delete mode always index the full list.
	 */
	private void setDeleteMode(boolean mode){
		this.isDeleteMode = mode;
		
		int visible1 = View.VISIBLE;
		int visible2 = View.GONE;
		
		if(this.isDeleteMode){
			visible1 = View.GONE;
			visible2 = View.VISIBLE;
			
			if(isFindMode){
				edtFind.setText("");
				isFindMode = false;
				if(filterItems != null)
					filterItems.clear();
			}
		}
		
		this.findViewById(R.id.layfind).setVisibility(visible1);		
		this.findViewById(R.id.btnAdd).setVisibility(visible1);		
		this.findViewById(R.id.btnDelete).setVisibility(visible1);		
		
		this.findViewById(R.id.btnClear).setVisibility(visible2);
		
		list.setPullRefreshEnable(!mode);
		
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty or null condition ends find mode. A non-empty condition rebuilds filterItems, but
	 * only outside delete mode; in delete mode it is ignored. The else-if chain adds each car at
	 * most once. When the text parses as a positive number, length or tonnage within 0.1 matches
	 * first, so "9.6" matches a car 9.55 long. Text that does not parse gives 0.0 and skips both
	 * numeric tests. After that come substring tests on plate, driver, bound user, phone, car type
	 * and city name.
	 */
	private void find(String condition){

		if(TextUtils.isEmpty(condition))
		{
			isFindMode = false;
			if(filterItems != null)
				filterItems.clear();
			listAdapter.notifyDataSetChanged();
			
			clearfind.setVisibility(View.GONE);
		}
		else
		if(!isDeleteMode)
		{
			isFindMode = true;
			// The old matches are cleared and the list redrawn before rescanning, so an empty
			// result does not leave stale rows on screen.
			if(filterItems != null && filterItems.size() > 0){
				filterItems.clear();
				listAdapter.notifyDataSetChanged();
			}
			
			double sv = MCommon.strToDouble(condition, 0.0);
			
			
			for(LBMP.LbmpCarItem i : LBMP.MyCars.items){
				if(sv > 0 && Math.abs(i.length - sv) < 0.1){
					filterItems.add(i);
				}
				else
				if(sv > 0 && Math.abs(i.tonnage - sv) < 0.1){
					filterItems.add(i);
				}
				else
				if(i.carNumber != null && i.carNumber.indexOf(condition) > -1){
					filterItems.add(i);
				}
				else
				if(i.driver != null && i.driver.indexOf(condition) > -1){
					filterItems.add(i);
				}
				else
				if(i.bindUser != null && i.bindUser.indexOf(condition) > -1){
					filterItems.add(i);
				}
				else
				if(i.driverPhone != null && i.driverPhone.indexOf(condition) > -1){
					filterItems.add(i);
				}
				else
				if(i.carType != null && i.carType.indexOf(condition) > -1){
					filterItems.add(i);
				}
				else
				if(i.city > 0){
					String loc = YDTCity.getCityName(i.city);
					if(loc != null && loc.indexOf(condition) > -1){
						filterItems.add(i);
					}
				}
			}

			listAdapter.notifyDataSetChanged();
			
			clearfind.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示操作菜单
	 */
	private void showMenu() {
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		
		// The menu entries come from the protected onInitMenuItem, so a subclass can change them
		// without touching the drop-down that is anchored on btnAdd.
		YxdDownListDialog.OnInitMenuItem onInitFunction = new YxdDownListDialog.OnInitMenuItem() {
			@Override
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
				onInitMenuItem(context, list);
			}
		};

		dlg.showList(findViewById(R.id.btnAdd),
				R.layout.lst_downpopup_item, R.layout.lst_downpopup_iconitem,
				onInitFunction, null);
	}
	
	protected void onInitMenuItem(Context context, YxdDownListDialog.YxdFuncMenuList list){
		// Each entry's INotifyEvent runs its action: scan a code, search for an app user, or open
		// an empty car form.
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("扫一扫", R.drawable.ofm_scan_icon, new INotifyEvent(){ public void exec(Object arg){ doScan();}}));
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加车e通用户", R.drawable.ofm_add_icon, new INotifyEvent(){ public void exec(Object arg){ doAddCET();}}));
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加自定义车辆", R.drawable.ofm_addnew_icon, new INotifyEvent(){ public void exec(Object arg){ doAddCustomCar();}}));
	}
	
	/**
	 * 刷新车辆列表
	 */
	private void doRefresh() {
		// The callback redraws the list, closes the startup wait dialog if one is open and ends
		// the pull-to-refresh animation, whichever way the refresh began.
		PtUser.User.GetMyCarsList(false, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (listAdapter != null) 
					listAdapter.notifyDataSetChanged();
				Common.hideWaitDlg();
				list.stopRefresh();
			}
		});	
	}
	
	private void doScan(){
		Intent openCameraIntent = new Intent(this, ui_QRCodeCapture.class);
		// Request code 0; the result comes back in onActivityResult.
		startActivityForResult(openCameraIntent, 0);
	}
	
	private void doAddCET(){
		Intent intent;
		// Opens the same user search that a short scanned id leads to, but with no preset user.
		intent = new Intent(this, ui_AddFriend.class);
		intent.putExtra("usertype", 2);
		intent.putExtra("title", "查找车主");
		startActivity(intent);
	}
	
	private void doAddCustomCar(){
		// No "index" extra is passed, which the car detail screen receives when adding a new car
		// instead of editing an existing one.
		Intent i = new Intent(this, ui_MyCars_CarInfo.class);
		startActivity(i);
	}
	
	private void doDelete(LBMP.LbmpCarItem item){
		if(item != null){
			Common.showWaitDlg(this, "正在删除...");
			PtUser.User.DeleteCar(item.id, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					Common.hideWaitDlg();
					// Success needs a sender whose class is exactly PtExecLbmpDeleteCar, with IsOK
					// set. Any other sender, including null, falls through to the failure hint.
					if(sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpDeleteCar.class){
						PtLbmpManage.PtExecLbmpDeleteCar obj = (PtLbmpManage.PtExecLbmpDeleteCar)sender;
						if(obj.IsOK){
							listAdapter.notifyDataSetChanged();
							return;
						}
					}
					MCommon.Hint(ui_MyCars.this, "删除车辆失败.");
				}
			});
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////	
	
	private LBMP.LbmpCarItem getCarItem(int position){
		// Same source choice as getCount and getItem; in delete mode the full list is always used.
		return isFindMode && !isDeleteMode ? filterItems.get(position) : LBMP.MyCars.get(position);
	}
	
	/**
	 * Views of one row, filled in getView.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView time;
		public TextView title;
		public TextView cartype;
		public TextView linkman;
		public TextView loc;
		public TextView distance;
		public View tel;
		public View delete;
	}	
	
	
	protected class ListViewAdapter extends BaseAdapter implements View.OnClickListener{
		private Context context;
		
		public ListViewAdapter(Context context){
			this.context = context;
		}

		@Override
		public int getCount() {
			return isFindMode && !isDeleteMode ? filterItems.size() : LBMP.MyCars.size();
		}

		@Override
		public Object getItem(int position) {
			return isFindMode && !isDeleteMode ? filterItems.get(position) : LBMP.MyCars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated whenever convertView carries no ViewHolder tag.
			ViewHolder holder = null;
			if (convertView != null){
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.ui_mycars_lst_item, null);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				
				holder.cartype = (TextView) convertView.findViewById(R.id.cartype);
				holder.linkman = (TextView) convertView.findViewById(R.id.linkman);
				holder.loc = (TextView) convertView.findViewById(R.id.loc);
				
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				holder.tel = convertView.findViewById(R.id.tel);
				holder.delete = convertView.findViewById(R.id.delete);
			}

			LBMP.LbmpCarItem item = getCarItem(position);
			
			if(item != null){
				if(item.isBindUser()){
					// Cars bound to a user show that user's avatar; shared cars and plain cars get
					// fixed icons.
					holder.icon.setImageBitmap(UserIcon.getBitmap(context, item.bindIcon));
				}
				else
				if(item.share){
					holder.icon.setImageDrawable(MRes.getDrawable(context, R.drawable.icon_car_share));
				}
				else
				{
					holder.icon.setImageDrawable(MRes.getDrawable(context, R.drawable.icon_car_default));
				}
				
				holder.title.setText(item.carNumber);
				
				holder.time.setText(item.getLbsTimeView());
				
				// For example, a 9.6 m car carrying 30 t gives "车长9.6米，载重30吨，" followed by the car
				// type.
				String cartype = String.format("车长%.1f米，载重%.0f吨，%s", item.length, item.tonnage, item.carType);
				holder.cartype.setText(cartype);
				
				String loc = YDTCity.getCityName(item.city);
				if(loc == null || loc.length() == 0)
					loc = "未知";
				// The label says the city is today's only when cmpTimeDay matches the current time
				// with the car's lbstime; otherwise it shows the last known city.
				if(DateHelper.cmpTimeDay(System.currentTimeMillis(), item.lbstime))
					holder.loc.setText("当天城市: " + loc);
				else
					holder.loc.setText("最后定位: " + loc);

				if(TextUtils.isEmpty(item.driver))
					holder.linkman.setText("联系人: 匿名用户");
				else
					holder.linkman.setText("联系人: " + item.driver);
				
				// A distance of 0 means not yet computed, so it is calculated here and stored on
				// the item; -1 marks it unknown, so the work is not repeated.
				if(item.distance == 0){
					if(lat > 0 && lng > 0 && item.lat > 10 && item.lng > 20 && item.lat < 500 && item.lng < 500){
						item.distance = (int)(MPoint.CalcMapDistance(lat, lng, item.lat, item.lng) * 1000);	//	单位 ：米
					}
					else
					{
						item.distance = -1;
					}
				}
				// Buckets: above 1000 m shows whole kilometres by integer division (2345 gives 2),
				// 501 to 1000 "within 1 km", 101 to 500 "within 500 m", and 1 to 100 "within 100
				// m". A distance of 0 or less hides the label.
				if(item.distance > 0){
					if(item.distance > 1000){
						holder.distance.setText(String.format("距我%d公里", item.distance/1000));
					}
					else
					if(item.distance > 500){
						holder.distance.setText("1公里内");
					}
					else
					if(item.distance > 100){
						holder.distance.setText("500米内");
					}
					else
						holder.distance.setText("100米内");
					holder.distance.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.distance.setVisibility(View.GONE);
				}
				
				// The row position is stored as the button's tag so the adapter's onClick can find
				// the item again; only one of the call and delete buttons is shown.
				if(!isDeleteMode){
					holder.tel.setTag(position);
					holder.tel.setOnClickListener(this);
					holder.delete.setVisibility(View.GONE);
					holder.tel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.delete.setTag(position);
					holder.delete.setOnClickListener(this);
					holder.tel.setVisibility(View.GONE);
					holder.delete.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// A row's delete button deletes at once, with none of the confirmation that a row tap
			// in delete mode asks for. Outside delete mode both phone fields are joined with a
			// comma for callphone.
			int position = (Integer)v.getTag();
			LBMP.LbmpCarItem item = getCarItem(position);
			if(item != null){
				if(isDeleteMode){
					doDelete(item);
				}
				else
				{
					ui_MyCars.this.callphone(item.driverPhone + ", " + item.driverTel);
				}
			}
		}
	}
	
	private YxdListView list;
	private ListViewAdapter listAdapter;		

	/**
	 * 拨打车主电话
	 * 
	 * @param tel
	 */
	private void callphone(String tel) {
		if (tel == null || tel.length() == 0) {
			return;
		}
		// A " a" suffix is added before extracting numbers. The result is split on commas, so each
		// number becomes one dialog choice, and empty choices are ignored when tapped.
		tel = MCommon.pickTelOrPhone(tel + " a");
		String[] list = tel.split(",");
		// A hint is shown, and no dialog, when no number could be extracted.
		if (list == null || list.length == 0 || TextUtils.isEmpty(tel)) {
			MCommon.Hint(ui_MyCars.this, "未提供有效的联系电话");
			return;
		}
		YxdAlertDialog dlg = new YxdAlertDialog.Builder(this)
				.setTitle("拨打电话")
				.setItems(list, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!TextUtils.isEmpty(list[which]))
									MCommon.startDial(ui_MyCars.this, list[which]);
							}
						}).create();
		dlg.show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reruns the full search over the current text.
		find(edtFind.getText().toString());
	}
}
