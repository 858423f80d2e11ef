/*
 * Binds each string of a list into an item_goods_manager row, and every row shares one look chosen
 * by the constructor's isSelected flag. When the flag is true, a row gets a filled background,
 * white text and a "×" tip. When it is false, a row gets a plain background, grey text and a "√"
 * tip. Binding the last position calls an optional listener, so a caller can react once the final
 * row's views are filled.
 */
package phb.cet.ydt.message;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.List;

import phb.cet.ydt.window.UIAdapter;
import phb.cet.ydt.window.ViewHolder;

public class GoodsManagerAdapter extends UIAdapter<String>
{
	/**
	 * Fixed at construction and has no setter, so switching the row style needs a new adapter.
	 */
	private boolean isSelected;
	private OnViewCreatedListener onViewCreatedListener;

	public GoodsManagerAdapter(Context context, List<String> dataList,
			boolean isSelected)
	{
		super(context, dataList);
		this.isSelected = isSelected;
	}

	@Override
	protected void initView(ViewHolder holder, int position, String data)
	{
		RelativeLayout layout = (RelativeLayout) holder
				.getView(R.id.item_goods_manager_layout);
		TextView contentView = (TextView) holder
				.getView(R.id.item_goods_manager_content);
		contentView.setText(data);
		TextView tipView = (TextView) holder
				.getView(R.id.item_goods_manager_tip);
		if (isSelected)
		{
			layout.setBackgroundResource(R.drawable.button_positive_background);
			contentView.setTextColor(Color.WHITE);
			tipView.setTextColor(Color.WHITE);
			tipView.setText("×");
		}
		else
		{
			layout.setBackgroundResource(R.drawable.option_item_background);
			contentView.setTextColor(Color.parseColor("#7c7c7c"));
			tipView.setTextColor(Color.parseColor("#7c7c7c"));
			tipView.setText("√");
		}
		// Fires on every bind of the last index, not only the first, so rebinding that row calls
		// the listener again.
		if (position == dataList.size() - 1 && onViewCreatedListener != null)
		{
			onViewCreatedListener.onViewCreated();
		}
	}

	@Override
	protected int getLayout()
	{
		return R.layout.item_goods_manager;
	}

	public void setOnViewCreatedListener(OnViewCreatedListener onViewCreatedListener)
	{
		this.onViewCreatedListener = onViewCreatedListener;
	}

	public static interface OnViewCreatedListener
	{
		public void onViewCreated();
	}
}
