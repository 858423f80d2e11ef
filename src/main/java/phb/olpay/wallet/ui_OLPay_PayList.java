/*
 * Filters live in trans, type, state and stime: each tab or dialog choice updates them,
 * updateFilter marks the tabs, and list.startRefresh begins a reload whose page requests go
 * through doLoad to ui_OLPay_Main.Pay. Responses become DataItem rows in Data, the list the
 * adapter shows, and a requestId check drops any answer that arrives after a newer request.
 * Without a wallet client in ui_OLPay_Main.Pay the screen closes at once.
 */
package phb.olpay.wallet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;
import nortador.ui.YxdListView;

import phb.cet.ydt.window.UIAdapter;
import phb.cet.ydt.window.ViewHolder;

/**
 * The wallet's record lists, a page of OLPay.PageSize rows at a time: payments (extra "trans" 0,
 * OLPay.getPayList) or escrow transactions (trans 1, OLPay.getInfoTransPayList). The extra "type"
 * is the record type asked for, "state" the transaction state.
 */
public class ui_OLPay_PayList extends YxdActivity implements View.OnClickListener {

	/**
	 * Record types behind the type tabs. 0 asks for every type (OLPay sends it as 1 in the
	 * transaction list); 5 is what ui_OLPay_PayMent's list button asks for (its own payments). In
	 * the transaction list the buyer side (买入) is the payer (5) and the seller side (卖出) the
	 * payee (4).
	 */
	private static final int[] TYPE_CODES = { 0, 2, 4, 5 };
	private static final String[] TYPE_NAMES = { "全部", "提现", "收款", "付款" };
	private static final int[] TYPE_BUTTONS = { R.id.btnALL, R.id.btnExtract, R.id.btnReceivables, R.id.btnMent };
	/**
	 * The transaction list's buyer and seller codes, in the same order as TRANS_TYPE_BUTTONS.
	 */
	private static final int[] TRANS_TYPE_CODES = { 5, 4 };
	private static final int[] TRANS_TYPE_BUTTONS = { R.id.btnMR, R.id.btnMC };

	/**
	 * Transaction states, by their code: 0 all, 1 ordered and not paid, 2 paid and waiting for
	 * receipt, 3 complete, 4 paid back.
	 */
	private static final String[] STATE_NAMES = { "全部", "待付款", "待收货", "已完成", "已退款" };
	/**
	 * Indexed by state code, so tab i asks for state i.
	 */
	private static final int[] STATE_BUTTONS = { R.id.btnState0, R.id.btnState1, R.id.btnState2, R.id.btnState3,
			R.id.btnState4 };

	private static final String[] DATE_NAMES = { "全部时间", "最近一周", "最近一个月", "最近三个月" };
	/**
	 * Days back from now for each entry of DATE_NAMES; 0 means no start time.
	 */
	private static final int[] DATE_DAYS = { 0, 7, 30, 91 };

	private int trans, state, type;
	private Date stime = null;
	private int pageIndex = 1;
	// Raised for every request, so the answer to an older filter is dropped.
	private int requestId = 0;

	private YxdListView list;
	private ListAdapter adapter;
	private final List<DataItem> Data = new ArrayList<DataItem>();

	@Override
	public int getContentView() {
		return R.layout.ui_olpay_paylist;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ui_OLPay_Main.Pay == null) {
			finish();
			return;
		}
		trans = getIntent().getIntExtra("trans", 0);
		state = getIntent().getIntExtra("state", 0);
		type = getIntent().getIntExtra("type", 0);

		setClick(R.id.btnDate);
		setClick(R.id.btnType);
		for (int id : TYPE_BUTTONS)
			setClick(id);
		for (int id : TRANS_TYPE_BUTTONS)
			setClick(id);
		for (int id : STATE_BUTTONS)
			setClick(id);

		list = (YxdListView) findViewById(R.id.listview);
		list.addHeaderView(getLayoutInflater().inflate(R.layout.ui_olpay_paylist_lstview_header, list, false), null,
				false);
		list.setPullRefreshEnable(true);
		// Load-more stays off until a response fills a whole page.
		list.setPullLoadEnable(false);
		adapter = new ListAdapter();
		list.setAdapter(adapter);
		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				doLoad(1);
			}

			@Override
			public void onLoadMore() {
				doLoad(pageIndex + 1);
			}
		});

		updateFilter();
		list.startRefresh();
	}

	private void setClick(int id) {
		View v = findViewById(id);
		// A button missing from the layout is skipped instead of failing.
		if (v != null)
			v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnDate) {
			doSelDate();
		} else if (id == R.id.btnType) {
			doSelList();
		} else {
			// A click on a type, buyer/seller or state tab sets that filter and reloads from the
			// top; every array is scanned, but an id matches only the filter its tab belongs to.
			for (int i = 0; i < TYPE_BUTTONS.length; i++)
				if (id == TYPE_BUTTONS[i])
					type = TYPE_CODES[i];
			for (int i = 0; i < TRANS_TYPE_BUTTONS.length; i++)
				if (id == TRANS_TYPE_BUTTONS[i])
					type = TRANS_TYPE_CODES[i];
			for (int i = 0; i < STATE_BUTTONS.length; i++)
				if (id == STATE_BUTTONS[i])
					state = i;
			updateFilter();
			list.startRefresh();
		}
	}

	private void doSelDate() {
		showSelDialog("时间", DATE_NAMES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 24L makes the product a long: 91 days is 7,862,400,000 ms, which would overflow
				// an int; "最近一周" gives a start 604,800,000 ms before now, and "全部时间" clears it.
				stime = DATE_DAYS[which] == 0 ? null
						: new Date(System.currentTimeMillis() - DATE_DAYS[which] * 24L * 3600 * 1000);
				View v = findViewById(R.id.btnDate);
				if (v instanceof TextView)
					((TextView) v).setText(DATE_NAMES[which]);
				list.startRefresh();
			}
		});
	}

	private void doSelList() {
		showSelDialog("类型", new String[] { "交易记录", "担保交易" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog index is the trans code (0 records, 1 escrow); switching lists resets
				// type and state to 0, and picking the current list does nothing.
				if (which != trans) {
					trans = which;
					type = 0;
					state = 0;
					updateFilter();
					list.startRefresh();
				}
			}
		});
	}

	/**
	 * Shows the filter bar of the current list and marks its chosen tabs.
	 */
	private void updateFilter() {
		setTitle(trans == 0 ? "交易记录" : "担保交易");
		findViewById(R.id.layAll).setVisibility(trans == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.layTrans).setVisibility(trans == 0 ? View.GONE : View.VISIBLE);
		for (int i = 0; i < TYPE_BUTTONS.length; i++)
			setSelected(TYPE_BUTTONS[i], type == TYPE_CODES[i]);
		for (int i = 0; i < TRANS_TYPE_BUTTONS.length; i++)
			setSelected(TRANS_TYPE_BUTTONS[i], type == TRANS_TYPE_CODES[i]);
		for (int i = 0; i < STATE_BUTTONS.length; i++)
			setSelected(STATE_BUTTONS[i], state == i);
	}

	private void setSelected(int id, boolean selected) {
		View v = findViewById(id);
		if (v != null)
			v.setSelected(selected);
	}

	/**
	 * Page 1 replaces the rows, a later page appends to them.
	 */
	private void doLoad(final int page) {
		// A stale answer returns before touching the indicators, so stopping them is left to the
		// newer request.
		final int id = ++requestId;
		// Captured when the request is sent, so rows are parsed for the list that was asked for.
		final boolean isTrans = trans != 0;
		INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (id != requestId || list == null)
					return;
				list.stopRefresh();
				list.stopLoadMore();
				// A null sender only ends the indicators; rows and pageIndex stay as they were.
				if (sender == null)
					return;
				OLPay.OLPayExecObj obj = (OLPay.OLPayExecObj) sender;
				// On failure the rows stay and pageIndex is not advanced, so the next load-more
				// asks for the same page again.
				if (!obj.isOK()) {
					showHint(String.format("加载失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
					return;
				}
				if (page == 1)
					Data.clear();
				pageIndex = page;
				JSONArray ja = obj.result.getJSONArray("list");
				int count = ja == null ? 0 : ja.size();
				for (int i = 0; i < count; i++) {
					JSONObject item = ja.getJSONObject(i);
					if (item != null)
						Data.add(new DataItem(item, isTrans));
				}
				// A full page may have more behind it; a shorter one ends load-more.
				list.setPullLoadEnable(count >= OLPay.PageSize);
				adapter.notifyDataSetChanged();
				if (Data.size() == 0)
					showHint("没有相关记录");
			}
		};
		// Only the escrow request takes the state filter.
		if (isTrans)
			ui_OLPay_Main.Pay.getInfoTransPayList(page, type, state, stime, null, callback);
		else
			ui_OLPay_Main.Pay.getPayList(page, type, stime, null, callback);
	}

	/**
	 * One record as the pay server lists it.
	 */
	private static class DataItem {
		String user;
		String state;
		String content;
		String time;
		double cost;

		DataItem(JSONObject item, boolean isTrans) {
			user = item.getString("UserName");
			int code = isTrans ? item.getIntValue("State") : item.getIntValue("Type");
			state = "";
			if (isTrans) {
				// Escrow states 1 to 4 take their label from STATE_NAMES; 0 or an unknown code
				// leaves the label empty.
				if (code > 0 && code < STATE_NAMES.length)
					state = STATE_NAMES[code];
			} else {
				// Starting at 1 means the "全部" entry never labels a record; Type 4 gives "收款", and
				// a type not in TYPE_CODES gives an empty label.
				for (int i = 1; i < TYPE_CODES.length; i++)
					if (TYPE_CODES[i] == code)
						state = TYPE_NAMES[i];
			}
			content = item.getString("MsgContent");
			// Null or empty MsgContent falls back to Remarks.
			if (TextUtils.isEmpty(content))
				content = item.getString("Remarks");
			Date date = item.getDate("AddTime");
			time = date == null ? "" : DateFormat.format("yyyy-MM-dd kk:mm", date).toString();
			// Amounts travel in fen, as the pay requests send them.
			cost = item.getIntValue("Cny") / 100.0;
		}
	}

	/**
	 * Shares the Data list itself, so doLoad's changes show after notifyDataSetChanged; initView
	 * sets all five views on each call because rows are reused. Cny 1250 becomes 12.5 and shows as
	 * "¥12.50".
	 */
	private class ListAdapter extends UIAdapter<DataItem> {

		ListAdapter() {
			super(ui_OLPay_PayList.this, Data);
		}

		@Override
		protected int getLayout() {
			return R.layout.ui_olpay_paylist_lstview_item;
		}

		@Override
		protected void initView(ViewHolder holder, int position, DataItem item) {
			((TextView) holder.getView(R.id.tvuser)).setText(item.user);
			((TextView) holder.getView(R.id.tvstate)).setText(item.state);
			((TextView) holder.getView(R.id.tvcontent)).setText(item.content);
			((TextView) holder.getView(R.id.tvtime)).setText(item.time);
			((TextView) holder.getView(R.id.tvcost)).setText(String.format("¥%.2f", item.cost));
		}
	}
}
