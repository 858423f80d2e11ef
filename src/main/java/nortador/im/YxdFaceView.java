package nortador.im;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.common.MRes;
import nortador.im.YxdEmojiManage.ChatEmoji;

/**
 * The sticker panel of the chat screen: the ll_facechoose part of the input bar (parent), with one
 * page of YxdEmojiManage faces per ViewPager page (vp_contains) and a dot per page (iv_image).
 * A tapped face goes into the edit box at the cursor as its [name] text shown as the image; the
 * blank last slot of a page deletes the face or character before the cursor.
 * tag is kept for the owner: ui_Chat sets it to 1 while a keyboard resize has hidden the panel.
 */
public class YxdFaceView {
	public int tag = 0;

	private Context context;
	private EditText edit;
	private View view;
	private ViewPager vpFace;
	private LinearLayout layPoint;
	private List<ImageView> points = new ArrayList<ImageView>();

	public YxdFaceView(Context context, View parent, EditText edit) {
		this.context = context;
		this.edit = edit;
		view = MRes.findViewById(parent, "ll_facechoose");
		vpFace = (ViewPager) MRes.findViewById(parent, "vp_contains");
		layPoint = (LinearLayout) MRes.findViewById(parent, "iv_image");
		initPages();
	}

	public boolean isShow() {
		return view.getVisibility() == View.VISIBLE;
	}

	public void show() {
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		view.setVisibility(View.GONE);
	}

	private void initPages() {
		YxdEmojiManage emoji = YxdEmojiManage.getInstace(context);
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < emoji.getPageCount(); i++) {
			final List<ChatEmoji> items = emoji.emojiLists.get(i);
			GridView grid = new GridView(context);
			// 20 faces and the delete slot: 3 rows of 7
			grid.setNumColumns(7);
			grid.setGravity(Gravity.CENTER);
			grid.setAdapter(new FaceAdapter(items));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					doFaceClick(items.get(position));
				}
			});
			pages.add(grid);

			ImageView point = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = lp.rightMargin = 10;
			layPoint.addView(point, lp);
			points.add(point);
		}
		vpFace.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View v, Object obj) {
				return v == obj;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object obj) {
				container.removeView((View) obj);
			}
		});
		vpFace.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				drawPoint(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		drawPoint(0);
	}

	// d2 marks the page shown, d1 the others
	private void drawPoint(int index) {
		for (int i = 0; i < points.size(); i++) {
			points.get(i).setImageResource(MRes.drawable(context, i == index ? "d2" : "d1"));
		}
	}

	private void doFaceClick(ChatEmoji item) {
		Editable text = edit.getText();
		int start = edit.getSelectionStart();
		if (start < 0)
			start = text.length();
		if (item.index < 0) {
			// Delete: a whole [name] face right before the cursor, else one character
			if (start <= 0)
				return;
			int end = start;
			if (text.charAt(end - 1) == ']') {
				int begin = text.toString().lastIndexOf('[', end - 1);
				if (begin >= 0 && isFace(text.subSequence(begin, end).toString())) {
					text.delete(begin, end);
					return;
				}
			}
			text.delete(end - 1, end);
			return;
		}
		SpannableString face = YxdEmojiManage.getInstace(context).addFace(context, item.id, item.getCharacter());
		if (face != null)
			text.insert(start, face);
	}

	private static boolean isFace(String name) {
		for (String s : YxdEmojiManage.emoji) {
			if (s.equals(name))
				return true;
		}
		return false;
	}

	private class FaceAdapter extends BaseAdapter {
		private List<ChatEmoji> items;

		FaceAdapter(List<ChatEmoji> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = MRes.inflate(context, "grid_face_item", null);
			ImageView iv = (ImageView) MRes.findViewById(convertView, "item_iv_face");
			ChatEmoji item = items.get(position);
			if (item.index < 0)
				iv.setImageResource(MRes.drawable(context, "chat_delem_selector"));
			else
				iv.setImageBitmap(item.id);
			return convertView;
		}
	}
}
