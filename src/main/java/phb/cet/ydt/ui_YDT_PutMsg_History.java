/*
 * Shows the logged-in user's posted message history, loaded by MpcMsgHistory.queryAll for the
 * stype passed in the intent. An edit mode adds row checkboxes and a toolbar for batch delete,
 * mark-as-dealt and resend, each sent through MpcTask. A batch counts its pending callbacks in
 * editRef, and the deleteing flag keeps a second batch from starting. The last callback hides the
 * wait dialog and refreshes the list. SelectState holds one flag per Items position, and
 * ListViewAdapter renders those items, including a share action per row.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcMsgHistory;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.ArrayList;

import phb.cet.ydt.share.ShareContent;
import phb.cet.ydt.share.ShareFactory;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdHelpView;
import nortador.ui.YxdListView;

public class ui_YDT_PutMsg_History extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * When true, rows show checkboxes and a tap toggles selection; when false, a tap opens the
	 * editor for that record.
	 */
	private boolean isEditMode = false;
	/**
	 * Toolbar holding the delete, deal and resend buttons; it is visible only in edit mode.
	 */
	private View laytool;

	public int getContentView() {
		return R.layout.ui_ydt_putmsg_history;
	}

	@Override
	public void onDestroy() {
		// Items is nulled after free() so adapter calls and late callbacks see null and skip their
		// work.
		if (Items != null) {
			Items.free();
			Items = null;
		}

		// share exists only if a share action ran, because it is created lazily in the adapter.
		if (share != null) {
			share.unregister();
		}

		super.onDestroy();
	}

	YxdHelpView help = null;
	private ShareFactory.WXShare share;

	private YxdListView list;
	private ListViewAdapter listAdapter;
	private MpcMsgHistory Items;
	private boolean[] SelectState;

	/**
	 * When flags is 1, pressing back opens the editor with only stype instead of closing straight
	 * away.
	 */
	private int flags = -1;
	private int stype = -1;
	private ImageView btnEdit;

	@Override
	public void onBackPressed() {
		if (flags == 1) {
			doEdit(-1);
		} else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a user name the history cannot be opened, so a hint is shown and the activity
		// finishes; return skips the rest of the setup.
		if (PtUser.User == null || TextUtils.isEmpty(PtUser.User.UserName)) {
			showHint("内存被释放，请重新启动APP");
			finish();
			return;
		}
		flags = getIntent().getIntExtra("flags", -1);
		stype = getIntent().getIntExtra("stype", -1);

		laytool = MRes.findViewById(this, R.id.laytool);
		list = (YxdListView) MRes.findViewById(this, R.id.listview);
		listAdapter = new ListViewAdapter(this);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		// Both pull actions are off because queryAll loads the whole history at once.
		list.setPullRefreshEnable(false);
		list.setPullLoadEnable(false);

		// The adapter is attached before Items exists, which is harmless because getCount returns
		// 0 while Items is null.
		Items = new MpcMsgHistory(this, PtUser.User.UserName);
		Items.queryAll(stype);

		laytool.setVisibility(View.GONE);
		btnEdit = (ImageView) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		findViewById(R.id.btnDeal).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnReSend).setOnClickListener(this);

		if (stype == 2) {
			setTitle("历史记录 - 货源");
		} else if (stype == 1) {
			setTitle("历史记录 - 车源");
		} else
			setTitle("历史记录");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDelete:
			doDelete();
			break;
		case R.id.btnEdit: {
			doEdit();
		}
			break;
		case R.id.btnDeal: {
			doDeal();
		}
			break;
		case R.id.btnReSend: {
			doReSend();
		}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Items == null)
			return;
		// Rejects positions outside Items, such as header or footer rows reported by the list.
		if (position < 0 || position >= Items.size())
			return;

		if (isEditMode) {
			// Makes sure a selection array exists before it is toggled; it is normally created by
			// doEdit() on entering edit mode.
			if (SelectState == null) {
				SelectState = new boolean[Items.size()];
			}
			SelectState[position] = !SelectState[position];
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		} else {
			doEdit(position);
		}
	}

	/**
	 * Adds the edit-button hint only while helpState[2] is unset; doEdit() sets that flag on first
	 * entering edit mode, so the hint appears until then.
	 */
	private void showHelp() {
		ArrayList<YxdHelpView.DataItem> list = new ArrayList<YxdHelpView.DataItem>();
		if (!PtConfig.Config.helpState[2]) {
			list.add(new YxdHelpView.DataItem(btnEdit, 2, 2, 3, 2, 0, 0, R.drawable.help_003));
		}

		if (list.size() > 0) {
			help = new YxdHelpView(this).addList(list).show();
		}
	}

	/**
	 * Number of MpcTask requests in the current batch whose callbacks have not yet arrived.
	 */
	private int editRef = 0;
	/**
	 * Busy flag shared by delete, deal and resend; each of them returns early while it is set.
	 */
	private boolean deleteing = false;

	private void doDelete() {
		if (SelectState == null || SelectState.length == 0)
			return;
		if (deleteing)
			return;
		showWaitDlg("正在删除...");
		editRef = 0;
		deleteing = true;
		int s = 0;
		// Walks backwards so removing a local item cannot shift entries not yet visited; with 1
		// and 3 selected, removing 3 first leaves index 1 on the same item.
		for (int i = SelectState.length - 1; i >= 0; i--) {
			if (SelectState[i]) {
				s++;
				MpcMsgHistory.UserNewMsgItem item = Items.get(i);
				// Items whose id is 0 are removed from Items directly, with no request and no
				// callback.
				if (item.id == 0)
					doDeleteLocal(item, false);
				else {
					editRef++;
					// Change code 2 is used for deletion; doDeal passes 1.
					MpcTask.UsrMsgChg(item, 2, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							editRef--;
							boolean save = false;
							// Only the last pending callback finishes the batch: it closes the
							// dialog, leaves edit mode through doEdit(), and sets save so this
							// final removal redraws the list.
							if (editRef == 0 && deleteing) {
								hideWaitDlg();
								deleteing = false;
								save = true;
								showHint("全部删除完成");
								doEdit();
							}

							if (sender != null && this != null) {
								MpcTaskManage.UsrMsgChgExecObj obj = (MpcTaskManage.UsrMsgChgExecObj) sender;
								// A request counts as failed only when it is not OK and carries no
								// result; otherwise the item is removed locally.
								if (!obj.isOK() && obj.result == null) {
									String msg = obj.getErrorMsg();
									if (!TextUtils.isEmpty(msg))
										showHint(msg);
									else
										showHint("操作失败");
									if (save)
										editOK();
								} else
									doDeleteLocal(obj.item, save);
							} else {
								if (save)
									editOK();
							}
						}
					});
				}
			}
		}

		// Ends the batch here when no request was started, for example when every selected item
		// had id 0; edit mode is left only if something was selected.
		if (editRef == 0 && deleteing) {
			hideWaitDlg();
			deleteing = false;
			if (s > 0)
				doEdit();
		}
	}

	/**
	 * save decides whether to redraw now; inside a batch every removal but the final one passes
	 * false, so the list is redrawn once.
	 */
	private void doDeleteLocal(MpcMsgHistory.UserNewMsgItem item, boolean save) {
		if (Items != null) {
			Items.remove(item);
			if (listAdapter != null && save)
				listAdapter.notifyDataSetChanged();
		}
	}

	private void editOK() {
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	private void doDeal() {
		if (SelectState == null || SelectState.length == 0)
			return;
		if (deleteing)
			return;
		showWaitDlg("正在更改为成交状态...");
		editRef = 0;
		deleteing = true;
		int s = 0;
		// Goes forwards because nothing is removed; the size check skips selections beyond the
		// current Items.
		for (int i = 0; i < SelectState.length; i++) {
			if (SelectState[i] && i < Items.size()) {
				MpcMsgHistory.UserNewMsgItem item = Items.get(i);
				editRef++;
				s++;
				MpcTask.UsrMsgChg(item, 1, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						editRef--;
						boolean isend = false;
						if (editRef == 0 && deleteing) {
							hideWaitDlg();
							deleteing = false;
							isend = true;
							showHint("全部操作完成");
						}

						if (sender != null && this != null) {
							MpcTaskManage.UsrMsgChgExecObj obj = (MpcTaskManage.UsrMsgChgExecObj) sender;
							if (!obj.isOK() && obj.result == null) {
								String msg = obj.getErrorMsg();
								if (!TextUtils.isEmpty(msg))
									showHint(msg);
								else
									showHint("操作失败");
							} else {
								// A dealt item loses its resend schedule, so getView hides its
								// resend text, which needs re_c, re_t and re_time all above zero;
								// updateReSend stores the change.
								obj.item.setIsDeal(true);
								obj.item.re_c = 0;
								obj.item.re_t = 0;
								obj.item.re_time = 0;
								if (Items != null)
									Items.updateReSend(obj.item);
							}
							if (isend)
								editOK();
						} else {
							if (isend)
								editOK();
						}
					}
				});
			}
		}

		// With nothing selected the dialog is closed at once; unlike delete, this batch leaves
		// edit mode on.
		if (s == 0) {
			hideWaitDlg();
			deleteing = false;
		}
	}

	/**
	 * Resend interval and count chosen in the options dialog and read by doReSendExec.
	 */
	private int re_t;
	private int re_c;

	private void doReSend() {
		if (SelectState == null || SelectState.length == 0)
			return;
		if (deleteing)
			return;
		// The batch runs only from the dialog callback; doReSendExec repeats the checks because
		// state can change while the dialog is open.
		ui_YDT_PutMsg.DoRepeatTime(ui_YDT_PutMsg_History.this, "重发选项", new ui_YDT_PutMsg.OnRepeatCallBack() {
			@Override
			public void onRepeatTime(int rt, int rc) {
				re_t = rt;
				re_c = rc;
				doReSendExec();
			}
		});
	}

	/**
	 * Runs after the last resend callback: re-runs queryAll for stype, clears all selections and
	 * redraws.
	 */
	private void doReSendOK() {
		if (Items != null)
			Items.queryAll(stype);

		if (SelectState != null) {
			for (int i = 0; i < SelectState.length; i++) {
				SelectState[i] = false;
			}
		}

		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	private void doReSendExec() {
		if (SelectState == null || SelectState.length == 0)
			return;
		if (deleteing)
			return;

		showWaitDlg("正在重发信息，请稍等...");
		editRef = 0;
		deleteing = true;
		int s = 0;
		// One callback serves every request in the batch; sender carries the item that was sent in
		// params.
		INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				editRef--;
				boolean isend = false;
				if (editRef == 0 && deleteing) {
					hideWaitDlg();
					deleteing = false;
					isend = true;
					showHint("全部操作完成");
				}

				if (sender != null && this != null) {

					MpcTaskManage.UsrNewMsgExecObj obj = (MpcTaskManage.UsrNewMsgExecObj) sender;
					// isOK is stored even on failure; when OK or a result is present, the item is
					// marked not dealt, stamped with the current time and saved.
					obj.params.isOK = obj.isOK();
					if (obj.isOK() || obj.result != null) {
						obj.params.isDeal = false;
						obj.params.time = System.currentTimeMillis();
						if (Items != null)
							Items.updateReSend(obj.params);
					}
					if (isend)
						doReSendOK();
				} else {
					if (isend)
						doReSendOK();
				}
			}
		};
		for (int i = 0; i < SelectState.length; i++) {
			if (SelectState[i]) {
				MpcMsgHistory.UserNewMsgItem item = Items.get(i);
				editRef++;
				s++;

				// Type 1 goes to the car request and any other type to the cargo request, both
				// with the chosen re_t and re_c.
				if (item.getType() == 1) {
					MpcTask.UsrNewMsgCar(item, re_t, re_c, callback);
				} else {
					MpcTask.UsrNewMsgCargo(item, re_t, re_c, callback);
				}
			}
		}

		if (s == 0) {
			hideWaitDlg();
			deleteing = false;
		}
	}

	/**
	 * Toggles edit mode. Entering saves the help flag once and makes a fresh all-false selection
	 * array sized to Items; leaving only restores the icon and hides the toolbar.
	 */
	private void doEdit() {
		isEditMode = !isEditMode;
		if (isEditMode) {
			if (!PtConfig.Config.helpState[2]) {
				PtConfig.Config.helpState[2] = true;
				PtConfig.Config.SaveToFile(null);
			}
			if (Items != null)
				SelectState = new boolean[Items.size()];
			else
				SelectState = null;
			laytool.setVisibility(View.VISIBLE);
			btnEdit.setImageDrawable(MRes.getDrawable(this, R.drawable.btn_edit_hot));
		} else {
			btnEdit.setImageDrawable(MRes.getDrawable(this, R.drawable.btn_top_edit));
			laytool.setVisibility(View.GONE);
		}

		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	/**
	 * With -1 the editor opens for stype alone; otherwise it receives the row's did under the key
	 * "position" and that item's type. This activity then finishes.
	 */
	private void doEdit(int position) {
		Intent intent = new Intent(ui_YDT_PutMsg_History.this, ui_YDT_PutMsg.class);
		if (position > -1) {
			intent.putExtra("position", Items.get(position).did);
			intent.putExtra("stype", Items.get(position).getType());
		} else
			intent.putExtra("stype", stype);
		startActivity(intent);
		finish();
	}

	/**
	 * Holds a row's child views so getView can update them without looking them up again.
	 */
	private class ViewHolder {
		public CheckBox chkSelState;
		public TextView time;
		public TextView title;
		public TextView cat;
		public TextView state;
		public TextView msg;
		public TextView tel;
		public TextView restate;
		public TextView share;
	}

	protected class ListViewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private Context context;

		public ListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return Items == null ? 0 : Items.size();
		}

		@Override
		public Object getItem(int position) {
			return Items == null ? null : Items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Converts seconds into a duration label: under 60 in seconds, under 3600 in whole minutes
		 * (90 gives 1), otherwise hours to one decimal (5400 gives 1.5).
		 */
		private String getTimeStr(int t) {
			if (t < 60)
				return new StringBuilder(String.valueOf(t)).append("秒").toString();
			if (t < 60 * 60)
				return new StringBuilder(String.valueOf(t / 60)).append("分钟").toString();
			return String.format("%.1f小时", (float) t / (60 * 60));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;

			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.ui_ydt_putmsg_history_lst_item, null);

				holder.time = (TextView) view.findViewById(R.id.time);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.cat = (TextView) view.findViewById(R.id.cat);
				holder.msg = (TextView) view.findViewById(R.id.msg);
				holder.state = (TextView) view.findViewById(R.id.state);
				holder.tel = (TextView) view.findViewById(R.id.tel);
				holder.restate = (TextView) view.findViewById(R.id.restate);
				holder.chkSelState = (CheckBox) view.findViewById(R.id.chkSelState);
				holder.share = (TextView) view.findViewById(R.id.share);
			} else
				view = convertView;

			MpcMsgHistory.UserNewMsgItem item = null;
			if (Items != null && position < Items.size())
				item = Items.get(position);
			if (item != null) {
				if (isEditMode) {
					// The listener is removed before setChecked so setting the box in code cannot
					// write a recycled row's state into SelectState; it is attached again below
					// with this position as the tag.
					holder.chkSelState.setOnCheckedChangeListener(null);
					if (SelectState != null && SelectState[position])
						holder.chkSelState.setChecked(true);
					else
						holder.chkSelState.setChecked(false);
					holder.chkSelState.setVisibility(View.VISIBLE);
				} else
					holder.chkSelState.setVisibility(View.GONE);
				holder.chkSelState.setTag(position);
				holder.chkSelState.setOnCheckedChangeListener(this);
				if (item.getType() == 1)
					holder.cat.setText("车源");
				else if (item.getType() == 2)
					holder.cat.setText("货源");
				else
					holder.cat.setText("未知");
				// Dealt takes priority over OK, and a record that is neither gets the
				// not-published label.
				if (item.isDeal)
					holder.state.setText("已成交");
				else if (item.isOK)
					holder.state.setText("正常");
				else
					holder.state.setText("未发布");
				holder.time.setText(MpcTask.getTimeView(item.time));
				holder.title.setText(String.format("%s -> %s", CityManage.getName(item.getFrom()),
						CityManage.getName(item.getTo())));
				holder.msg.setText(item.msg);
				holder.tel.setText(String.format("电话: %s", item.getTel()));

				// Resend text appears only when count, interval and re_time are all positive; e.g.
				// re_t 5400 and re_c 3 give a 1.5-hour window with 3 resends.
				if (item.re_c > 0 && item.re_t > 0 && item.re_time > 0) {
					holder.restate.setText(String.format("将在%s内自动重发%d次", getTimeStr(item.re_t), item.re_c));
					holder.restate.setVisibility(View.VISIBLE);
				} else
					holder.restate.setVisibility(View.GONE);

				final MpcMsgHistory.UserNewMsgItem data = item;
				holder.share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						YxdAlertDialog.showSelDialog(context, "分享", new String[] { "微信好友", "微信朋友圈" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The share object is created and registered on first use
										// and reused until onDestroy.
										if (share == null) {
											share = ShareFactory.createWXShare();
											share.register(ui_YDT_PutMsg_History.this);
										}
										int tag;
										// Choice 0 gives tag 0; any other choice gives tag 1 and a
										// suffix on the title.
										if (which == 0)
											tag = 0;
										else
											tag = 1;

										String from = CityManage.getName(data.getFrom());
										String to = CityManage.getName(data.getTo());

										String title = new StringBuilder(String.valueOf(from)).append(" → ").append(to).toString();
										if (which != 0)
											title = new StringBuilder(title).append("（示例货运信息）").toString();
										String content = data.msg;
										// Text longer than 120 characters is cut to its first 90
										// plus an ellipsis (130 becomes 93); only the link uses
										// this, while the share body keeps the full data.msg.
										if (content.length() > 120)
											content = new StringBuilder(content.substring(0, 90)).append("...")
													.toString();

										// Each query value is URI-encoded, and an empty from or to
										// is replaced by a single space.
										String url = new StringBuilder(
												"http://share.example/nortador/download/share/share.html?")
												.append("source=").append(Uri.encode(data.getType() == 1 ? "车源" : "货源"))
												.append("&").append("from_location=")
												.append(Uri.encode(from == null || from.length() == 0 ? " " : from)).append("&")
												.append("to_location=")
												.append(Uri.encode(to.toString().length() == 0 ? " " : to.toString())).append("&")
												.append("content=").append(Uri.encode(content)).append("&").append("tel=")
												.append(Uri.encode(data.getTel())).append("&").append("user=")
												.append(Uri.encode(PtUser.User.getUserName())).append("&").append("time=")
												.append(Uri.encode(MpcTask.getTimeView(data.time))).toString();

										ShareContent content2 = ShareContent
												.create(3)
												.setThumbImage(
														BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
												.setTitle(title).setContent(data.msg).setUrl(url).setTag(tag)
												.build();
										share.share(content2);
									}
								});
					}
				});
			} else {
				// A position with no item hides every child view of the row.
				holder.time.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				holder.cat.setVisibility(View.GONE);
				holder.msg.setVisibility(View.GONE);
				holder.state.setVisibility(View.GONE);
				holder.tel.setVisibility(View.GONE);
				holder.restate.setVisibility(View.GONE);
				holder.chkSelState.setVisibility(View.GONE);
				holder.share.setVisibility(View.GONE);
			}
			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position comes from the tag set in getView; it is range-checked, and SelectState
			// is written only if it exists.
			int position = (Integer) buttonView.getTag();
			if (position >= 0 && position < Items.size()) {
				if (SelectState != null)
					SelectState[position] = isChecked;
			}
		}
	}
}
