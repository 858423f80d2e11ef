/*
 * Shows a dialog for entering a vehicle plate in three parts: a first and a second character, each
 * picked from a grid filled from a string-array resource, and the rest typed into a text field.
 * The checkboxes first and center act as mutually exclusive toggles; whichever is checked decides
 * which array fills the shared grid and which part a grid click writes. Picking the first
 * character moves on to the second, and picking the second hands focus to the text field. OK
 * accepts only when the typed part has at least five characters, then passes the dialog to the
 * callback, which can read getCarNumber(), and dismisses.
 */
package nortador.ui.ex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdDialog;

public class YxdCarNumberInput extends YxdDialog {

	/**
	 * Resource ids of the string arrays offered for the first and the second character, resolved
	 * by name in init.
	 */
	private int carnumberfirst, carnumbercenter; // 车牌首字母
	/**
	 * Layout and view ids resolved by name in init; initPopView needs them set before it runs.
	 */
	private int msg_inputcarnumber_popview, grid_view, layGridView,
			carNumber_First, carNumber_Center, editLastFive, msg_btnOk,
			msg_btnCancel, msg_close;
	private View laybubble = null; // 弹出布局
	private PopViewHolder view = null; // 布局管理工具
	private INotifyEvent confirmCallBack = null;// 确定事件

	/**
	 * 输入车牌号
	 * 
	 * @param context
	 *            上下文
	 * @param carNumber
	 *            默认车牌号
	 * @param confirmCallBack
	 *            确定事件
	 */
	public YxdCarNumberInput(Context context, String carNumber,
			INotifyEvent confirmCallBack) {
		super(context);
		// init must run first, since it builds the view holder that setCarNumber writes into and
		// sets the defaults that setCarNumber may overwrite.
		init(context);
		this.confirmCallBack = confirmCallBack;
		this.setCarNumber(carNumber);
	}

	public String getCarNumber() {
		// Joins the three parts and upper-cases the whole, so with first "京", center "A" and typed
		// "12abc" it returns "京A12ABC".
		return (this.view.first.getText().toString()
				+ this.view.center.getText().toString() + this.view.lastfive
				.getText().toString()).toUpperCase(); // 转为大写
	}

	public void setCarNumber(String value) {
		// Null or empty clears only the typed part; first and center keep what they show, which
		// after construction are the defaults.
		if (value == null || value.length() < 1) {
			this.view.lastfive.setText(null);
			return;
		}

		if (value.length() > 0) {
			// Each of the first two characters is applied only if it matches an array entry
			// ignoring case; with no match that part keeps its current text.
			String s = value.substring(0, 1).toUpperCase(); // 转为大写
			String[] data = this.getContext().getResources()
					.getStringArray(this.carnumberfirst);
			for (int i = 0; i < data.length; i++)
				if (data[i].equalsIgnoreCase(s)) {
					this.view.first.setText(data[i]);
					break;
				}
		}
		// A one-character value sets only the first part. For "ab12345" the second character "B"
		// is looked up, the typed part becomes "12345" and the cursor moves to position 5.
		if (value.length() > 1) {
			String s = value.substring(1, 2).toUpperCase();
			String[] data = this.getContext().getResources()
					.getStringArray(this.carnumbercenter);
			for (int i = 0; i < data.length; i++)
				if (data[i].equalsIgnoreCase(s)) {
					this.view.center.setText(data[i]);
					break;
				}

			this.view.lastfive.setText(value.substring(2).toUpperCase()); // 转为大写
			int i = this.view.lastfive.getText().length();
			if (i > 0)
				this.view.lastfive.setSelection(i, i);// 光标移到最后
		}
	}

	private void init(final Context context) {
		this.carnumberfirst = MRes.array(context, "carnumberfirst");
		this.carnumbercenter = MRes.array(context, "carnumbercenter");
		msg_inputcarnumber_popview = MRes.layout(context,
				"msg_inputcarnumber_popview");
		msg_close = MRes.id(context, "msg_close");
		msg_btnOk = MRes.id(context, "msg_btnOk");
		msg_btnCancel = MRes.id(context, "msg_btnCancel");
		carNumber_First = MRes.id(context, "carNumber_First");
		carNumber_Center = MRes.id(context, "carNumber_Center");
		editLastFive = MRes.id(context, "editLastFive");
		layGridView = MRes.id(context, "layGridView");
		grid_view = MRes.id(context, "grid_view");
		// The popup layout is inflated once and reused for the dialog's whole life.
		this.laybubble = super.getLayoutInflater().inflate(
				msg_inputcarnumber_popview, null);
		this.view = this.initPopView(this.laybubble);
		view.msgClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YxdCarNumberInput.this.dismiss();
			}
		});
		view.btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YxdCarNumberInput.this.dismiss();
			}
		});
		view.btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fewer than five typed characters keeps the dialog open, passes the message to
				// MCommon.Hint and refocuses the field; "12ab" is rejected, "12abc" and longer are
				// accepted.
				if (YxdCarNumberInput.this.view.lastfive.getText().length() < 5) {
					MCommon.Hint(context, "请输入车牌号码后5位");
					MCommon
							.SetFoucs(context, YxdCarNumberInput.this.view.lastfive,
									true);
				} else {
					// The callback runs before dismiss, so it can still read the fields.
					if (YxdCarNumberInput.this.confirmCallBack != null) {
						YxdCarNumberInput.this.confirmCallBack.exec(YxdCarNumberInput.this);
					}
					YxdCarNumberInput.this.dismiss();
				}
			}
		});

		this.view.gridadapter = new YxdGridViewAdapter(context);
		view.gridView.setAdapter(this.view.gridadapter);
		view.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A grid click goes to whichever toggle is checked; with neither checked it does
				// nothing.
				if (YxdCarNumberInput.this.view.first.isChecked()) {
					YxdCarNumberInput.this.view.first
							.setText(YxdCarNumberInput.this.view.gridadapter
									.getdata(arg2));
					// Checking center fires its listener, which unchecks first and reloads the
					// grid with the second-character array.
					YxdCarNumberInput.this.view.center.setChecked(true);
				} else if (YxdCarNumberInput.this.view.center.isChecked()) {
					YxdCarNumberInput.this.view.center
							.setText(YxdCarNumberInput.this.view.gridadapter
									.getdata(arg2));
					// Unchecking center hides the grid through its listener before focus moves to
					// the typed part.
					YxdCarNumberInput.this.view.center.setChecked(false);
					MCommon.SetFoucs(context,
							YxdCarNumberInput.this.view.lastfive, true);
					// Selects all typed text so the next input replaces it.
					try {
						YxdCarNumberInput.this.view.lastfive.setSelection(0,
								YxdCarNumberInput.this.view.lastfive.getText()
										.length());
					} catch (Exception e) {
					}
				}
			}
		});
		// The grid stays hidden until a toggle is checked.
		this.view.layGridView.setVisibility(View.GONE);
		this.changeGridViewColumns();

		this.view.first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					YxdCarNumberInput.this.view.layGridView
							.setVisibility(View.GONE);
				} else {
					// Unchecking center fires its listener, which hides the grid; the grid is made
					// visible again below, so this order matters. datalist is cleared so that data
					// is what the adapter shows.
					YxdCarNumberInput.this.view.center.setChecked(false);
					YxdCarNumberInput.this.view.gridadapter.datalist = null;
					YxdCarNumberInput.this.view.gridadapter.data = context
							.getResources().getStringArray(
									YxdCarNumberInput.this.carnumberfirst);
					YxdCarNumberInput.this.view.layGridView
							.setVisibility(View.VISIBLE);
					YxdCarNumberInput.this.view.gridadapter.notifyDataSetChanged();
				}
			}
		});
		this.view.center.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					YxdCarNumberInput.this.view.layGridView
							.setVisibility(View.GONE);
				} else {
					// Mirror of the first toggle: unchecking first hides the grid, which is then
					// shown again with the second-character array.
					YxdCarNumberInput.this.view.first.setChecked(false);
					YxdCarNumberInput.this.view.gridadapter.datalist = null;
					YxdCarNumberInput.this.view.gridadapter.data = context
							.getResources().getStringArray(
									YxdCarNumberInput.this.carnumbercenter);
					YxdCarNumberInput.this.view.layGridView
							.setVisibility(View.VISIBLE);
					YxdCarNumberInput.this.view.gridadapter.notifyDataSetChanged();
				}
			}
		});

		this.view.lastfive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the typed part closes any open picker.
				if (hasFocus) {
					YxdCarNumberInput.this.view.first.setChecked(false);
					YxdCarNumberInput.this.view.center.setChecked(false);
					YxdCarNumberInput.this.view.layGridView
							.setVisibility(View.GONE);
				}
			}
		});
		// Defaults shown until setCarNumber finds a matching character.
		view.first.setText("京");
		view.center.setText("A");

		this.addContentView(this.laybubble, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * 设置字符网格每行显示个数
	 */
	private void changeGridViewColumns() {
		// One column per 120 pixels of screen width by integer division: a width of 1080 gives 9
		// columns, 720 gives 6.
		int w = MCommon.getScreenWidth(this.getWindow()) / 120;
		view.gridView.setNumColumns(w);
	}

	// 数据成员管理工具
	private static final class PopViewHolder {
		public GridView gridView; // 字符网格
		public YxdGridViewAdapter gridadapter; // 字符网格适配器
		// 关闭
		public ImageView msgClose;
		// 确定、取消
		public Button btnOk, btnCancel;
		// 下拉选项
		public CheckBox first, center;
		/**
		 * Typed remainder of the plate; OK requires at least five characters in it.
		 */
		public EditText lastfive;
		public LinearLayout layGridView;
	}

	/**
	 * Looks up each widget in the inflated layout with the ids resolved in init and returns them
	 * in a new holder.
	 */
	private PopViewHolder initPopView(View lay) {
		PopViewHolder view = new PopViewHolder();
		view.msgClose = (ImageView) lay.findViewById(msg_close);
		view.btnOk = (Button) lay.findViewById(msg_btnOk);
		view.btnCancel = (Button) lay.findViewById(msg_btnCancel);
		view.first = (CheckBox) lay.findViewById(carNumber_First);
		view.center = (CheckBox) lay.findViewById(carNumber_Center);
		view.lastfive = (EditText) lay.findViewById(editLastFive);
		view.layGridView = (LinearLayout) lay.findViewById(layGridView);
		view.gridView = (GridView) laybubble.findViewById(grid_view);
		return view;
	}

	/**
	 * 网格视图内容适配器
	 * 
	 */
	public static class YxdGridViewAdapter extends BaseAdapter {
		/**
		 * When data is set it takes precedence over datalist in getCount, getdata and getView;
		 * both toggle listeners set data and clear datalist.
		 */
		private String[] data = null; // 数据
		public ArrayList<String> datalist = null; // 数据
		public Context context = null; // 内容上下文
		private LayoutInflater inflater = null; // 视图生成工具
		private int msg_popview_select_textitem, gridview_text; // 下拉项布局

		public YxdGridViewAdapter(Context context) {
			this.context = context;
			msg_popview_select_textitem = MRes.layout(context,
					"msg_popview_select_textitem");
			gridview_text = MRes.id(context, "gridview_text");
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Counts data if set, else datalist, else zero, so a fresh adapter shows an empty
			// grid.
			return (data == null ? (datalist == null ? 0 : datalist.size())
					: data.length);
		}

		public Object getItem(int position) {
			// Returns the position, not the text; the dialog reads the text through getdata.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the text at the position from data, or from datalist when data is null, and null
		 * when both are null.
		 */
		public String getdata(int position) {
			String s = null;
			if (data == null) {
				if (datalist != null)
					s = datalist.get(position);
			} else if (data != null && data.length >= position)
				s = data[position];
			return s;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled cells carry their TextView in the tag, so only new cells are inflated and
			// searched.
			if (convertView == null) {
				convertView = inflater.inflate(msg_popview_select_textitem,
						null);
				holder = new Holder();
				holder.tv = (TextView) convertView
						.findViewById(gridview_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (data == null) {
				if (datalist != null)
					holder.tv.setText(datalist.get(position));
				else
					holder.tv.setText(null);
			} else {
				holder.tv.setText(data[position]);
			}
			return convertView;
		}

		public static class Holder {
			public TextView tv = null;
		}
	}

}
