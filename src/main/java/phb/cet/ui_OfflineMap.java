/*
 * Shows the map SDK's hot cities and its full offline city list as one flat list with header rows.
 * It lets the user download, pause, resume, stop, update or delete each city's offline package,
 * and it copies SDK progress callbacks onto the matching rows. Each row is an OffLineMapItem whose
 * integer tag decides both its click menu and its displayed status. The adapter reads from
 * itemsFilter while a search has matches, and from items otherwise. onCreate must run first, since
 * it creates the MKOfflineMap instance and fills the rows; the lifecycle methods then pause and
 * restart downloads.
 */
package phb.cet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.NortaDor.CET.R;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;

import java.util.ArrayList;

import nortador.common.PtViewListBase;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_OfflineMap extends YxdActivity implements MKOfflineMapListener,AdapterView.OnItemClickListener,TextWatcher {
	private MKOfflineMap mOffline = null;
	/**
	 * Every row in display order, header rows (tag -1) included; SDK callbacks and clicks change
	 * these rows in place.
	 */
	private ArrayList<OffLineMapItem> items = new ArrayList<OffLineMapItem>();
	/**
	 * Search matches; while non-empty it replaces items as the adapter's data, so adapter
	 * positions refer to this list.
	 */
	private ArrayList<OffLineMapItem> itemsFilter = new ArrayList<OffLineMapItem>();
	/**
	 * Snapshot of the SDK's local maps, taken once in onCreate; checkDown reads it only to choose
	 * each row's starting tag.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private ListView list;
	private ListViewAdapter list_Adapter;
	private EditText edtFind;
	/**
	 * Adapter position of the last clicked row, read later by dialog callbacks and reset to -1
	 * after each action.
	 */
	private int index = -1;
	private int ColorGreen = Color.parseColor("#ff008000");

	/**
	 * Tags 3 and 4 are active downloads, so they are paused before removal; tag 5 is already
	 * paused and is only removed.
	 */
	private void exit() {
		if (mOffline != null) {
			for (OffLineMapItem i : items) {
				if (i.tag == 3 || i.tag == 4) {
					mOffline.pause(i.cityId);
					mOffline.remove(i.cityId);
				} else if (i.tag == 5) {
					mOffline.remove(i.cityId);
				}
			}
		}
		// Calls the base back handling directly, so the confirmation in this class's onBackPressed
		// is not shown again.
		super.onBackPressed();
	}

	@Override
	public int getContentView() {
		return R.layout.ui_offlinemap;
	}

	@Override
	public void onBackPressed() {
		if (items != null && mOffline != null) {
			// Counts rows that are downloading or paused (tags 3, 4, 5); any count above zero
			// shows the confirmation instead of leaving.
			int pendingCount = 0;
			for (OffLineMapItem i : items) {
				if (i.tag == 3 || i.tag == 4 || i.tag == 5) {
					pendingCount++;
				}
			}
			if (pendingCount > 0) {
				new YxdAlertDialog.Builder(this).setTitle("离线地图").setMessage("有未完成的下载任务，确定要离开本页面吗？\n" + "注意： 离开本页面后，所有未完成的任务都将被中止。")
					.setNegativeButton("取消", null).setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}).show();
				// The activity stays open unless the user confirms, which runs exit.
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Releases the SDK instance created in onCreate.
		mOffline.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pauses only what the SDK reports as DOWNLOADING. Row tags are left unchanged, and
		// onResume restarts the rows still tagged as downloading.
		if (items != null && mOffline != null) {
			MKOLUpdateElement temp = null;
			for (OffLineMapItem item : items) {
				temp = mOffline.getUpdateInfo(item.cityId);
				if (temp != null && temp.status == MKOLUpdateElement.DOWNLOADING) {
					mOffline.pause(item.cityId);
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (items != null && mOffline != null) {
			for (OffLineMapItem item : items) {
				if (item.tag == OffLineMapItem.TAG_DOWN_NEW || item.tag == OffLineMapItem.TAG_DOWN_UPDATE) {
					mOffline.start(item.cityId);
				}
			}
		}
		// Redraws the rows, since tags and progress may have changed while the screen was paused.
		this.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOffline = new MKOfflineMap();
		// Registers this activity as the SDK's listener, so download and version events reach
		// onGetOfflineMapState.
		mOffline.init(this);
		localMapList = mOffline.getAllUpdateInfo();

		// Header rows use the one-argument constructor (tag -1); city rows start as TAG_NEW if
		// already stored locally, else TAG_DOWN.
		items.add(new OffLineMapItem("热门城市"));
		ArrayList<MKOLSearchRecord> records = mOffline.getHotCityList();
		if (records != null) {
			for (MKOLSearchRecord r : records) {
				items.add(new OffLineMapItem(r.cityID, r.cityName, r.cityType, r.size, this.checkDown(r.cityID)));
			}
		}
		items.add(new OffLineMapItem("全国"));
		int directCityHeaderCount = 0, lastType=0;
		records = mOffline.getOfflineCityList();
		if (records != null) {
			for (MKOLSearchRecord r : records) {
				// A type-1 record gets its own header plus a whole-province package row; its child
				// cities follow below.
				if (r.cityType == 1) {
					items.add(new OffLineMapItem(r.cityName));
					items.add(new OffLineMapItem(r.cityID, r.cityName + "全省地图包", r.cityType, r.size, this.checkDown(r.cityID)));
				} else {
					// The municipality header is added only once, at the first type-2 record.
					// Example: types 2,2,0,2 add it before the first record only; the counter
					// reaches 2 but no second header appears.
					if(r.cityType == 2 && lastType != r.cityType){
						if (directCityHeaderCount == 0) {
							items.add(new OffLineMapItem("直辖市"));
						}
						directCityHeaderCount++;
					}
					lastType = r.cityType;
					items.add(new OffLineMapItem(r.cityID, r.cityName, r.cityType, r.size, this.checkDown(r.cityID)));
				}

				if (r.childCities != null) {
					for (MKOLSearchRecord c : r.childCities) {
						items.add(new OffLineMapItem(c.cityID, c.cityName, c.cityType, c.size, this.checkDown(c.cityID)));
					}
				}
			}
		}
		// Inserts a header before the last two rows, so with rows A,B,C,D the list becomes
		// A,B,header,C,D.
		items.add(items.size() - 2, new OffLineMapItem("行政特区"));

		this.list = (ListView) findViewById(R.id.listview);
		this.list_Adapter = new ListViewAdapter(this);
		this.list.setAdapter(this.list_Adapter);
		this.list.setOnItemClickListener(this);

		this.edtFind = (EditText) findViewById(R.id.edtFind);
		// Each edit reaches afterTextChanged, which reruns the search.
		this.edtFind.addTextChangedListener(this);
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		OffLineMapItem item = null;
		MKOLUpdateElement update;
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For download progress, state carries the city id; ratio is a percentage, and at 100
			// the row is marked installed.
			update = mOffline.getUpdateInfo(state);
			if (update != null) {
				if (list_Adapter != null) {
					item = this.indexOfId(update.cityID);
					item.downplan = update.ratio;
					if (item.downplan == 100) {
						item.tag = OffLineMapItem.TAG_NEW;
					}
					list_Adapter.notifyDataSetChanged();
				}
			}
		}
			break;
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			MLog.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		case MKOfflineMap.TYPE_VER_UPDATE:
			// A city with a newer server version becomes TAG_UPDATE, and its server size is stored
			// for display.
			update = mOffline.getUpdateInfo(state);
			if (update != null && update.update) {
				item = this.indexOfId(update.cityID);
				item.tag = OffLineMapItem.TAG_UPDATE;
				item.updatesize = update.serversize;
				this.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	// 哪些城市的离线地图已存在
	private boolean checkDown(int cityid) {
		// Linear scan of the startup snapshot; a null or empty snapshot means nothing is stored
		// locally.
		if (localMapList == null || localMapList.size() == 0)
			return false;
		for (int i = 0; i < localMapList.size(); i++) {
			if (localMapList.get(i).cityID == cityid)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first row with this city id, or null when none matches; header rows keep cityId
	 * 0.
	 */
	private OffLineMapItem indexOfId(int cityid) {
		if (items != null) {
			for (OffLineMapItem i : items) {
				if (i.cityId == cityid)
					return i;
			}
		}
		return null;
	}

	// 搜索
	private void find(String v) {
		// Old matches are cleared and the list refreshed first, so an empty or non-matching query
		// falls back to the full list.
		if (itemsFilter.size() > 0) {
			itemsFilter.clear();
			this.notifyDataSetChanged();
		}
		if (!TextUtils.isEmpty(v)) {
			for (OffLineMapItem i : items) {
				if (i.tag == -1) {
					continue;
				}
				// Plain substring match on the name; header rows were skipped above so they never
				// appear in results.
				if (i.name.indexOf(v) > -1) {
					itemsFilter.add(i);
				}
			}
			this.notifyDataSetChanged();
		}
	}

	// 格式化大小显示，1M以下显示K， 其它显示M。
	public String formatDataSize(int size) {
		String ret;
		// Example: 524288 bytes gives "512K", 1500 gives "1K" (integer division), and 3670016
		// gives "3.5M".
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}
	
	//数据下载
	private void startDownload() {
		// index is a position in whichever list the adapter currently shows, filtered or full.
		if (index >= 0) {
			OffLineMapItem item = (OffLineMapItem) list_Adapter.getItem(index);
			if (item != null) {
				// Only rows not yet downloading act; the previous tag goes into tmpTag so that
				// stopping can restore it.
				if (item.tag == OffLineMapItem.TAG_DOWN || item.tag == OffLineMapItem.TAG_UPDATE) {
					item.tmpTag = item.tag;
					if (item.tag == OffLineMapItem.TAG_DOWN) {
						item.tag = OffLineMapItem.TAG_DOWN_NEW;
					}else if (item.tag == OffLineMapItem.TAG_UPDATE) {
						item.tag = OffLineMapItem.TAG_DOWN_UPDATE;
					}
					mOffline.start(item.cityId);
					this.notifyDataSetChanged();
					MCommon.Hint(this, "开始下载离线地图. 城市: " + item.name);
				}				
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0)return;
		OffLineMapItem item = (OffLineMapItem) list_Adapter.getItem(position);
		if (item == null)
			return;
		
		index = position; //记录点击的项目。
		if (item.tag == OffLineMapItem.TAG_DOWN) {
			new YxdAlertDialog.Builder(this).setTitle("下载离线地图").setMessage(String.format("点击“下载”按钮开始下载地图“%s”离线文件。", item.name))
				.setNegativeButton("取消", null).setNeutralButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
						index = -1;
					}
				}).show();
		} else if (item.tag == OffLineMapItem.TAG_NEW) {
			// An installed row offers only deletion; the row is fetched again through index when
			// the choice is made.
			super.showSelDialog(item.name, new String[] { "删除离线文件" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteMap((OffLineMapItem) list_Adapter.getItem(index));
					index = -1;
				}
			});
		}else if (item.tag == OffLineMapItem.TAG_UPDATE) {
			super.showSelDialog(item.name, new String[] { "安装更新包","删除离线文件" }, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Option 0 installs the update package, option 1 deletes the local file.
					if(which ==0){
						startDownload();
					}else{
						deleteMap((OffLineMapItem) list_Adapter.getItem(index));
					}
					index = -1;
				}				
			});
		}else if(item.tag == OffLineMapItem.TAG_DOWN_NEW || item.tag == OffLineMapItem.TAG_DOWN_UPDATE){
			super.showSelDialog(item.name, new String[]{ "暂停下载", "停止下载"},new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pause keeps the downloading tag in tmpTag for resuming; stop restores the
					// pre-download tag from tmpTag and removes the task.
					OffLineMapItem item = (OffLineMapItem) list_Adapter.getItem(index);
					index = -1;
					if(which==0){
						item.tmpTag = item.tag;
						item.tag = OffLineMapItem.TAG_PAUSE;
						mOffline.pause(item.cityId);
					}else{
						item.tag = item.tmpTag;
						mOffline.remove(item.cityId);
					}
					notifyDataSetChanged();
				}
			});
		}else{
			// A paused row resumes on a plain tap. Example: an update started from tag 2 becomes
			// tag 4 with tmpTag 2; pause sets tmpTag 4 and tag 5; resume restores tag 4 and
			// rebuilds tmpTag as 2.
			if(item.tag == OffLineMapItem.TAG_PAUSE){
				item.tag = item.tmpTag;
				item.tmpTag = item.tag == OffLineMapItem.TAG_DOWN_UPDATE ? OffLineMapItem.TAG_UPDATE : OffLineMapItem.TAG_DOWN;
				mOffline.start(item.cityId);
				notifyDataSetChanged();
			}
			index = -1;
		}
	}

	//删除离线数据
	private void deleteMap(OffLineMapItem item ){
		mOffline.remove(item.cityId);
		// Tag 0 is TAG_DOWN, so the row offers download again.
		item.tag = 0;
		MCommon.Hint(this, "删除离线地图. 城市: " + item.name);
		this.notifyDataSetChanged();
	}

	/**
	 * Null check covers calls made before onCreate creates the adapter.
	 */
	private void notifyDataSetChanged() {
		if (list_Adapter != null) {
			list_Adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the field's full text rather than s, then filters.
		this.find(edtFind.getText().toString());
	}

	/**
	 * Row model. Tag -1 marks a header row, 0–5 are the TAG_ states, and tmpTag holds the tag to
	 * return to when a download stops or resumes.
	 */
	public static class OffLineMapItem {
		public static final int TAG_DOWN = 0;    					//下载
		public static final int TAG_NEW = 1;     					//新安装。
		public static final int TAG_UPDATE = 2;  					//更新。
		public static final int TAG_DOWN_NEW = 3;     		//新安装, 下载中。
		public static final int TAG_DOWN_UPDATE = 4;  		//更新, 下载中。
		public static final int TAG_PAUSE = 5;  					//暂停, 下载中。
		
		public int tag = TAG_DOWN;                 				// 0:下载,1:已經離線,2:有更新,3:正在下載更新新安裝,4:正在下載更新覆蓋,5:下載暫停
		public int downplan = 0; 													// 下载进度
		public int updatesize = 0;												//更新大小
		public int tmpTag = 0;														//暫時標記。
		public int cityType, cityId, size;
		public String name;

		public OffLineMapItem(int cityId, String name, int cityType, int size) {
			this.cityId = cityId;
			this.name = name;
			this.cityType = cityType;
			this.size = size;
			tag = 0;
		}

		public OffLineMapItem(int cityId, String name, int cityType, int size, boolean isDown) {
			this.cityId = cityId;
			this.name = name;
			this.cityType = cityType;
			this.size = size;
			this.setIsDown(isDown);
		}

		/**
		 * Header rows keep cityId and size at 0; their tag of -1 makes the adapter and the search
		 * treat them separately.
		 */
		public OffLineMapItem(String name) { // 头
			this.name = name;
			this.tag = -1;
		}

		/**
		 * True for tags 1, 2 and 4, the states where a local copy exists.
		 */
		public boolean isDown() {
			return this.tag == OffLineMapItem.TAG_NEW || tag == OffLineMapItem.TAG_DOWN_UPDATE || tag == OffLineMapItem.TAG_UPDATE;
		}
		public OffLineMapItem setTag(int v){
			this.tag = v;
			return this;
		}
		public OffLineMapItem setIsDown(boolean v) {
			if (v) {
				this.tag = OffLineMapItem.TAG_NEW;
			} else {
				this.tag = OffLineMapItem.TAG_DOWN;
			}
			return this;
		}
	}

	/**
	 * Builds each row's view by its tag, using a header layout for tag -1 and an item layout for
	 * everything else.
	 */
	public class ListViewAdapter extends PtViewListBase.ViewListViewBaseAdapter {
		public ListViewAdapter(Context context) {
			super(context);
			this.list_firend_hit_item = MRes.getIdByName(context, "layout", "list_offlinemap_hit_item");
			this.list_firend_item = MRes.getIdByName(context, "layout", "list_offlinemap_item");
		}

		@Override
		public int getCount() {
			int i=itemsFilter.size();
			return i>0?i:items.size();
		}

		@Override
		public Object getItem(int position) {
			return itemsFilter.size()>0? itemsFilter.get(position): items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemView = null;
			ViewHolder holder = null;
			OffLineMapItem item = (OffLineMapItem) this.getItem(position);

			// A recycled view is reused only when its holder's flags equal the row's tag;
			// otherwise a new view of the right kind is built.
			if (convertView != null && convertView.getTag() != null && ((ViewHolder) convertView.getTag()).flags == item.tag) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				switch(item.tag){
				case -1:
					itemView = initHintItem();
					break;
				default:
					itemView = initItem();
					break;
				}
				convertView = itemView.view;
				holder = itemView.holder;
				convertView.setTag(holder);
			}
			switch (item.tag) {
			case -1: {
				// Header titles pass through Html.fromHtml; header rows return early and skip the
				// size field.
				holder.title.setText(Html.fromHtml(item.name));
				return convertView;
			}
			case OffLineMapItem.TAG_DOWN_NEW:
				holder.time.setText(String.format("(正在下载  %d%%)", item.downplan));
				holder.time.setTextColor(Color.BLUE);
				holder.imgIcon.setImageResource(R.drawable.map_offline_down_inv);
				break;
			case OffLineMapItem.TAG_DOWN_UPDATE:
				holder.time.setText(String.format("(下载更新包  %d%%)", item.downplan));
				holder.time.setTextColor(Color.RED);
				holder.imgIcon.setImageResource(R.drawable.map_offline_down_inv);
				break;
			case OffLineMapItem.TAG_NEW:				
				holder.time.setText("(已下载)");
				holder.time.setTextColor(Color.DKGRAY);
				holder.imgIcon.setImageResource(R.drawable.map_offline_down_inv);
				break;
			case OffLineMapItem.TAG_UPDATE:
				// Update rows show the server package size instead of a percentage.
				holder.time.setText(String.format("(有更新包  %s)", formatDataSize(item.updatesize)));
				holder.time.setTextColor(ColorGreen);
				holder.imgIcon.setImageResource(R.drawable.map_offline_down);
				break;
			case OffLineMapItem.TAG_PAUSE:
				holder.time.setText(String.format("(已暂停  %d%%)", item.downplan));
				holder.time.setTextColor(Color.GRAY);
				holder.imgIcon.setImageResource(R.drawable.map_offline_down_inv);
				break;	
			default:
				holder.time.setText("");
				holder.imgIcon.setImageResource(R.drawable.map_offline_down);
				break;
			}
			holder.title.setText(item.name);
			holder.value.setText(formatDataSize(item.size));
			return convertView;
		}
	}
}
