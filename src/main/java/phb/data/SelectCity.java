/*
 * Drives a three-level province, city and county picker built over an existing layout. Three check
 * boxes act as tabs, and a grid lists the choices for whichever tab is checked. Checking a tab
 * loads that level from CityData into the shared adapter and resizes the grid. Tapping a cell
 * records it in sel, writes its name into the current tab and checks the next tab, so the tab
 * listeners step down the levels until the last visible level calls doOK, which runs the confirm
 * callback and then hide. The getters read the result back from sel or from the tab texts.
 */
package phb.data;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.List;

import nortador.citydata.CityData;
import nortador.citydata.CityData.CityDataItem;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

public class SelectCity
{
	
      /**
       * Serves one of three sources, checked in this order: the data array when it is non-empty,
       * else datalist when it is non-empty, else strlist. getCount, getdata and getView all use
       * the same order, so the cell count and the cell text agree. The SelectCity setters fill
       * only datalist and clear the other two.
       */
      public class GridViewAdapter extends BaseAdapter{
  		public String[] data=null;
  		public List<CityDataItem> datalist=null;
									// 适配器中的数据集
		public List<String> strlist=null;
    	public Context context = null;	// 上下文
    	protected LayoutInflater inflater=null;
    	
    	public GridViewAdapter(Context context) {
    		super();
    		this.context = context;
    		inflater = LayoutInflater.from(context);
    	}
    	
    	@Override
    	public int getCount() {
    		if(data!=null && data.length!=0)	
    			return data.length;
    		else {
    			if(datalist!=null && datalist.size()!=0)
    				return datalist.size();
    			else
    				return strlist==null?0:strlist.size();
    		}
    	}

    	/**
    	 * Returns the position rather than a data object, so callers read a cell's text through
    	 * getdata instead.
    	 */
    	@Override
    	public Object getItem(int position) {
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}


    	/**
    	 * Resolves a cell's raw text using the same source order as getCount, and returns null
    	 * when no source has data. The text may hold HTML, which getView and the click handler
    	 * render with Html.fromHtml.
    	 */
    	public String getdata(int position) {
    		String s = null;
    		if(data!=null && data.length!=0) {
    			if(data.length>=position)
    				s = data[position];
    		}
    		else if(datalist!=null && datalist.size()!=0)
    			s = datalist.get(position).name;
    		else if(strlist!=null)
    			s = strlist.get(position);
    		return s;
		}

		/**
		 * When the grid recycles a cell, the tagged Holder is reused, so the item layout is
		 * inflated only for new cells. Text is rendered as HTML, and a cell with no source gets
		 * empty text.
		 */
		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Holder holder=null;
    		if(convertView==null) {
    			convertView = MRes.inflate(inflater, "msg_selectcity_gridview_item", null);
    			holder = new Holder();
    			holder.tv = (TextView)MRes.findViewById(convertView, "gridview_text");
    			convertView.setTag(holder);
    		}
    		else {
    			holder = (Holder)convertView.getTag();
    		}
    		
    		if(data!=null && data.length!=0)	
    			setHtmlText(holder.tv, data[position]);
    		else {
    			if(datalist!=null && datalist.size()>0) {
    				setHtmlText(holder.tv,datalist.get(position).name );
    			}
				else if(strlist!=null && strlist.size()>0) {
					setHtmlText(holder.tv,strlist.get(position));
				}
				else
					holder.tv.setText(null);
			}
    		return convertView;	
    	}
    }

	/**
	 * Kept in the cell's tag so that recycled cells skip the findViewById lookup.
	 */
	public class Holder
	{
		public TextView tv;
	}
	
	public CheckBox chk_province;
	public CheckBox chk_city;
	public CheckBox chk_county;
	
	public GridView gridView;
	public LinearLayout layGridView;


	public GridViewAdapter gridadapter;
	public Button btnAll;
	public CheckBox chkSelectChild;
	/**
	 * The item picked most recently in the grid or through setCity, or null after setCity with an
	 * id below 1. It is read by getCityCode, getCity and getText, and the county tab uses it to
	 * find the city code.
	 */
	public CityDataItem sel;

	private INotifyEvent onConfirmEvent = null;
	private INotifyEvent onChangeEvent =null;
	private INotifyEvent onHideEvent =null;
	/**
	 * The LargeTextSize dimension in pixels, used to estimate a row height before any cell has
	 * been laid out.
	 */
	private int LargeTextSize;

	private Context context;
	private View view;
	
	private CityData CityManage;

	/**
	 * The grid's column count, set by changeGridViewColumns; getRowCount divides by it.
	 */
	private int gridviewColumn;
	/**
	 * 构造函数。
	 * @param view 城市选择界面的View
	 * @param CityManage CityData
	 * @param allowSelCounty 是否允许选择区县
	 */
	public SelectCity(Context context, View view, CityData CityManage, boolean allowSelCounty) {
		this(context, view, CityManage, allowSelCounty, false);
	}
	
	/**
	 * Throws if context, view or CityManage is null. Widgets are looked up under laySelCity when
	 * it exists, otherwise directly in view. Without allowSelCounty the county tab is hidden, so a
	 * city tap confirms at once. The column count is set before the first data refresh.
	 */
	public SelectCity(Context context, View view, CityData CityManage, boolean allowSelCounty, boolean allowSelContainChild) {
		this.context = context;
		this.view = view;
		this.CityManage = CityManage;
		if (CityManage == null || view == null || context == null)
			throw new RuntimeException("参数context, view, CityManage不能为null");
		
		LargeTextSize = (int) MRes.getDimension(context, "LargeTextSize");

		View v = (View) view.findViewById(R.id.laySelCity);
		if (v == null)
			v = view;

		chk_province = (CheckBox)v.findViewById(R.id.chkbtn_province);
		chk_city = (CheckBox)v.findViewById(R.id.chkbtn_city);
		chk_county = (CheckBox)v.findViewById(R.id.chkbtn_county);
		chkSelectChild = (CheckBox) v.findViewById(R.id.chkSelectChild);

		gridView = (GridView)v.findViewById(R.id.grid_view);
		layGridView = (LinearLayout)v.findViewById(R.id.layGridView);


		gridadapter = new GridViewAdapter(context);
		gridView.setAdapter(gridadapter);
		
		if (allowSelCounty)
			chk_county.setVisibility(View.VISIBLE);
		else
			chk_county.setVisibility(View.GONE);

		setAllowSelContainChild(allowSelContainChild);
		init();
		changeGridViewColumns();
		this.gridadapter.notifyDataSetChanged();
	}
	
	public View getView() {
		return view;
	}

	public void show()
	{
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	/**
	 * When a hide callback is set, it replaces the default: the view keeps its visibility unless
	 * the callback changes it. hideView always hides the view directly.
	 */
	public void hide()
	{
		if (onHideEvent != null)
			onHideEvent.exec(this);
		else if (view != null)
			view.setVisibility(View.GONE);
	}

	public int getVisibility()
	{
		return view != null ? view.getVisibility() : View.GONE;
	}

	public void hideView()
	{
		if (view != null)
			view.setVisibility(View.GONE);
	}

	/**
	 * 确认后触发的事件
	 * @param ev 省市区用户选择完毕后触发该事件，事件参数是SelectCity对象，可以通过它来访问选择的结果。
	 */
	public void setOnConfirmEvent(INotifyEvent ev) {
		this.onConfirmEvent = ev;
	}
	
	public INotifyEvent getOnConfirmEvent()
	{
		return this.onConfirmEvent;
	}

	public void setOnChangeEvent(INotifyEvent onChangeEvent) {
		this.onChangeEvent = onChangeEvent;
	}

	public INotifyEvent getOnChangeEvent()
	{
		return this.onChangeEvent;
	}
	
	public void setOnHideEvent(INotifyEvent onChangeEvent) {
		this.onHideEvent = onChangeEvent;
	}
	
	public INotifyEvent getOnHideEvent()
	{
		return this.onHideEvent;
	}
	
	/**
	 * 是否选择包含子集
	 */
	public boolean isContainChild() {
		return chkSelectChild == null ? false : chkSelectChild.isChecked();
	}

	public void setContainChild(boolean v) {
		if (chkSelectChild != null) {
			chkSelectChild.setChecked(v);
		}
	}
	
	/**
	 * Changes visibility only; updateGridView adds this box's height to the grid height only while
	 * the box is visible.
	 */
	public void setAllowSelContainChild(boolean allowSelContainChild) {
		if (chkSelectChild != null) {
			if (allowSelContainChild) {
				chkSelectChild.setVisibility(View.VISIBLE);
			}
			else
				chkSelectChild.setVisibility(View.GONE);
		}
	}
	
	private void showHint(String msg) {
		MCommon.Hint(context, msg);					
	}

	/**
	 * Recounts the adapter and resizes the grid container; call it after changing adapter data
	 * from outside this class.
	 */
	public void notifyDataSetChanged(){
		updateGridView();
	}

	public void setNumColumns(int v) {
		gridView.setNumColumns(v);
	}

	public void setVisibility(int v) {
		view.setVisibility(v);
	}	
	
	protected List<CityDataItem> getProvinceList() {
		return CityManage.gcProvinces;
	}
	/**
	 * The flags value goes to getChild unchanged: 0 is used to list the cities under a province
	 * and 1 to list the counties under a city.
	 */
	protected List<CityDataItem> getList(int id, int flags){
		return CityManage.getChild(id, flags);
	}
	
	/**
	 * Each setter clears data and strlist so the adapter reads datalist, the only source from
	 * which a click can store the full CityDataItem.
	 */
	protected void setProvinceList(GridViewAdapter adapter){
		adapter.data=null;
		adapter.datalist=getProvinceList();
		adapter.strlist=null;
	}
	
	protected void setCityList(GridViewAdapter adapter, String province){
		adapter.data=null;
		adapter.datalist=getList(CityManage.getProvinceCode(province),0);
		adapter.strlist=null;
	}
	
	protected void setCountysList(GridViewAdapter adapter, String city){
		adapter.data=null;
		adapter.datalist=getList(CityManage.getCityCode(city),1);
		adapter.strlist=null;
	}
	
	protected void setCountysList(GridViewAdapter adapter, int city){
		adapter.data=null;
		adapter.datalist=getList(city,1);
		adapter.strlist=null;
	}

	
	/**
	 * Wires the grid click, the three tab listeners and the optional ALL and OK buttons, and is
	 * called once from the constructor. Each tab listener unchecks the other tabs when it is
	 * checked, so the grid shows the level of the tab checked most recently.
	 */
	public void init(){
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {	
				// With adapter items present, sel is the real item. Otherwise a placeholder is
				// built from the position and the cell text, so its id is the grid position, not a
				// city code.
				if(gridadapter.datalist!=null && gridadapter.datalist.size()>0) {
					sel = gridadapter.datalist.get(arg2);
				}
				else {
					sel = new CityDataItem(arg2, gridadapter.getdata(arg2));
				}

				// The change callback runs before the tab texts are updated, so it sees the new
				// sel but the old tab texts.
				if(onChangeEvent!=null){
					onChangeEvent.exec(SelectCity.this);
				}
				
				// On the province level this stores the name, clears the lower levels and checks
				// the city tab; that tab's listener reads the name back from chk_province as its
				// lookup key.
				if (chk_province.isChecked()) {
					CharSequence v = Html.fromHtml(gridadapter.getdata(arg2));
					chk_province.setText(v);	
					chk_city.setText(null);	
					chk_county.setText(null);
					
					chk_city.setChecked(true);
				} else if (chk_city.isChecked()) {
					chk_city.setText(Html.fromHtml(gridadapter.getdata(arg2)));
					chk_county.setText(null);	
					// With counties hidden, the city is the last level, so the tap confirms.
					if (chk_county.getVisibility() == View.VISIBLE) {
						chk_county.setChecked(true);
					} else {
						doOK();
					}
				} else {
					// The county is the last level: its text is set without HTML rendering, and
					// unchecking the tab hides the grid before doOK confirms.
					chk_county.setText(gridadapter.getdata(arg2));
					chk_county.setChecked(false);
					doOK();
				}
			}
		});
		
		//省份选择
		chk_province.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					layGridView.setVisibility(View.GONE);					
				} else {
					// The other tabs must be unchecked first, because their unchecked branch hides
					// layGridView. The grid is made visible only after that, so it stays shown.
					chk_city.setChecked(false);
					chk_county.setChecked(false);

					setProvinceList(gridadapter);

					layGridView.setVisibility(View.VISIBLE);
					
					updateGridView();
				}
			}
		});

		//城市选择
		chk_city.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					layGridView.setVisibility(View.GONE);					
				}else{
					// The province text, written by a grid tap or by setCity, is the key for
					// getProvinceCode. If it is empty there is no province yet, so the tab
					// unchecks itself and shows a hint.
					String province = chk_province.getText().toString();

					if (province == null || province.length() == 0) {
						showHint("请选择省份");						
						chk_city.setChecked(false);
					} else {
						chk_province.setChecked(false);
						chk_county.setChecked(false);						

						setCityList(gridadapter, province);

						layGridView.setVisibility(View.VISIBLE);					
						
						updateGridView();						
						
						// Pre-fills the city text with the first entry when the province has
						// exactly one city, or is the one province named here. A city name is then
						// already set when the county tab opens, without a city tap.
						if(gridadapter.getCount()>0&&(province.equals("北京")||gridadapter.getCount()==1)){
							chk_city.setText(Html.fromHtml(gridadapter.getdata(0)));
						}
					}
				}
			}
		});

		//区县选择
		chk_county.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					layGridView.setVisibility(View.GONE);					
				}else{
					String city = chk_city.getText().toString();
					if (city == null || city.length() == 0) {
						showHint("请选择城市");
						chk_county.setChecked(false);						
					} else {
						chk_province.setChecked(false);
						chk_city.setChecked(false);						

						// A positive sel id lets CityManage derive the city code from the item.
						// Otherwise the city is looked up by its tab text.
						if (sel != null && sel.id > 0)
							setCountysList(gridadapter, CityManage.getCityCode(sel.id));
						else
							setCountysList(gridadapter, city);

						updateGridView();
					}

				}
			}
		});	
		
		// Clears the whole selection and confirms: setCity(0) empties every tab, sets sel to null
		// and checks the province tab, so afterwards getCity(blank) returns null and getCityCode
		// returns 0.
		btnAll = (Button)view.findViewById(R.id.btnALL);
		if (btnAll != null) {
			btnAll.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setCity(0);
					
					doOK();	
				}
			});
		}
		
		View btnOK = view.findViewById(R.id.btnOK);
		if (btnOK != null) {
			btnOK.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doOK();
				}
			});
		}
	}

	/**
	 * The callback runs before hide, so it can still read the selection while the picker is shown.
	 */
	public void doOK() {		
		if (onConfirmEvent != null) {
			onConfirmEvent.exec(this);
		}
		
		hide();				
	}

	/**
	 * Sets the container height to the row count times the row height. The row height is the first
	 * child's height plus 1 dp, or 23 dp plus LargeTextSize before any child is laid out. The
	 * contain-child box height plus 2 px is added while that box is shown. For example, 10 items
	 * in 3 columns make 4 rows, and 4 × 40 px gives 160 px. Layout errors are logged and the grid
	 * is still shown; with no items the container is hidden.
	 */
	private void updateGridView() {

		gridadapter.notifyDataSetChanged();
		if (gridView.getCount() > 0) {
			try {
				gridView.setFocusable(true);
				View v = gridView.getChildAt(0);
				int h;
				if (v != null)
					h = v.getHeight() + MCommon.DpToPx(context, 1);
				else
					h = MCommon.DpToPx(context, 23) + LargeTextSize;

				ViewGroup.LayoutParams p = layGridView.getLayoutParams();
				if (chkSelectChild != null && chkSelectChild.getVisibility() == View.VISIBLE) {
					p.height = getRowCount(gridView.getCount()) * h + chkSelectChild.getHeight() + 2;
				}
				else {
					p.height = getRowCount(gridView.getCount()) * h;
				}
				layGridView.setLayoutParams(p);
			} catch (Exception e){
				e.printStackTrace();
			}

			layGridView.setVisibility(View.VISIBLE);					
		} else {
			layGridView.setVisibility(View.GONE);
		}
	}

	
	/**
	 * 获取完整的城市名
	 * @param blank 省份，城市，区县之间连接符
	 */
	public String getCity(String blank) {
		// Returns null when no province is set. Otherwise it joins the non-empty levels with
		// blank, and leaves out the county when it is empty or its tab is hidden. For example,
		// with blank "-" and all three levels set, the result is "P-C-X".
		return chk_province.getText().length() == 0 ? null :
						(chk_city.getText().length() == 0 ? 
									chk_province.getText().toString() : //只有省
									(chk_county.getText().length() == 0 || chk_county.getVisibility() == View.GONE ? 
												chk_province.getText().toString() + blank + chk_city.getText().toString(): //有省，有城市
												chk_province.getText().toString() + blank + chk_city.getText().toString() + blank + chk_county.getText().toString())); //有省，有城市, 有区
	}
	
	/**
	 * When isYdtCityCode is set and the selected item is a province with exactly one child, that
	 * child's id is returned. Otherwise the result is sel.id, or 0 when nothing is selected.
	 */
	public int getCityCode() {
		int i = 0;
		if (sel != null) {
			if (CityManage.isYdtCityCode && sel.isProvince(CityManage.isYdtCityCode)) {
				List<CityDataItem> list = CityManage.getChild(sel.id);
				if (list != null && list.size() == 1)
					return list.get(0).id;
			}
				i = sel.id;
		}
		return i;
	}
	
	/**
	 * 获取最后选择的区县名称或城市名称
	 * @return city
	 */
	public String getCity() {
		// Uses the name CityManage gives for sel's id. With no sel, it falls back to the county
		// text and then to the city text.
		return sel != null ? CityManage.getCityName(sel.id) : (chk_county.getText().length() > 0 ? chk_county.getText().toString() : 
			chk_city.getText().toString());
	}	
	
	/**
	 * 获取最后选择的城市的地址
	 */
	public String getAddress() {
		return CityManage.getCityAddres(getCityCode(), null);
	}

	
	/**
	 * 获取指定编号城市的地址
	 */
	public String getAddress(int id) {
		// Ids below 1 give an empty string without calling CityManage.
		return id < 1 ? "" : CityManage.getCityAddres(id, null);
	}
	
	/**
	 * 获取最后选择的区县名称或城市名称
	 * @return city
	 */
	public String getText() {
		// Follows the same rules as getCity but asks CityManage.getName for the name.
		return sel != null ? CityManage.getName(sel.id) : (chk_county.getText().length() > 0 ? chk_county.getText().toString() : 
			chk_city.getText().toString());
	}
	
	/**
	 * 获取指定编号的名称
	 */
	public String getText(int id) {
		return CityManage.getName(id);
	}
	
	public void setCity(int id) {
		setCity(id, true);
	}
	
	private static void setHtmlText(TextView v, String text) {
		if (text == null)
			v.setText(null);
		else
			v.setText(Html.fromHtml(text));
	}
	
	public void setCity(int id, boolean expand) {
		// An id below 1, or a null view, clears all tabs and sel. With expand set, the province
		// tab is then checked so the grid lists provinces.
		if (view == null || id < 1) {
			if (chk_province != null)
				chk_province.setText(null);
			if (chk_city != null)
				chk_city.setText(null);
			if (chk_county != null)
				chk_county.setText(null);

			sel = null;
			if (expand)
				chk_province.setChecked(true);
			return;
		}

		setHtmlText(chk_province, CityManage.getProvinceName(id));
		setHtmlText(chk_city, CityManage.getCityName(id, false));
		setHtmlText(chk_county, CityManage.getCountyName(id));

		sel = CityManage.getItem(id);
		
		// The deepest level with a name decides the list: a city or county name gives the county
		// list, a province alone gives the city list, and otherwise provinces are listed.
		// setChecked(true) on a tab that is already checked does not fire its listener, so in that
		// case the list is loaded here directly. Otherwise, with expand set, checking the tab
		// loads the list through its listener.
		if (chk_county.getText().length() > 0 || chk_city.getText().length() > 0) {
			if (chk_county.isChecked()) {
				setCountysList(gridadapter, CityManage.getCityCode(id));

				layGridView.setVisibility(View.VISIBLE);					
				updateGridView();						
			}
			else if (expand)
				chk_county.setChecked(true);
		}
		else if (chk_province.getText().length() > 0) {
			if (chk_city.isChecked()) {
				setCityList(gridadapter, chk_province.getText().toString());

				layGridView.setVisibility(View.VISIBLE);					
				updateGridView();						
			}
			else if (expand)
				chk_city.setChecked(true);
		}
		else {
			if (chk_province.isChecked()) {
				setProvinceList(gridadapter);

				layGridView.setVisibility(View.VISIBLE);					
				updateGridView();											
			}
			else if (expand) {
				chk_province.setChecked(true);
			}
		}
	}

	/**
	 * 隐藏标题行
	 */
	public void hideLayoutTop() {
		View v = view.findViewById(R.id.laytop);
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/**
	 * 显示标题行
	 */
	public void showLayoutTop() {
		View v = view.findViewById(R.id.laytop);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	public void setGridViewVisible(int v) {
		if(layGridView!=null)
			layGridView.setVisibility(v);
	}

	/**
	 * Gives each column 120 dp of screen width; for example, a 360 dp wide screen gets 3 columns.
	 */
	private void changeGridViewColumns(){
		gridviewColumn = MCommon.getScreenWidthAsDp(context)/120;
		setNumColumns(gridviewColumn);
	}
	
	/**
	 * 根据数量 得到 GridView的行数
	 */
	private int getRowCount(int c){
		// Rounds the division up; for example, 7 items in 3 columns give 2 rows plus 1, so 3 rows.
		// A count below 1 gives 1 row.
		int rowCount = 1;
		if(c>=1){
			rowCount = c/gridviewColumn;
			if(c%gridviewColumn > 0){
				rowCount++;
			}
		}
		return rowCount;
	}
}
