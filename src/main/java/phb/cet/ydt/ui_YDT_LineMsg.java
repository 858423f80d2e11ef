/*
 * Shows a paged message list for either one cargo line or all subscribed lines of one category.
 * onCreate reads the "position" and "cat" extras. A valid position binds Data.line and enables
 * muting and the length, type and goods filters. Otherwise the from/to pairs of matching lines are
 * packed into from_to. Each refresh funnels into doRefresh(boolean, String): a fresh search clears
 * Data, stores sKeys for highlighting and calls MsgFilte or MsgFilteMix, while later pages reuse
 * Data.session. The shared callback loads the JSON result into Data, sets pull-to-load from
 * Data.isMore and redraws the adapter.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;

import java.util.ArrayList;
import java.util.List;

import phb.data.CargoLines;
import phb.data.LBMP;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

public class ui_YDT_LineMsg extends ui_YDT_MsgView_Base
		implements View.OnClickListener {
	private ImageView btnMute;

	@Override
	public int getContentView() {
		super.keepScreen();
		return R.layout.ui_ydt_linemsg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (list == null)
			return;

		btnMute = (ImageView) findViewById(R.id.btnMute);

		Intent intent = getIntent();
		// Both extras default to -1 when absent, so -1 means "not given".
		int position = intent.getIntExtra("position", -1);
		cat = intent.getIntExtra("cat", -1);
		// An out-of-range position ends setup unless it is negative and a category was passed;
		// then the subscription branch below can still run.
		if (position < 0 || position >= CargoLines.getCount()) {
			if (cat < 0 || position >= 0)
				return;
		}

		// Subscription mode is reached only when position is negative and a category was passed.
		if (position < 0 && cat > -1) {
			if (cat == 1)
				setTitle("订阅车源");
			else
				setTitle("订阅货源");

			if (CargoLines.Lines == null)
				return;

			List<CarData.LineItem> items = new ArrayList<CarData.LineItem>();
			for (int index = 0; index < CargoLines.Lines.size(); index++) {
				CarData.LineItem item = CargoLines.Lines.get(index);
				if (item.cat == cat)
					items.add(item);
			}

			if (items.size() > 0) {
				from_to = new int[items.size() * 2];
				int offset = 0;
				for (int index = 0; index < items.size(); index++) {
					from_to[offset] = items.get(index).from;
					from_to[offset + 1] = items.get(index).to;
					offset += 2;
				}
			}

			// If no line has this category, from_to stays null and setup stops before any load
			// listener is installed.
			if (from_to == null || from_to.length == 0)
				return;

			// A null Data.line makes isNotAll false, so doRefresh uses the mixed-line requests.
			Data.line = null;
			btnMute.setVisibility(View.INVISIBLE);
		} else {
			// Here position is within the line count, because out-of-range values have already
			// returned.
			Data.line = CargoLines.Lines.get(position);
			if (Data.line == null)
				return;

			setTitle(String.format("%s - %s", CityManage.getName(Data.line.from),
					CityManage.getName(Data.line.to)));

			btnMute.setOnClickListener(this);
		}

		isNewSearsh = true;
		isJZ = true;
		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				// A full reload happens when it was requested or nothing is loaded yet; otherwise
				// the overload that takes this activity is called.
				if (isReInitList || Data == null || Data.size() == 0
						|| Data.count == 0) {
					isReInitList = false;
					// Pull-to-load stays off until the callback turns it back on from Data.isMore.
					list.setPullLoadEnable(false);
					if (TextUtils.isEmpty(lastSearsh))
						doRefresh(true);
					else
						doRefresh(true, lastSearsh);
				} else
					doRefresh(ui_YDT_LineMsg.this);
			}

			@Override
			public void onLoadMore() {
				// A logged-in user without a real name cannot page further; with no user, loading
				// goes ahead.
				if (PtUser.User != null) {
					if (TextUtils.isEmpty(PtUser.User.getRealName())) {
						showHint("实名认证审核通过后才能查看更多");
						return;
					}
				}

				doRefresh(false);
			}
		});

		// The filter bar exists only for a single line; in mixed mode tvLength stays null, so
		// doRefresh(boolean) builds no key.
		if (isNotAll()) {
			tvLength = (TextView) findViewById(R.id.tvLength);
			tvType = (TextView) findViewById(R.id.tvType);
			tvGoods = (TextView) findViewById(R.id.tvGoods);

			tvLength.setOnClickListener(this);
			tvType.setOnClickListener(this);
			tvGoods.setOnClickListener(this);
		} else
			findViewById(R.id.layfind).setVisibility(View.GONE);

		// Setting isReInitList forces the first onRefresh into the full-reload branch.
		isReInitList = true;
		list.startRefresh();

		if (Data.line != null)
			doSwitchMute(Data.line.mute);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMute:
			// Only the single-line branch registers this listener, so Data.line is non-null here.
			if (Data.line.mute) {
				Data.line.mute = false;
				showHint("已开始收听该线路信息");
			} else {
				Data.line.mute = true;
				showHint("已停止收听该线路信息");
			}
			doSwitchMute(Data.line.mute);
			break;
		case R.id.tvType:
			doType(tvType);
			break;
		case R.id.tvLength:
			doLength(tvLength);
			break;
		case R.id.tvGoods:
			doGoods(tvGoods);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onInitMenuItem(Context context,
			YxdDownListDialog.YxdFuncMenuList localMenuList) {
		localMenuList.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("重新加载",
				R.drawable.ofm_refresh_icon, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						isReInitList = true;
						list.startRefresh();
					}
				}));

		super.onInitMenuItem(context, localMenuList);
	}

	private void doSwitchMute(boolean mute) {
		if (mute)
			btnMute.setImageDrawable(MRes.getDrawable(this,
					R.drawable.btn_top_volume_off));
		else
			btnMute.setImageDrawable(MRes.getDrawable(this,
					R.drawable.btn_top_volume));
	}

	@Override
	protected boolean isNotAll() {
		// True only for a single line with no subscription pairs.
		return (Data.line != null)
				&& (from_to == null || from_to.length == 0);
	}

	/**
	 * Builds a space-separated key of "+"-prefixed terms. A length of "13米", a type of "A" and no
	 * goods give "+13 +A".
	 */
	private void doRefresh(boolean isReLoad) {
		String key = "";
		if ((isReLoad || Data == null || Data.size() == 0
				|| Data.count == 0) && tvLength != null) {
			// "其他" is left out of the key, and the "米" unit is stripped from the length.
			if (tvLength.getText().length() > 0
					&& !tvLength.getText().toString().equals("其他")) {
				if (!TextUtils.isEmpty(key))
					key += " ";
				String value = "+" + tvLength.getText().toString().trim();
				key += value.replaceAll("米", "");
			}

			if (tvType.getText().length() > 0) {
				if (!TextUtils.isEmpty(key))
					key += " ";
				key += "+" + tvType.getText().toString();
			}

			if (tvGoods.getText().length() > 0) {
				if (!TextUtils.isEmpty(key))
					key += " ";
				key += "+" + tvGoods.getText().toString();
			}
		}

		doRefresh(isReLoad, key);
	}

	private void doRefresh(final boolean isReLoad, final String key) {
		if (Data == null)
			return;

		// The local copy keeps the cat field unchanged when the line's own category or the
		// user-based default replaces it.
		int cat = this.cat;
		final boolean notall = isNotAll();
		if (notall)
			cat = Data.line.cat;

		// Category 0 becomes 2 for an isCET user and 1 otherwise, including when no user is set.
		if (cat == 0) {
			if (PtUser.User != null && PtUser.User.isCET())
				cat = 2;
			else
				cat = 1;
		}

		INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
                if (list != null) {
                    list.stopRefresh();
                    list.stopLoadMore();
                }

				if (sender != null) {
					MpcTaskBase.MpcExecObj obj = (MpcTaskBase.MpcExecObj) sender;
					if (obj.isOK()) {
						// Pull-to-load is enabled only when at least one item was parsed and
						// Data.isMore says more pages exist.
						if (Data.loadFromJson(obj.result, false) > 0 && list != null)
							list.setPullLoadEnable(Data.isMore());
						else
							list.setPullLoadEnable(false);
						doAutoRefresh();
					} else {
						if (list != null)
							list.setPullLoadEnable(false);
						String msg = obj.getErrorMsg();
						if (!TextUtils.isEmpty(msg))
							showHint(msg);
					}
				}
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		};

		// A new search is started on reload, on empty data or when there is no paging session;
		// otherwise the next page is requested with Data.session.
		if (isReLoad || Data.size() == 0 || Data.count == 0
				|| TextUtils.isEmpty(Data.session)) {
			Data.clear();
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();

			if (!TextUtils.isEmpty(key)) {
				String[] ss = key.split(" ");
				if (ss.length == 0)
					sKeys = null;
				else {
					sKeys = new String[ss.length];
					for (int i = 0; i < ss.length; i++) {
						String vkey = ss[i];
						// A leading '+' or '*' is stripped so the highlight matches the plain
						// text, for example "+13" becomes "13".
						char c = vkey.charAt(0);
						if (c == '+' || c == '*')
							sKeys[i] = vkey.substring(1);
						else
							sKeys[i] = vkey;
					}
				}
			} else
				sKeys = null;

			if (notall) {
				// The key is remembered so a later pull-to-refresh reload repeats the same filter;
				// picking a new filter sets it back to null.
				lastSearsh = key;
				MpcTask.MsgFilte(this, cat, Data.line.from,
						Data.line.to, key, callback);
			} else
				MpcTask.MsgFilteMix(this, cat, from_to, null,
						callback);
		} else {
			if (notall)
				MpcTask.MsgFilteMore(Data.session, callback);
			else
				MpcTask.MsgFilteMixMore(Data.session, callback);
		}
	}

	private void doLength(final TextView view) {
		// "不限" is prepended so that choosing position 0 clears the length filter.
		String[] data = new String[LBMP.CARLENGTH.length + 1];
		data[0] = "不限";
		System.arraycopy(LBMP.CARLENGTH, 0, data, 1, LBMP.CARLENGTH.length);
		// The screen width in dp divided by 90 is passed, so 360 dp gives 4.
		showGirdSelDialog("车长", MCommon.getScreenWidthAsDp(this) / 90,
				data, view, new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender, View v,
							int position, long id) {
						// Position 0 clears the filter; any other choice uses the item text, and
						// the list then reloads from scratch.
						if (position == 0)
							view.setText(null);
						else
							view.setText(sender.getItem(position));

						lastSearsh = null;
						isReInitList = true;
						list.startRefresh();
					}
				});
	}

	private void doType(final TextView view) {
		showGirdSelDialog("车型", MCommon.getScreenWidthAsDp(this) / 120,
				LBMP.GCTYPE, null, new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender, View v,
							int position, long id) {
						if (position == 0)
							view.setText(null);
						else
							view.setText(sender.getItem(position));

						lastSearsh = null;
						isReInitList = true;
						list.startRefresh();
					}
				});
	}

	private void doGoods(final TextView view) {
		showGirdSelDialog("货物",
				MCommon.getScreenWidthAsDp(this) / 120, LBMP.SSCARGO,
				null, new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender, View v,
							int position, long id) {
						if (position == 0)
							view.setText(null);
						else
							view.setText(sender.getItem(position));
						lastSearsh = null;
						isReInitList = true;
						list.startRefresh();
					}
				});
	}

	@Override
	protected void doSetItemContent(TextView v, MpcTask.MpcMsgItem item, int cKey) {
		if (sKeys != null) {
			SpannableString ss = new SpannableString(item.content);
			for (String key : sKeys) {
				// Colors every occurrence that does not overlap the one before, searching again
				// from the end of each match.
				int p = item.content.indexOf(key);
				while (p >= 0) {
					ForegroundColorSpan span = new ForegroundColorSpan(cKey);
					ss.setSpan(span, p, p + key.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					p = item.content.indexOf(key, p + key.length());
				}
			}
			v.setText(ss);
		} else
			v.setText(item.content);
	}

	private TextView tvLength, tvType, tvGoods;
	/**
	 * Flattened from/to city pairs for subscription mode; null in single-line mode.
	 */
	private int[] from_to = null;
	private int cat = -1;
	private String lastSearsh = null;
	/**
	 * Static, so the highlight terms are shared by every instance of this screen and survive until
	 * the next fresh search.
	 */
	private static String[] sKeys = null;
}
