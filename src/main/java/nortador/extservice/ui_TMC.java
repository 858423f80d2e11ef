/*
 * Shows a traffic map for a city, with a list of traffic incidents from a web service that can be
 * shown or hidden. onCreate wires the map toggles, list, refresh and city buttons, and takes the
 * starting city from MapConfig.city or the saved service city code. getdata downloads incidents
 * for cityname into the static data list. The list adapter, the map markers built in initPopup and
 * the row click handler all read that list, and because it is static it keeps its contents across
 * instances of this screen. The menu key and the right image button both show or hide the list,
 * and they load data first when none exists.
 */
package nortador.extservice;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.map.MapConfig;
import nortador.map.MapLocationBase;
import nortador.ui.YxdSelectCity;

public class ui_TMC extends MapLocationBase{
	
	/**
	 * Blocks overlapping requests: it is set when a download starts and cleared in the callback,
	 * which ignores any result that arrives while it is false.
	 */
	private boolean seraching = false;
	private ImageView btnRight;
	private String cityname;
	private LinearLayout layList;
	private ListView listview;
	private ListViewAdapter listAdapter;
	private Button btnRefresh;
	/**
	 * Null means nothing has been loaded yet or the first load failed; an empty list means a load
	 * worked but found no incidents.
	 */
	private static  List<TrafficIncidentItem> data = null;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only the menu key's ACTION_DOWN event is consumed here; its release and all other keys
		// go to the base class.
		boolean aa = false;		
		// the menu key toggles the incident list
		if (event.getKeyCode()==KeyEvent.KEYCODE_MENU && 
			event.getAction()==KeyEvent.ACTION_DOWN) {
			
			if(layList!=null){
				if(layList.getVisibility()==View.GONE){
					showList();
				}else{
					hideList();
				}
			}
			
			return true;
		}else{
			aa = super.dispatchKeyEvent(event);
		}
		
		return aa;
	}
		
	@Override
	protected int getContentViewResId(){
		return MRes.layout(this, "ui_svr_tmc");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setTitle("路况信息");
        // Zoom level 16 with the traffic layer on matches the traffic checkbox, which starts
        // checked.
        setZoom(16);
        this.setTraffic(true);
        
        CheckBox chkTraffic = (CheckBox)MRes.findViewById(this, "chkTraffic");
        chkTraffic.setChecked(true);
        chkTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTraffic(isChecked);				
			}
		});
        
        CheckBox chkSatellite = (CheckBox)MRes.findViewById(this, "chkSatellite");
        chkSatellite.setChecked(false);
        chkSatellite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSatellite(isChecked);
			}
		});
        
        layList = (LinearLayout)MRes.findViewById(this, "layList");
        layList.setVisibility(View.GONE);
        
        listview = (ListView)MRes.findViewById(this, "listview");
        btnRight = (ImageView)MRes.findViewById(this, "btnRight");
        btnRefresh = (Button)MRes.findViewById(this, "btnRefresh");
        
        listAdapter = new ListViewAdapter(this);
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		
				if(position>=0){
					// The row position indexes the static list directly, the same list whose size
					// getCount reports.
					TrafficIncidentItem item = data.get(position);
					if(item==null) return;
					
					// showPopup gets the same index that initPopup passed to addPoint, so row i
					// opens marker i.
					showPopup(position);
					hideList();
				}
        		        		
        	}
		});
        
        btnRight.setOnClickListener(new View.OnClickListener() {			
    		@Override
    		public void onClick(View v) {
    			
    			if(layList.getVisibility()==View.GONE){
    				showList();
    			}else{
    				hideList();
    			}
    		}
    	});
        
        btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh reloads the incidents without opening the list.
				getdata(false);				
			}
		});
        
        Button btnChangeCity = (Button)MRes.findViewById(this, "btnChangeCity");
        btnChangeCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity();				
			}
		});
        
        // The map's located city is preferred, then the name for the saved service city code. If
        // neither is set the name stays empty, and getdata then opens the picker.
        cityname = MapConfig.city;
        if(TextUtils.isEmpty(cityname) && PtExtendedService.getCityCode()>0){
        	cityname = YDTCity.getCityName(PtExtendedService.getCityCode());
        }
        
        // Draws markers for any incidents still in the static list from an earlier visit.
        initPopup();
	}
	
	private void showList(){
		// With nothing fetched, getdata(true) loads first and calls showList again after a
		// successful parse, when data is no longer null.
		if(data==null){
			getdata(true);
		}else{
			layList.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideList(){
		layList.setVisibility(View.GONE);
	}
	
	private void getdata(final boolean isshowlist) {
		
		// Without a city the picker opens, and its choice calls getdata again.
		if(TextUtils.isEmpty(cityname)){
			selcity();
			return;
		}
		
		Common.showWaitDlg(this,"正在加载，请稍等...");

		String url;
		
		if (!seraching) {

			seraching = true;

			try {				
				// The city name is URL-encoded as GB2312 and placed in the location parameter.
				url = String.format("http://api.map.baidu.com/telematics/v3/trafficEvent?location=%s&output=json&ak=YOUR_BAIDU_AK",
						URLEncoder.encode(cityname, "GB2312"));

			} catch (UnsupportedEncodingException e1) {
				MCommon.Hint(ui_TMC.this, e1.getMessage());				
				return;
			}
						
			YxdHttp.HttpGet(this, url, new IHttpGetCallBack() {

					@Override
					public void resultData(Object sender, byte[] buf, String contentCharset, String contentType) {
						
						// A result is handled only while a request is pending; the flag is then
						// cleared so the next refresh can start.
						if (seraching) {

							seraching = false;
							
							Common.hideWaitDlg();

							if (buf == null || buf.length == 0 || sender==null) {								
								MCommon.Hint(ui_TMC.this, "加载数据失败, 请稍候重试.");
								return;
							}
							
							// The list is created on the first response and reused after that; old
							// entries are cleared only after the service reports error 0.
							if(data==null){								
								data = new ArrayList<TrafficIncidentItem>();
							}
							
							YxdHttp.YxdExecuteHttpReqObj obj = (YxdHttp.YxdExecuteHttpReqObj) sender;

							try {
								JSONObject json = JSONObject.parseObject(obj.resultAsString());
								// A non-zero error keeps the previous incidents; a missing error
								// field throws on unboxing and ends in the catch block.
								if (json.getInteger("error") != 0) {
									MCommon.Hint(ui_TMC.this, "查询失败，查询的城市还没有提供此服务。");
									return;
								}

								data.clear();

								JSONArray result = json.getJSONArray("results");

								if (result == null || result.size() <= 0) {
								} else {
									for (int i = 0; i < result.size(); i++) {
										
										JSONObject json1 = result.getJSONObject(i);
										if (json1 == null)	continue;
										
										TrafficIncidentItem item = new TrafficIncidentItem();
										item.startTime = json1.getString("startTime");
										item.endTime = json1.getString("endTime");
										item.title = json1.getString("title");
										item.description = json1.getString("description");
										item.type = json1.getIntValue("type");
										// json1 now points to the nested location object; without
										// one the coordinates are 0.0, which initPopup leaves off
										// the map.
										json1 = json1.getJSONObject("location");
										if (json1 != null) {
											item.lat = json1.getDoubleValue("lat");
											item.lng = json1.getDoubleValue("lng");
										} else {
											item.lat = 0.0;
											item.lng = 0.0;
										}

										data.add(item);

									}
								}
								
								// The rows and map markers are rebuilt from the new list before
								// the list is shown, when isshowlist asks for it.
								listAdapter.notifyDataSetChanged();
								
								initPopup();
								
								if (isshowlist) {									
									showList();
								}

							} catch (Exception e) {
								e.printStackTrace();
								// After a parse failure an empty list is set back to null, so the
								// next showList downloads again.
								if (data.isEmpty()) {
									data = null;
								}
								MCommon.Hint(ui_TMC.this, "加载数据失败, 请稍候重试.");
							}
						}
					}
				});
		}

	}
	
	private void initPopup() {
		
		// Old markers are removed first, so they disappear even when there is nothing new to draw.
		clearPoint();
		
		if (data==null || data.size()==0) return;
		
		for (int i = 0; i < data.size(); i++) {
			
			TrafficIncidentItem trafficIncidentItem = data.get(i);
			
			// Only positive coordinates get a marker. Marker titles count from 1 to match the
			// rows, for example index 0 becomes "1. " plus the title.
			if (trafficIncidentItem.lat > 0 &&	trafficIncidentItem.lng > 0) {

				addPoint(trafficIncidentItem.lat, trafficIncidentItem.lng, i,
						(i + 1) + ". " + trafficIncidentItem.title, trafficIncidentItem.description);
			}
		}
		
	}

	private void selcity() {
		// The first callback uses the picked city. The second, for the extra current-city button,
		// uses MapConfig.city and shows a hint when that is empty.
		new YxdSelectCity(this, cityname, "当前城市", false, false, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				cityname = ((YxdSelectCity)sender).getCity(); 
				getdata(true);
			}
		}, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				cityname = MapConfig.city;
				if(TextUtils.isEmpty(cityname)){
					MCommon.Hint(ui_TMC.this, "抱歉，还没有定位到您的当前城市。");											
				}else{
					getdata(true);					
				}
			}
		}).show();			
	}

	/**
	 * Location updates are ignored; the city comes only from MapConfig.city, the saved code or the
	 * picker.
	 */
	@Override
	protected void onLocationChanged(Location l) {

	}
	
	protected class ListViewAdapter extends BaseAdapter {
		
		protected LayoutInflater mInflater;
		/**
		 * The layout and view ids are looked up by name once here and reused for every row.
		 */
		private int lst_tmc_item;
		private int idtitle;
		private int idvalue;
		private int idtime;
		private int idnumber;
		
		public ListViewAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
			
			lst_tmc_item = MRes.layout(context, "lst_tmc_item");
			idtitle = MRes.id(context, "title");
			idvalue = MRes.id(context, "value");
			idtime = MRes.id(context, "time");
			idnumber = MRes.id(context, "number");
		}

		@Override
		public int getCount() {			
			// Reads the outer static list, so calling notifyDataSetChanged after it changes is
			// enough to refresh the rows.
			return data!=null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data==null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			TrafficIncidentItem item = data.get(position);

			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null) {				
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (holder == null) {

				holder = new ViewHolder();				
				convertView = mInflater.inflate(lst_tmc_item, null);

				holder.title = (TextView) convertView.findViewById(idtitle);
				holder.value = (TextView) convertView.findViewById(idvalue);
				holder.time = (TextView) convertView.findViewById(idtime);
				holder.number = (TextView) convertView.findViewById(idnumber);
				
				convertView.setTag(holder);				
			}

			// Rows are numbered from 1, so position 0 shows "1.".
			holder.number.setText(String.format("%d.", position+1));
			holder.title.setText(item.title);
			// Start time, end time and description are joined as HTML with bold labels and line
			// breaks.
			holder.value.setText(Html.fromHtml("<b>开始时间:</b>" + item.startTime + "<br>" + 
										       "<b>结速时间:</b>" + item.endTime + "<br>" +
						                        item.description));	
			holder.time.setText(item.typeToStr());
			// Titles of type 1 are red and all others are black.
			if(item.type==1){
				holder.title.setTextColor(Color.RED);
			}else{
				holder.title.setTextColor(Color.BLACK);
			}

			return convertView;
			
		}

		private class ViewHolder {
			public TextView title;
			public TextView value;
			public TextView time;
			public TextView number;
		}
	}
	
	public static class TrafficIncidentItem {
		public String title;
		public String description;
		public String startTime;
		public String endTime;
		public double lng;
		public double lat;
		public int type;
		/**
		 * Maps types 0, 1 and 2 to three labels; any other value gets the same label as type 0.
		 */
		public String typeToStr(){
			String type1 = "管制";
			switch (type) {
			case 0:
				type1 = "管制";
				break;
			case 1:
				type1 = "事故";
				break;
			case 2:
				type1 = "施工";
				break;
			default:
				type1 = "管制";
				break;
			}			
			return type1;
		}
	}
}
