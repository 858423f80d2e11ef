/*
 * Shows a dialog with a checkable, expandable tree of regions taken from one of two CityData
 * sources, and returns the ticks as ids or as comma-joined names. SelectCityData copies the source
 * tree into DataItem nodes down to maxLevel. It also keeps vList, the flat list of nodes whose
 * ancestors are all expanded. The adapter, the click handler and changeChecked all address rows by
 * vList position, so every change to expand flags must be followed by notifyVisibleListChange
 * before the list is redrawn. Ticks live in each DataItem.select, and selectCountContainChild
 * decides whether ticks cascade between parents and children. show builds the dialog; the confirm
 * button enforces maxSelected before calling the callback.
 */
package nortador.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

// 多级城市选择控件
public class YxdMultiSelectCity {
	// 默认选中区域
	private int[] defaultSelCity=null;
	private Context context;
	/**
	 * Stays null until show runs; a new dialog is built on every show call.
	 */
	private YxdAlertDialog dlg;
	private ListView listview;
	private ListViewAdapter listadapter;
	/**
	 * The tree model shared by the adapter, the click handlers and every selection getter; it
	 * stays in place across show calls.
	 */
	private SelectCityData data;
	/**
	 * Receives this instance, so the callback reads the result through getSelectName or
	 * getSelectCityIDs.
	 */
	private INotifyEvent confirmCallBack;
	private boolean isYDTCity;
	private DialogInterface.OnDismissListener onDismissListener = null;
	/**
	 * A negative maxLevel loads the whole tree; 0 loads only the top level.
	 */
	public YxdMultiSelectCity(Context context, int maxLevel,boolean isYDTCity, INotifyEvent confirmCallBack) {
		this.isYDTCity=isYDTCity;
		init(context, isYDTCity, maxLevel);
		this.confirmCallBack = confirmCallBack;
	}

	/**
	 * The names are resolved to codes now but only ticked when show runs.
	 */
	public YxdMultiSelectCity(Context context, String defaultSelCity,int maxLevel,boolean isYDTCity, INotifyEvent confirmCallBack) {
		this.isYDTCity=isYDTCity;
		init(context, isYDTCity, maxLevel);
		this.confirmCallBack = confirmCallBack;
		this.defaultSelCity=CityNamesToCityCodes(defaultSelCity, isYDTCity);
	}

	/**
	 * maxLevel -1 means no depth limit.
	 */
	public YxdMultiSelectCity(Context context, boolean isYDTCity, INotifyEvent confirmCallBack) {
		this.isYDTCity=isYDTCity;
		init(context, isYDTCity, -1);
		this.confirmCallBack = confirmCallBack;
	}

	/**
	 * The array is kept by reference and applied on each show.
	 */
	public YxdMultiSelectCity(Context context, int[] defaultSelCity,int maxLevel,boolean isYDTCity, INotifyEvent confirmCallBack) {
		this.isYDTCity=isYDTCity;
		init(context, isYDTCity, maxLevel);
		this.confirmCallBack = confirmCallBack;
		this.defaultSelCity=defaultSelCity;
	}

	/**
	 * The title is fixed per dialog; the list view is reused, so ticks made before show stay
	 * unless a default selection overrides them.
	 */
	public void show(String title) {
		// 创建对话框

		dlg = new YxdAlertDialog.Builder(context)
				.setTitle(title)
				.setView(listview)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton("重置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						YxdMultiSelectCity.this.reset();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// dismiss() runs only after the limit check and the callback, so a rejected
					// selection returns without reaching it.
					public void onClick(DialogInterface dialog, int which) {
						// 确定事件
						if (data.maxSelected>0){
							// 超出最大选择数量时提示
							int s=data.getSelCount();
							if (s>data.maxSelected){
								MCommon.Hint(context, String.format("最多只能选择 %d 个，你当前选择了 %d 个，请取消一些选择",data.maxSelected,s));
								return;
							}
						}
						if (confirmCallBack!=null){
							confirmCallBack.exec(YxdMultiSelectCity.this);
						}
						dismiss();
					}
				}).setClickButtonDismiss(false).create();
		// The listener is attached only while the dialog is being built, so setOnDismissListener
		// must come before show.
		if (onDismissListener!=null){
			dlg.setOnDismissListener(onDismissListener);
		}
		// The default is reapplied on every show, replacing whatever the user ticked last time.
		if (defaultSelCity!=null){
			setSelectCityName(defaultSelCity);
		}
		dlg.show();
	}

	public void dismiss() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	// 获得已选择的节点数量
	public int getSelCount() {
		return data == null ? 0 : data.getSelCount();
	}

	/**
	 * A flags value of 0 counts only the topmost ticked nodes; any other value counts every ticked
	 * node.
	 */
	public int getSelCount(int flags) {
		return data == null ? 0 : data.getSelCount(flags);
	}


	/**
	 * The separator both conversions and getSelectName use, so their strings round-trip.
	 */
	protected static final String CSep=",";
	/**
	 * retCity chooses getCityName over getName for each code. Codes that give an empty name are
	 * skipped without an extra separator, so [a, unknown, b] yields "A,B". Null or empty input
	 * gives null, but input where no code resolves gives "".
	 */
	public static String CityCodesToCityNames(int[] v,boolean isYDTCity,boolean retCity) {
		if (v == null || v.length == 0)
			return null;
		CityData cityData;
		if (isYDTCity){
			cityData = YDTCity.Data;
		} else {
			cityData=CityManage.Data;
		}
		StringBuilder sb = new StringBuilder();
		int j = 0;
		for (int i = 0; i < v.length; i++) {
			String s=retCity? cityData.getCityName(v[i]) : cityData.getName(v[i]);
			if (!TextUtils.isEmpty(s)) {
				j++;
				if (j > 1)
					sb.append(CSep);

				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Each token is first looked up as a name; if that fails, it is parsed as a number and kept
	 * only if getCityName knows it. Duplicates are dropped and first-seen order is kept, so
	 * "X,12,X" becomes [id of X, 12]. When no token resolves, the result is an empty array, not
	 * null.
	 */
	public static int[] CityNamesToCityCodes(String v, boolean isYDTCity) {
		if (v == null || v.length() == 0)
			return null;
		String[] s = v.split(CSep);
		if (s == null || s.length == 0)
			return null;
		List<Integer> list = new ArrayList<Integer>();
		CityData cityData;
		if (isYDTCity){
			cityData = YDTCity.Data;
		} else {
			cityData=CityManage.Data;
		}
		// Used only as a membership set for the duplicate check.
		HashMap<Integer, Integer> map=new HashMap<Integer, Integer>();
		for (int i = 0; i < s.length; i++) {
			int id = cityData.getID(s[i]);
			if (id<=0){
				id = MCommon.strToInt(s[i], 0);
				if (id>0){
					String cityName=cityData.getCityName(id);
					if (cityName==null || cityName.length()==0)
						id=0;
				}
			}
			if (id>0){
				if (!map.containsKey(id)) {
					list.add(id);
					map.put(id, null);
				}
			}
		}
		map.clear();
		int[] data=new int[list.size()];
		for (int i=0;i<list.size();i++){
			data[i]=list.get(i);
		}
		return data;
	}

	/**
	 * Checked only when the confirm button is pressed, not while ticking.
	 */
	public void setMaxSelected(int v) {
		data.maxSelected = v;
	}

	/**
	 * @return 获取选择的最大级别
	 */
	public int getMaxLevel(int v) {
		return data.maxLevel;
	}

	/**
	 * @param v
	 *            选择数量是否包含子级（为true时父级与子级分别选择）
	 */
	public void setSelectCountContainChild(boolean v) {
		// This changes how changeChecked cascades, what getSelCount and the no-argument
		// getSelectName return, and how setSelectCityName matches. Set it before show so the
		// default selection is applied in the same mode.
		data.selectCountContainChild = v;
	}

	/**
	 * An id of 0 never matches, so placeholder zero ids can't be ticked.
	 */
	private static int indexByIntArray(int[] list, int value) {
		if (list.length == 0 || value == 0)
			return -1;
		for (int j = 0; j < list.length; j++) {
			if (list[j] == value)
				return j;
		}

		return -1;
	}

	/**
	 * @return 获取选择的城市名称列表，用逗号隔开
	 */
	public String getSelectName() {
		 return getSelectName(data.selectCountContainChild);
	}
	
	/**
	 * @param containChild true选择的城市id列表中包含子城市，否则不包含子城市
	 * @return 获取选择的城市名称列表，用逗号隔开
	 */
	public String getSelectName(boolean containChild) {
		// Names come in depth-first tree order; null means nothing is ticked.
		if (data != null) {
			List<DataItem> list=new ArrayList<DataItem>();
			getSelectCitys(data.data, list, containChild);
			if (list == null || list.size() == 0)
				return null;
			else {
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < list.size(); i++)
					if (i == 0)
						s.append(list.get(i).name);
					else {
						s.append(CSep).append(list.get(i).name);
					}

				return s.toString();
			}
		} else {
			return null;
		}
	}

	/**
	 * @return 获取选择的城市编号列表
	 */
	public int[] getSelectCityIDs(boolean containChild) {
		// The ids come in the same depth-first order as getSelectName, and the result is null when
		// nothing is ticked.
		if (data != null) {
			List<DataItem> list=new ArrayList<DataItem>();
			getSelectCitys(data.data, list, containChild);
			if (list == null || list.size() == 0)
				return null;
			else {
				int[] s = new int[list.size()];
				for (int i = 0; i < list.size(); i++)
					s[i]=list.get(i).id;

				return s;
			}
		} else {
			return null;
		}
	}

	/**
	 * @return 选择的城市列表
	 */
	public List<DataItem> getSelectCitys(boolean containChild) {
		List<DataItem> list=new ArrayList<DataItem>();
		getSelectCitys(data.data, list, containChild);	
		return list;
	}

	/**
	 * @param data
	 *            所有城市列表
	 * @param out
	 *            选择的城市列表
	 * @param containChild true选择的城市id列表中包含子城市，否则不包含子城市
	 */
	public void getSelectCitys(List<DataItem> data, List<DataItem> out, boolean containChild) {
		if (data == null || data.size() == 0)
			return;
		for (int i = 0; i < data.size(); i++) {
			DataItem item = data.get(i);
			if (item.select) {
				out.add(item);
				if (containChild && item.size() > 0)
					getSelectCitys(item.child, out,containChild);
			} else {
				if (item.size() > 0)
					getSelectCitys(item.child, out,containChild);
			}
		}
	}

	/**
	 * @param value
	 *            用逗号隔开的城市名称列表
	 */
	public void setSelectCityName(String value) {
		setSelectCityName(CityNamesToCityCodes(value, this.isYDTCity));
	}

	/**
	 * @param value 选择的城市编号列表
	 */
	public void setSelectCityName(int[] value) {
		// A null or empty array clears everything instead of matching nothing.
		if (data != null) {
			if (value==null || value.length==0){
				reset();
				return;
			}
			// Matching sets expand flags on ancestors of matches, so vList is rebuilt before the
			// full redraw.
			setSelectCityName(data.data, value, data.selectCountContainChild);
			data.notifyVisibleListChange();
			invalide(-1);
		}
	}

	// 设置选择的城市名称列表
	private int setSelectCityName(List<DataItem> data, int[] value, boolean containChild) {
		if (data == null || data.size() == 0)
			return 0;
		int k = 0;
		int m = 0;
		DataItem item = null;
		for (int i = 0, s = data.size(); i < s; i++) {
			item = data.get(i);
			if (containChild) {
				if (indexByIntArray(value, item.id) >= 0){
					item.select = true;
					k++;
				} else {
					item.select = false;
				}
				if (item.size() > 0) {
					m = setSelectCityName(item.child, value, containChild);
					if (m > 0) {
						item.expand = true;
						k += m;
					}
				}
			} else {
				if (indexByIntArray(value, item.id) >= 0) {
					item.setSelect(true);
					// This adds direct children plus one for the node itself, not deeper
					// descendants; it only needs to be positive.
					k += item.size();
					k += 1;
				} else {
					//  如果不是背选中的数据，如果其有子的话 那么也要去判断其子
					item.select = false;
					if (item.hasChild()) {
						m = setSelectCityName(item.child, value, containChild);
						if (m > 0) {
							item.expand = true;
							k += m;
						}
					}
				}
			}
		}
		return k;
	}

	/**
	 * SelectCityData.reset walks the visible list. Every top-level node is in it and setSelect
	 * cascades, so all ticks are cleared; collapsing applies to the visible nodes.
	 */
	public void reset() {
		if (data != null) {
			data.reset();
			invalide(-1);
		}
	}

	// 初始化
	private void init(Context context, boolean isYDTCity,int maxLevel) {
		CityData cityData;
		if (isYDTCity){
			cityData = YDTCity.Data;
		} else {
			cityData=CityManage.Data;
		}
		init(context, cityData, maxLevel);
	}

	// 初始化
	private void init(Context context, CityData city , int maxLevel) {
		this.context = context;
		data = new SelectCityData(city,maxLevel);
		// 列表
		listview = (ListView) MRes.inflate(context, "msg_multileselectcity_popview", null);
		// 创建ListViewAdapter
		listadapter = new ListViewAdapter(context);
		listview.setAdapter(listadapter);
		// 列表item的单击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes vList, the visible rows, not the full tree.
				if (data != null && position >= 0 && position < data.size()) {
					DataItem item = data.get(position);
					if (item != null) {
						// Rows with children toggle expansion on tap, and leaf rows toggle their
						// tick; parent rows are ticked only through their checkbox.
						if (item.hasChild()) {
							data.setExpand(item, !item.isExpand());
							invalide(-1);
						} else {
							changeChecked(position, !item.select, true);
						}
					}
				}
			}
		});
	}

	// 更新可视化级别
	private void invalide(int position) {
		if (listadapter != null) {
			if (position < 0)
				listadapter.notifyDataSetChanged();
			else {
				// 找到可视区域的位置
				int sp = listview.getFirstVisiblePosition();
				ViewHolder holder = (ViewHolder) listview.getChildAt(position - sp).getTag();
				holder.cbCheckBox.setChecked(data.get(position).select);
			}
		}
	}

	// 获得某个节点
	private DataItem getDataItem(int id, int level, List<DataItem> list) {
		if (list == null || list.size() == 0)
			return null;
		DataItem item = null;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.level == level && item.id == id)
				return item;
			else {
				if (item.level < level && item.hasChild()) {
					item = getDataItem(id, level, item.child);
					if (item != null)
						return item;
				}
			}
		}
		return null;
	}

	// 获取上级节点
	private DataItem getParent(DataItem item) {
		if (item != null && item.getLevel() > 0) {
			if (item.parent > 0)
				return getDataItem(item.parent, item.getLevel() - 1, data.data);
		}
		return null;
	}

	// 通知选择改变
	private void changeChecked(int position, boolean isChecked, boolean update) {
		if (data != null && position >= 0 && position < data.size()) {
			DataItem item = data.get(position);
			if (item != null) {
				if (!data.selectCountContainChild)
					item.setSelect(isChecked);
				else
					item.select = isChecked;
				boolean b = false;
				if (!data.selectCountContainChild) {
					DataItem p = item;
					// The climb ends when getParent returns null above the top level.
					while (p != null) {
						p = getParent(p);
						if (p != null && p.hasChild()) {
							boolean v = true;
							int k = 0;
							for (int i = 0; i < p.child.size(); i++) {
								if (p.child.get(i).select) {
									k++;
								}
							}
							if (p.size() <= k)
								v = true;
							else
								v = false;
							if (v != p.select) {
								p.select = v;
								b = true;
							}
						}
					}
				}
				// A full redraw is needed when the node's children are visible or an ancestor row
				// changed; otherwise only this row is refreshed, and only for taps, since a
				// checkbox change has already drawn itself.
				if (item.isExpand() || b) {
					invalide(-1);
				} else {
					if (update)
						invalide(position);
				}
			}

		}
	}

	/**
	 * A tree node: level 0 is the top, the parent id is inherited and 0 for top nodes, and child
	 * is null for leaves or beyond maxLevel.
	 */
	protected final class DataItem extends CityData.CityDataItem {
		public boolean expand = false;
		private int level = 0;
		public List<DataItem> child = null;
		public boolean select = false;

		public DataItem(int id, String name) {
			super(id, name);
			this.child = null;
		}

		public int size() {
			return child == null ? 0 : child.size();
		}

		public DataItem get(int index) {
			return child.get(index);
		}

		/**
		 * Recurses through every descendant, which is how a tick on a province covers all its
		 * cities.
		 */
		public void setSelect(boolean v) {
			this.select = v;
			if (child != null && child.size() != 0) {
				for (int i = 0; i < child.size(); i++) {
					child.get(i).setSelect(v);
				}
			}
		}

		public void setExpand(boolean v) {
			if (this.expand != v) {
				this.expand = v;
			}
		}

		/**
		 * Requires children too, so an expand flag on a leaf never adds rows.
		 */
		public boolean isExpand() {
			return expand && hasChild();
		}

		public boolean hasChild() {
			return child != null && child.size() > 0;
		}

		public int getLevel() {
			return level;
		}
	}

	/**
	 * Owns the copied tree (data), the visible flat list (vList) and the selection rules used by
	 * the outer class.
	 */
	protected final class SelectCityData {
		protected List<DataItem> data;
		public int maxSelected = 0;
		private CityData City;
		private int maxLevel = -1;
		public boolean selectCountContainChild = false;

		/**
		 * When cityData is null, data stays null and vList stays empty, so the list shows no rows.
		 */
		public SelectCityData(CityData cityData, int maxLevel) {
			City = cityData;
			this.maxLevel = maxLevel;
			if (City != null) {
				data = new ArrayList<DataItem>();
				initData(data, City.gcProvinces, 0, 0);
				notifyVisibleListChange();
			}
		}
		
		/**
		 * A node loads children only while level < maxLevel. With maxLevel 1, provinces (level 0)
		 * get cities, but cities (level 1) get no children, which gives two levels.
		 */
		private void initData(List<DataItem> out, List<CityData.CityDataItem> value, int parent, int level) {
			if (value == null || value.size() == 0)
				return;
			CityData.CityDataItem v;
			DataItem item;
			for (int i = 0; i < value.size(); i++) {
				v = value.get(i);
				item = new DataItem(v.id, v.name);
				item.level = level;
				item.parent = parent;
				out.add(item);
				// 如果超出最大级别，就不再继续
				if (maxLevel < 0 || level < maxLevel) {
					List<CityData.CityDataItem> list = City.getChild(item.id);
					if (list != null && list.size() != 0) {
						item.child = new ArrayList<DataItem>();
						initData(item.child, list, item.id, level + 1);
					} else
						item.child = null;
				}
			}
		}

		public void reset() {
			for (int i = 0; i < size(); i++) {
				DataItem item = get(i);
				item.setExpand(false);
				item.setSelect(false);
			}
			notifyVisibleListChange();
		}

		/**
		 * Rebuilt from scratch by notifyVisibleListChange; positions are only valid until the next
		 * rebuild.
		 */
		protected List<DataItem> vList = new ArrayList<DataItem>();

		/**
		 * Each node is added before its children, so rows keep tree order. Only expanded nodes
		 * contribute children, and a positive maxLevel also cuts off deeper levels.
		 */
		private void getVisibleList(List<DataItem> src, List<DataItem> out, int curLevel, int maxLevel) {
			if (out == null || src == null || src.size() == 0)
				return;
			if (maxLevel > 0 && curLevel > maxLevel)
				return;
			int j = src.size();
			DataItem item;
			for (int i = 0; i < j; i++) {
				item = src.get(i);
				out.add(item);
				// 如果不扩展就不继续
				if (!item.isExpand()) {
					continue;
				}
				// 加入展开节点的子节点
				getVisibleList(item.child, out, curLevel + 1, maxLevel);
			}
		}

		public void getVisibleList(List<DataItem> src, List<DataItem> out, int maxLevel) {
			getVisibleList(src, out, 0, maxLevel);
		}

		public int size() {
			return vList.size();
		}

		public DataItem get(int position) {
			return vList.get(position);
		}

		public void setExpand(int position, boolean v) {
			setExpand(get(position), v);
		}

		public void setExpand(DataItem item, boolean v) {
			if (item != null && item.hasChild()) {
				if (v != item.isExpand()) {
					item.setExpand(v);
					notifyVisibleListChange();
				}
			}
		}

		public void notifyVisibleListChange() {
			vList.clear();
			getVisibleList(data, vList, maxLevel);
		}

		// 遍历节点
		public int getSelCount() {
			if (selectCountContainChild)
				return getSelCount(data, 1);
			else
				return getSelCount(data, 0);
		}

		public int getSelCount(int flags) {
			return getSelCount(data, flags);
		}

		/**
		 * For a ticked province with 3 ticked cities, flags 0 gives 1 because the subtree is
		 * skipped; any other flag gives 4.
		 */
		private int getSelCount(List<DataItem> src, int flags) {
			if (src == null || src.size() == 0)
				return 0;
			int m = 0;
			for (int i = 0; i < src.size(); i++) {
				DataItem item = src.get(i);
				if (flags == 0) {
					if (item.select) {
						m++;
					} else {
						if (item.size() > 0)
							m += getSelCount(item.child, flags);
					}
				} else {
					if (item.select) {
						m++;
					}
					if (item.size() > 0)
						m += getSelCount(item.child, flags);
				}
			}
			return m;
		}
	}

	private static class ViewHolder {
		CheckBox cbCheckBox;
		TextView tvtitle;
		ImageView tvicon;
	}

	/**
	 * Draws rows from the visible list and also listens to every row checkbox.
	 */
	private class ListViewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		protected LayoutInflater inflater = null;

		public ListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// tree_ex marks an expanded parent row and tree_ec a collapsed one.
			tree_ex = MRes.getDrawable(context, "tree_ex");
			tree_ec = MRes.getDrawable(context, "tree_ec");
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private Drawable tree_ex;
		private Drawable tree_ec;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = MRes.inflate(inflater, "msg_multileselectcity_item", null);
				holder = new ViewHolder();
				holder.cbCheckBox = (CheckBox) MRes.findViewById(convertView, "cbCheckBox");
				holder.tvtitle = (TextView) MRes.findViewById(convertView, "tvtitle");
				holder.tvicon = (ImageView) MRes.findViewById(convertView, "tvicon");

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DataItem item = data.get(position);
			holder.tvtitle.setText(item.name);

			if (item.hasChild()) {
				if (item.isExpand()) {
					holder.tvicon.setImageDrawable(tree_ex);
				} else {
					holder.tvicon.setImageDrawable(tree_ec);
				}
				holder.tvicon.setVisibility(View.VISIBLE);
			} else {
				holder.tvicon.setVisibility(View.GONE);
			}

			// The listener is removed before setChecked so that rebinding a recycled row doesn't
			// fire changeChecked with another row's state; the position tag then tells the
			// listener which row was touched.
			holder.cbCheckBox.setOnCheckedChangeListener(null);
			holder.cbCheckBox.setChecked(item.select);
			holder.cbCheckBox.setTag(position);
			holder.cbCheckBox.setOnCheckedChangeListener(this);
			// Indents 60 pixels per level to show depth.
			convertView.setPadding(item.getLevel() * 60, 3, 3, 3);
			return convertView;
		}

		// 选择事件
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (data != null) {
				int position = (Integer) buttonView.getTag();
				// Passes update false because the checkbox has already drawn its new state.
				changeChecked(position, isChecked, false);
			}
		}
	}
	
	/**
	 * Must be called before show, since it is attached only when the dialog is created.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
		this.onDismissListener=onDismissListener;
	}
}
