/*
 * Lists nearby users around the device's last known position, filtered by a user-type flag: 3 for
 * cargo owners only, 2 for drivers only, 0 for everyone. The position, the filter, the result list
 * and the reload time of each filter are static, so they outlive the activity and a reopened
 * screen shows the cached list. A new search starts only when that list is empty or the current
 * filter's last reload is more than an hour old. Pulling down runs doRefresh, which gets a
 * position, then doNear, which applies the throttle, then getNearUserList. Load more appends rows,
 * and isInitData blocks overlapping requests until the server callback clears it.
 */
package nortador.im;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nortador.common.PtFirendListBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.frame.config.UserType;
import nortador.ui.YxdActivity;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

public class ui_LbsUser extends YxdActivity {
	/**
	 * A latitude or longitude below 1 counts as no position in every check in this class.
	 */
	private static double lat;
	private static double lng;
	/**
	 * Time of the cached fix from IM.getLBSTime; 0 means none. It is compared with
	 * System.currentTimeMillis() against a 60 000 window.
	 */
	private static long lastLbs = 0;
	/**
	 * Current filter. The values 3 and 2 get their own reload time and title; any other value uses
	 * the general ones.
	 */
	private static int lastFlags = 0;
	/**
	 * Shared result list read directly by the adapter. A full reload replaces it and load more
	 * appends to it.
	 */
	private static ArrayList<PtFirendListBase.FriendItem> data = new ArrayList<PtFirendListBase.FriendItem>();
	/**
	 * Times of the last full reload per filter, used for the one-hour staleness check and the 5 s
	 * throttle.
	 */
	private static long lastRefresh = 0;
	private static long lastRefresh_Car = 0;
	private static long lastRefresh_Cargo = 0;

	private ListViewAdapter listAdapter;
	private YxdListView listview;
	/**
	 * True from sending a GetNearUser request until its callback runs.
	 */
	private boolean isInitData = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The menu key opens the same filter menu as btnDown.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.showDownView();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_chat_lbsuser");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.listview = (YxdListView) MRes.findViewById(this, "listview");
		this.listview.header_hint_normal = "下拉刷新列表";
		this.listview.header_hint_loading = "正在搜寻...";
		this.listview.header_hint_ready = "松开立即刷新";
		this.listview.setPullLoadEnable(false);
		this.listview.setPullRefreshEnable(true);
		this.listAdapter = new ListViewAdapter(this);
		this.listview.setAdapter(this.listAdapter);
		this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter adds a footer row at position data.size(), so this bound keeps a
				// footer tap from indexing past the list.
				if (ui_LbsUser.data != null && position < ui_LbsUser.data.size() && position > -1) {
					PtFirendListBase.FriendItem item = ui_LbsUser.data.get(position);
					if (item != null) {
						ui_ChatUserInfo.showUserInfo(ui_LbsUser.this, item, "定位时间", false);
					}
				}

			}
		});
		this.listview.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				doRefresh();
			}

			@Override
			public void onLoadMore() {
				doLoadMore();
			}
		});

		View btn = MRes.findViewById(this, "btnDown");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDownView();
			}
		});
		
		// The position is loaded from IM only when no usable copy is cached. An old cached fix is
		// kept here, and doRefresh later decides whether it is fresh enough.
		if (lat<1 || lng<1 || lastLbs==0){
			lat = IM.getLat();
			lng = IM.getLng();
			lastLbs = IM.getLBSTime();	
		}
		this.updateTitle();
		// Example: opening 61 minutes after the current filter's last reload gives 3 660 000 > 3
		// 600 000 ms, so a search starts.
		if (data==null || data.size()==0 || System.currentTimeMillis()-getLastRefresh()>1000*60*60){
			this.listview.startRefresh();
		} else
			listAdapter.notifyDataSetChanged();
	}

	private long getLastRefresh() {
		return getLastRefresh(lastFlags);
	}

	private long getLastRefresh(int usertype) {
		if (usertype == 3)
			return ui_LbsUser.lastRefresh_Cargo;
		else if (usertype == 2)
			return ui_LbsUser.lastRefresh_Car;
		else
			return ui_LbsUser.lastRefresh;
	}

	private void setLastRefresh(long v) {
		if (ui_LbsUser.lastFlags == 3) {
			ui_LbsUser.lastRefresh_Cargo = v;
		} else if (ui_LbsUser.lastFlags == 2) {
			ui_LbsUser.lastRefresh_Car = v;
		} else
			ui_LbsUser.lastRefresh = v;
	}

	private void updateTitle() {
		if (ui_LbsUser.lastFlags == 3) {
			setTitle("附近 - 货主");
		} else if (ui_LbsUser.lastFlags == 2) {
			setTitle("附近 - 司机");
		} else {
			setTitle("附近");
		}
	}

	private void showDownView() {
		YxdDownListDialog dlg = new YxdDownListDialog(this);

		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem() {
			@Override
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("只看货主", MRes.drawable(ui_LbsUser.this, "ofm_box_icon"),
						new INotifyEvent() {
							@Override
							public void exec(Object sender) {
								// The throttle is checked for the target filter. lastFlags is
								// assigned before startRefresh and updateTitle, so anything that
								// reads it afterwards sees the new filter.
								if (ui_LbsUser.this.checkRefreshInv(3)) {
									ui_LbsUser.lastFlags = 3;
									listview.startRefresh();
									updateTitle();
								}
							}
						}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("只看司机", MRes.drawable(ui_LbsUser.this, "ofm_car_icon"),
						new INotifyEvent() {
							@Override
							public void exec(Object sender) {
								if (ui_LbsUser.this.checkRefreshInv(2)) {
									ui_LbsUser.lastFlags = 2;
									listview.startRefresh();
									updateTitle();
								}
							}
						}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("查看全部", MRes.drawable(ui_LbsUser.this, "ofm_all_icon"),
						new INotifyEvent() {
							@Override
							public void exec(Object sender) {
								if (ui_LbsUser.this.checkRefreshInv(0)) {
									ui_LbsUser.lastFlags = 0;
									listview.startRefresh();
									updateTitle();
								}
							}
						}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("清除位置并退出", MRes.drawable(ui_LbsUser.this,
						"ofm_dellocation_icon"), new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						// The position is cleared through IM, and the hint and finish run only in
						// its callback.
						IM.getInstance().ClearNearLBS(ui_LbsUser.this, new INotifyEvent() {
							@Override
							public void exec(Object result) {
								showHint("位置已经清除");
								finish();
							}
						});
					}
				}));
			}
		};

		dlg.showList(MRes.findViewById(this, "btnDown"), onInit);
	}

	/**
	 * True when no search is pending and more than 5000 ms have passed since this filter's last
	 * full reload. A filter never loaded has time 0 and passes whenever no search is pending.
	 */
	private boolean checkRefreshInv(int usertype) {
		if (!isInitData && System.currentTimeMillis() - getLastRefresh(usertype) > 5000) {
			return true;
		} else {
			MCommon.Hint(this, "您刷新的太快了，请稍候再试");
			return false;
		}
	}

	private void doRefresh() {
		// A cached fix no older than 60 s is reused. For example, a fix 45 000 ms old goes
		// straight to doNear, while one 61 000 ms old triggers a new location request.
		if (lastLbs != 0 && !(lat < 1) && !(lng < 1) && System.currentTimeMillis() - lastLbs <= 1000 * 60) {
			doNear();
		} else {
			listview.setHeaderHintLoading("正在读取您的位置...");
			// While the location is fetched, the header shows a different hint. The callback
			// restores the search hint and passes the result on.
			IM.getLocation(this, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					listview.setHeaderHintLoading("正在搜寻...");
					doLocationChange(sender);
				}
			});
		}
	}

	private void doLoadMore() {
		if (listAdapter != null && data != null) {
			// The number already loaded is the start index, so with 20 rows the request starts at
			// 20 and the response is appended. With 0 rows the start is 0 and the response
			// replaces the list.
			this.getNearUserList(lastFlags, data.size());
		}
	}

	private void getNearUserList(int flags, int startindex) {
		if (!isInitData && !(lat < 1) && !(lng < 1)) {
			lastFlags = flags;
			isInitData = true;
			IM.getInstance().GetNearUser(lat, lng, flags, startindex, false, new ArrayList<>(),
					new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							isInitData = false;
							if (listview != null)
								listview.stopRefresh();
							// Only a result of exactly PtExecNearUser is processed; for anything
							// else the list is left as it was after the header stops.
							if (sender != null && sender.getClass() == PtChatManage.PtExecNearUser.class) {
								PtChatManage.PtExecNearUser obj = (PtChatManage.PtExecNearUser) sender;
								try {
									if (obj.IsOK) {
										// Only a positive startindex appends. A full reload (-1)
										// or a start of 0 replaces the list and stamps this
										// filter's reload time, which drives both the throttle and
										// the hourly staleness check.
										if (data != null && obj.startindex > 0) {
											if (obj.data != null) {
												for (int i = 0; i < obj.data.size(); i++) {
													ui_LbsUser.data.add(obj.data.get(i));
												}
											}
										} else {
											ui_LbsUser.data = obj.data != null ? obj.data
													: new ArrayList<PtFirendListBase.FriendItem>();
											setLastRefresh(System.currentTimeMillis());
										}
										// 刷新好友列表
										CommonState.isFriendChange = true;
										listAdapter.notifyDataSetChanged();

										if (data == null || data.size() <= 0)
											showHint("没有可显示的数据");
									} else {
										if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
											showHint(obj.ErrorMessage);
										else
											showHint("读取数据失败");
									}
								} catch (Exception ee) {
									MCommon.Hint(ui_LbsUser.this, ee.getMessage());
								}
								if (listview != null)
									listview.setPullLoadEnable(obj.extisMore());
								// This drops only the response's reference; when the list was
								// assigned above, ui_LbsUser.data still holds it.
								obj.data = null;
							}
						}
					});
		}
	}

	private void doLocationChange(Object sender) {
		lat = IM.getLat();
		lng = IM.getLng();
		lastLbs = IM.getLBSTime();
		// Without a valid fix, no search is made and the refresh header is stopped.
		if (!(lat < 1) && !(lng < 1)) {
			doNear();
		} else {
			MCommon.Hint(this, "无法获取到您的位置");
			if (listview != null)
				listview.stopRefresh();
		}
	}

	private void doNear() {
		if (checkRefreshInv(lastFlags)) {
			// A start index of -1 makes the callback replace the list rather than append.
			getNearUserList(lastFlags, -1);
		} else {
			// When throttled, no request is sent and stopping the header is handed to
			// MsgEventHandler.postNotify.
			MsgEventHandler.postNotify(this, null, null, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (listview != null)
						listview.stopRefresh();
				}
			});
		}
	}

	/**
	 * Builds one row per result plus a trailing footer row that shows the loaded count. Each row
	 * kind has its own layout, and each holder records its kind.
	 */
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		private int lst_nearuser_item;
		private int list_firend_hit_item;
		private int id_image;
		private int id_title;
		private int id_value;
		private int id_time;
		private int id_hint;
		private int id_tvtitle;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			lst_nearuser_item = MRes.layout(context, "lst_nearuser_item");
			list_firend_hit_item = MRes.layout(context, "list_firend_hit_item");
			id_image = MRes.id(context, "image");
			id_title = MRes.id(context, "title");
			id_value = MRes.id(context, "value");
			id_time = MRes.id(context, "time");
			id_hint = MRes.id(context, "hint");
			id_tvtitle = MRes.id(context, "tvtitle");
		}

		@Override
		public int getCount() {
			// Example: 20 results give 21 rows with the footer last; an empty list gives 0 rows
			// and no footer.
			return data.size() > 0 ? data.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position < data.size() ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			PtFirendListBase.FriendItem item = null;
			int flags = 0;
			// flags 1 marks the footer row.
			if (position >= data.size()) {
				flags = 1;
			} else {
				item = data.get(position);
			}

			// A recycled view is reused only when its holder's kind matches; otherwise the right
			// layout is inflated.
			if (convertView != null && convertView.getTag() != null)
				if (((ViewHolder) convertView.getTag()).flags == flags)
					holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.flags = flags;
				if (flags == 0)
					convertView = mInflater.inflate(lst_nearuser_item, null);
				else
					convertView = mInflater.inflate(list_firend_hit_item, null);
				if (flags == 0) {
					holder.imgIcon = (ImageView) convertView.findViewById(id_image);
					holder.title = (TextView) convertView.findViewById(id_title);
					holder.value = (TextView) convertView.findViewById(id_value);
					holder.time = (TextView) convertView.findViewById(id_time);
					holder.hint = (TextView) convertView.findViewById(id_hint);
					holder.value.setTextColor(Color.rgb(102, 102, 102));
				} else {
					holder.title = (TextView) convertView.findViewById(id_tvtitle);
				}
				convertView.setTag(holder);
			}

			if (flags == 0) {
				if (item != null) {
					// The title uses realName, then corpName, and falls back to a grey anonymous
					// label.
					String title = "<font color='#c0c0c0'>匿名用户</font>";
					if (item.realName != null && item.realName.length() > 0)
						title = item.realName;
					else if (item.corpName != null && item.corpName.length() > 0)
						title = item.corpName;
					if (item.empty)
						holder.title.setText(Html.fromHtml(title + "<font color='#008000'> (空车)</font>"));
					else
						holder.title.setText(Html.fromHtml(title));
					holder.value.setText(item.getDistanceStr() + "以内, " + item.getTimeSpace());

					// For isCET types the car number is prefixed and the car type fills the hint.
					// Other types clear the hint so a recycled row keeps no old text.
					if (UserType.isCET(item.usertype))
						holder.time.setText(item.carNo + ", " + UserType.toString(item.usertype));
					else
						holder.time.setText(UserType.toString(item.usertype));
					if (UserType.isCET(item.usertype))
						holder.hint.setText(item.getViewCarType());
					else
						holder.hint.setText("");
					holder.imgIcon.setImageBitmap(UserIcon.getBitmap(ui_LbsUser.this, item.icon));
				}
			} else {
				holder.title.setText(String.format("已加载%d个", data.size()));
			}
			return convertView;
		}

		private class ViewHolder {
			/**
			 * 0 for a result row, 1 for the footer row; a footer holder sets only title.
			 */
			private int flags;
			public ImageView imgIcon;
			public TextView title;
			public TextView value;
			public TextView time;
			public TextView hint;
		}

	}

}
