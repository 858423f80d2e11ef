/*
 * Shows the ID-card record taken from ui_Check_IDCard.curIDCard as a list of label/value rows,
 * with separators and an optional photo row, and lets the user save the list or the photo as PNG
 * files. onCreate builds ListItem entries into list, gives that list to ListViewAdapter, and sends
 * row taps to each item's clickevent. Only the photo row has a click event, and it opens a dialog
 * offering to save the photo or a snapshot of the list. save writes any bitmap as PNG, and
 * screenShot copies the list's drawing cache into a bitmap.
 */
package nortador.idq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_IDCardInfo extends YxdActivity {
	private ListView lstView;
	/**
	 * Rows in display order. The adapter gets this same list, so the position given to the click
	 * listener indexes the row that was drawn.
	 */
	private ArrayList<ListItem> list = new ArrayList<ListItem>(0);
	private ListViewAdapter adapter;
	/**
	 * Read once in onCreate; doSaveIcon and save later use its id to build file names.
	 */
	private ui_IdqMain.IDCardRec rec;

	@Override
	public int getContentView() {
		return MRes.getIdByName(this, "layout", "ui_idq_listview");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("身份证核查");

		// The save button is optional in the layout; when it is present it is made visible and
		// saves a snapshot of the whole list.
		Button btnSave = (Button) this.findViewById(MRes.getIdByName(this, "id", "btnSave"));
		if (btnSave != null) {
			btnSave.setVisibility(View.VISIBLE);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSaveView();
				}
			});
		}

		adapter = new ListViewAdapter(this);
		lstView = (ListView) this.findViewById(MRes.getIdByName(this, "id", "listview"));

		// A null record produces a single placeholder row and no photo row, so doSaveIcon cannot
		// be reached in that case.
		rec = ui_Check_IDCard.curIDCard;
		if (rec == null) {
			list.add(new TextListItem("没有可显示的内容", "", false));
		} else {
			list.add(new TextListItem("状态:", "成功", false));
			// A title of "-" makes the adapter draw a separator row, whatever the value is.
			list.add(new TextListItem("-", null, false));
			list.add(new TextListItem("姓名:", rec.name, false));
			list.add(new TextListItem("性别:", rec.xb, false));
			list.add(new TextListItem("出生:", rec.birthday, false));
			list.add(new TextListItem("首办:", rec.addr, false));
			list.add(new TextListItem("编号:", rec.id, false));
			list.add(new TextListItem("-", null, false));
			if (rec.icon == null) {
				// With no photo this is a plain text row; the adapter shows its null value as "-",
				// and tapping it does nothing.
				list.add(new TextListItem("照片", null, false));
			} else {
				// This is the only row built with a click event and more=true, so it alone shows
				// the indicator and reacts to taps.
				list.add(new ImageListItem("照片:", rec.icon, true, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						doSaveIcon();
					}
				}));
			}
		}
		// The list is assigned before setAdapter so the first getCount already sees every row.
		adapter.list = list;
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0)
					return;
				// Rows without a clickevent ignore taps; the tapped item itself is passed as the
				// sender.
				if (list.get(position).clickevent != null) {
					list.get(position).clickevent.exec(list.get(position));
				}
			}
		});
	}

	private void doSaveView() {
		Bitmap bmp = screenShot(lstView);
		// A null filename makes save build the default name "<id>_idcard.png".
		save(bmp, null, true);
	}

	private void doSaveIcon() {
		// Index 0 saves the photo; any other index saves a snapshot of the list.
		String[] items = new String[] { "保存照片", "保存核查结果" };
		Dialog dialog = new YxdAlertDialog.Builder(this).setTitle("保存").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// rec is non-null here because this dialog is opened only from the photo row;
					// e.g. id "123" gives "123_icon.png".
					save(rec.icon, rec.id + "_icon.png", true);
				} else {
					doSaveView();
				}
			}
		}).create();
		dialog.show();
	}

	/**
	 * Returns true only when the file was written. Exceptions from opening, compressing or closing
	 * are logged and give false with no message, and hint only controls the success message.
	 */
	public boolean save(Bitmap bmp, String filename, boolean hint) {
		if (bmp == null) {
			DispMsg("没有可保存的照片");
			return false;
		}
		boolean success = false;
		if (filename == null || filename.length() == 0)
			filename = String.valueOf(rec == null ? null : rec.id) + "_idcard.png";
		// The value returned by MCommon.GetCardDir is used as the output path.
		filename = MCommon.GetCardDir(filename);
		try {
			FileOutputStream out = new FileOutputStream(filename);
			// PNG is lossless, so Bitmap.compress ignores the quality value 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			if (hint)
				DispMsg("保存图片“" + filename + "”成功");
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Turns on the drawing cache, copies it with createBitmap so the result does not depend on the
	 * cache, then restores the view's earlier cache setting.
	 */
	public static Bitmap screenShot(View view) {
		boolean b = view.isDrawingCacheEnabled();
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
		if (!b)
			view.setDrawingCacheEnabled(false);
		return bmp;
	}

	/**
	 * Base row type: a title of "-" marks a separator, more shows the indicator, and clickevent
	 * runs when the row is tapped.
	 */
	protected static abstract class ListItem {
		String title;
		Boolean more;
		INotifyEvent clickevent;
	}

	protected static class TextListItem extends ListItem {
		String value;

		public TextListItem(String title, String value, Boolean more) {
			this.title = title;
			this.value = value;
			this.more = more;
			clickevent = null;
		}

		public TextListItem(String title, String value, Boolean more, INotifyEvent clickevent) {
			this.title = title;
			this.value = value;
			this.more = more;
			this.clickevent = clickevent;
		}

		/**
		 * Builds a separator row.
		 */
		public TextListItem() {
			this.title = "-";
			this.value = null;
			this.more = false;
			clickevent = null;
		}
	}

	protected static class ImageListItem extends ListItem {
		Bitmap img;

		public ImageListItem(String title, Bitmap img, Boolean more) {
			this.title = title;
			this.img = img;
			this.more = more;
			clickevent = null;
		}

		public ImageListItem(String title, Bitmap img, Boolean more, INotifyEvent clickevent) {
			this.title = title;
			this.img = img;
			this.more = more;
			this.clickevent = clickevent;
		}
	}

	/**
	 * The caller sets list before the adapter is used; getCount reports 0 while it is null.
	 */
	public static class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		public ArrayList<ListItem> list;

		/**
		 * Layout and view ids are resolved once in the constructor so getView does not look them
		 * up for every row.
		 */
		private int ui_idq_lstview_separator; // #ui_idq_lstview_separator
		private int ui_idq_lstview_item_text; // #ui_idq_lstview_item_text
		private int indicator; // id indicator
		private int image; // id image
		private int tvtitle; // id tvtitle
		private int tvvalue; // id tvvalue

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			ui_idq_lstview_separator = MRes.layout(context, "ui_idq_lstview_separator");
			ui_idq_lstview_item_text = MRes.layout(context, "ui_idq_lstview_item_text");
			indicator = MRes.id(context, "indicator");
			image = MRes.id(context, "image");
			tvtitle = MRes.id(context, "tvtitle");
			tvvalue = MRes.id(context, "tvvalue");
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			ListItem item = list.get(position);

			// Separator views have no tag and data views carry a ViewHolder tag. A recycled view
			// is reused only when its tag matches the row kind; otherwise a new view is inflated.
			if (item.title.equals("-")) { // 分割线
				convertView = (convertView == null || convertView.getTag() != null) ? mInflater.inflate(ui_idq_lstview_separator, null) : convertView;
			} else {
				if (convertView == null || convertView.getTag() == null) {
					holder = new ViewHolder();
					// Both branches inflate the same layout and look up the same views, so text
					// and image rows share one holder shape.
					if (item.getClass() == TextListItem.class) {
						convertView = mInflater.inflate(ui_idq_lstview_item_text, null);
						holder.indicator = (ImageView) MRes.findViewById(convertView, indicator);
						holder.image = (ImageView) MRes.findViewById(convertView, image);
						holder.title = (TextView) MRes.findViewById(convertView, tvtitle);
						holder.value = (TextView) MRes.findViewById(convertView, tvvalue);
					} else {
						convertView = mInflater.inflate(ui_idq_lstview_item_text, null);
						holder.indicator = (ImageView) MRes.findViewById(convertView, indicator);
						holder.image = (ImageView) MRes.findViewById(convertView, image);
						holder.title = (TextView) MRes.findViewById(convertView, tvtitle);
						holder.value = (TextView) MRes.findViewById(convertView, tvvalue);
					}
					convertView.setTag(holder);
				} else {
					// A recycled holder may have been built for the other row type; both
					// row types look up the same views.
					holder = (ViewHolder) convertView.getTag();
				}

				// This compares exact classes: only TextListItem takes this branch, and any other
				// ListItem is cast to ImageListItem.
				if (item.getClass() == TextListItem.class) {
					TextListItem txtitem = (TextListItem) item;
					holder.title.setText(txtitem.title);
					if (txtitem.value == null)
						holder.value.setText("-");
					else
						holder.value.setText(txtitem.value);
				} else {
					final ImageListItem imgitem = (ImageListItem) item;
					holder.title.setText(imgitem.title);
					// The image view may be absent from the inflated layout, hence the null check.
					if (holder.image != null) {
						holder.image.setImageBitmap(imgitem.img);
					}
					// Clears text that a recycled view may still show from a text row.
					holder.value.setText("");
				}

				if (item.more) {
					holder.indicator.setVisibility(View.VISIBLE);
				} else {
					holder.indicator.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView indicator;
			public ImageView image;
			public TextView title;
			public TextView value;
		}
	}
}
