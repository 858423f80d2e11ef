/*
 * Shows the result list held by the native FmpClientC client and drives searches, paging, posting
 * and display settings around it. onCreate wires the list header, a sticky copy of it, toggles and
 * the adapter. It then either replays login through ResumeTask when the "suspend" flag is set, or
 * loads a starting site. Child screens report back through onActivityResult by request code (0
 * search, 1 publish, 2 second search screen), which starts the matching background task. keywords
 * holds the split search terms and siteId the shown site. refreshCounter is an auto-refresh count:
 * showResultInfo starts it at 0, tickAutoRefresh advances it, and reaching 10 or an error stops it
 * at -1.
 */
package gxt.ydt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyderia.cet.FmpClientC;

import phb.cet.ui_Main;
import phb.data.AppSettings;
import phb.data.CityData;

import nortador.common.SiteUtil;
import nortador.frame.util.DrawableUtil;
import nortador.frame.util.NetUtil;
import nortador.media.SoundPlayer;
import nortador.ui.YxdListView;

public final class MainActivity extends CustomActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener
{
	YxdListView listView;
	TextView countText;
	TextView siteText;
	private ImageView themeIcon;
	private ImageView soundIcon;
	View headerView;
	private Button selfInfoButton;
	ResultAdapter adapter;
	private ResultMerger merger;
	
	private final int modeMessages = 1;
	/**
	 * Search terms split from CRLF text by setKeywords; null means no terms. loadSite clears them,
	 * and self info swaps them out while it is shown.
	 */
	String[] keywords = null;
	private final int pageSize = 5;
	private final int pageLimit = 10;
	/**
	 * -1 disables auto refresh. From 0, each tickAutoRefresh call adds one until 10.
	 */
	int refreshCounter = -1;
	private final int modeNone = 0;
	private final int modeSearch = 1;
	private final int modeMore = 2;

	/**
	 * 0 means no site chosen: showResultInfo shows a resource label for it, and openSearch and the
	 * search button send the user's own site instead. 1 is the "my info" view.
	 */
	int siteId = modeNone;
	/**
	 * Text sizes lie in 12..18 and title sizes in 12..30. applySettings maps a 1..100 percent
	 * linearly into these ranges.
	 */
	private final float minTextSize = 12.0f;
	private final float maxTextSize = 18.0f;
	private final float minTitleSize = 12.0f;
	private final float maxTitleSize = 30.0f;
	float textSize = 14.0f;
	float titleTextSize = 18.0f;
	boolean soundOn = false;
	/**
	 * City name preselected in the city dialog; it is reset from settings when leaving self info.
	 */
	String savedSite = AppSettings.instance.city;
	/**
	 * tickAutoRefresh starts no page load while this is true.
	 */
	public boolean loading = false;
	private boolean selfInfoShown = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Copy of keywords kept while the self-info view replaces the search.
	 */
	private String[] savedKeywords = null;
	/**
	 * Last site loaded other than site 1, used to return from self info; 0 means none yet.
	 */
	private int lastSiteId = 0;
	protected SoundPlayer soundPlayer = null;
	/**
	 * 0 or 1, cycled by the theme button and saved to AppSettings.
	 */
	int themeMode = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		themeMode = AppSettings.instance.themeMode;

		listView = (YxdListView) findViewById(R.id.listview);
		// Pull refresh and load-more stay off until showResultInfo has a result set to page
		// through.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setOnScrollListener(new ScrollListener(this));

		// 添加头
		LayoutInflater inflater = getLayoutInflater();
		// The inflater or the header may be null. The header's buttons and its count and site
		// texts are wired only when it inflates.
		View itemHead = null;
		if (inflater != null)
		{
			itemHead = inflater.inflate(R.layout.result_header, null);
		}
		if (itemHead != null)
		{
			listView.addHeaderView(itemHead);
			
			selfInfoButton = (Button) itemHead.findViewById(R.id.selfinfo);
			selfInfoButton.setOnClickListener(this);
			itemHead.findViewById(R.id.searchmore).setOnClickListener(this);
			itemHead.findViewById(R.id.search).setOnClickListener(this);
			itemHead.findViewById(R.id.issueinfo).setOnClickListener(this);
			countText = (TextView) itemHead.findViewById(R.id.count);
			// Placeholder until showResultInfo writes the counts.
			countText.setText("#");
			siteText = (TextView) itemHead.findViewById(R.id.sitename);
			siteText.setOnClickListener(this);
			
			// 吸顶
			headerView = findViewById(R.id.resultHeader);
			// The sticky header is a separate copy of the header bar and starts hidden. Its top
			// tag and site name use this activity's click handling.
			if (headerView != null)
			{
				View topView = headerView.findViewById(R.id.toptag);
				topView.setOnClickListener(this);
				headerView.setVisibility(View.GONE);
				headerView.findViewById(R.id.sitename).setOnClickListener(this);
			}
		}
		
		ToggleButton listToggleButton = (ToggleButton)findViewById(R.id.menubutton);
		listToggleButton.setOnCheckedChangeListener(new ListToggleListener(this));
		
		ToggleButton fullscreenToggleButton = (ToggleButton)findViewById(R.id.fullscreenbutton);
		fullscreenToggleButton.setOnCheckedChangeListener(new FullscreenToggleListener(this));

		// 切换风格
		themeIcon = (ImageView)findViewById(R.id.theme);
		themeIcon.setOnClickListener(this);

		// 开启或关闭声音
		soundIcon = (ImageView)findViewById(R.id.sound);
		soundIcon.setOnClickListener(this);

		adapter = new ResultAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnLoadListener(new LoadMoreListener(this));

		// Keeps the screen on while this window is shown.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
		        LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		merger = new ResultMerger(this);
		// Initialized before any result can arrive, since onActivityResult case 1 merges publish
		// results through it.
		merger.init();
		
		// 初始化时，处理存储在本地的状态
		if (getSharedPreferences("suspend", MODE_PRIVATE).getBoolean("exists",
				false))
		{
			// The "suspend" flag is true only when onSaveInstanceState ran without a later
			// onResume. In that case the recreated activity reconfigures the native client with
			// the stored server and replays the login in ResumeTask instead of loading a site
			// directly.
			FmpClientC.FmpcSetSvr(AppSettings.instance.server);
			FmpClientC.FmpcInit(this, "");
			new ResumeTask(this).execute(AppSettings.instance.userName, AppSettings.instance.password);
		}
		else
		{
			// An empty saved city falls back to the user's site from the native client; otherwise
			// SiteUtil maps the city name to an id.
			loadSite(TextUtils.isEmpty(AppSettings.instance.city) ? FmpClientC.FmpcUserSite()
					: SiteUtil.nameToSiteId(AppSettings.instance.city));
		}
		
		// 加载提示音
		try
		{
			soundPlayer = new SoundPlayer(this);
			soundPlayer.load(0, getResources().getAssets().openFd("sound/newydtmsg.mp3"));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		// Applies the stored text size and sound, then the theme. The icon update passes false so
		// no hint appears at startup.
		applySettings(AppSettings.instance.textSizePercent, AppSettings.instance.soundOn);
		
		applyTheme();

		updateSoundIcon(false);
	}
	
	@Override
	public final int getContentView()
	{
		return R.layout.main_frame;
	}
	
	@Override
	public final void onBackPressed()
	{
		// When hosted inside a parent activity, back presses go to the parent so it handles
		// navigation.
		if (getParent() != null)
		{
			getParent().onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Same delegation as onBackPressed, returning the parent's answer.
		if (getParent() != null)
		{
			return getParent().onKeyDown(keyCode, event);
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    protected final void onPause()
	{
		super.onPause();
		// Releases the wake lock taken in onResume and clears the field, since each onResume
		// acquires a new one.
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
    protected final void onResume()
	{
		super.onResume();

		// Clearing the flag here means only a saved-but-not-resumed state triggers the resume path
		// in onCreate.
		SharedPreferences.Editor sharedata = getSharedPreferences("suspend", MODE_PRIVATE).edit();
		sharedata.putBoolean("exists", false);
		sharedata.commit();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-bright wake lock held from resume to pause. ON_AFTER_RELEASE keeps the screen lit
		// a little after release.
		wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		wakeLock.acquire();
	}
	
	@Override
    protected final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		SharedPreferences.Editor sharedata = getSharedPreferences("suspend", MODE_PRIVATE).edit();
		// Marks that state was saved; onResume clears it again.
		sharedata.putBoolean("exists", true);
		sharedata.commit();
	}
	
	@Override
    public final void onDestroy()
	{
		super.onDestroy();
	}
	
	private void loadSite(int site)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("mode", modeSearch);
		bundle.putInt("site", site);
		keywords = null;
		if (site != 1) // 站点1为我的信息，不记录
		{
			lastSiteId = site;
		}
		new SearchTask(this).execute(bundle);
	}
	
	/**
	 * 显示结果数量并刷新列表，同时开始自动刷新计数
	 */
	static void showResultInfo(MainActivity activity)
	{
		// Resetting to 0 starts the auto-refresh count.
		activity.refreshCounter = 0;
		int count = FmpClientC.FmpcResultCount();
		int visualCount = FmpClientC.FmpcResultVisualCount();
		// Site label: 0 uses a string resource, 1 the self-info label, and any other id its native
		// site name. The ∨ marks the label as a picker.
		if (activity.siteId == 0)
		{
			activity.siteText.setText(activity.getString(2131165212) + " ∨");
		}
		else if (activity.siteId == 1)
		{
			activity.siteText.setText("我的信息 ∨");
		}
		else
		{
			activity.siteText.setText(FmpClientC.MsgSiteIdToName(activity.siteId) + " ∨");
		}
		// For example, count 120 and visualCount 50 show 共120条, 已加载50条 and enable load-more
		// because 120 > 50. Once all are loaded, load-more is disabled.
		activity.countText.setText("共" + Integer.toString(count) + "条, 已加载"
				+ Integer.toString(visualCount) + "条");
		activity.listView.setPullRefreshEnable(true);
		activity.listView.setPullLoadEnable(count > visualCount);
		if (activity.adapter != null)
		{
			activity.adapter.notifyDataSetChanged();
		}
	}
	
	static void showSearchError(MainActivity activity, int err)
	{
		// An error stops auto refresh and both pull gestures. The try keeps a failure while
		// showing the message from escaping.
		activity.refreshCounter = -1;
		try
		{
			activity.listView.setPullRefreshEnable(false);
			activity.listView.setPullLoadEnable(false);
			activity.DispMsg(FmpClientC.ErrMsg(err));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
	static void saveSearchSettings(MainActivity activity, int mode, int site, int cat,
			boolean matchFrom, String orKeys, String andKeys)
	{
		// Uses the same keys as the result bundle from CustomSearch.finishWithResult, stored in
		// the search2 preferences.
		SharedPreferences.Editor editor = activity.getSharedPreferences("search2", MODE_PRIVATE).edit();
		editor.putInt("mode", mode);
		editor.putInt("site", site);
		editor.putInt("cat", cat);
		editor.putBoolean("matchfrom", matchFrom);
		editor.putString("orkeys", orKeys);
		editor.putString("andkeys", andKeys);
		editor.commit();
	}
	
	static void applyKeywords(MainActivity activity, String orKeys, String andKeys)
	{
		activity.setKeywords(orKeys, andKeys);
	}
	
	static void setFullScreen(MainActivity activity, boolean fullScreen)
	{
		if (fullScreen)
		{
			// Hides or shows a bar of this activity by raw view id. Entering fullscreen also shows
			// a hint on how to leave it.
			activity.findViewById(2131427643).setVisibility(View.GONE);
			activity.showHint("进入全屏模式，再次点击退出全屏模式");
		}
		else
		{
			activity.findViewById(2131427643).setVisibility(View.VISIBLE);
		}
		// 嵌在主界面中时，同时隐藏或显示主界面的栏
		if (activity.getParent() != null && activity.getParent().getClass() == ui_Main.class)
		{
			// Exact class check: only a ui_Main parent, not a subclass, has its two bars hidden or
			// shown too.
			ui_Main parent = (ui_Main) activity.getParent();
			if (fullScreen)
			{
				parent.findViewById(2131427407).setVisibility(View.GONE);
				parent.findViewById(2131427572).setVisibility(View.GONE);
			}
			else
			{
				parent.findViewById(2131427407).setVisibility(View.VISIBLE);
				parent.findViewById(2131427572).setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setKeywords(String orKeys, String andKeys)
	{
		// Terms are merged into one CRLF list: or "a" with and "b\r\nc" gives [a, b, c]. If only
		// one side is given, that side is used. If both are empty or null, keywords becomes null.
		if (!TextUtils.isEmpty(orKeys) && !TextUtils.isEmpty(andKeys))
		{
			andKeys = orKeys + "\r\n" + andKeys;
		}
		else if (TextUtils.isEmpty(orKeys))
		{
			if (TextUtils.isEmpty(andKeys))
			{
				keywords = null;
				return;
			}
		}
		else
		{
			andKeys = orKeys;
		}
		keywords = andKeys.split("\r\n");
	}
	
	/**
	 * isNew: 是否显示提示
	 */
	private void updateSoundIcon(boolean isNew)
	{
		// isNew is true only from the sound button, so the hint shows on user toggles and not at
		// startup or on settings changes.
		if (soundIcon == null)
		{
			return;
		}
		if (soundOn)
		{
			soundIcon.setImageDrawable(getResources().getDrawable(
		            R.drawable.btn_menu_open_sound_selector));
			if (isNew)
			{
				showHint("已开启新信息声音提示");
			}
		}
		else
		{
			soundIcon.setImageDrawable(getResources().getDrawable(
		            R.drawable.btn_menu_close_sound_selector));
			if (isNew)
			{
				showHint("已关闭新信息声音提示");
			}
		}
	}
	
	static void stopAutoRefresh(MainActivity activity)
	{
		activity.refreshCounter = -1;
	}
	
	/**
	 * 打开搜索
	 */
	private void openSearch()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// siteId 0 means no site yet, so the user's own site is sent.
		bundle.putInt("site", siteId == modeNone ? FmpClientC.FmpcUserSite()
				: siteId);
		intent.putExtras(bundle);
		// searchStyle 0 opens the single search with request code 0. Any other style opens the
		// second variant with code 2, which onActivityResult handles separately.
		if (AppSettings.instance.searchStyle == 0)
		{
			intent.setClass(this, SingleSearchActivity.class);
			startActivityForResult(intent, 0);
		}
		else
		{
			intent.setClass(this, SingleSearchActivity2.class);
			startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * 应用风格
	 */
	private void applyTheme()
	{
		// Theme 1 uses fixed dark colors; 0 and any other value use resource colors. Both the
		// in-list header and the sticky copy are recolored so they match.
		int drawableId;
		switch (themeMode)
		{
		case 1:
			countText.setTextColor(0xffffffff);
			((TextView)headerView.findViewById(R.id.count)).setTextColor(0xffffffff);
			findViewById(R.id.SearchTip).setBackgroundColor(0xff444444);
			headerView.findViewById(R.id.SearchTip).setBackgroundColor(0xff444444);
			findViewById(R.id.titlebar).setBackgroundColor(0xff000000);
			findViewById(R.id.header).setBackgroundColor(0xff444444);
			drawableId = R.drawable.btn_titlebar_theme1_selector;
			break;
			
		default:
			countText.setTextColor(getResources().getColor(R.color.site_name));
			((TextView)headerView.findViewById(R.id.count)).setTextColor(getResources().getColor(R.color.site_name));
			headerView.findViewById(R.id.SearchTip).setBackgroundColor(getResources().getColor(R.color.search_tip_bg));
			findViewById(R.id.SearchTip).setBackgroundColor(getResources().getColor(R.color.search_tip_bg));
			findViewById(R.id.titlebar).setBackgroundColor(getResources().getColor(R.color.bar_title));
			findViewById(R.id.header).setBackgroundColor(getResources().getColor(R.color.bar_title));
			drawableId = R.drawable.btn_titlebar_theme0_selector;
			break;
		}
		themeIcon.setImageDrawable(getResources().getDrawable(drawableId));
	}
	
	static void playNewMessageSound(MainActivity activity)
	{
		if (activity.soundPlayer != null)
		{
			activity.soundPlayer.play(0);
		}
	}
	
	/**
	 * 嵌在主界面中时返回主界面，否则返回自身
	 */
	static Context getDialogContext(MainActivity activity)
	{
		return activity.getParent() != null ? activity.getParent() : activity;
	}
	
	/**
	 * 场景：单击按钮“个人信息”
	 */
	public final void SelfInfo(View view)
	{
		// Toggles self info. Entering saves the current terms and runs a mode 4 search on site 1.
		// Leaving restores the terms and city, reloads lastSiteId when it is set and the device is
		// online, and swaps the button icon back.
		if (selfInfoShown)
		{
			if (savedKeywords != null)
			{
				keywords = savedKeywords.clone();
			}
			savedKeywords = null;
			
			savedSite = AppSettings.instance.city;
			if ((lastSiteId > 0) && NetUtil.isConnected(this))
			{
				loadSite(lastSiteId);
			}
			selfInfoShown = false;
			selfInfoButton.setCompoundDrawablesWithIntrinsicBounds(null,
					DrawableUtil.getDrawable((Context) this, R.drawable.selfinfo), null, null);
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt("mode", 4);
			bundle.putInt("site", 1);
			
			if (keywords != null)
			{
				savedKeywords = keywords.clone();
			}
			keywords = null;
			
			new SearchTask(this).execute(bundle);
			selfInfoShown = true;
			selfInfoButton.setCompoundDrawablesWithIntrinsicBounds(null,
					DrawableUtil.getDrawable((Context) this, R.drawable.selfinfo_press), null, null);
		}
	}
	
	/**
	 * 显示字体大小与声音设置对话框
	 */
	public final void showTextSizeDialog()
	{
		// Inverse of applySettings: textSize 14 gives (14-12)/(18-12)*100 = 33.
		int progress = (int) (((textSize - minTextSize) / (maxTextSize - minTextSize)) * 100);
		VolumeDialog dialog = new VolumeDialog(this, progress, soundOn,
				new ProgressListener(this));
		dialog.show();
	}
	
	/**
	 * 应用设置
	 */
	public final void applySettings(int percent, boolean soundOn)
	{
		// Percent is clamped to 1..100. For example, 50 gives textSize 12+6*0.5 = 15 and
		// titleTextSize 12+18*0.5 = 21, and 0 becomes 1, just above the minimum.
		if (percent <= 0)
		{
			percent = 1;
		}
		if (percent > 100)
		{
			percent = 100;
		}
		textSize = (maxTextSize - minTextSize) * percent / 100.0f + minTextSize;
		titleTextSize = percent * (maxTitleSize - minTitleSize) / 100.0f + minTitleSize;
		
		this.soundOn = soundOn;
		updateSoundIcon(false);

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	public final void startLoadTask(Bundle bundle)
	{
		// Offline, nothing is loaded and no hint is shown.
		if (NetUtil.isConnected(this))
		{
			new LoadTask(this).execute(bundle);
		}
	}
	
	/**
	 * requestCode 0 comes from the single and plain search screens, 1 from publishing, and 2 from
	 * the second search screen. Each case needs RESULT_OK and a network connection.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
		case 0: // search
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				// changetype 1 makes openSearch reopen a search screen, chosen by the current
				// searchStyle.
				if (bundle.getInt("changetype") == 1)
				{
					openSearch();
					break;
				}
				
				setKeywords(bundle.getString("orkeys"),
						bundle.getString("andkeys"));
				if (NetUtil.isConnected(this))
				{
					// The returned bundle itself, with mode, site, cat and keys, is the task's
					// input.
					new SearchTask(this).execute(bundle);
				}
				else
				{
					showHint(getString(R.string.err_no_network));
				}
			}
			break;
			
		case 1: // publish
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				// The published message is merged before the list reload.
				merger.merge(bundle);
				if (NetUtil.isConnected(this))
				{
					new LoadTask(this).execute(bundle);
				}
				else
				{
					showHint(getString(R.string.err_no_network));
				}
			}
			break;
			
		case 2: // advanced search
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				
				if (bundle.getInt("changetype") == 1)
				{
					openSearch();
					break;
				}
				
				String andkeys = bundle.getString("andkeys");
				// This screen returns a minute count under start, a location under end and a mode
				// under type. They are passed to the task beside the bundle.
				int minutes = bundle.getInt("start");
				String loc = bundle.getString("end");
				int mode = bundle.getInt("type");
				if (NetUtil.isConnected(this))
				{
					AdvancedSearchTask task = new AdvancedSearchTask(this);
					task.setParams(andkeys, minutes, loc, mode);
					task.execute(bundle);
				}
				else
				{
					showHint(getString(R.string.err_no_network));
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public final void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.selfinfo:
			SelfInfo(v);
			break;
			
		case R.id.theme:
			// Cycles 0, 1, 0; the adapter refresh redraws items with the new theme.
			themeMode++;
			if (themeMode > 1)
			{
				themeMode = 0;
			}
			AppSettings.instance.themeMode = themeMode;
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			applyTheme();
			break;
			
		case R.id.sound:
			if (soundOn)
			{
				soundOn = false;
			}
			else
			{
				soundOn = true;
			}
			AppSettings.instance.soundOn = soundOn;
			updateSoundIcon(true);
			break;
			
		case R.id.search:
			Intent intent = new Intent();
			intent.setClass(this, SearchActivity.class);
			Bundle bundle = new Bundle();
			// The plain search screen shares request code 0, so its result goes through the same
			// search path.
			bundle.putInt("site", siteId == modeNone ? FmpClientC
					.FmpcUserSite() : siteId);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.issueinfo:
			intent = new Intent();
			intent.setClass(this, PutMsgActivity.class);
			bundle = new Bundle();
			// Publishing always uses the user's own site and phone, not the shown site.
			bundle.putInt("site", FmpClientC.FmpcUserSite());
			bundle.putString("tel", FmpClientC.FmpcUserTel());
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
			
		case R.id.searchmore:
			openSearch();
			break;
			
		case R.id.toptag:
			listView.smoothScrollToPosition(0);
			break;
			
		case R.id.sitename:
			CitySelectDialog dialog = new CitySelectDialog(this, savedSite, false, new CitySelectListener2(this));
			// The title explaining blue cities is used only when an open-city list exists.
			if (CityData.openCities != null && CityData.openCities.size() > 0)
			{
				dialog.setDialogTitle(Html.fromHtml("选择城市 (<font color='#00ccff'>蓝色</font>为开放城市)"));
			}
			dialog.setFuncName("当前位置", new LocationListener(this));
			dialog.show();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 在ListView中Item被单击后处理
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		// Position 0 is the header view, so list item 0 is at position 1.
		int index = position - 1;
		if (NetUtil.isConnected(this))
		{
			if (adapter != null)
			{
				if (index >= 0 && index < adapter.getCount())
				{
					new ItemOpenTask(this, index);
				}
			}
		}
		else
		{
			showHint(getString(R.string.err_no_network));
		}
	}
	
	/**
	 * 设备方向切换时
	 */
	@Override
    public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public final void tickAutoRefresh()
	{
		// 计数达到10后更新数据
		if (refreshCounter >= 0)
		{
			// Each tick adds one. On the 10th tick after showResultInfo the counter goes to -1,
			// and a page load starts if the device is online and not loading. If the load is
			// skipped, refresh stays off until showResultInfo resets the counter.
			refreshCounter++;
			if (refreshCounter >= 10)
			{
				refreshCounter = -1;
				if (NetUtil.isConnected(this) && loading == false)
				{
					new PageLoadTask(this).execute();
				}
			}
		}
	}
	
	public final void selectSiteByName(String site)
	{
		if (NetUtil.isConnected(this))
		{
			// The native client maps the site name to an id before loading.
			int siteid = FmpClientC.MsgSiteNameToId(site);
			loadSite(siteid);
		}
		else
		{
			showHint(getString(R.string.err_no_network));
		}
	}
}
