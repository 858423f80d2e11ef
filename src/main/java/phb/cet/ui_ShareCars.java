/*
 * Shows a filterable list of shared vehicles fetched from the server, with the rows kept in static
 * fields shared by every instance of the activity. Filter widgets (from/to city picker, car
 * length, tonnage and type dialogs) feed getParmas, which builds a JSON query. doRefresh passes
 * that query and the static ShareList to PtUser.User.GetShareCarsList, and its callback appends
 * the new rows, records the server total and toggles load-more. The adapter renders straight from
 * ShareList, and LBS location updates recompute each row's distance. Filter state is written to
 * SharedPreferences on back and restored by readState in onCreate.
 */
package phb.cet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;

import phb.data.LBMP;
import phb.data.PtLbmpManage;
import phb.data.PtUser;
import phb.data.SelectCity;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdArrayList;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.im.PtFirendList;
import nortador.im.UserIcon;
import nortador.lbs.LBS;
import nortador.map.MPoint;
import nortador.map.MapConfig;
import nortador.ui.StretchAnimation;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;

/***
 * 说明 共享车辆
 */

public class ui_ShareCars extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * SharedPreferences file; the sExist key holds 1 after a back press, which tells readState to
	 * restore the saved "data" JSON.
	 */
	private static final String sFile="putmsgstate";//状态保存的文件
	private static final String sExist="exist";	
	private View layfind;
	private StretchAnimation act_open;
	private StretchAnimation act_close;
	/**
	 * Static so fetched rows outlive a single activity instance; ShareListCount holds the server's
	 * total (maxCount) and ShareListLastUpdate the time of the last successful fetch.
	 */
	public static YxdArrayList<LBMP.LbmpShareCarItem> ShareList=null;
	public static int  ShareListCount=0;
	public static long ShareListLastUpdate=0;
	private YxdListView list;
	private ListViewAdapter listAdapter;	
	private SelectCity selCity;
	private CheckBox tvFrom;
	private CheckBox tvTo;
	private TextView tvCarLength;
	private TextView tvCarTonnage;
	private TextView tvCarType;
	/**
	 * from/to hold city codes taken from selCity; tonnage is the index chosen in the tonnage
	 * dialog, 0 meaning no limit and k meaning LBMP.CARTONNAGE[k-1].
	 */
	private int from=0;
	private int to=0;
	private int tonnage=0;
	/**
	 * Set by doChangeLine and consumed by the picker's hide event, so a refresh runs once per
	 * closing of the picker, and only if a city changed.
	 */
	private boolean isChangeCity=false;
	/**
	 * True when restored state carried a filter; the next search click then shows the long-press
	 * hint once.
	 */
	private boolean isFirstClickSearsh=false;//是否第一次点击搜索条件
	@Override
	public int getContentView() {
		return R.layout.ui_sharecars;
	}
	@Override
	public void onResume() {
		super.onResume();	
		if(ShareList==null) ShareList=new YxdArrayList<LBMP.LbmpShareCarItem>();
		if(this.listAdapter!=null) this.listAdapter.notifyDataSetChanged();
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open city picker instead of leaving the screen.
		if(this.selCity!=null) {
			if(this.selCity.getVisibility()==View.VISIBLE) {
				this.selCity.hide();
				return;
			}
		}
		
		// Persist the current filters with exist=1 so the next onCreate restores them.
		this.saveState(1);
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layfind=this.findViewById(R.id.layfind);
		layfind.setVisibility(View.GONE);
		// Measures the hidden filter panel to get its full height, the target height of the
		// opening stretch animation.
		layfind.measure(-1, -1);
		int maxsize=layfind.getMeasuredHeight();
		act_open=new StretchAnimation(0, maxsize, StretchAnimation.TYPE.vertical,300);
		act_open.setInterpolator(new AccelerateDecelerateInterpolator());
		act_close=new StretchAnimation(-1, 0, StretchAnimation.TYPE.vertical,200);
		act_close.setInterpolator(new AccelerateInterpolator());
		this.findViewById(R.id.btnSearsh).setOnClickListener(this);
		// Long press clears every filter and the hint flag, then reloads the unfiltered list.
		this.findViewById(R.id.btnSearsh).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				resetState();
				isFirstClickSearsh=false;
				
				list.startRefresh();
				return false;
			}
		});
		
		this.list=(YxdListView)MRes.findViewById(this, "listview");
		list.setPullLoadEnable(false);
		list.setPullRefreshEnable(true);
		list.header_hint_normal="下拉刷新列表";
		list.header_hint_loading="正在刷新...";
		list.header_hint_ready="松开立即刷新";
		this.listAdapter=new ListViewAdapter(this);
		this.list.setAdapter(this.listAdapter);
		this.list.setOnItemClickListener(this);
		// Pull-to-refresh clears and reloads; load-more appends the next batch using the same
		// filter parameters.
		this.list.setOnLoadListener(new YxdListView.OnLoadListener() {			
			@Override
			public void onRefresh() {				
				doRefresh(true);
			}
			
			@Override
			public void onLoadMore() {
				doRefresh(false);
			}
		});
				
		if(ShareList==null) ShareList=new YxdArrayList<LBMP.LbmpShareCarItem>();
		
		selCity=new SelectCity(this, this.findViewById(R.id.layout_SelCity), CityManage.Data, true);
		// Confirm stores the city and unchecks its button, which closes the picker; a plain change
		// only stores the city and keeps the picker open.
		selCity.setOnConfirmEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				doChangeLine(true);
			}
		});
		this.selCity.setOnChangeEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				doChangeLine(false);
			}
		});
		this.selCity.hide();
		// Closing the picker refreshes only when a city was chosen since it opened.
		this.selCity.setOnHideEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				selCity.hideView();
				if(isChangeCity) {//如果改变过城市
					isChangeCity=false;//重置状态
					list.startRefresh();
				}
			}
		});
		
		
		tvFrom=(CheckBox)findViewById(R.id.tvFrom);
		tvTo=(CheckBox)findViewById(R.id.tvTo);
		
		tvCarLength=(TextView)this.findViewById(R.id.tvCarLength);
		tvCarTonnage=(TextView)this.findViewById(R.id.tvCarTonnage);
		tvCarType=(TextView)this.findViewById(R.id.tvCarType);
		tvCarLength.setOnClickListener(this);
		tvCarTonnage.setOnClickListener(this);
		tvCarType.setOnClickListener(this);
		
		// Must run after the filter views and list are found, because it writes their texts and
		// load-more state, and before the checked listeners are attached.
		readState();
		
		// The city buttons act as exclusive toggles: unchecking the other button fires its
		// listener, which hides the picker and, through the hide event, refreshes if its city
		// changed; only afterwards is isChangeCity reset and the picker reopened on the stored
		// code.
		tvFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					tvTo.setChecked(false);
					isChangeCity=false;
					
					selCity.setCity(from);
					selCity.show();
				} else selCity.hide();
			}
		});
		tvTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					tvFrom.setChecked(false);
					isChangeCity=false;
					
					selCity.setCity(to);
					selCity.show();
				} else selCity.hide();
			}
		});
		
		if(Build.VERSION.SDK_INT>=14) {
			// Moves the picker down by the city button height plus 2dp so it opens below the
			// buttons.
			selCity.getView().setTop(selCity.getView().getTop()+tvFrom.getMeasuredHeight()+MCommon.DpToPx(this, 2));
		}

		// Start from the cached coordinates; the LBS callback replaces them and recomputes every
		// row's distance.
		this.lat=MapConfig.latitude;
		this.lng=MapConfig.longitude;
		LBS.getLocation(this, new INotifyEvent() {		
			@Override
			public void exec(Object sender) {
				lat=MapConfig.latitude;
				lng=MapConfig.longitude;
				
				doLocationChange();
			}
		});
		
		//执行后台获取数据
		if(!DateHelper.cmpTimeHours(System.currentTimeMillis(), ui_ShareCars.ShareListLastUpdate)) {
			// The automatic fetch is skipped when DateHelper.cmpTimeHours returns true for now
			// versus the last successful fetch.
			this.list.startRefresh();
		}
	}
	//保存 当前状态
	private void saveState(int exist) {
		SharedPreferences sp = this.getSharedPreferences(sFile,Context.MODE_PRIVATE);
		SharedPreferences.Editor cfg = sp.edit();

		// getParmas returns null when no filter is set, in which case empty data is stored and
		// readState falls back to an empty object.
		JSONObject json=this.getParmas();
		cfg.putInt(sExist, exist);
		
		// The saved JSON mixes the query keys (len, t_min, t_max, type, from, to, city) with
		// display texts, so readState reads "type" as the car type label and from/to as city
		// codes.
		if(exist>0 && json!=null) {
			json.put("tonnage", this.tonnage);//装重
			json.put("tvCarLength", tvCarLength.getText().toString());
			json.put("tvFrom", tvFrom.getText().toString());
			json.put("tvTo", tvTo.getText().toString());
			json.put("layfind", this.layfind.getVisibility());
			cfg.putString("data", json.toJSONString());
		} else cfg.putString("data", "");
		cfg.commit();
	}
	//读取上次状态
	private void readState() {
		SharedPreferences sp = this.getSharedPreferences(sFile,Context.MODE_PRIVATE);
		int exist=sp.getInt(sExist, 0);
		
	      if(exist>=1) {
	    	  try {
		    	  JSONObject json =JSONObject.parseObject(sp.getString("data",null));
		    	  if(json==null) json=new JSONObject();
		    	  tonnage=json.getIntValue("tonnage");
		    	  // Maps the saved index back to its label, e.g. tonnage 2 shows CARTONNAGE[1].
		    	  if(tonnage>0) this.tvCarTonnage.setText(LBMP.CARTONNAGE[tonnage-1]);
		    	  tvCarLength.setText(json.getString("tvCarLength"));
		    	  tvCarType.setText(json.getString("type"));
		    	  from=json.getIntValue("from");
		    	  to=json.getIntValue("to");
		    	  tvFrom.setText(json.getString("tvFrom"));
		    	  tvTo.setText(json.getString("tvTo"));
		    	  if(json.containsKey("layfind")) this.layfind.setVisibility(json.getIntValue("layfind"));
		    	  // Load-more is enabled only while the static list holds fewer rows than the
		    	  // server total, e.g. 20 rows of 45.
		    	  if(ui_ShareCars.ShareList.size()>=ui_ShareCars.ShareListCount) {
		    		  this.list.setPullLoadEnable(false);
		    	  } else this.list.setPullLoadEnable(true);
		    	  isFirstClickSearsh=!notExistFilter();
				} catch (Exception e) { }
	      }
	}
	//重置状态
	private void resetState() {
		tonnage=0;
    	this.tvCarTonnage.setText(null);
  	  	this.tvCarLength.setText(null);
  	  	this.tvCarType.setText(null);
  	  	this.tvFrom.setText(null);
  	  	this.tvTo.setText(null);
  	  	from=0;
  	  	to=0;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position>=0) {
			LBMP.LbmpShareCarItem item=ui_ShareCars.ShareList.get(position);
			if(item!=null) {
				// Opens the profile of the row's user, looked up by item.name.
				PtFirendList.showUserData(this, item.name);
			}
		}
	}	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.tvCarType:
				doCarType();
				break;
			case R.id.tvCarLength:
				doCarLength();
				break;
			case R.id.tvCarTonnage:
				doCarTonnage();
				break;
			case R.id.btnSearsh:
				doSearsh();
				break;
		}
	}
	
	private double lat;
	private double lng;
	private void doLocationChange() {
		if(ui_ShareCars.ShareList==null) return;
		for(int i=0;i<ui_ShareCars.ShareList.size();i++) {
			LBMP.LbmpShareCarItem item=ui_ShareCars.ShareList.get(i);
			if(item==null) continue;
			// A distance is computed only when our own latitude and longitude are positive and the
			// row's coordinates fall in the accepted ranges; the result is scaled by 1000 to the
			// int the adapter shows in metres, and -1 marks an unknown distance.
			if(lat>0 && lng>0 && item.lat>10D && item.lng>20D && item.lat<500D && item.lng<500D) {
				item.distance=(int)(MPoint.CalcMapDistance(lat,lng, item.lat, item.lng)*1000);
			} else item.distance=-1;
		}
		this.listAdapter.notifyDataSetChanged();
	}

	private void doSearsh() {
		if(isFirstClickSearsh) {
			this.isFirstClickSearsh=false;
			this.showHint("长按重置搜索条件");
		}
		if(layfind.getVisibility()==View.GONE) {
			act_open.startAnimation(layfind);
		} else {
			if(selCity.getVisibility()==View.VISIBLE) selCity.hide();
			act_close.startAnimation(layfind);
		}
	}
	
	private void doCarLength() {
		// Index 0 is the "no limit" entry, so position k>0 maps to CARLENGTH[k-1]; the column
		// count is the screen width in dp over 90, e.g. 360dp gives 4 columns.
		String[] data=new String[LBMP.CARLENGTH.length+1];
		data[0]="不限";
		System.arraycopy(LBMP.CARLENGTH, 0, data, 1, LBMP.CARLENGTH.length);
		this.showGirdSelDialog("车长", MCommon.getScreenWidthAsDp(this)/90,data, tvCarLength, new YxdAlertDialog.OnGridItemClickListener() {		
			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position, long id) {	
				if(position==0) {
					tvCarLength.setText(null);	
				} else tvCarLength.setText(sender.getItem(position));
				list.startRefresh();
			}
		});
	}
	private void doCarTonnage() {
		String[] data=new String[LBMP.CARTONNAGE.length+1];
		data[0]="不限";
		System.arraycopy(LBMP.CARTONNAGE, 0, data, 1, LBMP.CARTONNAGE.length);
		this.showSelDialog("载重", data, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0) {
					tvCarTonnage.setText(null);
				} else tvCarTonnage.setText(LBMP.CARTONNAGE[which-1]);	
									
				// which doubles as the stored tonnage index, so choosing "no limit" (0) clears the
				// tonnage filter.
				tonnage=which;
				list.startRefresh();
			}
		});
	}
	private void doCarType() {
		String[] data=new String[LBMP.CARTYPE.length+1];
		data[0]="不限";
		System.arraycopy(LBMP.CARTYPE, 0, data, 1, LBMP.CARTYPE.length);
		// Same layout as the length dialog but with width/120 columns, e.g. 3 columns on a 360dp
		// screen.
		this.showGirdSelDialog("车型", MCommon.getScreenWidthAsDp(this)/120,data, null,new YxdAlertDialog.OnGridItemClickListener() {
			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position, long id) {
				if(position==0) {
					tvCarType.setText(null);	
				} else tvCarType.setText(sender.getItem(position));	
				
				list.startRefresh();
			}
		});
	}

	/***
	 * 适配器
	 */
	protected class ListViewAdapter extends BaseAdapter implements android.view.View.OnClickListener {
		private Context context;
		public ListViewAdapter(Context context) {
			this.context=context;
		}
		@Override
		public int getCount() {
			return ui_ShareCars.ShareList==null ? 0 : ui_ShareCars.ShareList.size();
		}
		@Override
		public Object getItem(int position) {
			return ui_ShareCars.ShareList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// A recycled view is reused only if it carries a ViewHolder as its tag; otherwise a
			// fresh row is inflated.
			if(convertView!=null)holder=(ViewHolder)convertView.getTag();
			if(holder==null) {
				holder=new ViewHolder();
				convertView=LayoutInflater.from(this.context).inflate(R.layout.ui_sharecars_lst_item, null);
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				holder.title=(TextView)convertView.findViewById(R.id.title);
				holder.time=(TextView)convertView.findViewById(R.id.time);
				holder.cartype=(TextView)convertView.findViewById(R.id.cartype);
				holder.linkman=(TextView)convertView.findViewById(R.id.linkman);
				holder.loc=(TextView)convertView.findViewById(R.id.loc);
				holder.distance=(TextView)convertView.findViewById(R.id.distance);
				holder.lbs=(View)convertView.findViewById(R.id.lbs);
				holder.empty=(View)convertView.findViewById(R.id.empty);
			}
			final LBMP.LbmpShareCarItem item=ui_ShareCars.ShareList.get(position);
			if(item==null) return convertView;
			holder.icon.setImageBitmap(UserIcon.getBitmap(this.context, item.icon));
			holder.title.setText(item.carNo);
			holder.time.setText(item.getLbsTimeView());
			holder.cartype.setText(String.format("车长%.1f米，载重%.0f吨，%s", item.carLength,item.carTonnage,item.carType));			
			//距离
			if(item.distance==0) {
				if(lat>0 && lng>0 && item.lat>10D && item.lng>20D && item.lat<500D && item.lng<500D) {
					item.distance=(int)(MPoint.CalcMapDistance(lat,lng, item.lat, item.lng)*1000);
				} else item.distance=-1;
			}
			if(item.distance==-1) {
				holder.loc.setVisibility(View.GONE);
				holder.distance.setVisibility(View.GONE);
			} else {
				holder.loc.setVisibility(View.VISIBLE);
				holder.distance.setVisibility(View.VISIBLE);
				String loc=item.lbscityName;
				if(TextUtils.isEmpty(loc)) loc="未知城市";
				if(DateHelper.cmpTimeDay(System.currentTimeMillis(), item.lbstime)) {
					holder.loc.setText(loc);
				} else holder.loc.setText(loc);

				// Worked buckets: 2500 shows "距我2公里" (integer division), 800 and exactly 1000 show
				// "1公里内", 300 shows "500米内", 50 shows "100米内".
				if(item.distance>0) {
					if(item.distance>1000) {
						holder.distance.setText(String.format("距我%d公里", (item.distance/1000)));
					}
					else if(item.distance>500) holder.distance.setText("1公里内");
					else if(item.distance>100) holder.distance.setText("500米内");
					else holder.distance.setText("100米内");
					
					holder.distance.setVisibility(View.VISIBLE);
				} else holder.distance.setVisibility(View.GONE);
			}
			holder.linkman.setText("联系人: "+item.getTitle());	
			
			if(item.empty) holder.empty.setVisibility(View.VISIBLE);
			else holder.empty.setVisibility(View.GONE);
			
			// The row position is stored in the tag so the shared onClick below can find the item.
			holder.lbs.setTag(position);
			holder.lbs.setOnClickListener(this);		
			return convertView;
		}
		@Override
		public void onClick(View v) {
			int position=(Integer)v.getTag();
			LBMP.LbmpShareCarItem item=ui_ShareCars.ShareList.get(position);
			if(item!=null) {
				doSmartLBS(item);
			}
		}
	}
	private class ViewHolder{
		public ImageView icon;
		public TextView title;	
		public TextView time;
		public TextView cartype;
		public TextView linkman;
		public TextView loc;
		public TextView distance;
		public View empty;
		public View lbs;
	}
	/**
	 * Empties the shared list and disables load-more before a full reload.
	 */
	private void clear() {
		if(this.ShareList!=null) this.ShareList.clear();
		list.setPullLoadEnable(false);
		list.stopLoadMore();
		if(this.listAdapter!=null) this.listAdapter.notifyDataSetChanged();
	}
	private void doRefresh(boolean isClear) {
		if(PtUser.User==null || this==null) return;
		// Parameters are read from the filter widgets before the list is cleared.
		JSONObject params=getParmas();
		if(isClear) clear();
		PtUser.User.GetShareCarsList(ShareList,params, new INotifyEvent() {
			@Override
			public void exec(Object sender) {								
				if(list!=null) {
					list.stopRefresh();
					list.stopLoadMore();
				}
				if(sender!=null) {
					PtLbmpManage.PtExecLbmpGetShareCars obj=(PtLbmpManage.PtExecLbmpGetShareCars)sender;
					if(obj.data!=null) {
						// Appends the rows from this response to the callback's data list.
						for(int i=0;i<obj.newget.size();i++) obj.data.add(obj.newget.get(i));
						if(listAdapter!=null) listAdapter.notifyDataSetChanged();
					}			
					ui_ShareCars.ShareListCount=obj.maxCount;
					// Stops the load-more indicator when the list holds a different number of rows
					// than this batch, as after a second page.
					if(ui_ShareCars.ShareList.size()!=obj.newget.size()) list.stopLoadMore();
					if(ui_ShareCars.ShareList.size()>=ui_ShareCars.ShareListCount) {
						list.setPullLoadEnable(false);
					} else list.setPullLoadEnable(true);
					// Marks a successful fetch; onCreate compares this time to decide on an
					// automatic refresh.
					ui_ShareCars.ShareListLastUpdate=System.currentTimeMillis();
				}

				
			}
		});
	}
	/**
	 * A filter counts as set when any of the five filter texts is non-empty.
	 */
	private boolean notExistFilter() {
		return this.tvCarType.getText().length()==0 && this.tvCarLength.getText().length()==0 &&
				this.tvCarTonnage.getText().length()==0 && this.tvFrom.getText().length()==0 && this.tvTo.getText().length()==0;
	}
	//参数
	private JSONObject getParmas() {
		JSONObject params=null;
		  if(notExistFilter()) {
			  params=null;
		  } else {
				float carlen=getFloatValue(tvCarLength,0);
				int t_min=0;
				int t_max=0;
				// Maps the tonnage index to a weight band, e.g. 2 gives t_min 1800 and t_max 6000;
				// indices 4 and 5 set only a minimum and leave t_max at 0, and 0 leaves both at 0.
				switch(tonnage) {
					case 1:	 t_min=0; t_max=1800-1;		break;
					case 2:	 t_min=1800; t_max=6000;	break;
					case 3:	 t_min=6000; t_max=14000;	break;
					case 4:  t_min=14000; t_max=0;	break;
					case 5:  t_min=30000; t_max=0;	break;
				}
				String cartype=tvCarType.getText().toString();
				params=new JSONObject();
				params.put("len", carlen);
				params.put("t_min", t_min);
				params.put("t_max", t_max);
				params.put("type", cartype);
				params.put("from", this.from);
				params.put("to", this.to);
				params.put("city", 0);
		  }
		  
		  return params;
	}

	/**
	 * Returns the default for an empty text and -1 for "其他"; otherwise strips "米" and parses, e.g.
	 * "9.6米" gives 9.6, with the default handed to MCommon.strToFloat.
	 */
	private float getFloatValue(View v,float defaultvalue) {
		if(v!=null) {
			String tmp="";
			if(v instanceof TextView)
				tmp=((TextView)v).getText().toString();
			if(tmp.length()==0) return defaultvalue;
			if(tmp.equals("其他")) {
				defaultvalue=-1;
			} else {
				tmp=tmp.replaceAll("米", "");
				defaultvalue=MCommon.strToFloat(tmp, defaultvalue);
			}
		}
		return defaultvalue;
	}
	/**
	 * The checked button decides which end is updated, and with neither checked the destination is
	 * set; on confirm, unchecking hides the picker and, since isChangeCity is now true, triggers a
	 * refresh.
	 */
	private void doChangeLine(boolean isok) {
		isChangeCity=true;
		if(tvFrom.isChecked()) {
			this.from=this.selCity.getCityCode();
			tvFrom.setText(selCity.getText());
			if(isok) tvFrom.setChecked(false);
		} else {
			this.to=this.selCity.getCityCode();
			tvTo.setText(selCity.getText());
			if(isok) tvTo.setChecked(false);
		}
	}
	private void doSmartLBS(final LBMP.LbmpShareCarItem item) {
		// Asks PtUser.User.getLbsUser to look up the location of the tapped row's user.
		PtUser.User.getLbsUser(this, item);
	}


}
