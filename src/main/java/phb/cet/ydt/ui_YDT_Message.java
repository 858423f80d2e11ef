/*
 * Runs a screen that searches freight listings by origin, destination and keyword. It shows the
 * results in a pull-to-refresh list and keeps a separate tab of recommended listings. Edits from
 * the selector popups, the history dialog, keyword taps and voice input all change the shared
 * fromList, toList, conditionList and cat, and each of these paths ends in search(), which builds
 * a SearchCondition for searchServer. Results come back through callback, which replaces, prepends
 * or appends list rows by search kind and can start a second nearbySearchServer when a narrow
 * search returns few rows. Opening or dialing an item first fetches any missing contact details,
 * and voice text is parsed by an ordered chain of handlers and applied in an AsyncTask before
 * searching.
 */
package phb.cet.ydt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phb.cet.ui_CarInfo;
import phb.cet.ui_Main;
import phb.cet.ydt.data.LastData;
import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.message.SearchAdapter;
import phb.cet.ydt.message.SearchCondition;
import phb.cet.ydt.message.SearchConditionHistory;
import phb.cet.ydt.message.SearchItem;
import phb.cet.ydt.message.SearchServer;
import phb.cet.ydt.recognize.SpeechRecognizer;
import phb.cet.ydt.recognize.SpeechVolumeView;
import phb.cet.ydt.utils.LocationUtils;
import phb.cet.ydt.utils.MpcService;
import phb.cet.ydt.window.OnSelectedFinishListener;
import phb.cet.ydt.window.SelectConditionWindow;
import phb.cet.ydt.window.SelectLocationWindow;
import phb.cet.ydt.window.SpeechTipWindow;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.audio.YxdAudio;
import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

/**
 * Implements the click and item-click listeners itself, so header, button and list taps are routed
 * to onClick and onItemClick.
 */
public class ui_YDT_Message extends YxdActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private CheckBox btnGoods;
	private CheckBox btnCars;
	private TextView tipView;
	private View btnMore;

	private LinearLayout topLayout;
	private View lineView;

	private LinearLayout fromLayout;
	private TextView fromView;
	
	private LinearLayout toLayout;
	private TextView toView;
	
	private LinearLayout conditionLayout;
	private TextView conditionView;

	private YxdListView listView;
	private SearchAdapter adapter;
	private ListView recommendListView;
	private SearchAdapter recomendAdapter;
	
	private ImageView topView;
	private ImageView backView;
	
	private View converView;
	private SpeechVolumeView leftVolumeView;
	private SpeechVolumeView rightVolumeView;
	
	private SpeechTipWindow speechTipWindow;// 语音提示窗口
	
	/**
	 * Listing category sent in each SearchCondition; updateCatView treats 1 as the cars tab and
	 * anything else as goods, and its listeners set 2 for goods and 1 for cars.
	 */
	private int cat = 2;
	/**
	 * Selected origin location ids, shared with selectFromWindow and carried through the
	 * instance-state bundle; the three lists are created as ArrayList, which the casts in
	 * onSaveInstanceState rely on.
	 */
	private List<Integer> fromList = new ArrayList<Integer>();
	private List<Integer> toList = new ArrayList<Integer>();
	private List<String> conditionList = new ArrayList<String>();
	
	/**
	 * First visible list row from onScroll, or -1 while an opened item should stop refresh results
	 * from scrolling or sounding; 0 means the list is at its top.
	 */
	private int currentTopItem;
	
	private SelectLocationWindow selectFromWindow;
	private SelectLocationWindow selectToWindow;
	private SelectConditionWindow selectConditionWindow;
	
	private SpeechRecognizer recognizer;
	
	private SearchConditionHistory history;// 查询历史记录
	/**
	 * Main search server; onBackPressed and onDestroy set it to null, and the callbacks check that
	 * before touching the list.
	 */
	private SearchServer searchServer;
	/**
	 * Server for the widened nearby search; set only by loadNearbyMessage, cleared by every
	 * search(), and while set it receives load-more requests instead of searchServer.
	 */
	private SearchServer nearbySearchServer;
	/**
	 * Recommendation popup; refreshed through updateList while it is showing, replaced by a new
	 * one otherwise, and dismissed in onDestroy.
	 */
	private YDT_Recommend_Msg_Popup popup;
	
	/**
	 * Last voice-result task, kept so onBackPressed can cancel it.
	 */
	private HandleTask handleTask;

	private SearchServer.SearchCallback callback = new SearchServer.SearchCallback() {
		// The search code picks how results are merged: 1 replaces the list and widens to nearby
		// places when fewer than 6 rows came back; 2 is a refresh whose rows are prepended; 3 is
		// load-more, which appends rows or, on an empty page, starts the nearby search instead.
		@Override
		public void onSearchSuccess(List<SearchItem> searchList, int search) {
			hideWaitDlg();
			switch (search) {
			case 1:
				if (searchServer != null) {
					adapter.resetDataList(searchList);
					listView.setSelection(0);
					if (searchList.size() < 6) {
						loadNearbyMessage(searchServer.getCondition());
					}
				}
				break;
			case 2:
				// The flag tells the adapter whether the user is at the top; after an item is
				// opened currentTopItem is -1, so new rows arrive without moving the view.
				adapter.addBeforeDataList(searchList, currentTopItem == 0);
				if (currentTopItem==0) {
					listView.setSelection(0);
				}
				// The sound plays only for a non-empty refresh while the list sits at its top and
				// auto-refresh is on.
				if (PtConfig.Config.ydt_AutoRefresh
						&& searchList.size() > 0
						&& currentTopItem == 0) {// 只有到顶时才提示
					PlayNotify();
				}
				listView.stopRefresh();
				break;
			case 3:
				if (searchList.size() == 0) {
					showHint("没有更多的数据了");
					if (searchServer == null) {
						break;
					}
					loadNearbyMessage(searchServer.getCondition());
				} else {
					adapter.addAfterDataList(searchList);
				}
				listView.stopLoadMore();
				break;

			default:
				break;
			}
		}

		@Override
		public void onSearchFail(int errCode, String errMsg) {
			hideWaitDlg();
			if (searchServer != null) {
				adapter.resetDataList(new ArrayList<SearchItem>());
				searchServer.stopAutoLoad();
				if (errCode == -14 || errCode == -2 || errCode == -21
						|| errCode == -11 || errCode == -13) {
					ui_Main.ReLogin(ui_YDT_Message.this, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							// searchServer is checked again because onBackPressed or onDestroy may
							// have set it to null while the login was running.
							if (searchServer != null) {
								searchServer.reSearch();
								if (PtConfig.Config.ydt_AutoRefresh) {
									searchServer.startAutoLoad();
								}
							}
						}
					});
				} else {
					listView.stopRefresh();
					new YxdAlertDialog.Builder(ui_YDT_Message.this)
							.setTitle("加载失败")
							.setMessage(errMsg + "(" + errCode+")")
							.setNegativeButton("关闭", null)
							.setNeutralButton(Html.fromHtml("<font color='#00cc00'>重新加载</font>"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											if (searchServer != null) {
												searchServer.reSearch();
											}
										}
									}).show();
				}
			}
		}

		@Override
		public void onRecommend(List<SearchItem> searchList, int search) {
			int before = recomendAdapter.getCount();
			recomendAdapter.addBeforeDataList(searchList);
			int after = recomendAdapter.getCount();
			if (after > before) {
				if(LastData.isPopupRecommend()){//启用了弹出提示
					if (popup != null && popup.isShowing()) {
						popup.updateList(recomendAdapter.getDataList());
					} else {
						popup = new YDT_Recommend_Msg_Popup(ui_YDT_Message.this,
								recomendAdapter.getDataList());
						popup.setClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The popup keeps each row's index in the view tag, and that index
								// is looked up in recomendAdapter.
								int index = (Integer)v.getTag();
								btnCars.setChecked(true);//转到车源界面
								SearchItem item = (SearchItem) recomendAdapter.getItem(index);
								doShowItem(item.toMpcMsgItem());
							}
						});
						popup.show();
					}
				}
				// The badge text holds a running count of new recommendations, e.g. "3" with the
				// count going from 10 to 12 becomes "5"; non-numeric text makes parseInt throw and
				// the update is skipped.
				if (btnGoods.isChecked()) {// 如果在货源界面，提示更新数目
					String tip = tipView.getText().toString();
					try {
						int num = Integer.parseInt(tip);
						num += after - before;
						tipView.setText(String.valueOf(num));
						tipView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Handles the widened nearby search, whose rows are always appended after the main results;
	 * refresh results (code 2) and recommendations are ignored.
	 */
	private SearchServer.SearchCallback nearbyCallback = new SearchServer.SearchCallback() {
		
		@Override
		public void onSearchSuccess(List<SearchItem> searchList, int search) {
			hideWaitDlg();
			switch (search) {
			case 1:
				// First nearby page: an empty SearchItem is inserted ahead of the results before
				// they are appended, and nothing is added when the page is empty.
				listView.stopLoadMore();
				if (searchList.size() != 0) {
					searchList.add(0, new SearchItem());
					adapter.addAfterDataList(searchList);
				}
				break;
			case 3:
				if (searchList.size() == 0) {
					showHint("没有更多的数据了");
				} else {
					adapter.addAfterDataList(searchList);
				}
				listView.stopLoadMore();
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onSearchFail(int errCode, String errMsg) {
			hideWaitDlg();
			listView.stopRefresh();
			listView.stopLoadMore();
		}
		
		@Override
		public void onRecommend(List<SearchItem> searchList, int search) {
			
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (searchServer != null) {
			searchServer.stopAutoLoad();
			searchServer = null;
		}
		if (recognizer != null) {
			recognizer.release();
			recognizer = null;
		}
		if (handleTask != null && !handleTask.isCancelled()) {
			handleTask.cancel(true);
		}
	}

	@Override
	public int getContentView() {
		return R.layout.ui_ydt_message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(PtUser.User == null) {
			MLog.d(TAG, "内存被释放");
			this.finish();
			return;
		}
		btnGoods = (CheckBox) findViewById(R.id.btnGoods);
		// The two checkboxes act as a radio pair: checking one unchecks the other, and unchecking
		// the checked one checks it again, so one tab stays selected. These first listeners only
		// swap views; updateCatView later replaces them with ones that set cat and search.
		btnGoods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnCars.setChecked(false);
					if (recommendListView != null) {
						recommendListView.setVisibility(View.GONE);
						topLayout.setVisibility(View.VISIBLE);
						lineView.setVisibility(View.VISIBLE);
					}
				}else if (!btnCars.isChecked()){
					btnGoods.setChecked(true);
				}
			}
		});
		btnCars = (CheckBox) findViewById(R.id.btnCars);
		btnCars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The cars tab shows the recommend list, hides the filters and resets the
				// new-recommendation badge to 0.
				if (isChecked) {
					btnGoods.setChecked(false);
					if (recommendListView != null) {
						recommendListView.setVisibility(View.VISIBLE);
						topLayout.setVisibility(View.GONE);
						lineView.setVisibility(View.GONE);
						tipView.setText(String.valueOf(0));
						tipView.setVisibility(View.GONE);
					}
				} else if (!btnGoods.isChecked()) {
					btnCars.setChecked(true);
				}
			}
		});
		// This runs after both listeners exist but before recommendListView is looked up, so the
		// goods listener's null check skips its view changes here.
		btnGoods.setChecked(true);
		btnCars.setChecked(false);
		tipView = (TextView) findViewById(R.id.tip_view);

		btnMore = findViewById(R.id.btnMore);
		btnMore.setOnClickListener(this);
		findViewById(R.id.btnTip).setOnClickListener(this);

		topLayout = (LinearLayout) findViewById(R.id.top_layout);
		lineView = findViewById(R.id.line_view);

		fromLayout = (LinearLayout) findViewById(R.id.from_layout);
		fromLayout.setOnClickListener(this);
		fromView = (TextView) findViewById(R.id.from_view);

		toLayout = (LinearLayout) findViewById(R.id.to_layout);
		toLayout.setOnClickListener(this);
		toView = (TextView) findViewById(R.id.to_view);
		
		conditionLayout = (LinearLayout) findViewById(R.id.condition_layout);
		conditionLayout.setOnClickListener(this);
		conditionView = (TextView) findViewById(R.id.condition_view);
		
		listView = (YxdListView) MRes.findViewById(this, "listview");
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.header_hint_normal = "下拉刷新列表";
		listView.header_hint_loading = "正在加载...";
		listView.header_hint_ready = "松开立即刷新";
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Away from the top it shows the scroll-to-top button, lifted above the back
				// button when that one is visible (two spacings plus its height), and hides the
				// volume views and cover; at the top it does the reverse.
				currentTopItem = firstVisibleItem;
				if (currentTopItem > 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
					if (backView.getVisibility() == View.VISIBLE) {
						params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.message_button_space) * 2 + backView.getHeight();
					}else {
						params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.message_button_space);
					}
					topView.setLayoutParams(params);
					topView.setVisibility(View.VISIBLE);
					leftVolumeView.hide();
					rightVolumeView.hide();
					converView.setVisibility(View.GONE);
				}else {
					topView.setVisibility(View.GONE);
					leftVolumeView.show();
					rightVolumeView.show();
					converView.setVisibility(View.VISIBLE);
				}
			}
		});
		listView.setOnLoadListener(new YxdListView.OnLoadListener() {

			@Override
			public void onRefresh() { // 自动刷新，拖动刷新
				if (searchServer != null) {
					searchServer.searchRefresh();
				}
			}

			@Override
			public void onLoadMore() {
				if(PtUser.User != null && TextUtils.isEmpty(PtUser.User.getRealName())) {
					showHint("实名认证审核通过后才能查看更多");
					return;
				}
				if(nearbySearchServer != null) {
					nearbySearchServer.searchMore();
				}else if (searchServer != null) {
					searchServer.searchMore();
				}
			}
		});
		adapter = new SearchAdapter(this);
		adapter.setOnKeyClickListener(new SearchAdapter.OnKeyClickListener() {
			
			@Override
			public void onKeyClick(String key) {
				if (searchServer != null) {
					if (searchServer.getLastCondition() != null) {// 显示查询条件弹出框
						showSelectCondition();
					}else {// 将关键字作为条件搜索
						conditionList.clear();
						conditionList.add(key);
						updateConditionView();
						search(true, false);
					}
				}
			}
		});
		adapter.setOnCallClickListener(new SearchAdapter.OnCallClickListener() {
			
			@Override
			public void onCallClick(SearchItem item) {
				String subTitle = getLocationMsg(item.cat,item.from, item.to, item.toex);
				String tmp = item.content;
				String locContent = getLocationContent(item.from, item.to,item.toex);
				if (tmp.startsWith(locContent)) {
					int len = locContent.length();
					if (tmp.length() > len) {
						tmp = tmp.substring(len);
						if (tmp.startsWith(",") || tmp.startsWith("，") && tmp.length() > 1) {
							tmp = tmp.substring(1);
						}
					}
				}
				if (tmp.length() > 18) {
					tmp = tmp.substring(0, 18);
				}
				tmp = subTitle + "\n" + tmp;
				doDial("拨打电话", tmp, item.toMpcMsgItem());
			}
		});
		listView.setAdapter(adapter);

		recommendListView = (ListView) findViewById(R.id.recommend_listview);
		recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				// The position is used as-is as an index into recomendAdapter.
				if (position != -1 && position <= recomendAdapter.getCount()) {
					SearchItem item = (SearchItem) recomendAdapter.getItem(position);
					doShowItem(item.toMpcMsgItem());
				}
			}
		});
		recomendAdapter = new SearchAdapter(this);
		// Seeded with the recommendations that onDestroy saved, so the tab shows earlier items
		// before new ones arrive.
		recomendAdapter.resetDataList(LastData.getLastRecommend());
		recomendAdapter.setOnCallClickListener(new SearchAdapter.OnCallClickListener() {
			@Override
			public void onCallClick(SearchItem item) {
				String subTitle = getLocationMsg(item.cat,item.from, item.to, item.toex);
				String tmp = item.content;
				String locContent = getLocationContent(item.from, item.to,item.toex);
				if (tmp.startsWith(locContent)) {
					int len = locContent.length();
					if (tmp.length() > len) {
						tmp = tmp.substring(len);
						if (tmp.startsWith(",") || tmp.startsWith("，") && tmp.length() > 1) {
							tmp = tmp.substring(1);
						}
					}
				}
				if (tmp.length() > 18) {
					tmp = tmp.substring(0, 18);
				}
				tmp = subTitle + "\n" + tmp;
				doDial("拨打电话", tmp, item.toMpcMsgItem());
			}
		});
		recomendAdapter.setFilter(true);
		recommendListView.setAdapter(recomendAdapter);
		
		topView = (ImageView) findViewById(R.id.top_view);
		topView.setOnClickListener(this);
		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		converView = findViewById(R.id.cover_view);
		leftVolumeView = (SpeechVolumeView) findViewById(R.id.left_volume_view);
		rightVolumeView = (SpeechVolumeView) findViewById(R.id.right_volume_view);
		findViewById(R.id.input_view).setOnTouchListener(inputTouchListener);
		
		// The voice tip opens by itself only when LastData reports it has not been shown; btnTip
		// can open it later.
		if (!LastData.isLastSpeechTip()) {
			speechTipWindow = new SpeechTipWindow(this);
			speechTipWindow.show(findViewById(android.R.id.content));
		}
		
		initData(savedInstanceState);
		initWindows();
		InitAudio();
	}
	
	@Override
	protected void onDestroy() {
		if (recomendAdapter != null) {
			LastData.saveLastRecommend(recomendAdapter.getDataList());
		}
		if (popup != null&&popup.isShowing()) {
			popup.dismiss();
		}
		if (searchServer != null) {
			searchServer.stopAutoLoad();
			searchServer = null;
		}
		if (recognizer != null) {
			recognizer.release();
			recognizer = null;
		}
		if (audio != null) {
			audio.dispose();
			audio = null;
		}
		super.onDestroy();
	}

	/**
	 * Each selector starts from the activity's list and reports through selectedFinishListener;
	 * the dismiss listeners clear the header highlight that the show methods set.
	 */
	private void initWindows() {
		selectFromWindow = new SelectLocationWindow(this);
		selectFromWindow.setLocation(1);
		selectFromWindow.setSelectedList(fromList);
		selectFromWindow.setOnSelectedFinishListener(selectedFinishListener);
		selectFromWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				fromLayout.setSelected(false);
			}
		});

		selectToWindow = new SelectLocationWindow(this);
		selectToWindow.setLocation(2);
		selectToWindow.setSelectedList(toList);
		selectToWindow.setOnSelectedFinishListener(selectedFinishListener);
		selectToWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				toLayout.setSelected(false);
			}
		});
		
		selectConditionWindow = new SelectConditionWindow(this);
		selectConditionWindow.setSelectedList(conditionList);
		selectConditionWindow.setOnSelectedFinishListener(selectedFinishListener);
		selectConditionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				conditionLayout.setSelected(false);
			}
		});
	}

	private void initData(Bundle savedInstanceState) {
		// Restores the three lists from the saved bundle if one is present, otherwise builds
		// defaults. It then refreshes the headers and creates searchServer before the first
		// search, since search() does nothing while the server is null.
		history = new SearchConditionHistory(getApplicationContext());
		
		if (savedInstanceState != null) {
			List<Integer> saveFrom = savedInstanceState.getIntegerArrayList("save_from");
			List<Integer> saveTo = savedInstanceState.getIntegerArrayList("save_to");
			List<String> saveCondition = savedInstanceState.getStringArrayList("save_condition");
			fromList.clear();
			fromList.addAll(saveFrom);
			toList.clear();
			toList.addAll(saveTo);
			conditionList.clear();
			conditionList.addAll(saveCondition);
		}else {
			// Origin fallback chain: the user location id, then the map city's code, then the
			// registered site converted with SiteToLoc and raised to its parent when isCounty is
			// true; a 0 left at the end is still added.
			int from = CityData.getEncodeID(MpcTask.getUserLocID());
			if (from == 0) {
				from = CityData.getEncodeID(CityManage.getCityCode(MapConfig.city));
			}
			if (from == 0) {// 读取注册城市
				from = MpClntLite.SiteToLoc(PtUser.User.Info.CityCode);
				if (isCounty(from)) {
					from = getParentLoc(from);
				}
			}
			fromList.add(from);
			// Keywords saved by selectedFinishListener as one space-joined string are split back
			// into the list; an empty string means no keywords.
			String conditions = LastData.getSelectedCondition();
			if(!"".equals(conditions)) {
				String[] cs = conditions.split(" ");
				for (String c : cs) {
					conditionList.add(c);
				}
			}
		}
		updateFromView();
		updateToView();
		updateConditionView();
		searchServer = new SearchServer(this);
		searchServer.setCallback(callback);
		// The first query neither marks a last condition nor saves history.
		search(false,false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putIntegerArrayList("save_from", (ArrayList<Integer>)fromList);
		outState.putIntegerArrayList("save_to", (ArrayList<Integer>)toList);
		outState.putStringArrayList("save_condition", (ArrayList<String>) conditionList);
		super.onSaveInstanceState(outState);
	}
	
	private boolean isCounty(int locId) {
		// True when the low 8 bits are non-zero, e.g. 0x123456 but not 0x123400.
		return (locId & 0x0ff) != 0;
	}
	
	private int getParentLoc(int locId) {
		// Clears the lowest non-zero level: 0x123456 gives 0x123400, 0x123400 gives 0x120000, and
		// 0x120000 gives 0. The masks also drop any bits above bit 23.
		if ((locId & 0x0ff) != 0) {
			locId &= 0xffff00;
		}else if ((locId & 0x0ff00) != 0) {
			locId &= 0xff0000;
		}else {
			locId = 0;
		}
		return locId;
	}
	
	private void loadNearbyMessage(SearchCondition condition) {
		// Widens a narrow search. It runs only when one side has a single non-province location;
		// then each side holding exactly one location is replaced by LocationUtils.getNearby(id,
		// 0xff), a side with several or no locations is kept, cat is kept and keywords are
		// dropped.
		if (condition == null) {
			return;
		}
		int[] froms = new int[condition.getFromList().size()];
		for (int i = 0; i < condition.getFromList().size(); i++) {
			froms[i] = condition.getFromList().get(i);
		}
		int[] tos = new int[condition.getToList().size()];
		for (int i = 0; i < condition.getToList().size(); i++) {
			tos[i] = condition.getToList().get(i);
		}
		if ((froms.length == 1 && !LocationUtils.isPrivonce(froms[0]))
				|| (tos.length == 1 && !LocationUtils.isPrivonce(tos[0]))) {
			//  只有一个非省级的条件
			SearchCondition nearbyCondition = new SearchCondition();
			nearbyCondition.setCat(condition.getCat());
			nearbyCondition.setFromList(froms.length == 1 ? 
					LocationUtils.getNearby(froms[0], 0xff)	:condition.getFromList());
			nearbyCondition.setToList(tos.length == 1 ? 
					LocationUtils.getNearby(tos[0],0xff) : condition.getToList());
			nearbyCondition.setConditionList(new ArrayList<String>());
			// Each call makes and stores a new server; the wrapper forwards events only while that
			// server is still current, so results from a replaced nearby search, or one cleared by
			// search(), are ignored.
			final SearchServer server = new SearchServer(this);
			nearbySearchServer = server;
			nearbySearchServer.setCallback(new SearchServer.SearchCallback() {
				@Override
				public void onSearchSuccess(List<SearchItem> searchList, int search) {
					if (server == nearbySearchServer) {
						nearbyCallback.onSearchSuccess(searchList, search);
					}
				}

				@Override
				public void onSearchFail(int errCode, String errMsg) {
					if (server == nearbySearchServer) {
						nearbyCallback.onSearchFail(errCode, errMsg);
					}
				}

				@Override
				public void onRecommend(List<SearchItem> searchList, int search) {
					if (server == nearbySearchServer) {
						nearbyCallback.onRecommend(searchList, search);
					}
				}
			});
			nearbySearchServer.search(nearbyCondition);
		}
	}

	private void search(boolean isSaveLastCondition, boolean isSaveHistory) {
		// Clearing nearbySearchServer here makes load-more go back to the main server and mutes
		// the old nearby callbacks.
		if (nearbySearchServer != null) {
			nearbySearchServer = null;
		}
		if (searchServer != null) {
			// With neither origin nor destination there is nothing to query: the list is emptied,
			// auto-refresh stops and no wait dialog is shown.
			if ((fromList.size() == 0 && toList.size() == 0)) {
				adapter.resetDataList(new ArrayList<SearchItem>());
				searchServer.stopAutoLoad();
				backView.setVisibility(View.GONE);
			} else {
				SearchCondition condition = new SearchCondition(cat, fromList,
						toList, conditionList);
				searchServer.search(condition,isSaveLastCondition);
				if (PtConfig.Config.ydt_AutoRefresh) {
					searchServer.startAutoLoad();
				}
				adapter.setKey(conditionList.toArray(new String[conditionList.size()]));
				// backView leads back from a keyword search started by onKeyClick, so it is
				// visible only when the last condition was saved.
				backView.setVisibility(isSaveLastCondition?View.VISIBLE:View.GONE);
				if (isSaveHistory) {// 保存查询记录
					history.save(condition);
				}
				showWaitDlg("正在搜索信息");
			}
		}
	}

	/**
	 * Sound pool holding the new-message sound in slot 0; stays null if its constructor throws.
	 */
	protected YxdAudio audio = null;

	private void InitAudio() {
		try {
			audio = new YxdAudio(this);
			audio.addSound(0,
					getResources().getAssets().openFd("sound/newydtmsg.mp3"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time of the last notify sound, used for the 500 ms throttle.
	 */
	private long lastPlayNotify = 0;

	private void PlayNotify() {
		// Plays only when ydt_MainMute is true, the flag the menu's voice-prompt item flips, and
		// at most once per 500 ms.
		if (!PtConfig.Config.ydt_MainMute
				|| System.currentTimeMillis() - lastPlayNotify < 500) {
			return;
		}
		if (audio != null) {
			audio.playSound(0, 0);
		}
		lastPlayNotify = System.currentTimeMillis();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long arg3) {
		if (position != -1 && position <= this.adapter.getCount()) {
			SearchItem item = (SearchItem) this.adapter.getItem(position);
			doShowItem(item.toMpcMsgItem());
			if (currentTopItem == 0 && PtConfig.Config.ydt_AutoRefresh) {
				currentTopItem = -1;//避免重新加载更新消息
			}
		}
	}
	
	private void doShowItem(MpcTask.MpcMsgItem item) {
		// An item without a phone number is first completed through doGetExInfo with flag 0, which
		// calls back here with the loaded item; an item with a number opens YDT_Msg_Popup.
		if (item != null) {
			if (TextUtils.isEmpty(item.tel)) {
				doGetExInfo(item, 0, null, null);
			} else {
				YDT_Msg_Popup popup = new YDT_Msg_Popup(ui_YDT_Message.this,item);
				popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (currentTopItem == -1) {
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (currentTopItem == -1) {
										currentTopItem = 0;
									}
								}
							}, 10 * 1000);
						}
					}
				});
				popup.show();
			}
		}
	}
	
	private void doGetExInfo(final MpcTask.MpcMsgItem item, final int flags, final String title, final String content){
		// Fetches extended info; flags picks the follow-up, 0 showing the item and any other value
		// dialing with the given title and content. A null result only hides the wait dialog, and
		// a failed one goes to showErrMsg.
		showWaitDlg("正在获取数据...");
		MpcTask.MsgGetExInfo(item, new INotifyEvent() {
			@SuppressWarnings("deprecation")
			@Override
			public void exec(Object obj) {
				hideWaitDlg();
				if (obj != null) {
					MpcTaskManage.MsgGetExInfoExecObj reObj = (MpcTaskManage.MsgGetExInfoExecObj) obj;
					Log.e(getClass().getName(), reObj.result.toJSONString());
					if (reObj.isOK()) {
						reObj.item.loadFromJson(reObj.result, true);
						if(flags == 0)
							doShowItem(reObj.item);
						else
							doDial(title, content, reObj.item);
					} else {
						showErrMsg(ui_YDT_Message.this, reObj);
					}
				}
			}
		});
	}
	
	private void doDial(String subject, String content, MpcTask.MpcMsgItem item){
		// Dials straight away when the number is known; otherwise it fetches it with flag 1 and
		// lands back here.
		if (item != null) {
			if(TextUtils.isEmpty(item.tel)) {
				doGetExInfo(item, 1, subject, content);
			} else {
				Common.DoDial(this, subject, content, item.tel);
			}
		}
	}

	public void showErrMsg(Context ctx, MpcTaskBase.MpcExecObj obj) {
		// Builds an HTML message from the error code. 1, 2 and 5 are plain explanations. For 3 the
		// text depends on whether the user is a car client and authenticated, and can include the
		// current and registered city; 4 adds an upgrade hint for car clients. Any other code
		// appends the code and message.
		String msg = obj.getErrorMsg();
		int err = obj.getErrorCode();
		PtUser user = PtUser.User;
		StringBuilder builder = new StringBuilder();
		builder.append("无法获得联系方式与用户信息；");
		boolean blOpenAuth = false;// 是否联系客服提升客户级别
		boolean blOpenAuth3 = false;// 是否去认证
		switch (err) {
		case 1:
			builder.append("因为信息已失效或已被删除");
			break;
		case 2:
			builder.append("因为发布者失效、所有相关信息已被删除");
			break;
		case 3:
			if (!user.isCarClient()) {
				builder.append("货站类用户定位在注册城市时才能查看外地信息；");
				if (TextUtils.isEmpty(MapConfig.city)) {
					builder.append("不能获得当前位置，请检查手机设置");
				} else {
					builder.append("当前位置：").append(MapConfig.city)
							.append("，注册城市：")
							.append(MpcService.siteIdToName(user.Info.CityCode));
				}
			} else {
				if(user.isCarAuthed()) {
					if (TextUtils.isEmpty(MapConfig.city)) {
						builder.append("车主类认证用户必须提供定位；不能获得当前位置，请检查手机设置");
					} else {
						builder.append("车主类认证用户不能长时间停留在单个地区不移动；当前定位：").append(MapConfig.city)
								.append("，未移动天数：").append(user.Info.getStayDay()+"天");
					}
					blOpenAuth = true;
				}else {
					builder.append("车主类用户未认证时不能查看非注册城市信息；是否<font color='#45c01a'>去认证</font>，提升用户级别。");
					blOpenAuth3 = true;
				}
			}
			break;
		case 4:
			builder.append("已达到当前用户能查看的最大信息条数");
			if (user.isCarClient()) {
				if (user.isCarAuthed()) {
					builder.append("，是否<font color='#45c01a'>联系所属管理单位</font>，更改用户级别，提高查看条数与权限。");
					blOpenAuth = true;
				} else {
					builder.append("，认证可以提高查看条数，是否<font color='#45c01a'>去认证</font>，提升用户级别。");
					blOpenAuth3 = true;
				}
			}
			break;
		case 5:
			builder.append("已达到当前用户能查看的最大城市个数");
			break;
		default:
			builder.append("可能是网络问题(" + err + msg + ")");
			break;
		}
		// blOpenAuth3 wins over blOpenAuth: the first adds a button that opens ui_CarInfo, the
		// second one that calls the agent.
		if (blOpenAuth3) {
			new YxdAlertDialog.Builder(ctx).setTitle("提示")
					.setMessage(Html.fromHtml(builder.toString()))
					.setNegativeButton("取消", null)
					.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doCarInfo();
						}
					}).show();
		} else if (blOpenAuth) {
			new YxdAlertDialog.Builder(ctx).setTitle("提示")
					.setMessage(Html.fromHtml(builder.toString()))
					.setNegativeButton("取消", null)
					.setPositiveButton("联系代理", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doServerTel();
						}
					}).show();
		} else {
			new YxdAlertDialog.Builder(ctx).setTitle("提示")
					.setMessage(Html.fromHtml(builder.toString()))
					.setNegativeButton("取消", null).show();
		}
	}

	private void doCarInfo() {
		Intent it = new Intent(this, ui_CarInfo.class);
		startActivity(it);
	}

	private void doServerTel() {
		// Picks phone numbers from the agent text, splits them on commas and removes duplicates.
		// One number is dialed directly, several open a chooser whose picked item text is dialed,
		// and none does nothing.
		String tel = PtUser.getAgentTel();
		tel = MCommon.pickTelOrPhone(tel);
		String[] tels = tel.split(",");
		tels = MCommon.removeDuplicate(tels);
		if (tels != null) {
			if (tels.length == 1) {
				MCommon.startDial(this, tels[0],true);
			} else if (tels.length != 0) {
				showSelDialog("联系客服", tels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						MCommon.startDial(ui_YDT_Message.this, ((YxdAlertDialog) arg0).getItems()[arg1].toString(),true);
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMore:
			showMenu();
			break;
		case R.id.btnTip:
			if (speechTipWindow == null) {
				speechTipWindow = new SpeechTipWindow(this);
			}
			speechTipWindow.show(findViewById(android.R.id.content));
			break;
		case R.id.from_layout:
			showSelectFrom();
			break;
		case R.id.to_layout:
			showSelectTo();
			break;
		case R.id.condition_layout:
			showSelectCondition();
			break;
		case R.id.back_view:
			// Restores only the keywords of the saved last condition, keeping the places, and
			// searches without saving it, which hides backView again; with nothing saved the
			// button just hides.
			if (searchServer != null) {
				SearchCondition condition = searchServer.getLastCondition();
				if (condition==null) {
					backView.setVisibility(View.GONE);
					break;
				}
				conditionList.clear();
				if (condition.getConditionList()!=null) {
					conditionList.addAll(condition.getConditionList());
				}
				updateConditionView();
				search(false,false);
			}
			break;
		case R.id.top_view:
			// Smooth scroll to row 0; onScroll then hides this button.
			listView.smoothScrollToPosition(0);
			break;
		}
	}

	protected void showMenu() {
		// Each toggle item flips a stored setting and applies it at once; its check icon shows the
		// state at the moment the menu opens. Selector windows that are open get dismissed after
		// the menu is shown.
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem() {
			@Override
			public void onInitItem(Context ctx, YxdDownListDialog.YxdFuncMenuList list) {
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("切换版面", R.drawable.ofm_mode_icon, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						// Alternates between 1 and 2; any stored value other than 1 becomes 1.
						int mode = LastData.getShowMode() == 1 ? 2 : 1;
						LastData.saveShowMode(mode);
						adapter.setShowMode(mode);
					}
				}));
				int resID = R.drawable.ofm_check_icon;
				if (LastData.isShowProvince()) {
					resID = R.drawable.ofm_check_sel_icon;
				}
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("显示省", resID, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						boolean isShowProvince = !LastData.isShowProvince();
						LastData.saveShowProvince(isShowProvince);
						adapter.setShowProvince(isShowProvince);
						adapter.notifyDataSetInvalidated();
					}
				}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("发布历史", R.drawable.ofm_time_icon, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						Intent it = new Intent(ui_YDT_Message.this, ui_YDT_PutMsg_History.class);
						startActivity(it);
					}
				}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("搜索历史", R.drawable.ofm_search_icon, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						doHistory();
					}
				}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("字体大小", R.drawable.ofm_font_icon, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						doChangeFontSize();
					}
				}));
				resID = R.drawable.ofm_check_icon;
				if (PtConfig.Config.ydt_AutoRefresh) {
					resID = R.drawable.ofm_check_sel_icon;
				}
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("自动刷新", resID, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						// Flips the global flag, starts or stops searchServer's auto-load to
						// match, and writes the config to file.
						PtConfig.Config.ydt_AutoRefresh = !PtConfig.Config.ydt_AutoRefresh;
						if (PtConfig.Config.ydt_AutoRefresh) {
							if (searchServer != null) {
								searchServer.startAutoLoad();
							}
						} else if (searchServer != null) {
							searchServer.stopAutoLoad();
						}
						if (PtConfig.Config.ydt_AutoRefresh) {
							showHint("已经开始自动刷新");
						} else {
							showHint("已经停止自动刷新");
						}
						PtConfig.Config.SaveToFile(null);
					}
				}));
				resID = R.drawable.ofm_check_icon;
				if (PtConfig.Config.ydt_MainMute) {
					resID = R.drawable.ofm_check_sel_icon;
				}
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("语音提示", resID, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						// Flips ydt_MainMute, the flag PlayNotify requires, and writes the config
						// to file.
						PtConfig.Config.ydt_MainMute = !PtConfig.Config.ydt_MainMute;
						if (PtConfig.Config.ydt_MainMute) {
							showHint("已经启用新信息语音提示，自动刷新开启时有效");
						} else {
							showHint("已经停止新信息语音提示");
						}
						PtConfig.Config.SaveToFile(null);
					}
				}));
			}
		};
		dlg.showList(btnMore, R.layout.lst_downpopup_item,
				R.layout.lst_downpopup_iconitem, onInit, null);
		if (selectFromWindow != null && selectFromWindow.isShowing()) {
			selectFromWindow.dismiss();
		}
		if (selectToWindow != null && selectToWindow.isShowing()) {
			selectToWindow.dismiss();
		}
		if (selectConditionWindow != null && selectConditionWindow.isShowing()) {
			selectConditionWindow.dismiss();
		}
	}

	protected void doHistory() {
		// Picking a record restores its cat (rebinding the tab listeners through updateCatView),
		// its places and keywords, then searches without saving history again.
		String[] items = history.loadToArray();
		if (items.length == 0) {
			showHint("还没有历史记录");
		} else {
			new YxdAlertDialog.Builder(this).setTitle("历史").setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SearchCondition condition = history.getCondition(which);
							cat = condition.getCat();
							updateCatView();
							fromList.clear();
							fromList.addAll(condition.getFromList());
							updateFromView();
							toList.clear();
							toList.addAll(condition.getToList());
							updateToView();
							conditionList.clear();
							conditionList.addAll(condition.getConditionList());
							updateConditionView();
							search(false,false);
						}
					}).setNegativeButton("取消", null)
					.setItemSingleLine(false).show();
		}
	}
	
	private void doChangeFontSize() {
		// Maps the chosen index to a percent, e.g. index 3 gives 125; the value is saved only when
		// it changed, but the adapter refreshes either way.
		final String[] items = new String[] { "50%", "75%", "100%", "125%",
				"150%", "175%", "200%" };
		showSelDialog("字体大小", items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int witch) {
				int size = 100;
				switch (witch) {
				case 0:
					size=50;
					break;
				case 1:
					size=75;
					break;
				case 2:
					size=100;
					break;
				case 3:
					size=125;
					break;
				case 4:
					size=150;
					break;
				case 5:
					size=175;
					break;
				case 6:
					size=200;
					break;
				}
				if (PtConfig.Config.ydt_FontSize != size) {
					PtConfig.Config.ydt_FontSize = size;
					PtConfig.Config.SaveToFile(null);
				}
				if (adapter != null) {
					adapter.refreshFontSize();
				}
			}
		});
	}

	private void showSelectFrom() {
		// Toggles the origin selector; opening it first closes the other two, so only one selector
		// shows, anchored under line_view.
		if (selectFromWindow != null && selectFromWindow.isShowing()) {
			selectFromWindow.dismiss();
		}else {
			if (selectToWindow != null && selectToWindow.isShowing()) {
				selectToWindow.dismiss();
			}
			if (selectConditionWindow != null && selectConditionWindow.isShowing()) {
				selectConditionWindow.dismiss();
			}
			selectFromWindow.show(findViewById(R.id.line_view));
			fromLayout.setSelected(true);
		}
	}

	private void showSelectTo() {
		if (selectToWindow != null && selectToWindow.isShowing()) {
			selectToWindow.dismiss();
		}else {
			if (selectFromWindow != null && selectFromWindow.isShowing()) {
				selectFromWindow.dismiss();
			}
			if (selectConditionWindow != null && selectConditionWindow.isShowing()) {
				selectConditionWindow.dismiss();
			}
			selectToWindow.show(findViewById(R.id.line_view));
			toLayout.setSelected(true);
		}
	}
	
	private void showSelectCondition() {
		// The window's selection is reset from conditionList on each opening, since keyword taps,
		// history and voice input change the list while the window is closed.
		if (selectConditionWindow != null && selectConditionWindow.isShowing()) {
			selectConditionWindow.dismiss();
		}else {
			if (selectFromWindow != null && selectFromWindow.isShowing()) {
				selectFromWindow.dismiss();
			}
			if (selectToWindow != null && selectToWindow.isShowing()) {
				selectToWindow.dismiss();
			}
			selectConditionWindow.setSelectedList(conditionList);
			selectConditionWindow.show(findViewById(R.id.line_view));
			conditionLayout.setSelected(true);
		}
	}
	
	/**
	 * On any confirmation all three windows' selections are copied back, so the lists match every
	 * window. Keywords are also saved space-joined for initData, and the search saves history.
	 */
	private OnSelectedFinishListener selectedFinishListener = new OnSelectedFinishListener() {
		
		@Override
		public void onSelectedFinish() {
			if(selectFromWindow != null) {
				fromList.clear();
				fromList.addAll(selectFromWindow.getSelectedList());
				updateFromView();
			}
			if(selectToWindow != null) {
				toList.clear();
				toList.addAll(selectToWindow.getSelectedList());
				updateToView();
			}
			if(selectConditionWindow!=null) {
				conditionList.clear();
				conditionList.addAll(selectConditionWindow.getSelectedList());
				updateConditionView();
				// Joins with single spaces, e.g. ["a", "b"] gives "a b"; the trailing space is
				// removed.
				StringBuilder builder = new StringBuilder();
				for (String condition : selectConditionWindow.getSelectedList()) {
					builder.append(condition).append(" ");
				}
				if (builder.length()>0) {
					builder.deleteCharAt(builder.length()-1);
				}
				LastData.saveSelectedCondition(builder.toString());
			}
			search(false,true);
		}
		
		@Override
		public void onSelectedDefine() {
			Intent it = new Intent(ui_YDT_Message.this, ui_YDT_Good_Manager.class);
			startActivityForResult(it, 0);
		}
	};

	private void updateCatView() {
		// Sets the tabs from cat with the listeners detached so no handler fires, then installs
		// new ones. The new listeners set cat (2 goods, 1 cars) and search, but they neither swap
		// the recommend views nor check a tab again when it is unchecked.
		btnGoods.setOnCheckedChangeListener(null);
		btnCars.setOnCheckedChangeListener(null);
		if (cat == 1) {
			btnGoods.setChecked(false);
			btnCars.setChecked(true);
		}else {
			btnGoods.setChecked(true);
			btnCars.setChecked(false);
		}
		btnGoods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnCars.setChecked(false);
					cat = 2;
					search(false,false);
				}
			}
		});
		btnCars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnGoods.setChecked(false);
					cat = 1;
					search(false,false);
				}
			}
		});
	}
	
	private void updateFromView() {
		// Joins names with commas and cuts any result longer than five characters to five plus
		// "...", e.g. "AB,CDE" gives "AB,CD..."; an empty list shows the origin placeholder.
		StringBuilder builder = new StringBuilder();
		for (int from : fromList) {
			builder.append(MpcService.locIdToName2(from)).append(",");
		}
		if (builder.length() == 0) {
			builder.append("出发地");
		} else {
			builder.deleteCharAt(builder.length()-1);
			if (builder.length()>5) {
				builder.delete(5, builder.length());
				builder.append("...");
			}
		}
		fromView.setText(builder.toString());
	}
	
	private void updateToView() {
		// Same joining and five-character cut as updateFromView, with the destination placeholder.
		StringBuilder builder = new StringBuilder();
		for (int to : toList) {
			builder.append(MpcService.locIdToName2(to)).append(",");
		}
		if (builder.length() == 0) {
			builder.append("目的地");
		} else {
			builder.deleteCharAt(builder.length()-1);
			if (builder.length()>5) {
				builder.delete(5, builder.length());
				builder.append("...");
			}
		}
		toView.setText(builder.toString());
	}
	
	private void updateConditionView() {
		// Same joining and five-character cut for keywords, with a placeholder when none are set.
		StringBuilder builder = new StringBuilder();
		for (String item : conditionList) {
			builder.append(item).append(",");
		}
		if (builder.length() == 0) {
			builder.append("货物车辆");
		}else {
			builder.deleteCharAt(builder.length()-1);
			if (builder.length()>5) {
				builder.delete(5, builder.length());
				builder.append("...");
			}
		}
		conditionView.setText(builder.toString());
	}

	private String getLocationMsg(int cat, int from, int to, String toex) {
		// Builds "from → to". When to is 0, toex is read as a list: spaces are removed, its first
		// and last characters dropped, full-width commas turned into commas, and each part named
		// via parseInt (0 on failure). A toex of two or fewer characters leaves just "from → ".
		String subTitle = "";
		StringBuilder bu = new StringBuilder(subTitle);
		bu.append(MpcService.locIdToName(from));
		bu.append(" \u2192 ");
		if (to != 0) {
			bu.append(MpcService.locIdToName(to));
		} else if (toex != null && !"".equals(toex)) {
			String s = toex.replace(" ", "");
			if (s.length() > 2) {
				String[] arr = s.substring(1, s.length() - 1).replace("，", ",")
						.split(",");
				if (arr != null) {
					for (String temp : arr) {
						bu.append(MpcService.locIdToName(parseInt(temp)));
						bu.append(",");
					}
					bu.deleteCharAt(bu.length() - 1);
				}
			}
		}
		return bu.toString();
	}
	private String getLocationContent(int from, int to, String toex) {
		// Same as getLocationMsg but with "->", the form that the call handlers strip from the
		// start of item content.
		StringBuilder bu = new StringBuilder();
		bu.append(MpcService.locIdToName(from));
		bu.append("->");
		if (to != 0) {
			bu.append(MpcService.locIdToName(to));
		} else if (toex != null && !"".equals(toex)) {
			String s = toex.replace(" ", "");
			if (s.length() > 2) {
				String[] arr = s.substring(1, s.length() - 1).replace("，", ",")
						.split(",");
				if (arr != null) {
					for (String temp : arr) {
						bu.append(MpcService.locIdToName(parseInt(temp)));
						bu.append(",");
					}
					bu.deleteCharAt(bu.length() - 1);
				}
			}
		}
		return bu.toString();
	}
	private int parseInt(String str) {
		// Returns 0 for any text that is not an integer.
		int val = 0;
		try {
			val = Integer.parseInt(str);
		} catch (Exception e) {
		}
		return val;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {// 重新加载数据
			if (selectConditionWindow != null) {
				selectConditionWindow.reloadCondition();
			}
		}
	}

	// 语音输入匹配「成都到上海的大货」
	private View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (recognizer == null) {
					recognizer = new SpeechRecognizer(ui_YDT_Message.this);
					recognizer.setOnRecognizeListener(onRecognizeListener);
				}
				recognizer.start();
				break;
			case MotionEvent.ACTION_UP:
				if (recognizer != null) {
					recognizer.stop();
				}
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	private SpeechRecognizer.OnRecognizeListener onRecognizeListener = new SpeechRecognizer.OnRecognizeListener() {
		
		@Override
		public void onVolume(int volume) {
			leftVolumeView.add(volume);
			rightVolumeView.add(volume);
		}
		
		@Override
		public void onStop() {
			
		}
		
		@Override
		public void onStart() {
			leftVolumeView.show();
			rightVolumeView.show();
			converView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onError() {
			MCommon.Hint(ui_YDT_Message.this, "语音识别失败");
		}
		
		@Override
		public void onFinish(String[] results, String recogizeResult) {
			handleRecognizeResult(recogizeResult);
		}
	};
	
	// 处理结果
	private RecognizeHandlerManager manager;

	private void handleRecognizeResult(String recognizeResult) {
		// Handlers are registered once and tried in order, the first match winning: full route
		// with condition, route only, commands, then ConditionRecognizeHandler, which accepts any
		// text. Each result runs in a new HandleTask, whose reference is kept for cancellation.
		if (manager == null) {
			manager = new RecognizeHandlerManager();
			manager.addHandler(new FullRecognizeHandler());
			manager.addHandler(new LocationRecognizeHandler());
			manager.addHandler(new CommandRecognizeHandler());
			manager.addHandler(new ConditionRecognizeHandler());
		}
		RecognizeHandler handler = manager.findHandler(recognizeResult);
		if (handler == null) {
			MCommon.Hint(this, "请使用标准格式");
		} else {
			HandleRecognizeResult result = handler.handleResult(recognizeResult);
			handleTask = new HandleTask();
			handleTask.execute(new String[] { result.from, result.to, result.condition });
		}
	}

	private class FullRecognizeHandler implements RecognizeHandler {

		@Override
		public boolean isMatch(String recognizeResult) {
			Pattern pattern = Pattern.compile(".+到.+的.+");
			Matcher match = pattern.matcher(recognizeResult);
			return match.matches();
		}

		@Override
		public HandleRecognizeResult handleResult(String recognizeResult) {
			int index = recognizeResult.indexOf("到");
			String from = recognizeResult.substring(0, index);
			String tmp = recognizeResult.substring(index+1);
			index = tmp.indexOf("的");
			String to = tmp.substring(0,index);
			String condition = tmp.substring(index+1);
			return new HandleRecognizeResult(from, to, condition);
		}
	}
	
	public class LocationRecognizeHandler implements RecognizeHandler {

		@Override
		public boolean isMatch(String recognizeResult) {
			Pattern pattern = Pattern.compile(".+到.+");
			Matcher match = pattern.matcher(recognizeResult);
			return match.matches();
		}

		@Override
		public HandleRecognizeResult handleResult(String recognizeResult) {
			int index = recognizeResult.indexOf("到");
			String from = recognizeResult.substring(0, index);
			String to = recognizeResult.substring(index+1);
			return new HandleRecognizeResult(from, to, null);
		}
	}
	
	public class CommandRecognizeHandler implements RecognizeHandler {

		@Override
		public boolean isMatch(String recognizeResult) {
			return recognizeResult.contains("关键字") || recognizeResult.contains("本地出发");
		}

		@Override
		public HandleRecognizeResult handleResult(String recognizeResult) {
			if (recognizeResult.contains("关键字")) {
				return new HandleRecognizeResult(null, null, "");
			}else if (recognizeResult.contains("本地出发")){
				int from = CityData.getEncodeID(MpcTask.getUserLocID());
				if (from == 0) {
					from = CityData.getEncodeID(CityManage.getCityCode(MapConfig.city));
				}
				if (from == 0) {// 读取注册城市
					from = MpClntLite.SiteToLoc(PtUser.User.Info.CityCode);
					if (isCounty(from)) {
						from = getParentLoc(from);
					}
				}
				return new HandleRecognizeResult(MpcService.locIdToName2(from), "全国", "");
			}
			return null;
		}
	}
	
	public class ConditionRecognizeHandler implements RecognizeHandler {

		@Override
		public boolean isMatch(String recognizeResult) {
			return true;
		}

		@Override
		public HandleRecognizeResult handleResult(String recognizeResult) {
			return new HandleRecognizeResult(null, null, recognizeResult);
		}
	}

	private class RecognizeHandlerManager {
		/**
		 * Ordered handler list; findHandler returns the first one whose isMatch is true.
		 */
		private List<RecognizeHandler> handlers;
		
		public RecognizeHandlerManager(){
			handlers = new ArrayList<RecognizeHandler>();
		}
		
		public void addHandler(RecognizeHandler handler) {
			handlers.add(handler);
		}
		
		public RecognizeHandler findHandler(String recognizeResult) {
			for (RecognizeHandler handler : handlers) {
				if (handler.isMatch(recognizeResult)) {
					return handler;
				}
			}
			return null;
		}
	}
	
	private interface RecognizeHandler {
		
		public boolean isMatch(String recognizeResult);
		
		public HandleRecognizeResult handleResult(String recognizeResult);
		
	}
	
	private class HandleRecognizeResult {
		
		private String from;// 出发地
		private String to;// 目的地
		private String condition;// 限制条件
		
		public HandleRecognizeResult(String from, String to, String condition) {
			super();
			this.from = from;
			this.to = to;
			this.condition = condition;
		}
	}
	
	private class HandleTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			Common.showWaitDlg(ui_YDT_Message.this, "正在处理");
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String from = params[0];
			String to = params[1];
			String condition = params[2];
			if (from != null) {
				// A name that resolves to 0 still clears the list, leaving that side empty.
				int fromLoc = LocationUtils.nameToLoc(from);
				fromList.clear();
				if (fromLoc != 0) {
					fromList.add(fromLoc);
				}
			}
			if (to != null) {
				int toLoc = LocationUtils.nameToLoc(to);
				toList.clear();
				if (toLoc != 0) {
					toList.add(toLoc);
				}
			}
			if (condition != null) {
				// Keywords go through OptionData.matchGoods and then numeral conversion; a result
				// that becomes empty leaves the list cleared.
				conditionList.clear();
				if (condition.length() != 0) {
					condition = OptionData.matchGoods(condition);
					condition = formatCondition(condition);
					if (condition.length()!=0) {
						conditionList.add(condition);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Common.hideWaitDlg();
			updateFromView();
			selectFromWindow.setSelectedList(fromList);
			updateToView();
			selectToWindow.setSelectedList(toList);
			updateConditionView();
			selectConditionWindow.setSelectedList(conditionList);
			search(false,false);
		}
		
		// 百 --> 100
		private String formatCondition(String condition) {
			// Converts only when the text has no ASCII digit. The leading run of numeral
			// characters is parsed and replaced by digits, with ".0" trimmed, e.g. "五吨" gives "5吨"
			// and "三点五米" gives "3.5米". Text not starting with a numeral comes back unchanged, and
			// any exception while parsing keeps the text as it was.
			Pattern pattern = Pattern.compile(".*\\d+.*");// 正则表达式
			Matcher matcher = pattern.matcher(condition);
			if (!matcher.matches()) {// 语音识别无数字
				StringBuilder builder = new StringBuilder();
				for (int i=0;i<condition.length();i++) {
					char ch = condition.charAt(i);
					if ('一'==ch ||'二'==ch ||'三'==ch ||'四'==ch ||'五'==ch
							||'六'==ch ||'七'==ch ||'八'==ch ||'九'==ch ||'十'==ch
							||'百'==ch ||'千'==ch ||'点'==ch) {
						builder.append(ch);
					}else {// 前段可能有汉字，在此处截断
						break;
					}
				}
				if (builder.length() == 0) {
					return condition;
				}
				String str = builder.toString();
				try {
					float num = parseFloat(str);
					String numStr = String.valueOf(num);
					if (numStr.endsWith(".0")) {
						numStr = numStr.substring(0, numStr.length()-2);
					}
					condition = condition.replace(str, numStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return condition;
		}
		
		private float parseFloat(String str) {
			// 十, 百 and 千 add the pending digit times their value, a bare multiplier counting as 1;
			// other digits wait for the next multiplier or the end. "三百五十": 3 waits, 百 adds 300, 5
			// waits, 十 adds 50, giving 350. "十二" gives 10 + 2 = 12.
			Map<Character, Integer> map = new HashMap<Character, Integer>();
			map.put('一', 1);
			map.put('二', 2);
			map.put('三', 3);
			map.put('四', 4);
			map.put('五', 5);
			map.put('六', 6);
			map.put('七', 7);
			map.put('八', 8);
			map.put('九', 9);
			map.put('十', 10);
			map.put('百', 100);
			map.put('千', 1000);
			
			float num = 0;
			int index = str.indexOf("点");
			String integerStr = str;
			if (index != -1) {
				integerStr = str.substring(0,index);
			}
			int tmp = 0;
			for (int i=0;i<integerStr.length();i++) {
				char ch = integerStr.charAt(i);
				int value = map.get(ch);
				if (ch == '十' || ch == '百' || ch =='千') {
					if (tmp == 0) {
						tmp = 1;
					}
					num += tmp * value;
					tmp = 0;
				}else {
					tmp = value;
				}
			}
			num += tmp;
			
			if (index != -1) {
				// Only the one character after 点 is added, as tenths, so "二点五" gives 2.5 and any
				// further fraction digits are ignored.
				char ch = str.substring(index+1, index+2).charAt(0);
				int value = map.get(ch);
				num += 0.1 * value;
			}
			return num;
		}
	}
}
