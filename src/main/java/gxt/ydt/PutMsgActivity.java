/*
 * Screen for composing a message. It collects a start site, a destination, car and cargo choices
 * with units, a comment and a set of contact phones, and returns them to the starting activity as
 * a result. onCreate connects each view to a listener object that is given this activity.
 * saveAndFinish adds the entry to a history of at most ten items and then calls returnResult,
 * which finishes the activity. The static historyTels array decides which phones start checked.
 * isContentAllowed tests text for phone numbers and for words in a list it builds on first use.
 */
package gxt.ydt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyderia.cet.FmpClientC;

import nortador.data.SiteUtils;
import nortador.frame.base.Callback;
import nortador.frame.common.TextCheck;
import nortador.map.MapLocation;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdCityMultipleSelect;

public final class PutMsgActivity extends CustomActivity
{
	/**
	 * Phones remembered as used before; onCreate checks every offered number that equals one of
	 * these. It is static, so all instances share it, and it starts empty.
	 */
	static String[] historyTels = new String[0];
	// words that make a message text rejected, filled on first use
	static String[] forbiddenWords = new String[0];

	/**
	 * Joins the checked entries of tels with ';' in their original order. For example, tels
	 * {"a","b","c"} with telChecked {true,false,true} gives "a;c". Returns null when no phone list
	 * was passed in, and an empty string when none are checked. Relies on tels and telChecked
	 * having the same length, which holds because onCreate creates them together.
	 */
	final String getSelectedTels()
	{
		if (telChecked != null)
		{
			StringBuilder b = new StringBuilder(160);
			int s = 0;
			for (int i = 0; i < telChecked.length; i++)
				if (telChecked[i])
				{
					// The separator goes before every entry except the first, so there is never a
					// leading or trailing ';'.
					if (s != 0)
						b.append(";");
					b.append(tels[i]);
					s++;
				}
			return b.toString();
		}
		return null;
	}

	String havePhone;
	String havePhoneNum;
	EditText fromEdit;
	EditText toEdit;
	EditText commentEdit;
	TextView fromSiteView;
	TextView toSiteView;
	TextView carView;
	TextView cargoView;
	TextView telView;
	private TextView siteView;
	Button carUnitButton;
	Button cargoUnitButton;
	Button carButton;
	Button cargoButton;
	CheckBox urgentCheck;
	private String[] carTypes;
	private String[] cargoTypes;
	String[] tels;
	/**
	 * Parallel to tels: telChecked[i] tells whether tels[i] is selected. Both are null when the
	 * intent carried no "tel" extra.
	 */
	boolean[] telChecked;
	/**
	 * fromSiteId is filled from the current map city in onCreate. toSiteId comes from the "site"
	 * extra and is replaced by setSiteName.
	 */
	int fromSiteId = 0;
	int toSiteId = 0;
	/**
	 * repeatTimeIndex and repeatCountIndex pick entries from these two tables; both start at 0,
	 * the first entry.
	 */
	final int[] repeatTimes = {30, 60, 120, 180};
	final int[] repeatCounts = {2, 3, 4, 5, 6};
	int repeatTimeIndex = 0;
	int repeatCountIndex = 0;
	private final String selectPrompt = "请选择";


	/**
	 * Opens a multi-select city picker seeded with initialCities. It allows at most five picks and
	 * does not let whole provinces be selected. The selection is handed to a CitySelectCallback
	 * built from textView and callback.
	 */
	public static void LoadCitySelector(Context context, TextView textView,
	        String initialCities, Callback callback)
	{
		YxdCityMultipleSelect selector = new CitySelector(context, initialCities,
		        new CitySelectCallback(textView, callback));
		selector.setMaxSelected(5);
		selector.setAllowSelectProvince(false);
		selector.setTitle("请选择城市(最多5个)");
		selector.show();
	}

	/**
	 * Lists the stored history entries in a multi-choice dialog, all unchecked at first. The same
	 * checked array goes to the dialog and to HistoryDeleteListener, so the delete handler
	 * receives the array that holds the list's check states.
	 */
	static void showHistoryDialog(PutMsgActivity activity, HistoryStore store)
	{
		String[] names = store.getItemNames();
		boolean[] checked = new boolean[names.length];
		new YxdAlertDialog.Builder(activity).setTitle("历史").setMultiChoiceItems(names, checked, null)
		        .setNegativeButton("取消", null).setNeutralButton("删除", new HistoryDeleteListener(activity, checked, store))
		        .setItemSingleLine(false).show();
	}

	// true when the text is empty, or has no phone number and none of the forbidden words
	static boolean isContentAllowed(String text)
	{
		// Starts as false, so both rejection paths (a phone number found, or a listed word
		// matched) return it unchanged.
		boolean allowed = false;
		if (TextUtils.isEmpty(text))
		{
			allowed = true;
		}
		else
		{
			// Normalises the text before checking. It lowercases it, strips commas, dashes,
			// spaces, '>' and a set of other separator symbols, and rewrites a set of symbols as
			// the digits 0 to 9. This joins digits that were broken up by separators before the
			// phone-number search.
			String s1 = text.toLowerCase().replaceAll(",", "").replaceAll("\uff0c", "").replaceAll("\u3002", "")
			        .replaceAll("-", "").replaceAll(" ", "").replaceAll("\u3000", "").replaceAll(">", "")
			        .replaceAll("\u3002", "").replaceAll("\uff1b", "").replaceAll("\u2606", "").replaceAll("\u2605", "")
			        .replaceAll("\u25c7", "").replaceAll("\u25cb", "0").replaceAll("\u2460", "1")
			        .replaceAll("\u2461", "2").replaceAll("\u2462", "3").replaceAll("\u2463", "4")
			        .replaceAll("\u2464", "5").replaceAll("\u2465", "6").replaceAll("\u2466", "7")
			        .replaceAll("\u2467", "8").replaceAll("\u2468", "9");
			// Text in which findPhoneNumber finds anything is rejected at once; only phone-free
			// text goes on to the word check.
			if (TextUtils.isEmpty(TextCheck.findPhoneNumber(s1)))
			{
				// The word list is built on the first call that reaches this point, or again if it
				// is empty. It is then kept in the static field for later calls.
				if (forbiddenWords == null || forbiddenWords.length == 0)
				{
					forbiddenWords = "\u62db\u4ee3\u7406\u5546,\u6709\u9650\u516c\u53f8,\u5927\u4ef6\u8fd0\u8f93,\u524d\u6765\u6d3d\u8c08,\u4ee5\u65e7\u6362\u65b0,\u624b\u7eed,\u6362\u8f66\u7f51,\u514d\u8d39\u6ce8\u518c,\u514d\u8d39\u53d1\u5e03,\u8f66\u7f51,www,com,net,cn,org,info,cc,\u7f51\u5740,\u6362\u8f66,\u65e5\u672c,\u4e13\u4e1a,\u4ee3\u529e,\u4ee3\u9a8c,\u4ee3\u5f00,\u4ee3\u7f34,\u8fdd\u7ae0,\u7f5a\u5355,\u9a7e\u9a76\u8bc1,\u884c\u4f7f\u8bc1,\u4e2d\u4ecb,\u4e8c\u624b\u8f66,\u6309\u63ed,\u5206\u671f\u4ed8\u6b3e,\u5988,\u6deb,\u903c,\u515a,\u5077,\u62a2,\u8d4c,\u7f6a,\u6cd5\u8f6e,\u5976\u5976,\u53d1\u7968,\u5f69\u7968,\u516d\u5408\u5f69,\u6f2b\u6e38,qq,"
					        .split(",");
				}
				for (int i = 0; i < forbiddenWords.length; i++)
				{
					// Plain substring match on the normalised text, so a listed word rejects the
					// text even when it sits inside a longer word.
					if (s1.indexOf(forbiddenWords[i]) >= 0)
					{
						return allowed;
					}
				}
				return true;
			}
		}
		return allowed;
	}

	public final void setSiteName(String siteName)
	{
		// Keeps the id in step with the displayed name, so after this call toSiteId matches the
		// name shown in siteView.
		toSiteId = FmpClientC.MsgSiteNameToId(siteName);

		this.siteView.setText(siteName);
	}

	/**
	 * Packs every field into the launching intent under fixed keys, sets RESULT_OK and finishes.
	 * Note that havenuit and wantuint are stored as "haveunit" and "needunit". Nothing should run
	 * on this activity after this call.
	 */
	protected final void returnResult(int resMode, int fromSiteId, String tosite,
	        String havename, String havenum, String havenuit, String wantname,
	        String wantnum, String wantuint, String message, String tel,
	        int repeat, int repeatCount)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("put", resMode);
		bundle.putInt("from", fromSiteId);
		bundle.putString("to", tosite);
		bundle.putString("havename", havename);
		bundle.putString("havenum", havenum);
		bundle.putString("haveunit", havenuit);
		bundle.putString("needname", wantname);
		bundle.putString("neednum", wantnum);
		bundle.putString("needunit", wantuint);
		bundle.putString("comment", message);
		bundle.putString("tel", tel);
		bundle.putInt("repeattime", repeat);
		bundle.putInt("repeatcount", repeatCount);

		Intent intent = getIntent();
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * Records the message as the newest history entry, then returns it as the result. The store is
	 * loaded first so that entries saved earlier are kept. The repeat settings are not part of the
	 * history item and go only into the result.
	 */
	protected final void saveAndFinish(int resMode, int fromSiteId, String tosite,
	        String havename, String havenum, String havenuit, String wantname,
	        String wantnum, String wantuint, String message, String tel,
	        int repeat, int repeatCount)
	{
		HistoryStore store = new HistoryStore();
		store.load(this);
		HistoryItem item = new HistoryItem(store);
		item.put = resMode;
		item.from = fromSiteId;
		item.to = tosite;
		item.haveName = havename;
		item.haveNum = havenum;
		item.haveUnit = havenuit;
		item.needName = wantname;
		item.needNum = wantnum;
		item.needUnit = wantuint;
		item.comment = message;
		item.tel = tel;

		// The newest entry goes to index 0 and the list is cut to 10. With 10 stored items, the
		// insert makes 11 and the loop drops index 10, the oldest.
		store.items.add(0, item);
		while (store.items.size() > 10)
			store.items.remove(10);
		// Saved before returnResult, because that call finishes the activity.
		store.save(this);

		returnResult(resMode, fromSiteId, tosite,
				havename, havenum, havenuit, wantname, wantnum, wantuint,
				message, tel, repeat, repeatCount);

	}

	@Override
	public final int getContentView()
	{
		return 2130903148;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//--------------------------------------------布局
		fromSiteView = (TextView) findViewById(R.id.from_site);
		toSiteView = (TextView) findViewById(R.id.to_site);
		carView = (TextView) findViewById(R.id.car);
		fromEdit = (EditText) findViewById(R.id.from_edit);
		carUnitButton = (Button) findViewById(R.id.agocarunit);
		cargoView = (TextView) findViewById(R.id.cargo);
		toEdit = (EditText) findViewById(R.id.to_edit);
		cargoUnitButton = (Button) findViewById(R.id.cargounit);
		commentEdit = (EditText) findViewById(R.id.comment);
		telView = (TextView) findViewById(R.id.tel);
		siteView = (TextView) findViewById(R.id.site);
		urgentCheck = (CheckBox)findViewById(R.id.urgentCheck);
		carButton = (Button) findViewById(R.id.agocar);
		cargoButton = (Button) findViewById(R.id.cargo_button);

		// The launching intent is expected to carry extras; "site" gives the initial destination
		// id.
		Bundle bundle = getIntent().getExtras();
		toSiteId = bundle.getInt("site");

		String telString = bundle.getString("tel");

		if (telString != null) {
			// Phones arrive as one ';'-separated string, and each one that also appears in
			// historyTels starts checked. For example, "a;b" with historyTels {"b"} gives
			// telChecked {false,true}.
			tels = telString.split(";");

			telChecked = new boolean[tels.length];

			for (int i = 0; i < tels.length; i++) {
				for (int j = 0; j < PutMsgActivity.historyTels.length; j++) {
					if (PutMsgActivity.historyTels[j].equals(tels[i])) {
						telChecked[i] = true;
						break;
					}
				}
			}
		} else {
			tels = null;
			telChecked = null;
		}

		//-------------------------------------------------1.设置城市点击监听器
		fromSiteView.setOnClickListener(new SiteClickListener(this));

		//-------------------------------------------------2.填充路线名称（from site）
		String strg = MapLocation.city;

		// The start site is filled in only when the map has a current city. The city becomes a
		// site id, the id becomes a message-site name, and that name becomes the location id
		// stored in fromSiteId.
		if (!TextUtils.isEmpty(strg))
		{
		    String locName = FmpClientC.MsgSiteIdToName(SiteUtils.cityToSiteId(strg));

		    fromSiteView.setText(locName);

			fromSiteId = FmpClientC.LocNameToId(locName);

		}

		toSiteView.setOnClickListener(new LocationClickListener(this));


		//-------------------------------------------------3.货源类型选择（车型）
		carTypes = getResources().getStringArray(2131099658);
		carButton.setOnClickListener(
	           new PickerClickListener(this, carButton, carTypes, "请选择")
	        );

		//-------------------------------------------------4.货源类型选择（货物）
	    cargoTypes = getResources().getStringArray(2131099659);
	     cargoButton.setOnClickListener(
	           new PickerClickListener(this, cargoButton, cargoTypes, "请选择")
	    );

		//-------------------------------------------------5.设置电话列表
	     telView.setText(getSelectedTels());

	     // If no offered phone was in the history, the first one is shown and marked checked, so a
	     // phone is selected whenever any were passed in. For example, "a;b" with an empty history
	     // shows "a".
	     if (telView.getText().length() == 0 && tels != null && tels.length > 0)
	     {
	     	telView.setText(tels[0]);
	     	telChecked[0] = true;
	     }

	     telView.setOnClickListener(new TelClickListener(this, (byte) 0));


	     this.siteView.setText(FmpClientC.MsgSiteIdToName(toSiteId));
	     this.siteView.setOnClickListener(new SiteNameClickListener(this));

		Button reset = (Button) this.findViewById(R.id.reset);

		reset.setOnClickListener(new ResetClickListener(this, (byte) 0));


		//--------------------------------------------6.发送按钮
		Button submit = (Button) this.findViewById(R.id.submit);

		submit.setOnClickListener(new SubmitClickListener(this));


		cargoView.setHint("选择货物");
		carView.setHint("选择车型");

		carView.setOnClickListener(new GoodsClickListener(this, "car",
		        2131165216, 2, carView));
		cargoView.setOnClickListener(new GoodsClickListener(this, "cargo",
		        2131165215, 3, cargoView));

		carUnitButton.setOnClickListener(new PickerClickListener(this,
		        carUnitButton, FmpClientC.ResStrGetArray("carunit"), "请选择"));
		cargoUnitButton.setOnClickListener(new PickerClickListener(this,
				cargoUnitButton, FmpClientC.ResStrGetArray("cargounit"), "请选择"));


		// Both views start empty, so the hints set above are what shows.
		carView.setText("");
		cargoView.setText("");

	}

	@Override
	protected final void onPause()
	{
		super.onPause();
	}

}
