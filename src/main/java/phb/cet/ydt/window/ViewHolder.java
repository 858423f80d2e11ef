/*
 * Caches a row's child views by id, so findViewById runs once for each id that is found.
 */
package phb.cet.ydt.window;

import android.util.SparseArray;
import android.view.View;

/**
 * The views of one UIAdapter row, looked up by id once.
 */
public class ViewHolder {
	private final View convertView;
	private final SparseArray<View> views = new SparseArray<View>();

	public ViewHolder(View convertView) {
		this.convertView = convertView;
	}

	public View getConvertView() {
		return convertView;
	}

	/**
	 * The cast is unchecked; asking for the wrong view type fails with ClassCastException where
	 * the result is used.
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int id) {
		View v = views.get(id);
		if (v == null) {
			v = convertView.findViewById(id);
			views.put(id, v);
		}
		return (V) v;
	}
}
