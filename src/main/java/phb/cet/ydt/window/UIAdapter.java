/*
 * Binds a list of items to rows or grid cells: a subclass names the row layout in getLayout and
 * fills one row in initView, and getView inflates a layout only when no recycled view is handed
 * in, keeping a ViewHolder in the view's tag.
 */
package phb.cet.ydt.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Grid and list adapter over dataList: each cell is inflated once from getLayout() and filled by
 * initView.
 */
public abstract class UIAdapter<T> extends BaseAdapter {

	private Context context;
	protected List<T> dataList;

	public UIAdapter(Context context, List<T> dataList) {
		this.context = context;
		// The list is kept by reference, so a caller that changes it and then calls
		// notifyDataSetChanged has the rows follow.
		this.dataList = dataList;
	}

	protected abstract int getLayout();

	protected abstract void initView(ViewHolder holder, int position, T data);

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public T getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getLayout(), parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs for recycled rows too, so initView must set every view it uses or old values stay
		// visible.
		initView(holder, position, getItem(position));
		return convertView;
	}
}
