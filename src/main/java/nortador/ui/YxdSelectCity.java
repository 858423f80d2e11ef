/*
 * Shows a dialog for picking a province, then a city, then optionally a county, from a shared
 * CityData source: the regular one, or the YDT one when isYDTCity is set. Three checkboxes act as
 * tabs over one GridView. Checking a tab loads that level into the grid, and tapping a cell writes
 * its name into the tab and moves on to the next tab. At the last level, doOK checks the required
 * levels, runs the confirm callback and dismisses. Constructors must set isYDTCity, then call
 * init, then setCity, because init builds the views those steps use. A static common-city list
 * counts confirmed city codes, is loaded once from a JSON file in the cache directory, and is
 * written back by saveToFile when it has changed.
 */
package nortador.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.frame.base.CacheManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgStream;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;

/**
 * All layout views are looked up by string resource name through MRes against the inflated popup
 * layout.
 */
public class YxdSelectCity extends YxdDialog{
	
	/**
	 * Holder built by initPopView and completed in init; every method that reads the tabs or
	 * buttons needs it to be non-null, and the single-Context constructor never creates it.
	 */
	protected PopViewHolder view;
	protected Object tag;//供回调函数使用
	/**
	 * Root of the inflated msg_selectcity_popview layout; init looks up every child view from it
	 * and adds it as the dialog content last.
	 */
	protected View laybubble;
	/**
	 * Runs with this dialog as the sender once doOK passes its checks or a common-city cell is
	 * tapped, always before dismiss, so the callback can still read the tabs.
	 */
	protected INotifyEvent confirmCallBack;
	/**
	 * 功能按钮的回调函数
	 */
	protected INotifyEvent funcCallBack;
	
	/**
	 * Set by the constructors before init. When true it picks YDTCity.Data, hides the county tab,
	 * shows the common-city grid and makes doOK check tab texts instead of sel.
	 */
	private boolean isYDTCity = false;
	
	/**
	 * Filled in two stages: initPopView sets the close view, buttons and title, then init sets the
	 * grids, the grid container and the checkboxes.
	 */
	protected static final class PopViewHolder{
		public ImageView msgClose;		
		public LinearLayout layGridView;
		public GridView gridView,gridView2;
		public YxdGridViewAdapter gridadapter;
		public YxdGridViewAdapter2 gridadapter2;
		public CheckBox chkbtn_province,chkbtn_city,chkbtn_county;
		public Button btnOk,btnCancel,btnFunction;
		public TextView msg_title;
	}
	
	/**
	 * Static, so it is shared by every dialog; saveToFile writes only while it is true, and
	 * loadFromFile resets it.
	 */
	private static boolean mCommonListChange = false;//是否更新过常用列表
	
	private CityData cityData = null;
	
	/**
	 * Item last tapped, or resolved by setCity. Its id feeds getCityCode and getCity, and its
	 * level decides the checks doOK makes outside YDT mode; it is null until something is chosen.
	 */
	private CityData.CityDataItem sel = null;	
	/**
	 * By default a city is required and a county is not; the mMustSelCity constructors and
	 * setMustSelCounty change these.
	 */
	private boolean mMustSelCounty = false;
	private boolean mMustSelCity = true;
	
	
	/**
	 * Serves three possible sources in priority order: data, then datalist, then strlist, and the
	 * first non-empty one wins. The set...List methods assign datalist and null the other two, so
	 * that ordering stays unambiguous.
	 */
	public static class YxdGridViewAdapter extends BaseAdapter {
		
		public String[] data = null;
		public List<CityData.CityDataItem> datalist = null;
		public List<String> strlist = null;
		public Context context=null;
		protected LayoutInflater inflater = null;
		
		public YxdGridViewAdapter(Context context){
			this.context=context;
            inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {		
			
			// An empty array falls through, so data of length 0 with a five-item datalist gives a
			// count of 5.
			if (data!=null && data.length!=0){				
				return data.length;
			}
			if (datalist!=null && datalist.size()!=0){				
				return datalist.size();
			}	
			return (strlist==null)?0:strlist.size();
		}

		@Override
		public Object getItem(int position) {		
			// Returns the position itself rather than the entry; getdata gives the text.
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		/**
		 * Uses the same priority as getCount; it returns null when no source is set.
		 */
		public String getdata (int position){
			String s = null;
			if (data!=null && data.length!=0){				
				if (data.length>=position) s = data[position];
			}else
			if (datalist!=null && datalist.size()!=0){				
				s = datalist.get(position).name;
			}else
			if (strlist!=null){				
				s = strlist.get(position);
			}

			return s;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
            if (convertView == null) {
            	// Standard view recycling: a new cell is inflated once and its TextView is kept in
            	// a Holder tag for reuse.
            	convertView = MRes.inflate(inflater, "msg_selectcity_gridview_item",null);				
                holder = new Holder();
                holder.tv =(TextView) MRes.findViewById(convertView, "gridview_text");
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            
            // Text goes through Html.fromHtml so entries may carry markup. With no data the text
            // is cleared, so a recycled cell does not keep an old name.
            if (data!=null && data.length!=0){				
            	holder.tv.setText(Html.fromHtml(data[position]));
			}else
			if (datalist!=null && datalist.size()>0){				
				holder.tv.setText(Html.fromHtml(datalist.get(position).name));
			}else
			if (strlist!=null && strlist.size()>0){				
				holder.tv.setText(Html.fromHtml(strlist.get(position)));
			}else{
				holder.tv.setText(null);
			}
			
            return convertView;
		}

	}
	
	public static String getCityNameEx(String province,String city,String county){
		return CityData.getAddresEx(province, city, county);
	}
	/**
	 * Joins the province and city names for citycode with no separator, and appends county when it
	 * is non-null. An empty province name gives null, and an empty city name gives the province
	 * name alone; for example province P, city C and county X give "PCX".
	 */
	public static String getCityNameEx(int citycode,String county,boolean isYDTCity){
		String tmp = null;
		CityData city = CityManage(isYDTCity);
		tmp = city.getProvinceName(citycode);
		if (!TextUtils.isEmpty(tmp)){			
			String c = city.getCityName(citycode);
			if (!TextUtils.isEmpty(c)){
				if (county!=null){
					tmp = tmp+c + county;
				}else{
					tmp +=c;
				}
			}
		}else{
			tmp = null;
		}
		
		return tmp;
	}	
	
	/**
	 * Built from the current tab texts, not from sel.
	 */
	public String getCityNameEx(){
		return CityData.getAddresEx(view.chkbtn_province.getText().toString(), 
				view.chkbtn_city.getText().toString(), view.chkbtn_county.getText().toString());
		
	}
	
	/**
	 * 获取城市名称
	 */
	public String getCityName(){		
		// Joins the non-empty tabs with "-", but the province is always the first part, so
		// province P, an empty city and county X give "P-X". setCity(String) parses this same
		// form.
		StringBuilder s = new StringBuilder(view.chkbtn_province.getText());
		if (view.chkbtn_city.getText().length()>0){
			s.append("-").append(view.chkbtn_city.getText());
		}
		if (view.chkbtn_county.getText().length()>0){
			s.append("-").append(view.chkbtn_county.getText());
		}
		return s.toString();
	}
	
	public String getCityName(String spliter){		
		StringBuilder s = new StringBuilder(view.chkbtn_province.getText());
		if (view.chkbtn_city.getText().length()>0){
			s.append(spliter).append(view.chkbtn_city.getText());
		}
		if (view.chkbtn_county.getText().length()>0){
			s.append(spliter).append(view.chkbtn_county.getText());
		}
		return s.toString();
	}		
	
	/**
	 * When the grid has no item list, it wraps the cell text with the position as its id, so that
	 * id is a grid index rather than a code from cityData.
	 */
	private CityData.CityDataItem getDataItem(int position){
		return (view.gridadapter.datalist!=null && view.gridadapter.datalist.size()>0)?
			view.gridadapter.datalist.get(position):new CityData.CityDataItem(position,view.gridadapter.getdata(position));
	}
	
	private void doOK(Context context){
		// In YDT mode only the tab texts are checked. Otherwise sel's level is checked, and a null
		// sel means not even a province was picked.
		if (isYDTCity){
			if (mMustSelCity && view.chkbtn_city.getText().length()==0){
				MCommon.Hint(context, "请选择城市");
				return;
			}
			if (mMustSelCounty && view.chkbtn_county.getText().length()==0){
				MCommon.Hint(context, "请选择区县");
				return;
			}
		}else{
			if (sel == null){
				MCommon.Hint(context, "请选择省");
				return;
			}
			if (mMustSelCity && !sel.isCity()){
				MCommon.Hint(context, "请选择城市");
				return;
			}
			if (mMustSelCounty && !sel.isCounty()){
				MCommon.Hint(context, "请选择区县");
				return;
			}
		}
		// Only YDT confirmations feed the common list; the code is looked up by sel's name, and
		// incCommonItem drops codes below 100.
		if (sel!=null && isYDTCity){
			incCommonItem(cityData.getCityCode(sel.name));
		}
		// The callback runs before dismiss so that it can read the selection through the sender.
		if (confirmCallBack!=null) confirmCallBack.exec(YxdSelectCity.this);
		YxdSelectCity.this.dismiss();
	}
	
	private void init(final Context context,Boolean canSelCounty){
		// Must run after isYDTCity is set, because both the data source and the grid setup below
		// depend on it.
		cityData = CityManage(isYDTCity);

		laybubble = MRes.inflate(getLayoutInflater(), "msg_selectcity_popview",null);
		view = initPopView(laybubble);
		
		view.msgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YxdSelectCity.this.dismiss();
			}
		});
		view.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YxdSelectCity.this.dismiss();
			}
		});
		view.btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOK(context);
			}
		});
		// Runs funcCallBack and closes without any of doOK's checks.
		view.btnFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (funcCallBack!=null) funcCallBack.exec(YxdSelectCity.this);
				YxdSelectCity.this.dismiss();
			}
		});
		
		view.layGridView = (LinearLayout) MRes.findViewById(laybubble, "layGridView");

		
		// One adapter serves all three tabs; each tab's listener swaps the list it shows.
		view.gridadapter = new YxdGridViewAdapter(context);
		
		view.gridView = (GridView) MRes.findViewById(laybubble, "grid_view");
		view.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// sel is updated first, because setting the next tab checked below fires its
				// listener, and setCityList and setCountysList read sel.id when sel is at the
				// right level.
				sel = getDataItem(position);
				// Province tab: set the province, clear the lower levels and open the city tab.
				// City tab: open the county tab if it is visible, otherwise confirm at once.
				// County tab: set the county and confirm.
				if (view.chkbtn_province.isChecked()){
					CharSequence v = Html.fromHtml(view.gridadapter.getdata(position));
					view.chkbtn_province.setText(v);
					view.chkbtn_city.setText(null);
					view.chkbtn_county.setText(null);
					view.chkbtn_city.setChecked(true);
				}else
				if (view.chkbtn_city.isChecked()){
					view.chkbtn_city.setText(Html.fromHtml(view.gridadapter.getdata(position)));
					view.chkbtn_county.setText(null);
					if (view.chkbtn_county.getVisibility()==View.VISIBLE){
						view.chkbtn_county.setChecked(true);
					}else{
						doOK(context);
					}
				}else{
						// Unlike the other two tabs, the county text is set without Html.fromHtml.
						view.chkbtn_county.setText(view.gridadapter.getdata(position));
						doOK(context);
				}
				
			}
		});
		
		view.gridView.setAdapter(view.gridadapter);
		
		// Hidden until a tab is checked; checking the province tab at the end of init shows it.
		view.layGridView.setVisibility(View.GONE);

		// Starting column count is the window width in pixels divided by 380; in YDT mode the
		// dp-based overload below replaces it.
		changeGridViewColumns();
		
		if (isYDTCity){
			// Second grid of frequently used cities. Tapping one confirms immediately, without
			// doOK's checks, and bumps its count.
			view.gridView2 = (GridView) MRes.findViewById(laybubble, "grid_view2");
			view.gridadapter2 = null;
			
			if (view.gridView2!=null){
				view.gridadapter2 = new YxdGridViewAdapter2(context);
				view.gridView2.setAdapter(view.gridadapter2);
				view.gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						int city = getCommonItem(position);
						// getCommonItem returns 0 for an index past the list, so a value below 1
						// means there is no entry.
						if (city<1){
							MCommon.Hint(context, "请选择城市");
						}else{
							incCommonItem(city);
							setCity(city);
							if (confirmCallBack!=null) confirmCallBack.exec(YxdSelectCity.this);
							YxdSelectCity.this.dismiss();
						}
					}
				});
				
				
				// The common-city section is hidden when the list is empty, and it is always
				// hidden outside YDT mode.
				if (getCommonCount()==0){
					MRes.findViewById(laybubble, "layGridView2").setVisibility(View.GONE);
				}
				changeGridViewColumns(context);
			}
		}else{
			MRes.findViewById(laybubble, "layGridView2").setVisibility(View.GONE);
		}
		
		//checkbox
		
		view.chkbtn_province = (CheckBox) MRes.findViewById(laybubble, "chkbtn_province");
		view.chkbtn_city = (CheckBox) MRes.findViewById(laybubble, "chkbtn_city");
		view.chkbtn_county = (CheckBox) MRes.findViewById(laybubble, "chkbtn_county");	
		// The county tab shows only outside YDT mode and when canSelCounty is true; when it is
		// GONE, picking a city confirms directly.
		if ((isYDTCity)?false:canSelCounty){
			view.chkbtn_county.setVisibility(View.VISIBLE);
		}else{
			view.chkbtn_county.setVisibility(View.GONE);
		}
		
		
		// Checking a tab unchecks the other two first. Their listeners fire with false and hide
		// the grid, and only then is the grid refilled and shown, so this order leaves it visible.
		view.chkbtn_province.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
                if(isChecked){
                	//show
                	view.chkbtn_city.setChecked(false);
                	view.chkbtn_county.setChecked(false);
                	
                	setProvinceList(view.gridadapter);
                	
                	view.layGridView.setVisibility(View.VISIBLE);
                	view.gridadapter.notifyDataSetChanged();
                	                	
                }else{
                	//hide
                	view.layGridView.setVisibility(View.GONE);
                				
                }  
            }  
        }); // end of setOnCheckedChangeListener  
		
		
		
		view.chkbtn_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
                if(isChecked){
                	//show
                	String province = view.chkbtn_province.getText().toString();
                	// getText().toString() does not return null here, so an empty string is the
                	// real test for a missing province.
                	if (province==null || province.length()==0){
                		MCommon.Hint(context, "请选择省份");
                		view.chkbtn_city.setChecked(false);
                	}else{
	                	view.chkbtn_province.setChecked(false);
	                	view.chkbtn_county.setChecked(false);	                	
	                	
	                	setCityList(view.gridadapter,province);
	                	
	                	view.layGridView.setVisibility(View.VISIBLE);
	                	view.gridadapter.notifyDataSetChanged();
	                	
	                	
	                	// For the literal province name here, or any province with exactly one
	                	// city, the first city is filled into the tab and into sel, so the user
	                	// can confirm without another tap.
	                	if (province.equals("北京") 
	                			|| view.gridadapter.getCount()==1
	                			){
	                		view.chkbtn_city.setText(Html.fromHtml(view.gridadapter.getdata(0)));
	                		sel = getDataItem(0);
	                	}
                	}                	
                }else{
                	//hide
                	view.layGridView.setVisibility(View.GONE);
                }  
            }  
        }); // end of setOnCheckedChangeListener  
		
		view.chkbtn_county.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
                if(isChecked){
                	//show
                	String city = view.chkbtn_city.getText().toString();
                	if (city==null || city.length()==0){
                		MCommon.Hint(context, "请选择城市");
                		view.chkbtn_county.setChecked(false);
                	}else{
	                	view.chkbtn_province.setChecked(false);
	                	view.chkbtn_city.setChecked(false);
	                					
	                	setCountysList(view.gridadapter,city);
	                	
	                	view.layGridView.setVisibility(View.VISIBLE);
	                	view.gridadapter.notifyDataSetChanged();

                	}                	
                }else{
                	//hide
                	view.layGridView.setVisibility(View.GONE);
                				
                }  
            }  
        }); // end of setOnCheckedChangeListener  
		
		// Listeners are attached before this call, so checking the province tab fires its listener
		// and loads the province list before the content is added.
		view.chkbtn_province.setChecked(true);
		
		addContentView(laybubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
		); 
	}
	
	public static CityData CityManage(boolean isYDTCity){
		// Both sources are static shared instances chosen by the flag.
		return isYDTCity?YDTCity.Data:CityManage.Data;
	}
	
	/**
	 * A name without "-" is looked up directly as a city. In "P-C" form the code of C is returned
	 * only if P is a known province, and "P-C-X" also returns C's code. An empty name gives 0.
	 */
	public static int getCityCode(String cityname,boolean isYDTCity){
		int i = 0;
		if (!TextUtils.isEmpty(cityname)){
			String[] s = cityname.split("-");
			if (s.length==1 && cityname.length()>0){
				i=CityManage(isYDTCity).getCityCode(cityname);
			}else if (CityManage(isYDTCity).getProvinceCode(s[0])>=0 && s.length>=2){
				i = CityManage(isYDTCity).getCityCode(s[1]);
			}
		}
		return i;
	}
	
	public int getCityCode(){
		int code ;
		// sel's id is used when it is positive. Otherwise the city tab text is looked up, and if
		// that gives 0, the text from getCity is tried, which is the county text when one is set.
		if (sel!=null && sel.id>0){
			code = sel.id;
		}else{
			code = CityManage(isYDTCity).getCityCode(view.chkbtn_city.getText().toString());
			if (code== 0){
				code = CityManage(isYDTCity).getCityCode(getCity());
			}
		}
		return code;
	}
	
	/**
	 * 获取选择的城市
	 */	
	public String getCity(){
		// sel's name is used only for ids above 100; otherwise the county tab wins over the city
		// tab when it is non-empty.
		if (sel!=null && sel.id>100){
			return sel.name;
		}
		return (view.chkbtn_county.getText().length()>0)?view.chkbtn_county.getText().toString():view.chkbtn_city.getText().toString();
	}	

	public void setCity(String value){
		// Resets the tabs, the function button's visibility and sel before parsing, so a null
		// value leaves an empty dialog.
		clear();
		if (funcCallBack==null){
			view.btnFunction.setVisibility(View.GONE);
		}else{
			view.btnFunction.setVisibility(View.VISIBLE); 
		}
		sel = null;
		if (value==null) return;
		
		String[] s = value.split("-");
		int i;
		// A single name is taken as a city, and its province tab is derived from the found code.
		if (s.length==1){
			if (value.length()>0){
				i=cityData.getCityCode(value);
				if (i>=0){
					sel = cityData.getItem(i);
					view.chkbtn_city.setText(value);
					view.chkbtn_province.setText(cityData.getProvinceName(i));
				}
			}
		}else if ((i=cityData.getProvinceCode(s[0]))>=0){
			sel = cityData.getItem(i);
			view.chkbtn_province.setText(s[0]);
			if (s.length>=2){
				if ((i = cityData.getCityCode(s[1]))>=0){
					sel = cityData.getItem(i);
					view.chkbtn_city.setText(s[1]);
					if (s.length>=3){
						// The county is searched within the city code just found, not by name
						// alone.
						if ((i =cityData.getCountysCode(i,s[2]))>=0){
							sel = cityData.getItem(i);
							view.chkbtn_county.setText(s[2]);
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * 设置城市
	 */
	public void setCity(int value){
		clear();
		if (funcCallBack==null){
			view.btnFunction.setVisibility(View.GONE);
		}else{
			view.btnFunction.setVisibility(View.VISIBLE); 
		}
		// Fills all three tabs from the item for this code; if no item is found, sel is null and
		// the tabs stay cleared.
		sel =cityData.getItem(value);
		if (sel!=null){
			view.chkbtn_province.setText(cityData.getProvinceName(sel.id));
			view.chkbtn_city.setText(cityData.getCityName(sel.id));
			view.chkbtn_county.setText(cityData.getCountyName(sel.id));
		}
	}	

	/**
	 * Returns this so it can be chained after construction.
	 */
	public YxdSelectCity setMustSelCounty(boolean mMustSelCounty) {
		this.mMustSelCounty = mMustSelCounty;
		return this;
	}

	/**
	 * Clears only the tab texts; sel is left unchanged.
	 */
	public void clear(){
		view.chkbtn_province.setText(null);
		view.chkbtn_city.setText(null);
		view.chkbtn_county.setText(null);
	}	
	
	/**
	 * Sets only the regular data source and builds no views, so methods that use view cannot run
	 * on this instance.
	 */
	public YxdSelectCity(Context context) {
		super(context);
		cityData = CityManage(false);
	}
	
	public YxdSelectCity(Context context,int citycode,Boolean canSelCounty,Boolean isYDTCity,INotifyEvent confirmCallBack) {
		super(context);
		// The order matters: isYDTCity is set before init, and init runs before setCity fills the
		// tabs it created.
		this.isYDTCity = isYDTCity;
		init(context,canSelCounty);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = null;
		setCity(citycode);
	}
	
	public YxdSelectCity(Context context,int citycode,Boolean canSelCounty,Boolean isYDTCity,Boolean mMustSelCity,INotifyEvent confirmCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,canSelCounty);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = null;
		this.mMustSelCity = mMustSelCity;
		setCity(citycode);
	}	
	
	public YxdSelectCity(Context context,String cityName,Boolean canSelCounty,Boolean isYDTCity,INotifyEvent confirmCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,canSelCounty);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = null;		
		setCity(cityName);
	}
	
	/**
	 * Variant with a function button; county selection is always allowed here.
	 */
	public YxdSelectCity(Context context, String cityName, String funcName, Boolean isYDTCity,INotifyEvent confirmCallBack, INotifyEvent funcCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,true);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = funcCallBack;
		view.btnFunction.setText(funcName);
		setCity(cityName);
	}
	
	public YxdSelectCity(Context context,String cityName,Boolean isYDTCity,INotifyEvent confirmCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,true);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = null;				
		setCity(cityName);
	}	
	
	public YxdSelectCity(Context context,String cityName,String funcName,Boolean canSelCounty,Boolean isYDTCity,INotifyEvent confirmCallBack,INotifyEvent funcCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,canSelCounty);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = funcCallBack;
		view.btnFunction.setText(funcName);
		setCity(cityName);
	}
	
	public YxdSelectCity(Context context,String cityName, 
			String funcName,Boolean canSelCounty,Boolean isYDTCity,Boolean mMustSelCity,INotifyEvent confirmCallBack,INotifyEvent funcCallBack) {
		super(context);
		this.isYDTCity = isYDTCity;
		init(context,canSelCounty);
		this.confirmCallBack = confirmCallBack;
		this.funcCallBack = funcCallBack;
		this.mMustSelCity = mMustSelCity;
		view.btnFunction.setText(funcName);
		setCity(cityName);
	}	
	
	/**
	 * The button shows only when a callback is given.
	 */
	public void setFuncName(String funcname,INotifyEvent callBack){
		this.funcCallBack = callBack;
		view.btnFunction.setText(funcname);
		if (this.funcCallBack==null){
			view.btnFunction.setVisibility(View.GONE);
		}else{
			view.btnFunction.setVisibility(View.VISIBLE); 
		}
		
	}
	
	public static void showSelectCity(Context context,Boolean isYDTCity,final TextView view,String funcName,final INotifyEvent confirmCallBack){	
		// Seeds the dialog from the TextView with county selection off, and on confirm writes back
		// the "-"-joined getCityName. Because setCity(String) parses that same form, the TextView
		// round-trips.
		new YxdSelectCity(context,view.getText().toString(),false,isYDTCity,new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				view.setText(((YxdSelectCity)sender).getCityName());
				if (confirmCallBack!=null) confirmCallBack.exec(sender);
			}
		}).show();
	}

	/**
	 * 设置dialog标题
	 */
	public YxdSelectCity setDialogTitle(CharSequence v){
		view.msg_title.setText(v);		
		return this;
	}
	
	
	/**
	 * Only enables or disables the county tab; its visibility, set in init, is unchanged.
	 */
	public void setCanSelCounty(boolean v){
		if (view!=null && view.chkbtn_county!=null) view.chkbtn_county.setEnabled(v);
	}

	protected void setProvinceList(YxdGridViewAdapter adapter){
		// data and strlist are nulled so the adapter's priority falls to this datalist.
		adapter.data=null;
    	adapter.datalist = getProvinceList();
    	adapter.strlist = null;
	}
	
	protected void setCityList(YxdGridViewAdapter adapter,String province){
		adapter.data=null;
		// The province's id from sel is used when sel is a province; otherwise the province is
		// looked up by name.
		if (sel!=null && sel.id>0 && !sel.isCity() && !sel.isCounty()){
			adapter.datalist = getList(sel.id,0);
		}else{
			adapter.datalist = getList(cityData.getProvinceCode(province),0);
		}
    	
    	adapter.strlist = null;   	
	}
	
	protected void setCountysList(YxdGridViewAdapter adapter,String city){
		// Uses sel's id when sel is a city, and otherwise looks the city up by name; flag 1 here
		// and 0 in setCityList select which child list getChild returns.
		adapter.data=null;
    	if (sel!=null && sel.id>0 && sel.isCity()){
    		adapter.datalist = getList(sel.id,1);
    	}else{
    		adapter.datalist = getList(cityData.getCityCode(city),1);
    	}
		
    	adapter.strlist = null;   			
    	
	}	
	
	protected List<CityData.CityDataItem> getProvinceList(){
		// Returns the data source's own list, so the adapter shares it rather than a copy.
		return cityData.gcProvinces;
	}
	
	protected List<CityData.CityDataItem> getList(int id,int flags){
		return cityData.getChild(id, flags);
	}

	public YxdSelectCity setTag(Object tag) {
		this.tag = tag;
		return this;
	}
	
	public Object getTag(){
		return tag;
	}
	
	/**
	 * Cell holder shared by both grid adapters.
	 */
	public static class Holder {
		public TextView tv = null;
	}
	//-------常用城市处理
	
	private static class SortCommonByRef implements Comparator{
		/**
		 * Orders by higher reference count first, then by the more recent last use. For example,
		 * ref 5 sorts before ref 3, and with equal refs the later timestamp comes first;
		 * Long.signum keeps a large long difference from being cut off when it becomes an int.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			long v = ((CommonItem)o2).ref-((CommonItem)o1).ref;
			if (v == 0)
				v=((CommonItem)o2).last - ((CommonItem)o1).last;
			return Long.signum(v);
		}
	}
	/**
	 *  常用城市列表，按引用数排序
	 */
	private static List<CommonItem> mCommonCityList_Sort = new ArrayList<CommonItem>();
	
	/**
	 * One entry in the common-city list: a city code, how often it was confirmed, and when it was
	 * last used.
	 */
	private static class CommonItem{
		/**引用次数*/
		public int ref;//引用次数
		/**上次引用时间*/
		public long last;
		public int citycode;
		
		public CommonItem(int citycode,int ref){
			this.ref = ref;
			this.citycode = citycode;
			this.last = System.currentTimeMillis();
		}
		
		public CommonItem(int citycode,int ref,long last){
			this.ref = ref;
			this.citycode = citycode;
			// A saved entry with no "l" key reads as 0 and is stamped with the current time
			// instead.
			if (last<1){
				this.last = System.currentTimeMillis();
			}else{
				this.last = last;
			}
		}
	}
	
	/**
	 * 获取常用城市列表中第index项的城市
	 */
	public static int getCommonItem(int index){		
		// An index past the end yields 0, which callers treat as no city.
		return index<mCommonCityList_Sort.size()?mCommonCityList_Sort.get(index).citycode:0;
	}
	/**
	 * 获取常用城市列表的长度
	 */
	public static int getCommonCount(){
		return mCommonCityList_Sort.size();
	}
	/**
	 * 查找常用城市下标
	 */
	public static int indexOfCommonItem(int citycode){
		for(int i=0;i<mCommonCityList_Sort.size();i++){
			CommonItem v=mCommonCityList_Sort.get(i);
			if (v!=null && v.citycode == citycode) return i;
		}
		return -1;
	}
	/**
	 * 增加常用城市
	 */
	public static void addCommonItem(int index,int citycode){
		// Duplicates are ignored. A new item starts at ref 0 and is inserted without sorting, so
		// the next incCommonItem re-sorts it behind counted items.
		if (indexOfCommonItem(citycode)>=0) return;
		CommonItem item = new CommonItem(citycode,0);
		if (index<mCommonCityList_Sort.size()){
			mCommonCityList_Sort.add(index,item);
		}else{
			mCommonCityList_Sort.add(item);
		}
		mCommonListChange=true;
	}
	/**
	 * 删除常用城市
	 */
	public static void deleteCommonItem(int citycode){
		int i= indexOfCommonItem(citycode);
		if (i>=0){
			mCommonCityList_Sort.remove(i);
			mCommonListChange=true;
		}
	}
	/**
	 * 使引用数+1
	 */
	public static void incCommonItem(int citycode){
		// Codes below 100 are ignored; otherwise the change flag is set before searching.
		if (citycode<100) return;		
		mCommonListChange=true;
		
		for(int i=0;i<mCommonCityList_Sort.size();i++){
			CommonItem v=mCommonCityList_Sort.get(i);
			if (v!=null && v.citycode == citycode) {
				v.ref++;
				v.last = System.currentTimeMillis();
				sortCommonList();
				return;
			}
		}
		// An unseen city is added with ref 1 and then sorted into place.
		mCommonCityList_Sort.add(new CommonItem(citycode,1));
		sortCommonList();
	}
	
	private static void sortCommonList(){
		Collections.sort(mCommonCityList_Sort,new SortCommonByRef());		
	}
	
	private static void loadFromFile(){
		// The list is cleared first. A "size" below 1 returns with it empty, and entries with a
		// code below 1 or a negative ref are skipped. Parse or read errors are printed and keep
		// whatever was added before them.
		mCommonCityList_Sort.clear();
		MsgStream msg = new MsgStream();
		try{
			msg.LoadFromFile(CacheManage.getCachePath()+"selectcity.db");
			try{
				JSONObject json =  JSONObject.parseObject(new String(msg.getBytes()));
				int size = json.getIntValue("size");
				if (size<1) return;
				
				JSONArray ja =json.getJSONArray("items");
				
				for(int i=0;i<ja.size();i++){
					JSONObject js = ja.getJSONObject(i);
					if (js==null) continue;
					int city = js.getIntValue("c");
					int ref = js.getIntValue("r");
					if (!(city<1 || ref<0)){
						mCommonCityList_Sort.add(new CommonItem(city,ref,js.getLongValue("l")));								
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		mCommonListChange = false;
		
	}
	
	public static void saveToFile(){
		// Writes only when the list has changed. The format is
		// {"size":n,"items":[{"c":code,"r":ref,"l":last}]}, and items is left out when the list is
		// empty, matching loadFromFile's early return.
		if (!mCommonListChange) return;
		
		MsgStream msg = new MsgStream();
		try{
			JSONObject json = new JSONObject();
			json.put("size", mCommonCityList_Sort.size());
			if (mCommonCityList_Sort.size()>0){
				JSONArray ja = new JSONArray();
				for(int i=0;i<mCommonCityList_Sort.size();i++){
					JSONObject js = new JSONObject();
					CommonItem item = mCommonCityList_Sort.get(i);
					js.put("c", item.citycode);
					js.put("r", item.ref);
					js.put("l", item.last);
					ja.add(js);
				}
				json.put("items", ja);
			}
			byte[] buf = json.toJSONString().getBytes();
			msg.Write(buf,buf.length);
			msg.SaveToFile(CacheManage.getCachePath()+"selectcity.db");
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	static{
		// Runs once when the class loads. It sits after the list's static initializer, so the list
		// already exists when loading fills it.
		loadFromFile();
	}	
	
	@Override
	protected void finalize() {
		// Saves the common list when the dialog is garbage-collected, so the timing depends on the
		// collector.
		saveToFile();
		MLog.d("SelCity", "finalize.");
	}
	
	/**
	 * Non-static, because it reads this dialog's NumColumns and cityData.
	 */
	public class YxdGridViewAdapter2 extends BaseAdapter {
		public Context context=null;
		protected LayoutInflater inflater = null;
		

		
		public YxdGridViewAdapter2(Context context){
			this.context=context;
            inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {		
			int i = getCommonCount();
			// Shows at most NumColumns entries, so the common cities fill one row.
			return (i>NumColumns)?NumColumns:i;
		}

		@Override
		public Object getItem(int position) {		
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		public String getdata (int position){
			int i = getCommonItem(position);
			if (i<0) return null;
			// The city name is resolved from this dialog's current data source.
			return cityData.getCityName(i);  
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
            if (convertView == null) {
            	convertView = MRes.inflate(inflater, "msg_selectcity_gridview_item",null);				
                holder = new Holder();
                holder.tv =(TextView) MRes.findViewById(convertView, "gridview_text");
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
           
            holder.tv.setText(getdata(position));
			
            return convertView;
		}
	}	
	
	/**
	 * Set by the dp-based changeGridViewColumns and used to cap the common-city grid.
	 */
	private int NumColumns = 1;
	
	private void changeGridViewColumns(Context context){
		int w;
		if (isYDTCity){
			// Columns come from the screen width in dp divided by 90 in YDT mode and by 110
			// otherwise; for example, 360 dp gives 4 columns in YDT mode.
			w = MCommon.getScreenWidthAsDp(context)/90;
		}else{
			w = MCommon.getScreenWidthAsDp(context)/110;
		}		
		NumColumns = w;
		if (view.gridView!=null)  view.gridView.setNumColumns(w);
		if (view.gridView2!=null)  view.gridView2.setNumColumns(w);
	}
	private void changeGridViewColumns(){
		// Uses the window width in pixels; for example, 1080 px gives 2 columns.
		int w = MCommon.getScreenWidth(getWindow())/380;		
		view.gridView.setNumColumns(w);
	}
	
	private PopViewHolder initPopView(View lay){				

		// This local holder shadows the field; init assigns the result to the field.
		PopViewHolder view = new PopViewHolder();

		view.msgClose = (ImageView) MRes.findViewById(lay, "msg_close");	
		view.btnOk = (Button) MRes.findViewById(lay, "msg_btnOk");
		view.btnCancel = (Button) MRes.findViewById(lay, "msg_btnCancel");
		view.btnFunction = (Button) MRes.findViewById(lay, "msg_btnFunction");
		view.msg_title = (TextView) MRes.findViewById(lay, "msg_title");
		
		return view;
	}		
}
