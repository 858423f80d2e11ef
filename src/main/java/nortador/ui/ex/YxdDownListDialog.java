/*
 * Shows a menu in a popup below an anchor view. Each showList call runs initData, which creates
 * the YxdFuncMenuList on first use, lets the caller's OnInitMenuItem fill it, installs a fresh
 * adapter and sets the list width; InShowList then opens a new PopupWindow. Plain items run the
 * list's click listener, which closes the popup, and then their own clickevent; multi-choice items
 * flip their select flag, redraw and report to the multi-choice listener while the popup stays
 * open. The popup sits in a static field, so it is shared by all instances and opening one closes
 * any other still showing.
 */
package nortador.ui.ex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;

public class YxdDownListDialog {
	private Context context = null;

	/**
	 * Static, so showing from any instance replaces a popup another instance opened.
	 */
	private static PopupWindow dlg = null; // 对话框
	private View msgLayout = null;

	/**
	 * Time of the last show, used by the key listener to ignore a menu key pressed within 800 ms
	 * of it.
	 */
	private long lastpopup = 0; // 上次显示菜单时间
	private ListView lstView = null;
	private YxdFuncMenuList list = null;
	private YxdDownListGetUserIcon onGetUserIcon = null;
	/**
	 * Width used by the showList overloads that take none; WRAP_CONTENT sizes the list to its
	 * widest row.
	 */
	private int defWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Used when a showList call passes no multi-choice listener.
	 */
	private OnMultiChoiceClickListener defMultiClick = null;

	// 设置用户头像
	public void setOnGetUserIcon(YxdDownListGetUserIcon v) {
		// Stored for a list created later and also pushed into an existing one.
		onGetUserIcon = v;
		if (list != null) {
			list.onGetUserIcon = v;
		}
	}

	public YxdDownListDialog(Context context) {
		this.context = context;
		// The popup content is inflated once per instance and reused by each show.
		msgLayout = LayoutInflater.from(context).inflate(
				MRes.layout(context, "msg_downlist_popview"), null);
		lstView = ((ListView) msgLayout.findViewById(MRes.id(context, "lstView")));
	}

	public YxdDownListDialog(Context context, int width,
			OnMultiChoiceClickListener onMultiClick) {
		this.context = context;
		this.defWidth = width;
		this.defMultiClick = onMultiClick;
		msgLayout = LayoutInflater.from(context).inflate(
				MRes.layout(context, "msg_downlist_popview"), null);
		lstView = ((ListView) msgLayout.findViewById(MRes.id(context, "lstView")));
	}

	/**
	 * Uses the default item layout for both plain and user-icon rows.
	 */
	protected void initData(OnInitMenuItem onInitItem, int width) {
		initData(onInitItem, width, MRes.layout(context, "lst_downpopup_item"),
				MRes.layout(context, "lst_downpopup_item"));
	}

	protected void initData(OnInitMenuItem onInitItem, int width,
			int layResID, int layIconResID) {
		this.lstView.setFocusable(false);
		// The list is built once and kept, so items added by earlier callbacks remain unless the
		// callback calls clear().
		if (this.list == null) {
			this.list = new YxdFuncMenuList(this.context, lstView, layResID,
					layIconResID);
			this.list.onGetUserIcon = onGetUserIcon;
		}
		// Layouts are reapplied on each call, so an overload given other layouts takes effect for
		// a list made earlier.
		this.list.layResID = layResID;
		this.list.layIconResID = layIconResID;
		if (onInitItem != null) {
			onInitItem.onInitItem(this.context, list);
		}
		// Replaces the list's item listener on each call; for plain items it closes the popup
		// before the item's own clickevent runs.
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (dlg != null) {
					dlg.dismiss();
				}
			}
		});
		// Installs a new adapter, which the width measurement below reads.
		this.list.show();
		// 设置部件宽度wrap_content
		ViewGroup.LayoutParams lp = this.lstView.getLayoutParams();
		// The showList overloads pass the width given to the constructor, else WRAP_CONTENT. With
		// WRAP_CONTENT the width is the widest row measured without constraints, and never less
		// than 60. Rows of 45 and 52 give 60; rows of 45 and 130 give 130. This relies on the
		// adapter that list.show() has just set.
		if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			this.list.invalid();
			int totalWidth = 0;
			ListAdapter listAdapter = this.lstView.getAdapter();
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, this.lstView);
				// measure(0, 0) uses UNSPECIFIED for both sides, giving each row's natural width.
				listItem.measure(0, 0);
				if (listItem.getMeasuredWidth() > totalWidth) {
					totalWidth = listItem.getMeasuredWidth();
				}
			}
			// 不小于60
			if (totalWidth < 60) {
				totalWidth = 60;
			}
			lp.width = totalWidth;
		} else {
			// Any other value, MATCH_PARENT or a pixel count, is used as given.
			lp.width = width;
		}
		this.lstView.setLayoutParams(lp);
	}

	public void showList(View anchor, OnInitMenuItem onInitItem) {
		initData(onInitItem, defWidth);
		InShowList(anchor, onInitItem, null);
	}

	public void showList(View anchor, OnInitMenuItem onInitItem,
						 OnMultiChoiceClickListener onMultiClick) {
		initData(onInitItem, defWidth);
		InShowList(anchor, onInitItem, onMultiClick);
	}

	public void showList(View anchor, int width, OnInitMenuItem onInitItem) {
		initData(onInitItem, width);
		InShowList(anchor, onInitItem, null);
	}

	public void showList(View anchor, int width, int layResID,
			int layIconResID, OnInitMenuItem onInitItem,
			OnMultiChoiceClickListener onMultiClick) {
		initData(onInitItem, width, layResID, layIconResID);
		InShowList(anchor, onInitItem, onMultiClick);
	}

	public void showList(View anchor, int layResID, int layIconResID,
			OnInitMenuItem onInitItem, OnMultiChoiceClickListener onMultiClick) {
		initData(onInitItem, defWidth, layResID, layIconResID);
		InShowList(anchor, onInitItem, onMultiClick);
	}

	private void InShowList(View anchor, OnInitMenuItem onInitItem,
			OnMultiChoiceClickListener onMultiClick) {
		// Recorded before the popup opens so the key listener can compare against it.
		this.lastpopup = System.currentTimeMillis();
		// A per-call listener wins; otherwise the one given to the constructor, which may be null.
		this.list.setOnMultiChoiceClickListener(onMultiClick != null ? onMultiClick : defMultiClick);
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		// The popup is focusable; together with setOutsideTouchable and a background drawable, a
		// touch outside dismisses it.
		dlg = new PopupWindow(msgLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final View bodylayout = msgLayout.findViewById(MRes.id(context, "bodylayout"));
		bodylayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ok = false;
				// A menu key more than 800 ms after showing closes the popup and is consumed; at
				// 500 ms the listener returns false and the key passes on.
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& System.currentTimeMillis() - lastpopup > 800) {
					// 避免刚显示的菜单被同一次菜单键立即关闭
					dlg.dismiss();
					ok = true;
				}
				return ok;
			}
		});
		dlg.setContentView(msgLayout);
		dlg.setOutsideTouchable(true);
		try {
			dlg.setBackgroundDrawable(new BitmapDrawable());
		} catch (Exception ex) {
		}
		dlg.showAsDropDown(anchor);
		// Lets the body take focus in touch mode so its key listener can receive the menu key.
		bodylayout.setFocusableInTouchMode(true);
	}

	public interface OnInitMenuItem {
		void onInitItem(Context context, YxdFuncMenuList list);
	}

	public interface YxdDownListGetUserIcon {
		Bitmap getIcon(Context context, int userID);
	}

	public interface OnMultiChoiceClickListener {
		void onClick(int position, boolean isChecked);
	}

	/**
	 * Holds the menu items and binds them to the ListView; its listeners are read at click time,
	 * so they can be set before or after show().
	 */
	static public class YxdFuncMenuList {
		protected Context context = null;

		/**
		 * When both layouts are the same id, getView reuses a recycled row for either kind of
		 * item.
		 */
		protected int layResID = 0; // 列表项布局文件
		protected int layIconResID = 0; // 表示用户列表项布局文件id
		public YxdDownListGetUserIcon onGetUserIcon = null; // 表示用户头像

		protected ArrayList<ListItem> list = new ArrayList<ListItem>(0); // 列表项内容
		protected ListViewAdapter adapter = null; // 列表适配器
		protected ListView lstView = null; // 列表

		AdapterView.OnItemClickListener onClickItem = null; // 列表项单击事件
		OnMultiChoiceClickListener onMultiClick = null; // 多选列表项单击事件

		public YxdFuncMenuList(Context context, ListView lstView, int layResID) {
			this.lstView = lstView;
			this.context = context;
			this.layResID = layResID;
			// Single-layout form: user-icon rows use the plain layout too.
			this.layIconResID = layResID;
		}

		public YxdFuncMenuList(Context context, ListView lstView,
				int layResID, int layIconResID) {
			this.lstView = lstView;
			this.context = context;
			this.layResID = layResID;
			this.layIconResID = layIconResID;
		}

		public void show() {
			// 设置列表适配器
			adapter = new ListViewAdapter(this.context);
			// Each call sets a new adapter and item listener; the adapter reads the list field
			// directly, so later addItem or clear calls show after invalid().
			lstView.setAdapter(adapter);
			lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// 列表项单击事件
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Multi-choice items only flip select and report it; plain items call the
					// general listener first and then the item's own clickevent with the item.
					if (position >= 0) {
						ListItem item = list.get(position);
						if (item.isMulti) {
							// 多选选项则更新选择状态
							item.select = !item.select;
							invalid();
							if (onMultiClick != null) {
								onMultiClick.onClick(position, item.select);
							}
						} else {
							// 不是多选选项则执行列表项单击事件
							if (onClickItem != null) {
								onClickItem.onItemClick(parent, view,
										position, id);
							}
							// 执行列表项单击事件
							if (item.clickevent != null) {
								item.clickevent.exec(item);
							}
						}
					}
				}
			});
		}

		public void addItem(ListItem item) {
			list.add(item);
		}

		public void clear() {
			list.clear();
		}

		// 刷新视图
		public void invalid() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// 列表项单击事件
		public void setOnItemClickListener(AdapterView.OnItemClickListener click) {
			this.onClickItem = click;
		}

		// 多选列表项单击事件
		public void setOnMultiChoiceClickListener(OnMultiChoiceClickListener click) {
			this.onMultiClick = click;
		}

		private Bitmap getUserIcon(Context context, int userID) {
			return this.onGetUserIcon != null ? this.onGetUserIcon.getIcon(
					context, userID) : null;
		}

		/**
		 * 列表项
		 * 
		 */
		static public class ListItem {
			public String title; // 名称
			public String hint; // 备注
			public Boolean isMulti; // 是否多选项
			/**
			 * When true, iconResId is passed as the user id to the icon callback instead of being
			 * used as a resource id.
			 */
			public Boolean isUserIcon = false; // 是否用户头像表示列表项
			public Boolean select; // 选择状态
			public INotifyEvent clickevent; // 列表项单击事件
			public int iconResId; // 图标资源id

			/**
			 * The three constructors without a select flag make plain items; the two with one make
			 * multi-choice items with no clickevent.
			 */
			public ListItem(String title) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = null;
				this.iconResId = 0;
			}

			public ListItem(String title, INotifyEvent event) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = event;
				this.iconResId = 0;
			}

			public ListItem(String title, int iconResId, INotifyEvent event) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = event;
				this.iconResId = iconResId;
			}

			public ListItem(String title, Boolean select) {
				this.title = title;
				this.select = select;
				this.isMulti = true;
				this.clickevent = null;
				this.iconResId = 0;
			}

			public ListItem(String title, Boolean select, int imgResId) {
				this.title = title;
				this.select = select;
				this.isMulti = true;
				this.clickevent = null;
				this.iconResId = imgResId;
			}

			public ListItem setIsUserIcon(boolean v) {
				this.isUserIcon = v;
				return this;
			}

			public ListItem setHint(String v) {
				this.hint = v;
				return this;
			}
		}

		/**
		 * 列表内容适配器
		 * 
		 */
		protected class ListViewAdapter extends BaseAdapter {
			protected LayoutInflater mInflater;
			private int tvhint, imgIcon, tvtitle, chkSelState;

			public ListViewAdapter(Context context) {
				this.mInflater = LayoutInflater.from(context);
				tvhint = MRes.id(context, "tvhint");
				imgIcon = MRes.id(context, "imgIcon");
				tvtitle = MRes.id(context, "tvtitle");
				chkSelState = MRes.id(context, "chkSelState");
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				}
				ListItem item = list.get(position);
				// A new row is inflated when there is no recycled holder, or when the recycled row
				// is the wrong kind (a hint view present for a plain item, or missing for a
				// user-icon item) and the two layouts differ. With equal layouts a recycled row
				// with a holder is reused as is, and its hint stays as it was inflated.
				if ((holder == null
						|| (item.isUserIcon && holder.hint == null)
						|| (!item.isUserIcon && holder.hint != null))
						&& (layResID != layIconResID || holder == null)) {
					holder = new ViewHolder();
					if (item.isUserIcon) {
						convertView = this.mInflater.inflate(layIconResID,
								null);
						// Only user-icon rows keep a hint view; holder.hint being null marks a
						// plain row.
						holder.hint = (TextView) convertView.findViewById(tvhint);
					} else {
						convertView = this.mInflater.inflate(layResID, null);
						holder.hint = null;
					}
					holder.imgIcon = (ImageView) convertView
							.findViewById(imgIcon); // 位图
					holder.title = (TextView) convertView
							.findViewById(tvtitle); // 文本
					holder.chkSelState = (CheckBox) convertView
							.findViewById(chkSelState);
					convertView.setTag(holder);
				}
				holder.title.setText(item.title);
				// Layouts without a chkSelState view skip the selection state.
				if (holder.chkSelState != null) {
					if (item.isMulti) {
						holder.chkSelState.setChecked(item.select);
						holder.chkSelState.setVisibility(View.VISIBLE);
					} else {
						holder.chkSelState.setVisibility(View.GONE);
					}
				}
				if (item.isUserIcon) {
					// Takes the bitmap from the callback; with no callback the image is null but
					// the view is still shown.
					holder.imgIcon.setImageBitmap(getUserIcon(context,
							item.iconResId));
					holder.imgIcon.setVisibility(View.VISIBLE);
				} else {
					// A positive resource id shows that icon; zero hides the image.
					if (item.iconResId > 0) {
						holder.imgIcon.setImageResource(item.iconResId);
						holder.imgIcon.setVisibility(View.VISIBLE);
					} else {
						holder.imgIcon.setVisibility(View.GONE);
					}
				}
				if (holder.hint != null) {
					if (item.hint != null) {
						// The hint is rendered as HTML; a missing hint clears any text left from a
						// recycled row.
						holder.hint.setText(Html.fromHtml(item.hint));
					} else {
						holder.hint.setText("");
					}
				}
				return convertView;
			}

			private class ViewHolder {
				public TextView title, hint; // 文本
				public ImageView imgIcon; // 图片
				public CheckBox chkSelState; // 选择状态
			}
		}
	}

}
