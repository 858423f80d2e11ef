package nortador.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;

/**
 * Base of a list of entries shown in a ListView: the entry type, the row adapters and the
 * row layouts (looked up by name: list_firend_item, list_firend_c_item, list_firend_hit_item).
 */
public abstract class PtViewListBase {
	protected Context context;

	public PtViewListBase(Context context) {
		this.context = context;
	}

	public abstract void OnInitList();

	public abstract void free();

	public abstract int size();

	// Called after the entries changed, so the shown list can be refreshed.
	protected abstract void doDataChange();

	public void startActivity(Intent intent) {
		context.startActivity(intent);
	}

	/**
	 * One entry. type below 0 is a header row, 0 a plain or function entry, above 0 a contact
	 * entry; click runs when a function entry is tapped.
	 */
	public static class ViewListItem implements Cloneable {
		public String name;
		public int icon;
		public int tag;
		public int type;
		public INotifyEvent click;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Builds the rows from the layout ids in list_firend_item (entries) and list_firend_hit_item
	 * (headers); a subclass may point them at other layouts with the same view ids.
	 */
	public static abstract class ViewListViewBaseAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		protected int list_firend_item;
		protected int list_firend_hit_item;
		private int list_firend_c_item;
		private int id_title, id_value, id_time, id_imgIcon, id_imgdelete, id_tvtitle;

		public ViewListViewBaseAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			list_firend_item = MRes.layout(context, "list_firend_item");
			list_firend_c_item = MRes.layout(context, "list_firend_c_item");
			list_firend_hit_item = MRes.layout(context, "list_firend_hit_item");
			id_title = MRes.id(context, "title");
			id_value = MRes.id(context, "value");
			id_time = MRes.id(context, "time");
			id_imgIcon = MRes.id(context, "imgIcon");
			id_imgdelete = MRes.id(context, "imgdelete");
			id_tvtitle = MRes.id(context, "tvtitle");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// An entry row of list_firend_item.
		public ItemViewHolder initItem() {
			return newItem(list_firend_item, 0);
		}

		// A row for an entry of the given type: a header row below 0, a contact row above 0.
		public ItemViewHolder initItem(int type) {
			if (type < 0) {
				ItemViewHolder vi = initHintItem();
				vi.holder.flags = type;
				return vi;
			}
			return newItem(type > 0 ? list_firend_c_item : list_firend_item, type);
		}

		// A header row of list_firend_hit_item; its text view is the holder's title.
		public ItemViewHolder initHintItem() {
			ItemViewHolder vi = new ItemViewHolder();
			vi.view = mInflater.inflate(list_firend_hit_item, null);
			vi.holder = new ViewHolder();
			vi.holder.flags = -1;
			vi.holder.title = (TextView) MRes.findViewById(vi.view, id_tvtitle);
			return vi;
		}

		private ItemViewHolder newItem(int layout, int flags) {
			ItemViewHolder vi = new ItemViewHolder();
			vi.view = mInflater.inflate(layout, null);
			vi.holder = new ViewHolder();
			vi.holder.flags = flags;
			vi.holder.title = (TextView) MRes.findViewById(vi.view, id_title);
			vi.holder.value = (TextView) MRes.findViewById(vi.view, id_value);
			vi.holder.time = (TextView) MRes.findViewById(vi.view, id_time);
			vi.holder.imgIcon = (ImageView) MRes.findViewById(vi.view, id_imgIcon);
			vi.holder.imgdelete = (ImageView) MRes.findViewById(vi.view, id_imgdelete);
			return vi;
		}

		public static class ItemViewHolder {
			public View view;
			public ViewHolder holder;
		}

		// flags holds the row kind the view was built for, so a recycled view is reused only
		// for the same kind.
		public static class ViewHolder {
			public int flags;
			public TextView title;
			public TextView value;
			public TextView time;
			public ImageView imgIcon;
			public ImageView imgdelete;
		}
	}

	/**
	 * Adapter over this list's entries: header rows show the name, every other row is filled by
	 * setDefaultView.
	 */
	public abstract class ViewListViewAdapter extends ViewListViewBaseAdapter {
		public ViewListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			return size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewListItem item = (ViewListItem) getItem(position);
			ViewHolder holder = null;
			View view = convertView;
			if (convertView != null && convertView.getTag() != null
					&& ((ViewHolder) convertView.getTag()).flags == item.type)
				holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				ItemViewHolder vi = initItem(item.type);
				view = vi.view;
				holder = vi.holder;
				view.setTag(holder);
			}
			if (item.type < 0)
				holder.title.setText(item.name);
			else
				setDefaultView(holder, item, position);
			return view;
		}

		public void setDefaultView(ViewHolder holder, ViewListItem item, int i) {
			holder.title.setText(item.name);
			if (holder.value != null)
				holder.value.setText("");
			if (holder.time != null)
				holder.time.setText("");
			if (holder.imgIcon != null && item.icon != 0)
				holder.imgIcon.setImageResource(item.icon);
			else if (holder.imgIcon != null)
				holder.imgIcon.setImageDrawable(null);
		}
	}
}
