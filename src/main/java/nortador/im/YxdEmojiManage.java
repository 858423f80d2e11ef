/*
 * Loads a fixed set of emoji bitmaps from drawables into a map keyed by bracketed name and into
 * pages for a picker, then turns chat text into spans that replace each known bracketed name with
 * its scaled image. One shared instance comes from getInstace, built on the first call and given
 * the newest context afterwards. The constructor sets the match pattern and image size before
 * ParseData fills both structures, which the span methods then read.
 */
package nortador.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nortador.common.PtDownloadRes;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

public class YxdEmojiManage {
	private int pageSize = 20;
	private Pattern sinaPatten;
	protected Context context;
	private static YxdEmojiManage mFaceUtil;
	/**
	 * Side length in pixels of every emoji image; the constructor replaces the 60 with the height
	 * of size-16 text.
	 */
	private int faceWH = 60;

	public static int getFaceWH(Context context, float sp) {
		Paint paint = new Paint();
		paint.setTextSize(sp);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Line height is descent minus ascent from the font metrics, rounded up, then passed
		// through MCommon.DpToPx.
		return MCommon.DpToPx(context, (float) Math.ceil(fm.descent - fm.ascent));
	}

	public YxdEmojiManage(Context context) {
		this.context = context;
		// Matches an opening bracket, one or more characters other than a closing bracket, then a
		// closing bracket, e.g. [:OK] in "hi [:OK]".
		sinaPatten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
		faceWH = getFaceWH(context, 16);
		ParseData();
	}

	public static YxdEmojiManage getInstace(Context context) {
		if (mFaceUtil == null) {
			mFaceUtil = new YxdEmojiManage(context);
		} else {
			mFaceUtil.context = context;
		}
		return mFaceUtil;
	}

	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);
		try {
			dealExpression(context, spannableString, sinaPatten, 0, faceWH);
		} catch (Exception e) {
			// On failure the string is still returned, with whatever spans were set before the
			// exception.
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	public SpannableString getExpressionString(Context context, String str, int faceWH) {
		SpannableString spannableString = new SpannableString(str);
		try {
			dealExpression(context, spannableString, sinaPatten, 0, faceWH);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	public SpannableString addFace(Context context, Bitmap imgId, String spannableString) {
		if (TextUtils.isEmpty(spannableString)) {
			return null;
		} else {
			// The whole string becomes one image span; empty input returns null rather than an
			// empty span.
			Bitmap bitmap = Bitmap.createScaledBitmap(imgId, faceWH, faceWH, true);
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
			SpannableString spannable = new SpannableString(spannableString);
			spannable.setSpan(imageSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannable;
		}
	}

	public int getPageCount() {
		return emojiLists == null ? 0 : emojiLists.size();
	}

	public int getPageSize(int page) {
		// page must be between 0 and getPageCount()-1, or get throws.
		return emojiLists == null ? 0 : emojiLists.get(page) == null ? 0 : emojiLists.get(page).size();
	}

	private void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start, int faceWH) throws Exception {
		// A faceWH below 1 falls back to the instance default.
		if (faceWH < 1) {
			faceWH = this.faceWH;
		}
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// Each recursive call rescans from the start of the text and skips matches before
			// start, so earlier spans are not set again.
			if (matcher.start() < start) {
				continue;
			}
			Bitmap resId = emojiMap.get(key);
			// Bracketed text with no loaded bitmap, including names whose drawable was missing,
			// stays plain text.
			if (resId == null) {
				continue;
			}
			Bitmap bitmap = Bitmap.createScaledBitmap(resId, faceWH, faceWH, true);
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
			int end = matcher.start() + key.length();
			spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// After one replacement, recursion from the span's end handles the rest of the text
			// and this loop stops, so each call sets at most one span.
			if (end < spannableString.length()) {
				dealExpression(context, spannableString, patten, end, faceWH);
			}
			break;
		}
	}

	public static class ChatEmoji {
		public String getCharacter() {
			// Page placeholders have index -1 and return null here.
			if (index < 0 || index >= emoji.length) {
				return null;
			} else {
				return emoji[index];
			}
		}

		public int index;
		public Bitmap id;
	}

	public static final String[] emoji = new String[] { "[笑脸]", "[可爱]", "[色]", "[媚眼]", "[鬼脸]", "[囧]", "[口罩]", "[亲]", "[飞吻]", "[哭]", "[酷]", "[汗]", "[呆]", "[惊讶]",
			"[睡]", "[生气]", "[冷汗]", "[惊恐]", "[外星人]", "[钱]", "[:难过]", "[:折磨]", "[:调皮]", "[:坏笑]", "[:呲牙]", "[:无感]", "[:发怒]", "[:衰]", "[:混乱]", "[:害羞]",
			"[:钱钱]", "[:咖啡]", "[:爱心]", "[:鞭炮]", "[:强]", "[:弱]", "[:胜利]", "[:OK]", "[:抱拳]", "[:握手]" };

	private HashMap<String, Bitmap> emojiMap = new HashMap<String, Bitmap>();
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();

	private List<ChatEmoji> emojis = null;

	// 每满一页追加一个空位（index为-1），并开始新的一页
	private void addEmobjData(String name, int index, Bitmap resID) {
		// Names are mapped even when their bitmap is null; only loaded bitmaps get a page entry,
		// so a missing drawable moves later emoji into earlier cells.
		emojiMap.put(name, resID);
		if (resID != null) {
			ChatEmoji emojiEntry = new ChatEmoji();
			emojiEntry.id = resID;
			emojiEntry.index = index;
			emojis.add(emojiEntry);
		}

		// With pageSize 20, the 20th loaded emoji closes the page at 21 entries including the
		// placeholder; 40 loaded emoji give two such pages.
		if (emojis.size() == pageSize) {
			ChatEmoji emojiEntry = new ChatEmoji();
			emojiEntry.id = null;
			emojiEntry.index = -1;
			emojis.add(emojiEntry);
			emojiLists.add(emojis);
			emojis = new ArrayList<ChatEmoji>();
		}
	}

	public void ParseData() {
		ParseData(false);
	}

	public void ParseData(boolean isMustInit) {
		// Reloading is skipped when the current page list is non-empty, unless isMustInit is set.
		if (emojis != null && emojis.size() > 0 && !isMustInit) {
			return;
		}
		emojiLists.clear();
		emojiMap.clear();
		try {
			int emojiSize = emoji.length;
			emojis = new ArrayList<ChatEmoji>();
			for (int i = 0; i < emojiSize; i++) {
				Bitmap resID = emojiIndexToId(i);
				addEmobjData(emoji[i], i, resID);
			}
			// A partly filled last page is kept without a placeholder; an empty one is dropped.
			if (emojis.size() > 0) {
				emojiLists.add(emojis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap emojiIndexToId(int index) {
		// The index is zero-padded to two digits, e.g. 5 gives emoji_05.
		String fname = String.format("emoji_%1$,02d", index);
		return MRes.drawableBMP(context, fname);
	}

	static private String onLineResPath=null;
	public static String getResPath(){
		if (onLineResPath==null){
			onLineResPath=PtDownloadRes.getOnLineResPath(2);
		}
		return onLineResPath;
	}
}
