/*
 * Shows driving-licence check results on two tab pages: page 0 holds checked records and page 1
 * holds records still waiting. Each page is a ListView backed by its own ListViewAdapter. A page
 * loads automatically the first time it is selected, and the refresh button reloads the current
 * page. Both loads go through ui_IdqMain.RefreshCheckXSZResult, whose callback replaces the
 * adapter's list. Tapping a checked row fetches its details and opens ui_Check_XSZ_Result_Info
 * with Intent extras. Tapping a waiting row asks for confirmation, then deletes the record on the
 * server and removes it from the list.
 */
package nortador.idq;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivityGroup;
import nortador.ui.YxdAlertDialog;

//行车证核查结果
public class ui_Check_XSZ_Result extends YxdActivityGroup {
	/**
	 * Caches a row's subviews and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView value;
		public ImageView indicator;
	}

	public static class ListViewAdapter extends BaseAdapter {

		/**
		 * Must be assigned before the ListView queries the adapter, because getCount and getView
		 * use it without a null check.
		 */
		public ArrayList<PtIdqManager.ListItem> list;

		/**
		 * Counts automatic loads started by changePage; only a value of 0 allows one, so each page
		 * loads itself at most once.
		 */
		public int tag = 0;
		protected LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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
			ViewHolder holder;
			PtIdqManager.ListItem item = list.get(position);
			// A recycled view that has no holder tag is treated like a new row and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = MRes.inflate(mInflater, "ui_idq_lstview_item_text", null);
				holder.indicator = (ImageView) MRes.findViewById(convertView, "indicator");
				holder.title = (TextView) MRes.findViewById(convertView, "tvtitle");
				holder.value = (TextView) MRes.findViewById(convertView, "tvvalue");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(item.carno);
			holder.value.setText(item.state);

			// more is a Boolean: null and false both hide the indicator, and only true shows it.
			if (item.more != null && item.more == true) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				holder.indicator.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	private View view_ok;
	private View view_wait;

	private ListView lstView_ok;
	private ListView lstView_wait;
	protected ListViewAdapter adapter_ok;
	protected ListViewAdapter adapter_wait;

	protected Button btnRefresh;// 刷新按钮

	/**
	 * Both lists start empty and are static, so every instance of the activity shares them;
	 * refresh swaps the adapter's reference rather than filling these lists.
	 */
	private static ArrayList<PtIdqManager.ListItem> list_ok = new ArrayList<PtIdqManager.ListItem>(0);
	private static ArrayList<PtIdqManager.ListItem> list_wait = new ArrayList<PtIdqManager.ListItem>(0);

	protected String getViewTitle() {
		return "行驶证核查结果";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btnRefresh = (Button) MRes.findViewById(ui_Check_XSZ_Result.this, "btnRefresh");
		// 刷新按钮事件
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentIndex comes from the base class and selects which page to reload.
				refresh(currentIndex);
			}
		});

		initUI();
		initImageView();
		// Starts the first automatic load for page 0.
		changePage(0);
	}

	private void initUI() {
		setTitle(getViewTitle());
		setNoDataHintVisible(false);

		view_ok = MRes.inflate(inflater, "ui_idq_listview", null);
		MRes.findViewById(view_ok, "layTitle").setVisibility(View.GONE);
		adapter_ok = new ListViewAdapter(this);
		adapter_ok.list = list_ok;
		lstView_ok = (ListView) MRes.findViewById(view_ok, "listview");
		lstView_ok.setAdapter(adapter_ok);

		// 列表项单击事件
		lstView_ok.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The summary row added by refresh has more set to false, so tapping it does
				// nothing.
				if (position >= 0 && adapter_ok.list.get(position).more)
					doShowInfo(adapter_ok.list.get(position));
			}
		});
		// Pages are added in order, so "已核查" is index 0 and "待核查" is index 1, matching changePage.
		addPage("已核查", view_ok);

		view_wait = MRes.inflate(inflater, "ui_idq_listview", null);
		MRes.findViewById(view_wait, "layTitle").setVisibility(View.GONE);
		adapter_wait = new ListViewAdapter(this);
		adapter_wait.list = list_wait;
		lstView_wait = (ListView) MRes.findViewById(view_wait, "listview");
		lstView_wait.setAdapter(adapter_wait);
		lstView_wait.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && adapter_wait.list.get(position).more)
					doDeleteItem(adapter_wait.list.get(position));
			}
		});
		addPage("待核查", view_wait);
		addOK();
	}

	// 刷新查询数据
	protected void refresh(int index) {
		// The button stays disabled until the wait dialog is dismissed, which keeps repeated taps
		// from stacking requests.
		btnRefresh.setEnabled(false);
		showWaitDlg("正在刷新，请稍等...", new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				btnRefresh.setEnabled(true);
			}
		});
		// 把参数传入函数
		ui_IdqMain.RefreshCheckXSZResult(index, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				// 当 sender 不为空时，是请求返回参数
				if (sender != null && sender.getClass() == PtIdqManager.PtCheckRefreshXSZ.class) {
					PtIdqManager.PtCheckRefreshXSZ obj = (PtIdqManager.PtCheckRefreshXSZ) sender;
					// A non-empty error message takes priority over the getIsOK result.
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
						YxdAlertDialog.MsgBox(ui_Check_XSZ_Result.this, "", obj.ErrorMessage);
					}
					// 当判断是否刷新成功时
					else if (obj.getIsOK()) {
						MCommon.Hint(obj.context, "刷新成功");
						// Appends a count row after the data; for example, 12 records give a 13th
						// row reading "共12条数据.".
						PtIdqManager.ListItem item = new PtIdqManager.ListItem();
						item.carno = String.format("共%d条数据.", obj.list.size());
						item.more = false;
						obj.list.add(item);

						// The target page comes from the response's flag, not from the index
						// passed in: 0 updates the checked page and any other value updates the
						// waiting page.
						if (obj.flag == 0) {
							adapter_ok.list = obj.list;
							adapter_ok.notifyDataSetChanged();
						} else {
							adapter_wait.list = obj.list;
							adapter_wait.notifyDataSetChanged();
						}
					} else {
						MCommon.Hint(obj.context, "刷新失败");
					}
				}
			}
		});
	}

	// 请求查看核查结果详细信息
	protected void doShowInfo(PtIdqManager.ListItem item) {
		if (item != null) {
			showWaitDlg("正在获取数据，请稍等...", null);
			ui_IdqMain.GetCheckXSZResultInfo(item.id, item.carno, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					// 存在返回数据
					if (sender != null && sender.getClass() == PtIdqManager.PtCheckGetXSZInfo.class) {
						PtIdqManager.PtCheckGetXSZInfo obj = (PtIdqManager.PtCheckGetXSZInfo) sender;
						// 在获取数据的时候，发生异常
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
							YxdAlertDialog.MsgBox(ui_Check_XSZ_Result.this, "行驶证核查结果", obj.ErrorMessage);
						}
						// 数据获取成功
						else if (obj.getIsOK() && obj.rec != null) {
							Intent intent = new Intent(ui_Check_XSZ_Result.this, ui_Check_XSZ_Result_Info.class);
							// These extra keys must match the names ui_Check_XSZ_Result_Info
							// reads.
							intent.putExtra("id", obj.id);
							intent.putExtra("cdate", obj.rec.cdate);
							intent.putExtra("chepai", obj.rec.chepai);
							intent.putExtra("chezu", obj.rec.chezu);
							intent.putExtra("color", obj.rec.color);
							intent.putExtra("idate", obj.rec.idate);
							intent.putExtra("ndate", obj.rec.ndate);
							intent.putExtra("sdate", obj.rec.sdate);
							intent.putExtra("xinghao", obj.rec.xinghao);
							startActivity(intent);
						} else {
							MCommon.Hint(obj.context, "获取数据失败");
						}
					}
				}
			});
		}
	}

	// 点击待核查时，如果列表中还有数据，则撤销，点击按钮执行的动作
	protected void doDeleteItem(final PtIdqManager.ListItem item) {
		if (item != null) {
			// Asks for confirmation first; only the positive button calls deleteItem.
			Dialog dlg = new AlertDialog.Builder(this)
					.setTitle("删除 " + item.carno)
					.setMessage("确定删除“" + item.carno + "”吗?")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteItem(item);
						}
					})
					.setNegativeButton("取消", null)
					.create();
			dlg.show();
		}
	}

	protected void deleteItem(final PtIdqManager.ListItem item) {
		showWaitDlg("正在删除，请稍等...", null);
		// The row is removed locally only after the server reports success, and it is matched with
		// remove on the same object that was tapped.
		ui_IdqMain.DeleteWaitCheckXSZ(item.id, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				if (sender != null && sender.getClass() == PtIdqManager.PtDeleteWaitCheckXSZ.class) {
					PtIdqManager.PtDeleteWaitCheckXSZ obj = (PtIdqManager.PtDeleteWaitCheckXSZ) sender;
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
						YxdAlertDialog.MsgBox(ui_Check_XSZ_Result.this, "行驶证核查结果", obj.ErrorMessage);
					} else if (obj.getIsOK()) {
						if (adapter_wait != null && adapter_wait.list != null) {
							adapter_wait.list.remove(item);
							adapter_wait.notifyDataSetChanged();
						}
					} else {
						MCommon.Hint(obj.context, "删除失败");
					}
				}
			}
		});
	}

	private void changePage(int index) {
		// Loads automatically only when the static list is empty and tag is 0; tag is raised
		// before the request, so later visits rely on the refresh button.
		if (index == 0 && list_ok.size() == 0 && adapter_ok.tag == 0) {
			adapter_ok.tag++;
			refresh(index);
		} else if (index == 1 && list_wait.size() == 0 && adapter_wait.tag == 0) {
			adapter_wait.tag++;
			refresh(index);
		}
	}

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_idq_check_result");
	}

	@Override
	public boolean onClickTab(YxdPageTabItem item, int id) {
		return false;
	}

	@Override
	protected void doPageSelected(int index) {
		super.doPageSelected(index);
		// Selecting any page gives it a chance to make its one automatic load.
		changePage(index);
	}
}
