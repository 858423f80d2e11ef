/*
 * Shows a list of freight messages fetched through MpcTask searches, filtered by a departure city
 * (from), an optional destination (to), vehicle length and type, and free-text keywords. Two
 * layouts are switched by isNewSearsh: classic mode (false) uses one city picker behind tvcur and
 * MsgSearsh, while concise mode uses from/to checkboxes and MsgRadSearch with a key string built
 * by doRefresh(boolean). Pull-to-refresh and load-more on the list both end in doRefresh(boolean,
 * String), whose callback loads JSON into the inherited Data, sets load-more, updates hints and
 * counts, and restarts auto refresh. readState must run before initSelCity and changeMode in
 * onCreate, because it restores from, to, isJZ and the mode that those two read. flags separates
 * normal use (0) from one-shot searches (1) started from the intent or the history dialog.
 */
package phb.cet.ydt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;

import java.util.ArrayList;
import java.util.List;

import phb.data.LBMP;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.SelectCity;

import nortador.audio.YxdAudio;
import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.CommonState;
import nortador.lbs.LBS;
import nortador.map.MapConfig;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdHelpView;
import nortador.ui.YxdListView;
import nortador.ui.YxdMultiSelectCity;
import nortador.ui.ex.YxdDownListDialog;

public class ui_YDT_Main extends ui_YDT_MsgView_Base implements View.OnClickListener {
	@Override
	public int getContentView() {
		// keepScreen runs as a side effect each time the base class asks for the layout id.
		keepScreen();
		return R.layout.ui_ydt_main;
	}

	private ImageView btnGoTop;
	private EditText edtSearsh;
	private TextView tvcur;
	private Button btnSearsh;
	private TextView tvCount;
	private CheckBox tvFrom;
	private CheckBox tvTo;
	private TextView tvLength;
	private TextView tvType;
	private TextView tvHint;
	private View layBottom;
	private SelectCity selCity;
	/**
	 * City codes for departure and destination, where 0 means none chosen; doRefresh shows tvHint
	 * instead of searching while from is 0.
	 */
	private int from = 0;
	private int to = 0;
	/**
	 * Set by doChangeLine and consumed by the selector's hide event, so a reload happens only
	 * after a city actually changed.
	 */
	private boolean isChangeCity = false;
	/**
	 * Space-separated destination names taken from a quick search or an intent; used for single
	 * searches, result highlighting and isNotAll.
	 */
	private String JZTos = null;
	/**
	 * Space-separated keywords of the last quick search; onRefresh reuses them for a reinitialised
	 * list in classic mode.
	 */
	private String lastSearsh = null;
	/**
	 * Comma-separated extra keywords from the doKey popup; doRefresh(boolean) adds them to the key
	 * only in concise mode.
	 */
	private String exKey = null;
	private static final int MSG_RESIZE = 1;
	/**
	 * arg1 values for MSG_RESIZE: BIGGER means the keyboard went away and the bottom bar is
	 * hidden, SMALLER means it appeared and the bar is shown.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	/**
	 * Created with the activity, so its messages are handled on the thread that built the screen,
	 * where view visibility may be changed.
	 */
	private InputHandler mInputHandler = new InputHandler();

	/**
	 * Applies keyboard state changes posted from the global layout listener to the bottom
	 * quick-insert bar.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (layBottom != null) {
					if (msg.arg1 == BIGGER) {
						layBottom.setVisibility(View.GONE);
					} else {
						layBottom.setVisibility(View.VISIBLE);
					}
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Preference key and file name for the snapshot written by saveState and read by readState.
	 */
	private static final String sExist = "exist";
	private static final String sFile = "ydtmainstate";
	/**
	 * Static, so it outlives one activity instance; the first readState after it is set discards
	 * the saved filters and keeps only the mode.
	 */
	private static boolean isFirstSearch = true;
	/**
	 * Highlight terms shared by every row; rebuilt on each full request and read by
	 * doSetItemContent.
	 */
	private static String[] sKeys = null;

	private static final String RSTR_SEARSH = "搜索";
	private static final String RSTR_CLEAR = "清除";
	/**
	 * Last keyboard state reported by addOnSoftKeyBoardVisibleListener; static, so it is shared by
	 * every listener that helper registers.
	 */
	private static boolean sLastVisiable = false;

	/**
	 * Set before a refresh so the callback rewrites the search box with coloured terms and turns
	 * the button into the clear button.
	 */
	private boolean isQucikSearsh = false;
	/**
	 * Taken from the destination selector; when true, doRefresh(boolean) adds the destination's
	 * child cities as extra keys.
	 */
	private boolean isContainChildCity = true; // 是否包含子城市
	/**
	 * Read only by isNotAll.
	 */
	private boolean isFilteMix = false; // 是否进行复合过滤
	/**
	 * Caches the go-top button state so its visibility changes only when the scroll position
	 * crosses the threshold.
	 */
	private boolean btnGoTopVisible = false;

	@Override
	public void onListScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The go-top button appears once more than ten rows have scrolled off: firstVisibleItem 11
		// shows it, and 10 hides it again.
		if (firstVisibleItem > 10) {
			if (!btnGoTopVisible) {
				btnGoTop.setVisibility(View.VISIBLE);
				btnGoTopVisible = true;
			}
		} else {
			if (btnGoTopVisible) {
				btnGoTop.setVisibility(View.GONE);
				btnGoTopVisible = false;
			}
		}
	}

	/**
	 * Infers keyboard visibility from every global layout pass of the decor view and notifies the
	 * listener only when the inferred state changes.
	 */
	public static void addOnSoftKeyBoardVisibleListener(Activity aty,
			final INotifyEvent listener) {
		final View decorView = aty.getWindow().getDecorView();
		// 监听视图树中全局布局情况改变
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// 应用可以显示的区域。此处包括应用占用的区域，
						// 以及ActionBar和状态栏，但不含设备底部的虚拟按键。
						Rect rect = new Rect();
						decorView.getWindowVisibleDisplayFrame(rect);
						final int displayHight = rect.bottom - rect.top;
						// 屏幕整体的高度，包括虚拟按键的高度。
						final int hight = decorView.getHeight();
						// The keyboard counts as open when the visible frame is under 80% of the
						// decor height: a decor of 1920 px with a frame of 1100 px gives 0.57, so
						// it is visible.
						final boolean visible = (double) displayHight / hight < 0.8;
						
						// Comparing with the static last state limits exec calls to transitions,
						// not to every layout pass.
						if (visible != sLastVisiable) {
							listener.exec(visible);
						}
						sLastVisiable = visible;
					}
				});
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Later code dereferences PtUser.User in several places, so without a logged-in user the
		// screen closes at once.
		if (PtUser.User == null) {
			MLog.d(TAG, "内存被释放");
			finish();
			return;
		}
		// Everything below wires the list, so nothing else is set up without it.
		if (list == null) {
			return;
		}
		// -1 when the intent has no mode; readState may overwrite it from the saved snapshot.
		mode = getIntent().getIntExtra("mode", -1);

		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				// A full reload happens when one is requested or nothing is loaded; classic mode
				// reuses lastSearsh, while concise mode rebuilds the key from its filters.
				if (isReInitList || Data == null || Data.size() == 0
						|| Data.count == 0) {
					isReInitList = false;
					// Load-more stays off until the search callback decides from Data.isMore.
					list.setPullLoadEnable(false);
					if (!TextUtils.isEmpty(lastSearsh) && !isNewSearsh) {
						doRefresh(true, lastSearsh);
					} else {
						doRefresh(true);
					}
				} else {
					// Otherwise the inherited overload that takes this activity refreshes the
					// already filled list.
					doRefresh(ui_YDT_Main.this);
				}
			}

			@Override
			public void onLoadMore() {
				// Loading more pages is refused while the user has an empty real name.
				if ((PtUser.User != null)
						&& TextUtils.isEmpty(PtUser.User.getRealName())) {
					showHint("实名认证审核通过后才能查看更多");
				} else {
					doRefresh(false);
				}
			}
		});

		// On a normal entry the previous Data and its load-more state are kept; a single search
		// starts from an empty list.
		if (flags == 0 && Data != null && Data != null) {
			list.setPullLoadEnable(Data.isMore());
		} else {
			if (Data != null && Data != null && flags != 0) {
				Data.clear();
				listAdapter.notifyDataSetChanged();
			}
			list.setPullLoadEnable(false);
		}

		layBottom = findViewById(R.id.layBottom);
		// The bottom bar stays hidden until the keyboard listener reports that the keyboard is
		// open.
		layBottom.setVisibility(View.GONE);

		layBottom.findViewById(R.id.btn_Type).setOnClickListener(this);
		layBottom.findViewById(R.id.btn_Len).setOnClickListener(this);
		layBottom.findViewById(R.id.btn_Cargo).setOnClickListener(this);
		layBottom.findViewById(R.id.btn_To).setOnClickListener(this);

		edtSearsh = (EditText) findViewById(R.id.edtQuickSearsh);
		btnSearsh = (Button) findViewById(R.id.btnQuickSearsh);
		tvcur = (TextView) findViewById(R.id.tvcur);
		tvCount = (TextView) findViewById(R.id.tvCount);

		edtSearsh.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				// The button label is reset to search first, because onClick would otherwise treat
				// a clear label as a request to clear. True is returned for every action, so all
				// of them are consumed.
				case EditorInfo.IME_ACTION_SEARCH:
					btnSearsh.setText(RSTR_SEARSH);
					onClick(btnSearsh);
				}
				return true;
			}
		});

		TextWatcher onSearshTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// After a search the box holds coloured HTML and the button reads clear; any edit
				// switches it back to search, and re-setting the plain string drops the colour
				// spans. That setText fires this watcher again, but the label is already search,
				// so it does not loop.
				if (btnSearsh.getText().equals(RSTR_CLEAR)) {
					btnSearsh.setText(RSTR_SEARSH);
					int i = edtSearsh.getSelectionStart();
					edtSearsh.setText(edtSearsh.getText().toString());
					if (i > -1) {
						edtSearsh.setSelection(i);
					}
				}
				// The search button is shown only while the box has text.
				if (s.length() > 0) {
					btnSearsh.setVisibility(View.VISIBLE);
				} else {
					btnSearsh.setVisibility(View.GONE);
				}
			}
		};
		btnSearsh.setVisibility(View.GONE);
		edtSearsh.addTextChangedListener(onSearshTextWatcher);
		btnSearsh.setOnClickListener(this);
		tvcur.setOnClickListener(this);
		
		try
		{
			Drawable drawable = getResources().getDrawable(
					R.drawable.more_arrow_hot);
			// setCompoundDrawables draws nothing without bounds, so a fixed 48x24 px box is set
			// here.
			drawable.setBounds(0, 0, 48, 24);
			tvcur.setCompoundDrawables(null, null, drawable, null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		/* 检测键盘是否弹出 */
		addOnSoftKeyBoardVisibleListener(this, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// A visible keyboard maps to SMALLER, so the bottom bar is shown while typing; the
				// change goes through mInputHandler.
				int _sta = ((boolean) sender) ? SMALLER : BIGGER;
				Message txt = new Message();
				txt.what = MSG_RESIZE;
				txt.arg1 = _sta;
				mInputHandler.sendMessage(txt);
			}
		});

		btnGoTop = (ImageView) findViewById(R.id.btnGoTop);
		tvFrom = (CheckBox) findViewById(R.id.tvFrom);
		tvTo = (CheckBox) findViewById(R.id.tvTo);
		tvLength = (TextView) findViewById(R.id.tvLength);
		tvType = (TextView) findViewById(R.id.tvType);
		tvHint = (TextView) findViewById(R.id.tvHint);
		tvLength.setOnClickListener(this);
		tvType.setOnClickListener(this);
		tvHint.setVisibility(View.GONE);
		btnGoTop.setOnClickListener(this);
		btnGoTop.setVisibility(View.GONE);
		findViewById(R.id.btnKey).setOnClickListener(this);

		tvFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only one of the from/to pickers is open at a time. The departure picker's all
				// button becomes current location, and classic mode hides the selector's top row.
				if (isChecked) {
					tvTo.setChecked(false);
					isChangeCity = false;
					if(!isNewSearsh)
					{
						selCity.hideLayoutTop();
					}
					else{
						selCity.showLayoutTop();
					}
					setSelCity(true);
					selCity.setCity(from);
					selCity.chk_province.setChecked(true);
					selCity.show();
				} else {
					selCity.hide();
				}
			}
		});
		tvTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The destination picker's all button selects the whole country; the child-city
				// option is offered only in concise, non-JZ searches.
				if (isChecked) {
					tvFrom.setChecked(false);
					isChangeCity = false;
					setSelCity(false);
					selCity.setAllowSelContainChild(isNewSearsh && !isJZ);
					selCity.setContainChild(true);
					selCity.showLayoutTop();
					
					selCity.setCity(to);
					selCity.show();
				} else {
					selCity.hide();
				}
			}
		});

		// readState restores from, to, isJZ and the mode, which initSelCity and changeMode then
		// read, so this order must hold.
		readState();
		initSelCity();
		changeMode();
		// 如果第一次或上次位置, 以及当前位置都没有。
		if (!(from != 0 && flags != 0)
				&& (from == 0
						|| isNewSearsh
						&& tvFrom.length() == 0
						|| !isNewSearsh
						&& tvcur.length() == 0)) {
			// With no usable departure, the user's city is tried first, then the map's city; JZ
			// searches look codes up in CityManage, the others in YDTCity.
			if (isJZ) {
				from = CityManage.getCityCode(PtUser.getCityName());
			} else {
				from = PtUser.getCityCide();
			}
			if (from < 1) {
				if (isJZ) {
					from = CityManage.getCityCode(MapConfig.city);
				} else {
					from = YDTCity.getCityCode(MapConfig.city);
				}
			}
			// Codes above 99999 are treated as CityManage codes and converted to YDTCity codes
			// through the city name.
			if (from > 99999) {
				from = YDTCity.getCityCode(CityManage.getCityName(from));
			}
			selCity.setCity(from, false);
			tvFrom.setText(selCity.getText());
			setCurCityText(from);
		}
		if (Build.VERSION.SDK_INT >= 14) {
			// Moves the selector down by the height of tvFrom plus 2 dp, so the panel starts below
			// the departure row.
			selCity.getView().setTop(
					selCity.getView().getTop() + tvFrom.getMeasuredHeight()
							+ MCommon.DpToPx(this, 2));
		}
		// A known departure with an empty list starts a refresh at once; with no departure only
		// the hint is shown.
		if (from > 0 && (Data == null || Data.size() == 0) && flags == 0) {
			list.startRefresh();
		} else if (from == 0) {
			tvHint.setVisibility(View.VISIBLE);
		}
		if (Data != null && Data.size() > 0 && flags == 0) {
			doAutoRefresh();
		}
		InitAudio();
		if (flags == 1) {
			// A single search takes its parameters from the launching intent.
			doSingleSearch(null);
		}
		// Global flags that hold while this screen is open; onDestroy sets isEmptyCar back to
		// false.
		PtConfig.Config.isEmptyCar = true;
		CommonState.emptyChange = true;
	}

	private void changeMode() {
		// Swaps the concise search bar (layfind) and the classic bar (layfind_last) to match
		// isNewSearsh.
		if (isNewSearsh) {
			findViewById(R.id.layfind_last).setVisibility(View.GONE);
			findViewById(R.id.layfind).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layfind).setVisibility(View.GONE);
			findViewById(R.id.layfind_last).setVisibility(View.VISIBLE);
		}
		if (isJZ) {
			findViewById(R.id.tvIsJZ).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvIsJZ).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The type and length grids get their column counts from the screen width in dp: 360 dp
		// gives 360/120 = 3 columns for types and 360/90 = 4 for lengths.
		switch (v.getId()) {
		case R.id.tvType:
			doType(tvType);
			break;
		case R.id.tvLength:
			doLength(tvLength);
			break;
		case R.id.btnKey:
			doKey();
			break;
		case R.id.btnQuickSearsh:
			doQuickSearsh();
			break;
		case R.id.tvcur:
			doChangeCity();
			break;
		case R.id.btnGoTop:
			if (list != null) {
				list.setSelection(0);
			}
			// Scrolling to the top is done here; the click still goes on to the base class.
			super.onClick(v);
			break;
		case R.id.btn_To:
			doSelectCity();
			break;
		case R.id.btn_Type: {
			showKeysSelectDialog("类型", MCommon.getScreenWidthAsDp(this) / 120,
					LBMP.GCTYPE);
			break;
		}
		case R.id.btn_Len: {
			showKeysSelectDialog("长度", MCommon.getScreenWidthAsDp(this) / 90,
					LBMP.CARLENGTH);
			break;
		}
		case R.id.btn_Cargo: {
			showKeysSelectDialog("货物", 3, LBMP.SSCARGO);
			break;
		}
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void showMenu() {
		super.showMenu();
	}

	// 单次查找
	private void doSingleSearch(Intent newIntent) {
		// Uses the given intent, from the history dialog, or else the activity's own intent;
		// nothing happens when it has no extras.
		Intent intent = newIntent;
		if (intent == null) {
			intent = getIntent();
		}
		Bundle bunde = intent.getExtras();
		if (bunde != null) {
			boolean lastJZ = isJZ;
			isJZ = bunde.getBoolean("jz");
			int site = bunde.getInt("site");
			// The departure is replaced only when it differs or the box is empty, and both the
			// concise and classic labels are updated.
			if (from != site || tvFrom.length() == 0) {
				from = site;
				tvFrom.setText(selCity.getText(from));
				tvcur.setText(selCity.getText(from));
			}
			if (flags != 0) {
				// Remembering the departure lets readState reuse it for the next single-search
				// entry.
				PtConfig.Config.ydt_LastFrom = from;
			}
			tvLength.setText(null);
			tvType.setText(null);
			JZTos = bunde.getString("to");
			lastSearsh = bunde.getString("keys");
			// startRefresh runs before the selector is rebuilt, and isQucikSearsh makes the
			// callback write the terms into the search box.
			isQucikSearsh = true;
			isReInitList = true;
			list.startRefresh();
			if (isJZ != lastJZ) {
				initSelCity();
			}
			if (isJZ) {
				findViewById(R.id.tvIsJZ).setVisibility(View.GONE);
			} else {
				findViewById(R.id.tvIsJZ).setVisibility(View.GONE);
			}
		}
	}

	private void saveState(int isExist) {
		// Only normal entries (flags 0) are persisted. A positive isExist writes a JSON snapshot
		// with city fixed at 0; otherwise data is emptied. commit writes synchronously.
		if (flags == 0) {
			SharedPreferences cfg = getSharedPreferences(sFile, MODE_PRIVATE);
			SharedPreferences.Editor editor = cfg.edit();
			editor.putInt(sExist, isExist);
			if (isExist > 0 && tvType != null) {
				JSONObject json = new JSONObject();
				json.put("type", tvType.getText().toString());
				json.put("mode", mode);
				json.put("from", from);
				json.put("to", to);
				json.put("city", 0);
				json.put("cat", getCat());
				json.put("tvLength", tvLength.getText().toString());
				json.put("tvFrom", tvFrom.getText().toString());
				json.put("tvTo", tvTo.getText().toString());
				json.put("tvcur", tvcur.getText().toString());
				json.put("lastSearsh", lastSearsh);
				json.put("isNewSearsh", isNewSearsh);
				editor.putString("data", json.toJSONString());
			} else {
				editor.putString("data", "");
			}
			editor.commit();
		}
	}

	private void readState() {
		tvCount.setText(null);
		// A single search always runs in classic mode, starting from the last departure stored in
		// the config.
		if (flags != 0) {
			isNewSearsh = false;
			from = PtConfig.Config.ydt_LastFrom;
		} else {
			SharedPreferences cfg = getSharedPreferences(sFile, MODE_PRIVATE);
			// With no saved flag the screen opens in classic mode with no restored filters.
			if (cfg.getInt(sExist, 0) < 1) {
				isNewSearsh = false;
			} else {
				try {
					JSONObject json = JSONObject.parseObject(cfg.getString(
							"data", null));
					isNewSearsh = json.getBooleanValue("isNewSearsh");
					// On the first read the saved mode is kept, the list and highlight terms are
					// dropped, and the preferences are rewritten to hold only isNewSearsh, so old
					// filters are not reapplied.
					if (isFirstSearch) {
						isFirstSearch = false;
						if(Data != null && Data.size() > 0)
						Data.clear();
						sKeys = null;
						JSONObject saveJson = new JSONObject();
						saveJson.put("isNewSearsh", isNewSearsh);
						cfg.edit().putString("data", saveJson.toJSONString())
								.commit();
					} else {
						tvLength.setText(json.getString("tvLength"));
						tvType.setText(json.getString("type"));
						mode = json.getIntValue("mode");
						from = json.getIntValue("from");
						to = json.getIntValue("to");
						if(isNewSearsh&&flags==0)
						{
							isJZ = PtConfig.Config.ydt_JZSearch_JJMS;
						}
						tvFrom.setText(json.getString("tvFrom"));
						tvTo.setText(json.getString("tvTo"));
						tvcur.setText(json.getString("tvcur"));
						lastSearsh = json.getString("lastSearsh");
						// Keywords are stored with spaces and shown comma-separated in green, as
						// the search callback shows them.
						String v = lastSearsh == null ? "" : lastSearsh.replaceAll(" ", ",");
						edtSearsh
								.setText(Html
										.fromHtml("<font color='#00cc00'>" + v
												+ "</font>"));
						if (edtSearsh.length() > 0) {
							btnSearsh.setText(RSTR_CLEAR);
							btnSearsh.setVisibility(View.VISIBLE);
						} else {
							btnSearsh.setText(RSTR_SEARSH);
							btnSearsh.setVisibility(View.GONE);
						}
						setSelectionLast(edtSearsh);
						// A saved cat of 1 maps to false and any other value to true.
						setSwitchGC(json.getIntValue("cat") == 1 ? false : true,
								false);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Clears every filter field and both city codes, returning the screen to having no departure.
	 */
	protected void resetState() {
		tvLength.setText(null);
		tvType.setText(null);
		tvFrom.setText(null);
		tvTo.setText(null);
		tvFrom.setChecked(false);
		tvTo.setChecked(false);
		tvcur.setText(null);
		edtSearsh.setText(null);
		btnSearsh.setText(RSTR_SEARSH);
		tvCount.setText(null);
		from = 0;
		to = 0;
	}

	// 下次打开是否进行访问
	public static void resetFirstSearch() {
		// Makes the next readState discard the saved filters.
		isFirstSearch = true;
	}

	private void setSelCity(boolean isLoc) {
		// Rewires the selector's all button: true makes it locate the user, false selects
		// nationwide (code 0) and confirms at once.
		if (isLoc) {
			selCity.btnAll.setText("当前位置");
			selCity.btnAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLocation();
				}
			});
		} else {
			selCity.btnAll.setText("全国");
			selCity.btnAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selCity.setCity(0);
					selCity.doOK();
				}
			});
		}
	}

	private void initSelCity() {
		// The old hide handler is removed before hiding, so dropping the old selector does not
		// trigger a reload.
		if (selCity != null) {
			selCity.setOnHideEvent(null);
			selCity.hide();
			selCity = null;
		}
		// CET users whose level is not 2 get YDT_SelectCity; everyone else gets the plain
		// SelectCity.
		if (PtUser.User.isCET() && PtUser.User.getLevel() != 2)
			selCity = new YDT_SelectCity(this,
					(View) findViewById(R.id.layout_SelCity), YDTCity.Data,
					false);
		else
			selCity = new SelectCity(this,
					(View) findViewById(R.id.layout_SelCity), YDTCity.Data, false);
		setSelCity(isNewSearsh ? false : true);
		selCity.setOnConfirmEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				doChangeLine(true);
			}
		});
		selCity.setOnChangeEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				doChangeLine(false);
			}
		});
		// Hidden before the hide handler is attached, so this first hide does not start a search.
		selCity.hide();
		selCity.setOnHideEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				selCity.hideView();
				// A province is refused as the departure outside JZ searches; otherwise concise
				// mode drops the quick-search terms and the list is reloaded.
				if (isChangeCity) {
					isChangeCity = false;
					if (!isJZ && CityData.isProvinceByYDT(from)) {
						showHint("出发地需选择一个城市");
					} else {
						if (isNewSearsh) {
							lastSearsh = null;
							JZTos = null;
						}
						isReInitList = true;
						list.startRefresh();
					}
				}
			}
		});
	}

	/**
	 * Shows a wait dialog, hides it in the location callback, and treats a null result or an
	 * unknown city code as failure.
	 */
	private void MyLocation() {
		// 我的位置
		Common.showWaitDlg(this, "正在获取您的位置...");
		LBS.baseLocation(this);
		LBS.getLocation(this, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if (sender == null) {
					showHint("无法获取到您的位置");
				} else {
					LBS.LBSLocationItem item = (LBS.LBSLocationItem) sender;
					from = YDTCity.getCityCode(item.city);
					if (from > 0) {
						setCurCityText(from);
						// doOK on the selector fires the confirm event, so the new departure flows
						// through doChangeLine and triggers a reload when hidden.
						selCity.setCity(from);
						selCity.doOK();
					} else {
						showHint("无法获取到您的位置");
					}
				}
			}
		});
	}

	private void setCurCityText(int from) {
		if (isJZ) {
			CityManage.getProvinceName(from);
		}
		// The label is the province name followed by the selector's address; a null address counts
		// as empty, and an empty province leaves only the address.
		String p = CityManage.getProvinceName(from);
		String c = selCity.getAddress(from);
		if (c == null) {
			c = "";
		}
		if (!TextUtils.isEmpty(p)) {
			tvcur.setText(p + c);
		} else {
			tvcur.setText(c);
		}
	}

	@Override
	protected void onInitMenuItem(
			Context context,
			YxdDownListDialog.YxdFuncMenuList list) {
		String name;
		// The mode item is labelled with the mode that tapping switches to.
		if (isNewSearsh) {
			name = "经典模式";
		} else {
			name = "简洁模式";
		}
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem(name, R.drawable.ofm_mode_icon,
				new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						doChangeMode();
					}
				}));
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("发布历史", R.drawable.ofm_time_icon,
				new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						Intent intent = new Intent(ui_YDT_Main.this,
								ui_YDT_PutMsg_History.class);
						startActivity(intent);
					}
				}));
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("重新加载", R.drawable.ofm_refresh_icon,
				new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						isReInitList = true;
						ui_YDT_Main.this.list.startRefresh();
					}
				}));
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("搜索历史", R.drawable.ofm_search_icon,
				new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						doHistory();
					}
				}));
		super.onInitMenuItem(context, list);
		int icon = R.drawable.ofm_check_icon;
		if (PtConfig.Config.ydt_MainMute) {
			icon = R.drawable.ofm_check_sel_icon;
		}
		// A true ydt_MainMute enables the new-message sound, as the hints say; the checked icon
		// reflects that, and each toggle saves the config at once.
		list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("语音提示", icon, new INotifyEvent() {
			@Override
			public void exec(Object arg0) {
				PtConfig.Config.ydt_MainMute = !PtConfig.Config.ydt_MainMute;
				if (PtConfig.Config.ydt_MainMute) {
					showHint("已经启用新信息语音提示，自动刷新开启时有效");
				} else {
					showHint("已经停止新信息语音提示");
				}
				PtConfig.Config.SaveToFile(null);
			}
		}));
		// Opening the menu sets flags back to normal use, so later refreshes are no longer treated
		// as a single search.
		flags = 0;
	}

	private int getNewCityCode(int v) {
		// Converts a CityManage-style code above 99999 to a YDTCity code, only in normal use; 0 is
		// returned unchanged.
		if (v != 0 && flags == 0) {
			if (v > 99999) {
				v = YDTCity.getCityCode(CityManage.getCityName(v));
			}
		}
		return v;
	}

	private void doChangeMode() {
		// 当前的状态。
		int from_s = getNewCityCode(from);
		int to_s = getNewCityCode(to);
		String to_ss = tvTo.getText().toString();
		isNewSearsh = !isNewSearsh;
		if (flags == 0) {
			// The new concise mode takes JZ from the config; classic mode turns JZ off.
			if (isNewSearsh) {
				isJZ = PtConfig.Config.ydt_JZSearch_JJMS;
			} else {
				isJZ = false;
			}
		}
		tvcur.setText(null);

		tvFrom.setText(null);
		tvTo.setText(null);
		tvFrom.setChecked(false);
		tvTo.setChecked(false);
		from = 0;
		to = 0;
		initSelCity();
		changeMode();
		if (from_s != 0) {
			from = from_s;
			tvFrom.setText(selCity.getText(from));
			setCurCityText(from);
		}
		if (to_s != 0) {
			to = to_s;
			tvTo.setText(to_ss);
		} else {
			// With no destination but exactly one highlight term from the last search, that term
			// is tried as the destination city, or as a province in JZ searches.
			if (sKeys != null && sKeys.length == 1) {
				if (isJZ) {
					to = CityManage.getCityCode(sKeys[0]);
					if (to <= 0) {
						to = CityManage.getProvinceCode(sKeys[0]);
					}
				} else {
					to = YDTCity.getCityCode(sKeys[0]);
				}
				if (to > 0) {
					tvTo.setText(sKeys[0]);
				}
			}
		}
		// Stops list animations and empties the list so results from the old mode do not linger.
		if (list != null) {
			list.setPullLoadEnable(false);
			list.stopRefresh();
			list.stopLoadMore();
		}
		if (Data != null) {
			Data.clear();
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
		if (isNewSearsh) {
			showHint("已切换至简洁模式");
		} else {
			showHint("已切换至经典模式");
		}
		saveState(1);
		hideInputMethod();
		// The switch is saved first; a reload runs only when a departure or destination survived.
		if (to > 0 || from > 0) {
			isReInitList = true;
			list.startRefresh();
		}
	}

	/**
	 * Each grid pick is appended to the search box, and the keyboard is reopened after the dialog
	 * closes.
	 */
	private void showKeysSelectDialog(String title, int column, String[] list) {
		YxdAlertDialog.GridListDialog dlg = new YxdAlertDialog.GridListDialog(
				this, list, title, column, null,
				new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender, View v,
							int position, long id) {
						appSearshText(sender.getItem(position));
					}
				});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showInputMethod();
			}
		});
		dlg.show();
	}

	private void doSelectCity() {
		// Up to 25 cities can be picked; the chosen names are appended to the search box.
		YxdMultiSelectCity dlg = new YxdMultiSelectCity(this, "", -1, false,
				new INotifyEvent() {

					@Override
					public void exec(Object sender) {
						String cityname = ((YxdMultiSelectCity) sender)
								.getSelectName();
						appSearshText(cityname);
					}
				});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showInputMethod();
			}
		});
		dlg.setSelectCountContainChild(true);
		dlg.setMaxSelected(25);
		dlg.show("选择城市");
	}

	/**
	 * Opens an editor for the extra keywords. Cargo names and common phrases are joined with
	 * commas, while unit words are appended directly so they follow a number.
	 */
	private void doKey() {
		View v = getLayoutInflater().inflate(
				R.layout.ui_ydt_main_exkey_popview, null);
		final EditText edtKey = ((EditText) v.findViewById(R.id.edtKey));
		edtKey.setText(exKey);
		v.findViewById(R.id.btnCargo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showGirdSelDialog("货物", 3, LBMP.SSCARGO, v,
								new YxdAlertDialog.OnGridItemClickListener() {
									@Override
									public void onItemClick(
											YxdAlertDialog.GridListDialog sender,
											View v, int position, long id) {
										String s = sender.getItem(position);
										if (edtKey.getText().length() == 0) {
											edtKey.setText(s);
										} else {
											edtKey.setText(edtKey.getText()
													.append(",").append(s));
										}
										if (edtKey != null
												&& edtKey.getText().length() > 0) {
											edtKey.setSelection(edtKey
													.getText().length());
										}
									}
								});
					}
				});
		v.findViewById(R.id.btnNumUnit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showGirdSelDialog("单位",
								4,
								new String[] { "吨", "方", "件", "个", "米", "元", "车",
										"台", "部", "张", "箱", "根", "公里", "公斤" }, v,
								new YxdAlertDialog.OnGridItemClickListener() {
									@Override
									public void onItemClick(
											YxdAlertDialog.GridListDialog sender,
											View v, int position, long id) {
										String s = sender.getItem(position);
										edtKey.getText().append(s);
										if (edtKey != null
												&& edtKey.getText().length() > 0) {
											edtKey.setSelection(edtKey
													.getText().length());
										}
									}
								});
					}
				});
		v.findViewById(R.id.btnDY).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						YxdAlertDialog.showSelDialog(ui_YDT_Main.this, "常用短语",
								getResources()
										.getStringArray(R.array.p_str_common),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										YxdAlertDialog dlg = (YxdAlertDialog) dialog;
										String s = dlg.getItems()[which]
												.toString();
										if (edtKey.getText().length() == 0) {
											edtKey.setText(s);
										} else {
											edtKey.setText(edtKey.getText()
													.append(",").append(s));
										}
										if (edtKey != null
												&& edtKey.getText().length() > 0) {
											edtKey.setSelection(edtKey
													.getText().length());
										}
									}
								});
					}
				});

		new YxdAlertDialog.Builder(this).setTitle("附加关键字").setView(v)
				.setNegativeButton("取消", null)
				.setNeutralButton("清空", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both clear and confirm drop the quick-search terms and force a full
						// reload, so only the new exKey applies.
						exKey = null;
						lastSearsh = null;
						JZTos = null;
						isReInitList = true;
						list.startRefresh();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exKey = edtKey.getText().toString();
						lastSearsh = null;
						JZTos = null;
						isReInitList = true;
						list.startRefresh();
					}
				}).show();
	}

	private void doChangeCity() {

		// Toggles the classic city selector and records that help entry 1 no longer needs to be
		// shown.
		if (selCity.getVisibility() == View.VISIBLE) {
			selCity.hide();
		} else {
			selCity.setCity(from);
			selCity.chk_province.setChecked(true);
			selCity.show();
			if (!PtConfig.Config.helpState[1]) {
				PtConfig.Config.helpState[1] = true;
				PtConfig.Config.SaveToFile(null);
			}
		}
	}

	private void setSelectionLast(EditText v) {
		if (v != null && v.length() > 0) {
			// Any selection failure is ignored.
			try {
				v.setSelection(v.length());
			} catch (Exception e) {
			}
		}
	}

	private boolean invQuickSearshKey(String v) {
		// Returns true when the key is empty, after clearing the box and showing a hint; callers
		// stop the search on true.
		if (v == null || v.length() == 0) {
			edtSearsh.setText(null);
			showHint("请输入要搜索的关键字, 多个关键字以“,”号隔开");
			return true;
		}
		return false;
	}

	private void doQuickSearsh() {
		// In clear mode, the terms are dropped and the list reloads without them.
		if (btnSearsh.getText().toString().equals(RSTR_CLEAR)) {
			edtSearsh.setText(null);
			btnSearsh.setText(RSTR_SEARSH);
			lastSearsh = null;
			JZTos = null;
			isReInitList = true;
			list.startRefresh();
		} else {
			// Spaces and the full-width comma, full stop and enumeration comma all become ASCII
			// commas.
			String v = edtSearsh.getText().toString().replaceAll(" ", ",")
					.replaceAll("，", ",").replaceAll("。", ",")
					.replaceAll("、", ",");
			if (invQuickSearshKey(v)) {
				return;
			}
			if (isJZ) {
				// JZ input splits at the first '|', otherwise '/', otherwise ':': destinations
				// before it and keywords after. A separator at position 0 does not split.
				int i = v.indexOf("|");
				if (i < 0)
					i = v.indexOf("/");
				if (i < 0)
					i = v.indexOf(":");
				String _keys, _tos;
				if (i > 0) {
					_tos = v.substring(0, i);
					_keys = v.substring(i + 1);
				} else {
					_keys = v;
					_tos = null;
				}
				// For example "A,B|steel" gives _tos "A,B" and _keys "steel", v becomes
				// "A,B,steel", JZTos "A B" and lastSearsh "steel".
				v = "";
				if (!TextUtils.isEmpty(_tos)) {
					_tos = MCommon.makeStr(
							MCommon.removeDuplicate(_tos.split(",")), ",");
					v = _tos;
				}
				if (!TextUtils.isEmpty(_keys)) {
					_keys = MCommon.makeStr(
							MCommon.removeDuplicate(_keys.split(",")), ",");
					if (v.length() > 0) {

						v += "," + _keys;
					} else {
						v = _keys;
					}
				}
				if (invQuickSearshKey(v)) {
					return;
				}
				if (_keys != null && _keys.length() > 0) {
					lastSearsh = _keys.replace("|", "").replaceAll("/", "")
							.replaceAll(":", "").replace(',', ' ');
				} else {
					lastSearsh = null;
				}
				if (_tos != null && _tos.length() > 0) {
					JZTos = _tos.replace("|", "").replaceAll("/", "")
							.replaceAll(":", "").replace(',', ' ');
				} else {
					JZTos = null;
				}
			} else {
				// Outside JZ, '/' and ':' also act as commas; for example "a b/a" becomes "a,b,a"
				// before it is passed through removeDuplicate and rejoined.
				v = v.replaceAll("/", ",").replaceAll(":", ",");
				v = MCommon.makeStr(
						MCommon.removeDuplicate(v.split(",")), ",");
				if (invQuickSearshKey(v)) {
					return;
				}
				JZTos = null;
				lastSearsh = v.replace(',', ' ');
			}
			// The normalised text is written back, and isQucikSearsh makes the callback colour it
			// once results arrive.
			edtSearsh.setText(v);
			setSelectionLast(edtSearsh);
			hideInputMethod();
			isQucikSearsh = true;
			isReInitList = true;
			list.startRefresh();

		}
	}

	private void hideInputMethod() {
		InputMethodManager i = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		i.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showInputMethod() {
		if (this != null && edtSearsh != null) {
			// The 150 ms delay lets the dismissed dialog finish closing before the keyboard is
			// requested.
			YxdExecBase.delayedExec(this, 150, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (edtSearsh != null && ui_YDT_Main.this != null) {
						InputMethodManager i = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						i.showSoftInput(edtSearsh, 0);
					}
				}
			});

		}
	}

	private void doRefresh(boolean isReLoad) {
		if (Data == null || this == null)
			return;
		// Only concise mode builds a key: '*' marks destination names and '+' marks length and
		// type. Classic mode sends an empty key, and a filled list asks for a continuation.
		if (isReLoad || Data.size() == 0 || Data.count == 0) {
			String key = "";
			if (isNewSearsh) {
				if (!isJZ && tvTo.getText().length() > 0) {
					key = "*" + tvTo.getText().toString().trim();
					if (isContainChildCity) {
						List<CityData.CityDataItem> list = YDTCity.getChild(to);
						// 如果没有领取到子城市, 并且为城市区。
						if (list == null || list.size() == 0) {
							int cid = CityManage.getCityCode(tvTo.getText()
									.toString());
							CityData.CityDataItem citem = CityManage.getItem(cid);
							if (citem != null && citem.parent > 0
									&& citem.isCity()) {
								list = CityManage.getChild(cid, 1); // 添加区
							}
						}
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								key += " *" + list.get(i).name;
							}
						}
					}
				}
				// The length option 其他 adds nothing, and the metre suffix is stripped: destination
				// X with children Y and Z, length 9.6米 and type T give "*X *Y *Z +9.6 +T".
				if (tvLength.getText().length() > 0
						&& !tvLength.getText().toString().equals("其他")) {
					if (!TextUtils.isEmpty(key)) {
						key += " ";
					}
					String v = "+" + tvLength.getText().toString().trim();
					key += v.replaceAll("米", "");
				}
				if (tvType.getText().length() > 0) {
					if (!TextUtils.isEmpty(key)) {
						key += " ";
					}
					key += "+" + tvType.getText().toString();
				}
				if (!TextUtils.isEmpty(exKey)) {
					String s = exKey.replaceAll(",", " ").trim();
					if (!TextUtils.isEmpty(key)) {
						key += " ";
					}
					key += s;
				}
			}
			doRefresh(true, key);
		} else {
			doRefresh(false, null);
		}
	}

	private void doRefresh(boolean isReLoad, String Key) {
		if (Data == null || this == null)
			return;
		// With no departure, the list is emptied after 100 ms through postNotify instead of
		// sending a request.
		if (from == 0) {
			tvHint.setVisibility(View.VISIBLE);
			YxdExecBase.delayedExec(this, 100, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (ui_YDT_Main.this != null) {
						MsgEventHandler.postNotify(ui_YDT_Main.this, null,
								null, new INotifyEvent() {
									@Override
									public void exec(Object sender) {
										if (list != null) {
											list.setPullLoadEnable(false);
											list.stopRefresh();
											list.stopLoadMore();
										}
										Data.clear();
										if (listAdapter != null)
											listAdapter.notifyDataSetChanged();
									}
								});
					}
				}
			});

			return;
		} else {
			tvHint.setVisibility(View.GONE);
		}

		int cat = getCat();
		// Handles both full and continuation results: loads rows, sets load-more, shows errors or
		// the no-match hint, and restores the search box after a quick search.
		INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					MpcTaskBase.MpcExecObj obj = (MpcTaskBase.MpcExecObj) sender;
					if (obj.isOK()) {
						// Load-more is enabled only when rows arrived and Data reports more.
						if (Data.loadFromJson(obj.result, false) > 0
								&& list != null) {
							list.setPullLoadEnable(Data.isMore());
						} else {
							if (list != null) {
								list.setPullLoadEnable(false);
							}
						}
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
						doAutoRefresh();
					} else {
						if (list != null) {
							list.setPullLoadEnable(false);
						}
						// A failed request drops the session, so it cannot be reused by the next
						// continuation.
						Data.session = null;
						String msg = obj.getErrorMsg();
						if (!TextUtils.isEmpty(msg)) {
							showHint(msg);
						}
					}
					if (tvCount != null) {
						// The loaded/estimated count is shown only in classic mode.
						if (!isNewSearsh) {
							tvCount.setText(String.format("已加载%d条(~%d)",
									Data.size(), Data.getCount()));
						} else {
							tvCount.setText(null);
						}
					}
					if (Data.getCount() < 1) {
						// 没有匹配
						tvHint.setText("没有匹配的信息。");
						tvHint.setVisibility(View.VISIBLE);
					} else {
						tvHint.setVisibility(View.GONE);
					}
					if (isQucikSearsh) {
						boolean existTos = true;
						boolean existKeys = true;
						isQucikSearsh = false;
						// The destinations are shown in blue and the keywords in green, separated
						// by '|', the same syntax doQuickSearsh parses.
						if (TextUtils.isEmpty(JZTos)) {
							existTos = false;
						}
						if (TextUtils.isEmpty(lastSearsh)) {
							existKeys = false;
						}
						if (!existTos && !existKeys) {
							btnSearsh.setText(RSTR_SEARSH);
							btnSearsh.setVisibility(View.GONE);
						} else {
							String _tos = null, _keys = null;
							if (existTos) {
								_tos = JZTos.replaceAll(" ", ",");
							}
							if (existKeys) {
								_keys = lastSearsh.replaceAll(" ", ",");
							}
							CharSequence v;
							if (existTos && existKeys) {
								v = Html.fromHtml("<font color='#33ccff'>"
										+ _tos
										+ "</font>|<font color='#00cc00'>"
										+ _keys + "</font>");
							} else if (existTos) {
								v = Html.fromHtml("<font color='#33ccff'>"
										+ _tos + "</font>");
							} else {
								v = Html.fromHtml("<font color='#00cc00'>"
										+ _keys + "</font>");
							}
							edtSearsh.setText(v);
							setSelectionLast(edtSearsh);
							btnSearsh.setText(RSTR_CLEAR);
							btnSearsh.setVisibility(View.VISIBLE);
						}
					}
				}
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
				if (list != null)
					list.postDelayed(new Runnable() {
						@Override
						public void run() {
							list.stopRefresh();
							list.stopLoadMore();
						}
					}, 100);
			}
		};

		// A full request clears Data and its session first; the destination text comes from JZTos
		// in single mode and from tvTo otherwise.
		if (isReLoad || Data.size() == 0 || Data.count == 0) {
			Data.clear();
			Data.session = null;
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
			String tmpTos = null;
			if (flags == 1) {// 单次
				if (!TextUtils.isEmpty(JZTos)) {
					tmpTos = (JZTos.replace(',', ' '));
				}
			} else {
				tmpTos = tvTo.getText().toString();
			}
			String tmpKey = "";
			// Destinations lead the key only in concise mode; classic searches send just the
			// passed key.
			if (!TextUtils.isEmpty(tmpTos) && isNewSearsh) {
				tmpKey = tmpTos;
			}
			if (!TextUtils.isEmpty(Key)) {
				if (TextUtils.isEmpty(tmpKey)) {
					tmpKey = Key;
				} else {
					tmpKey += " " + Key;
				}
			}
			if (!TextUtils.isEmpty(tmpKey)) {
				// Leading '+' or '*' is stripped and empty pieces are skipped, which leaves null
				// slots at the end: "*X  +9.6" splits into "*X", "", "+9.6" and gives ["X", "9.6",
				// null].
				String[] ss = tmpKey.split(" ");
				if (ss.length == 0) {
					sKeys = null;
				} else {
					sKeys = new String[ss.length];
					for (int i = 0, j = 0; i < ss.length; i++) {
						String vkey = ss[i];
						if (vkey == null || vkey.length() <= 0) {
							continue;
						}
						char c = vkey.charAt(0);
						if (c == '+' || c == '*') {
							sKeys[j] = vkey.substring(1);
						} else {
							sKeys[j] = vkey;
						}
						j++;
					}
				}
			} else {
				sKeys = null;
			}
			// Classic mode, and single searches with mode 0, use MsgSearsh with the plain key;
			// everything else uses MsgRadSearch with destination ids.
			if ((flags == 1 && mode == 0) || (flags == 0 && !isNewSearsh)) {
				MpcTask.MsgSearsh(this, cat, from, tmpKey, callback);
			} else {
				int[] toIds;
				if (flags == 1) {
					if (!TextUtils.isEmpty(JZTos)) {
						String[] tos = tmpTos.split(" ");
						toIds = new int[tos.length];
						// Each name is resolved as a city, then a province, then a county; empty
						// names leave 0 in their slot.
						for (int i = 0, max = tos.length; i < max; i++) {
							if (!TextUtils.isEmpty(tos[i])) {
								int city = CityManage.getCityCode(tos[i]);
								if (city <= 0) {
									city = CityManage.getProvinceCode(tos[i]);
								}
								if (city <= 0) {
									city = CityManage.getCountysCode(tos[i]);
								}
								toIds[i] = city;
							}
						}
					} else {
						toIds = new int[] {};
					}
				} else {
					if (to != 0) {
						toIds = new int[] { to };
					} else {
						toIds = new int[] {};
					}
				}
				if (flags == 1) {
					MpcTask.MsgRadSearch(this, cat, from, 0, toIds, JZTos, Key,
							1, isJZ ? 1 : 0, false, callback);
				} else {
					MpcTask.MsgRadSearch(this, cat, from, 0, toIds,
							tvTo.getText().toString(), Key, 1, 1, true,
							callback);
				}
			}
		} else {
			// The continuation call is chosen by mode: 0 uses MsgSearshMore and any other value
			// uses MsgRadSearchMore, with the session of the first page.
			if (mode == 0) {
				MpcTask.MsgSearshMore(Data.session, callback);
			} else {
				MpcTask.MsgRadSearchMore(Data.session, callback);
			}
		}
	}

	@Override
	protected boolean isNotAll() {
		// Returns false only for a JZ search that has destinations while isFilteMix is set.
		return !isJZ || TextUtils.isEmpty(JZTos) || !isFilteMix;
	}

	@Override
	protected void doAutoRefreshed(MpcTaskBase.MpcExecObj execObj, int newCount) {
		if (list != null) {
			// When the auto refresh brought new rows, load-more is updated and, if enabled, the
			// sound plays; the count label is refreshed whenever the list exists.
			if (newCount > 0) {
				list.setPullLoadEnable(Data.isMore());
				if (PtConfig.Config.ydt_MainMute) {
					PlayNotify();
				}
			}
			updateMsgCount();
		}
	}

	protected YxdAudio audio = null;
	/**
	 * Time of the last notification sound, so sounds closer than 500 ms collapse: two refreshes
	 * 300 ms apart play once.
	 */
	private long lastPlayNotify = 0L;

	private void InitAudio() {
		try {
			// Registers the asset sound as id 0; a failure is only printed, and PlayNotify checks
			// audio for null.
			audio = new YxdAudio(this);
			audio.addSound(0, getResources().getAssets()
					.openFd("sound/newydtmsg.mp3"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void PlayNotify() {
		if ((System.currentTimeMillis() - lastPlayNotify) >= 500) {
			if (audio != null) {
				audio.playSound(0, 0);
			}
			lastPlayNotify = System.currentTimeMillis();
		}
	}

	private void doChangeLine(boolean isok) {
		// Classic mode takes the city only on confirm. Concise mode updates whichever checkbox is
		// open on every change and unchecks it on confirm, which hides the selector through the
		// checkbox listener.
		if (!isNewSearsh) {
			if (isok) {
				isChangeCity = true;
				from = selCity.getCityCode();
				setCurCityText(from);
			}
		} else {
			isChangeCity = true;
			if (tvFrom.isChecked()) {
				from = selCity.getCityCode();
				tvFrom.setText(selCity.getText());
				if (isok) {
					tvFrom.setChecked(false);
				}
			} else {
				to = selCity.getCityCode();
				tvTo.setText(selCity.getText());
				isContainChildCity = selCity.isContainChild();
				if (isok) {
					tvTo.setChecked(false);
				}
			}
		}
	}

	private void doLength(final TextView view) {
		String[] data = new String[LBMP.CARLENGTH.length + 1];
		// A no-limit entry is put at position 0, so every LBMP length shifts up by one and picking
		// position 0 clears the filter.
		data[0] = "不限";
		System.arraycopy(LBMP.CARLENGTH, 0, data, 1, LBMP.CARLENGTH.length);
		showGirdSelDialog("车长", MCommon.getScreenWidthAsDp(this) / 90, data,
				view, new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender,
							View v, int position, long id) {
						if (position == 0)
							view.setText(null);
						else
							view.setText(sender.getItem(position));
						// Any new length or type drops the quick-search terms and forces a full
						// reload.
						lastSearsh = null;
						JZTos = null;
						isReInitList = true;
						list.startRefresh();
					}
				});
	}

	private void appSearshText(String v) {
		if (v == null || v.length() == 0) {
			return;
		}
		if (edtSearsh.length() == 0) {
			edtSearsh.setText(v);
		} else {
			// Once the box holds more than 120 characters nothing more is appended; otherwise the
			// value is joined with a comma.
			if (edtSearsh.length() > 120) {
				showHint("已超过长度限制");
				return;
			}
			edtSearsh.setText(edtSearsh.getText().toString() + "," + v);
		}
		setSelectionLast(edtSearsh);
	}

	private void doType(final TextView view) {
		showGirdSelDialog("车型", MCommon.getScreenWidthAsDp(this) / 120,
				LBMP.GCTYPE, null, new YxdAlertDialog.OnGridItemClickListener() {
					@Override
					public void onItemClick(YxdAlertDialog.GridListDialog sender,
							View v, int position, long id) {
						// Position 0 clears the type filter; any other position uses the grid text
						// as is.
						if (position == 0)
							view.setText(null);
						else
							view.setText(sender.getItem(position));
						lastSearsh = null;
						JZTos = null;
						isReInitList = true;
						list.startRefresh();
					}
				});
	}

	@Override
	protected void doSetItemContent(TextView v, MpcTask.MpcMsgItem item, int cKey) {
		// Without highlight terms the content is shown plain.
		if (sKeys == null || sKeys.length == 0) {
			v.setText((item.content));
			return;
		}
		SpannableString ss = new SpannableString(item.content);

		for (String key : sKeys) {
			if (key == null || "".equals(key)) {
				continue;
			}
			// The search resumes after each match, so matches never overlap: "aa" in "aaaa" is
			// coloured at 0 and 2. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
			int p = item.content.indexOf(key);
			while (p >= 0) {
				ForegroundColorSpan span = new ForegroundColorSpan(cKey);
				ss.setSpan(span, p, p + key.length(), 33);
				p = item.content.indexOf(key, p + key.length());
			}
		}
		// In classic mode the JZ destinations are highlighted too, with JZTos split on spaces or commas.
		if (!isNewSearsh && !TextUtils.isEmpty(JZTos)) {
			String[] toArray = JZTos.split("[ ,]");
			String to;
			if (toArray != null && toArray.length > 0) {
				for (int j = 0; j < toArray.length; j++) {
					to = toArray[j];
					if (TextUtils.isEmpty(to)) {
						continue;
					}
					int p = item.content.indexOf(to);
					while (p >= 0) {
						ForegroundColorSpan span = new ForegroundColorSpan(cKey);
						ss.setSpan(span, p, p + to.length(), 33);
						p = item.content.indexOf(to, p + to.length());
					}
				}
			}
		}
		v.setText(ss);
	}

	private void updateMsgCount() {
		// The count is shown in classic mode and cleared in concise mode, as in the search
		// callback.
		if (!isNewSearsh) {
			if (tvCount != null && Data != null) {
				tvCount.setText(String.format("已加载%d条(~%d)", Data.size(),
						Data.getCount()));
			}
		} else {
			if (tvCount != null) {
				tvCount.setText(null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateMsgCount();
	}

	private void showHelp() {
		ArrayList<YxdHelpView.DataItem> list = new ArrayList<YxdHelpView.DataItem>();
		// Only the classic city hint (help entry 1) exists, and it is shown until doChangeCity
		// marks it as seen.
		if (!isNewSearsh && !PtConfig.Config.helpState[1]) {
			list.add(new YxdHelpView.DataItem(tvcur, 2, 2, 2, 2, 0, 0,
					R.drawable.help_002));
		}
		if (list.size() > 0) {
			help = (new YxdHelpView(this)).addList(list).show();
		}
	}

	YxdHelpView help = null;

	@Override
	public void onBackPressed() {
		// Back hides any help first; an open selector is just closed, and otherwise the state is
		// saved before leaving.
		if (help != null) {
			help.hide();
		}
		if (selCity != null && selCity.getVisibility() == View.VISIBLE) {
			selCity.hide();
		} else {
			saveState(1);
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// A single search's results are not kept for the next entry.
		if (flags != 0 && Data != null) {
			Data.clear();
		}
		PtConfig.Config.isEmptyCar = false;
		CommonState.emptyChange = true;
		if (audio != null) {
			audio.dispose();
			audio = null;
		}
		super.onDestroy();
	}

	private ui_YDT_Searsh_Base.SearchHistory history = null;

	private void doHistory() {
		// History is loaded once and reused.
		if (history == null) {
			history = new ui_YDT_Searsh_Base.SearchHistory();
			history.Load(this);
		}
		if (history.Items.size() == 0) {
			showHint("还没有历史记录");
		} else {
			String[] items = history.GetStringArray();
			new YxdAlertDialog.Builder(this)
					.setTitle("历史")
					.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Picking an entry switches to classic mode, packs the entry
									// like launch extras, sets single-search flags with mode 1
									// when a destination exists, and runs doSingleSearch.
									isNewSearsh = false;
									changeMode();
									ui_YDT_Searsh_Base.SearchHistory.SearchHistoryItem Item = history.Items
											.get(arg1);
									Bundle bundle = new Bundle();
									bundle.putInt("mode", Item.iMode);
									bundle.putInt("site", Item.iSite);
									bundle.putBoolean("jz", Item.iJZ);
									bundle.putString("to", Item.sTo);
									bundle.putString("keys", Item.sKey);
									Intent intent = new Intent();
									intent.putExtras(bundle);
									flags = 1;
									mode = (Item.sTo == null) ? 0:1;
									doSingleSearch(intent);
								}
							}).setNegativeButton("取消", null)
					.setNeutralButton("管理", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							manageItems(history);
						}
					}).setItemSingleLine(false).show();
		}
	}

	private void manageItems(final ui_YDT_Searsh_Base.SearchHistory history){
		String[] items = history.GetStringArray();
		// Relies on the dialog writing the ticked states into checkedItems.
		final boolean[] checkedItems = new boolean[items.length];
		new YxdAlertDialog.Builder(this).setTitle("历史").setMultiChoiceItems(items, checkedItems, null)
				.setNegativeButton("取消", null).setNeutralButton("删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						int j=0;
						// Removal runs from the highest index down, so earlier removals do not
						// shift indexes still to be visited; history is saved only when something
						// was removed.
						for(int i=checkedItems.length-1;i>-1;i--){
							if(checkedItems[i]){
								history.Items.remove(i);
								j++;
							}
						}
						if(j>0){
							history.Save(ui_YDT_Main.this);
						}
						
					}
				}).setItemSingleLine(false).show();
	}

}
