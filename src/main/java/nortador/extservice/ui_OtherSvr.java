/*
 * Shows a grid of service entries for one of two fixed sets, chosen by the static ver flag. The
 * activity sets its title and tint and hands its laybody view to PtExtendedService. That helper
 * fills its item list, builds the adapter over the same list, registers itself as the tap listener
 * and sets a column count from the screen width. The adapter reads the shared list by reference,
 * so items have to be in place before the adapter is attached, because nothing here calls
 * notifyDataSetChanged.
 */
package nortador.extservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;

/***
 * 调用外部服务
 * ui_OtherSvr
 */
public class ui_OtherSvr extends YxdActivity {
	// =0为货e通；=1为车e通；
	private static int ver = 1;
	
	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_svr_otherservice");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected PtExtendedService extSvr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service looks up grid_view inside laybody, so the content layout must already hold
		// that view when this runs.
		extSvr = new PtExtendedService(this, MRes.findViewById(this, "laybody"));
		
		if (ver == 0)
			setTitle("货e通");
		else
			setTitle("车e通");
			
		setTintColor(Color.parseColor("#3298ff"));
	}
	
	/**
	 * A static class, so it keeps its own Context and root view instead of the activity, and reads
	 * the activity's static ver when it builds the item list.
	 */
	public static class PtExtendedService implements AdapterView.OnItemClickListener {
		private Context context;
		private View view;
		private GridView grid_Svr;
		private YxdGridViewAdapter grid_SvrAdapter;

		/**
		 * Shared by reference with the adapter, so a position in this list is the grid position
		 * that onItemClick receives.
		 */
		private List<GridDataItem> GridItems = new ArrayList<GridDataItem>();

		public PtExtendedService(Context context, View view) {
			initService(context, view);
		}

		/**
		 * initMainId must fill GridItems before the adapter is created and attached, since the
		 * adapter only reads the list when the grid asks it to.
		 */
		private void initService(Context context, View view) {
			this.context = context;
			this.view = view;

			initMainId();

			grid_Svr = (GridView) MRes.findViewById(view, "grid_view");

			grid_SvrAdapter = new YxdGridViewAdapter(context, GridItems);
			grid_Svr.setAdapter(grid_SvrAdapter);
			grid_Svr.setOnItemClickListener(this);
			changeGridViewColumns();
		}

		private int getDrawableId(String resname) {
			return MRes.drawable(this.context, resname);
		}

		/**
		 * Each entry pairs a label, a drawable looked up by name through MRes and a PAGE_ id. The
		 * ids are not grid positions: in the twelve-entry set, position 1 holds PAGE_006, whose
		 * value is 5.
		 */
		private void initMainId() {

			if (ver == 0) {
				GridItems.add(new GridDataItem("货源发布",
						getDrawableId("page_o_001"), PAGE_001));

				GridItems.add(new GridDataItem("合同管理",
						getDrawableId("page_o_002"), PAGE_002));

				GridItems.add(new GridDataItem("货运保险",
						getDrawableId("page_o_003"), PAGE_003));

				GridItems.add(new GridDataItem("运费支付",
						getDrawableId("page_o_004"), PAGE_004));

				GridItems.add(new GridDataItem("发票管理",
						getDrawableId("page_o_005"), PAGE_005));
			} else {
				GridItems.add(new GridDataItem("线路发布",
						getDrawableId("page_o_001"), PAGE_001));

				GridItems.add(new GridDataItem("运费报价",
						getDrawableId("page_o_006"), PAGE_006));

				GridItems.add(new GridDataItem("运费支付",
						getDrawableId("page_o_004"), PAGE_004));

				GridItems.add(new GridDataItem("承运信息",
						getDrawableId("page_o_007"), PAGE_007));
				
				GridItems.add(new GridDataItem("货运保险",
						getDrawableId("page_o_003"), PAGE_003));

				GridItems.add(new GridDataItem("上传证件",
						getDrawableId("page_o_008"), PAGE_008));
				
				GridItems.add(new GridDataItem("诚信档案",
						getDrawableId("page_o_009"), PAGE_009));
				
				GridItems.add(new GridDataItem("合同管理",
						getDrawableId("page_o_002"), PAGE_002));
				
				GridItems.add(new GridDataItem("发票管理",
						getDrawableId("page_o_005"), PAGE_005));
				
				GridItems.add(new GridDataItem("全程管理",
						getDrawableId("page_o_010"), PAGE_010));
				
				GridItems.add(new GridDataItem("政策法规",
						getDrawableId("page_o_011"), PAGE_011));
				
				GridItems.add(new GridDataItem("管理制度",
						getDrawableId("page_o_012"), PAGE_012));

			}
		}

		public View getView() {
			return view;
		}

		/**
		 * Columns are the dp width divided by 100, or by 150 above 480 dp. So 360 dp gives 3, 480
		 * dp gives 4, 500 dp gives 3 and 900 dp gives 6.
		 */
		public void changeGridViewColumns() {
			int dpWidth = MCommon.getScreenWidthAsDp(context);
			
			//计算一个比较合适的列数
			int columns = dpWidth / 100;//横/图标组件宽度=列数
			if (dpWidth > 480)//分辨率越高，列数越多
				columns = dpWidth / 150;
				
			grid_Svr.setNumColumns(columns);
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// Rejects negative positions before indexing GridItems; the switch dispatches on the
			// item's id, not on its position.
			if (position < 0)
				return;

			GridDataItem item = GridItems.get(position);
			if (item == null)
				return;

			switch (item.id) {
			default:
				break;
			}
			
		}

		private void gotoActivity(Class<?> cls) {
			Intent intent = new Intent(context, cls);
			startActivity(intent);
		}

		/**
		 * A title or poikey is added as an extra only when it is non-null, under the same keys
		 * that ui_PoiSearch reads in onCreate.
		 */
		private void gotoActivity(Class<?> cls, String title, String poikey) {
			Intent intent = new Intent(context, cls);
			if (title != null)
				intent.putExtra("title", title);
			if (poikey != null)
				intent.putExtra("poikey", poikey);
			startActivity(intent);
		}

		private void startActivity(Intent intent) {
			context.startActivity(intent);
		}

		private class GridDataItem {
			public String title;
			public int icon;
			public int id;

			public GridDataItem(String title, int icon, int id) {
				this.title = title;
				this.icon = icon;
				this.id = id;
			}
		}

		/**
		 * Draws GridDataItem entries with the ui_svr_gridview_item layout and reuses rows through
		 * a Holder kept in each view's tag.
		 */
		public static class YxdGridViewAdapter extends BaseAdapter {
			private LayoutInflater inflater = null;
			public Context context = null;
			private List<GridDataItem> data;

			public YxdGridViewAdapter(Context context, List<GridDataItem> data) {
				this.data = data;
				this.context = context;
				inflater = LayoutInflater.from(this.context);
			}

			@Override
			public int getCount() {
				return this.data.size();
			}

			/**
			 * Returns the position itself, not the GridDataItem; code that needs the item indexes
			 * the list directly, as onItemClick does.
			 */
			@Override
			public Object getItem(int position) {

				return position;
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Holder holder = null;

				// A row is inflated and its two child views are cached in the tag only when no
				// recycled view is supplied; recycled rows take the cached Holder.
				if (convertView == null) {
					convertView = MRes.inflate(inflater, "ui_svr_gridview_item", null);

					holder = new Holder();

					holder.tv = (TextView) MRes.findViewById(convertView, "gridview_text");
					holder.img = (ImageView) MRes.findViewById(convertView, "gridview_img");
					convertView.setTag(holder);

				} else {
					holder = (Holder) convertView.getTag();
				}

				final GridDataItem gridItem = this.data.get(position);
				// The title goes through Html.fromHtml, so any markup in a label is rendered
				// rather than shown as plain text.
				holder.tv.setText(Html.fromHtml(gridItem.title));
				holder.img.setImageResource(gridItem.icon);

				return convertView;
			}

			public static class Holder {
				public TextView tv = null;
				public ImageView img = null;
			}
		}
		
		/**
		 * Ids for the grid entries, numbered 0 to 11; PAGE_006 through PAGE_012 appear only in the
		 * ver != 0 set.
		 */
		public final static int PAGE_001 = 0;
		public final static int PAGE_002 = 1;
		public final static int PAGE_003 = 2;
		public final static int PAGE_004 = 3;
		public final static int PAGE_005 = 4;
		
		public final static int PAGE_006 = 5;
		public final static int PAGE_007 = 6;
		public final static int PAGE_008 = 7;
		public final static int PAGE_009 = 8;
		public final static int PAGE_010 = 9;
		public final static int PAGE_011 = 10;
		public final static int PAGE_012 = 11;
	}
}
