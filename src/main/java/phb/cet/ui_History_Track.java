/*
 * Replays a vehicle's recorded GPS points on a map, one point at a time, over a start and end time
 * the user picks. onCreate reads the device and car identity from the launching Intent, wires the
 * toolbar buttons and starts a background loop. Every 200 ms that loop checks whether playback is
 * on and the chosen interval has passed, and if so posts one step through
 * MsgEventHandler.postNotify. play() fetches points into the shared list, draws the whole track
 * with start, stop and end markers through addTrack and addFlags, and only then sets
 * playState.isPlay so the loop starts stepping. pause and stop change the flags and buttons;
 * playState, list and isPlayExecing are shared between the loop thread and the step callback.
 */
package phb.cet;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.NortaDor.CET.R;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import phb.data.LBMP;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.map.MPoint;
import nortador.map.MapBase;
import nortador.map.MapConfig;
import nortador.map.MapTrackBase;
import nortador.ui.YxdAlertDialog;

/**
 * Map screen that acts as its own click listener; onClick routes each toolbar button by comparing
 * the view id with the id fields below.
 */
public class ui_History_Track extends MapTrackBase implements View.OnClickListener
{
	// ////////////////////////////////////////////
	private LinearLayout layTools = null;

	/**
	 * View ids resolved by name in initUI; onClick compares them in an if-chain because they are
	 * runtime values, not constants.
	 */
	private int idbtnDown;				// 显示/隐藏工具栏
	private int idbtnSelDateS;
	private int idbtnSelTimeS;
	private int idbtnSelDateE;
	private int idbtnSelTimeE;
	private int idbtnDay;
	private int idbtnDay1;
	private int idbtnDay2;
	private int idbtnPlaySpeed;
	private int idbtnPlay;
	private int idbtnPause;
	private int idbtnStop;
	// ////////////////////////////////////////////
	private Button btnPlaySpeed;
	private Button btnStop;
	private Button btnPlay;
	private Button btnPause;
	// ////////////////////////////////////////////
	private TextView tvState;
	private TextView tvStart;
	private TextView tvEnd;
	// ////////////////////////////////////////////
	private String devNo;
	private String carNo;
	private String userNick;
	
	/**
	 * Set in onDestroy to end the control loop started in onCreate.
	 */
	private boolean threadDisable = false;
	/**
	 * Time the last step was scheduled, measured against playState.playspeed by the control loop.
	 */
	private long lastExecTime = 0;
	/**
	 * True from the moment a step is posted until playProcess(Object) finishes, so the loop never
	 * queues a second step while one is pending.
	 */
	private boolean isPlayExecing = false;
	/**
	 * Filled by GetDataListForMobile, which receives it as its output list; addTrack, addFlags and
	 * playProcess all read this same instance.
	 */
	private List<LBMP.CarItem> list = new ArrayList<LBMP.CarItem>(0);

	// ////////////////////////////////////////////
	private static class PlayState
	{
		public boolean isPlay = false;				// 是否正在播放
		/**
		 * Milliseconds between steps; the default 500 matches speedopt[4], the label initData puts
		 * on the button.
		 */
		public int playspeed = 500;				// 当前选择的播放速度
		public boolean pauseing = false;	// 是否正在暂停
		/**
		 * Set to -1 at the end of the list; the finally block in playProcess(Object) then raises
		 * it to 0, so resuming after the end starts from the first point.
		 */
		public int playIndex = 0;					// 已经播放的索引
		public double distance = 0;				// 行程
		/**
		 * Seconds of long gaps between consecutive points, shown as the stay time in the popup.
		 */
		public int stopTime = 0;					// 停靠时间
	};

	private PlayState playState = new PlayState();
	// ////////////////////////////////////////////
	private String[] speedopt = new String[] {
			"正常 (10秒)", "2倍速 (5秒)", "4倍速 (快速:2.5秒)", "10倍速 (快速:1秒)",
			"20倍速 (很快: 0.5秒)", "100倍速 (非常快: 0.1秒)", "200倍速 (非常快: 0.05秒)" };

	/**
	 * Sets the pattern getDate and getDateStr use to parse and print tvStart and tvEnd; it is
	 * assigned here because the field is final.
	 */
	public ui_History_Track()
	{
		JAVADATETIMEFORMATEX = "yyyy-MM-dd kk:mm";
	}

	@Override
	protected int getContentViewResId()
	{
		return R.layout.ui_history_track;
	}

	@Override
	protected float getZoom()
	{
		return 16.0f;
	}

	// 点击定位按钮，重新定位到初始点
	@Override
	protected void onClickLocation(View view)
	{
		// The start point is held by the base class once addFlags has placed it; before any
		// playback it can be null and nothing happens.
		LatLng pt = super.getStartPoint();
		if (pt != null)
		{
			super.setCenter(pt, true);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A MENU key press toggles the toolbar and consumes only the ACTION_DOWN event; the
		// matching up event and all other keys go to the base class.
		boolean bRet = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				showTools();
				bRet = true;
			}
		}
		if (!bRet)
		{
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open toolbar and leaves the screen only when the toolbar is already
		// hidden.
		if (layTools != null && layTools.getVisibility() == View.VISIBLE)
		{
			showTools();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy()
	{
		// The loop flag is cleared before stop(); any exception from stop() is swallowed so
		// super.onDestroy still runs.
		threadDisable = true;
		try
		{
			stop();
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no logged-in user the method returns before any UI wiring, data or loop thread is
		// set up.
		if (PtUser.User == null || TextUtils.isEmpty(PtUser.User.UserName))
		{
			return;
		}

		initUI();
		
		initData();

		// 控制是否继续播放线程
		Thread threadControl = new Thread()
		{
			@Override
			public void run()
			{
				while (!threadDisable)
				{
					try
					{
						// A step is scheduled only while playing and while no earlier step is
						// still pending.
						if (playState.isPlay && !isPlayExecing)
						{
							// Because the loop polls every 200 ms, a step starts on the first poll
							// at or past playspeed; with 500 ms the steps land about 600 ms apart.
							if (DateHelper.getDateMillSecond(lastExecTime, System.currentTimeMillis()) >= playState.playspeed)
							{
								// The timestamp is taken before the step runs, so the interval
								// counts from when a step starts, not from when it ends.
								lastExecTime = System.currentTimeMillis();
								playProcess();
							}
						}
						Thread.sleep(200);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		threadControl.start();
	}

	/**
	 * Defaults the range to today and the speed label to index 4. When devNo equals
	 * MapConfig.DevKey, the title marks the user's own track and carNo falls back to the carNumber
	 * extra. Otherwise the title is the first non-empty value of nick, carNo and devNo; an empty
	 * devNo leaves the title unchanged.
	 */
	private void initData(){
		setDateTime(0);
		btnPlaySpeed.setText(speedopt[4]);
		
		// 获取当前状态
		Intent it = getIntent();
		devNo = it.getStringExtra("devNo");
		carNo = it.getStringExtra("carNo");
		userNick = it.getStringExtra("nick");
		if(!TextUtils.isEmpty(devNo)){
			if(devNo.equals(MapConfig.DevKey)){
				this.setTitle("我的历史轨迹");
				String carNumber = it.getStringExtra("carNumber");
				if(TextUtils.isEmpty(carNo) && !TextUtils.isEmpty(carNumber)){
					carNo = carNumber;
				}
			}else{
				if(!TextUtils.isEmpty(userNick)){
					this.setTitle(userNick);
				}else if(!TextUtils.isEmpty(carNo)){
					this.setTitle(carNo);
				}else{
					this.setTitle(devNo);
				}
			}
		}
	}
	/**
	 * Looks up every control by resource name through MRes. Play starts enabled while Pause and
	 * Stop start disabled, so playback can only begin from Play.
	 */
	private void initUI(){
		layTools = (LinearLayout) MRes.findViewById(this, "layTools");
		
		this.idbtnDown = MRes.id(this, "btnDown");
		this.idbtnSelDateS = MRes.id(this, "btnSelDateS");
		this.idbtnSelTimeS = MRes.id(this, "btnSelTimeS");
		this.idbtnSelDateE = MRes.id(this, "btnSelDateE");
		this.idbtnSelTimeE = MRes.id(this, "btnSelTimeE");
		this.idbtnDay = MRes.id(this, "btnDay");
		this.idbtnDay1 = MRes.id(this, "btnDay1");
		this.idbtnDay2 = MRes.id(this, "btnDay2");
		this.idbtnPlaySpeed = MRes.id(this, "btnPlaySpeed");
		this.idbtnPlay = MRes.id(this, "btnPlay");
		this.idbtnPause = MRes.id(this, "btnPause");
		this.idbtnStop = MRes.id(this, "btnStop");
		
		MRes.findViewById(this, idbtnDown).setOnClickListener(this);

		btnPlay = (Button) MRes.findViewById(this, idbtnPlay);
		btnPlay.setOnClickListener(this);
		btnPlay.setEnabled(true);
		
		btnPause = (Button) MRes.findViewById(this, idbtnPause);
		btnPause.setOnClickListener(this);
		btnPause.setEnabled(false);
		
		btnStop = (Button) MRes.findViewById(this, idbtnStop);
		btnStop.setOnClickListener(this);
		btnStop.setEnabled(false);

		MRes.findViewById(this, idbtnSelDateS).setOnClickListener(this);
		MRes.findViewById(this, idbtnSelTimeS).setOnClickListener(this);
		MRes.findViewById(this, idbtnSelDateE).setOnClickListener(this);
		MRes.findViewById(this, idbtnSelTimeE).setOnClickListener(this);

		MRes.findViewById(this, idbtnDay).setOnClickListener(this);
		MRes.findViewById(this, idbtnDay1).setOnClickListener(this);
		MRes.findViewById(this, idbtnDay2).setOnClickListener(this);

		btnPlaySpeed = (Button) MRes.findViewById(this, "btnPlaySpeed");
		btnPlaySpeed.setOnClickListener(this);

		tvState = (TextView) MRes.findViewById(this, "tvState");
		tvStart = (TextView) MRes.findViewById(this, "tvStart");
		tvEnd = (TextView) MRes.findViewById(this, "tvEnd");
		tvState.setText("");
	}

	/**
	 * Slides layTools in or out over 300 ms, offset by -(bottom+top); for example top 0 and bottom
	 * 120 slides between -120 and 0 pixels. Since fillAfter is false, the final visibility is
	 * applied in onAnimationEnd, so a hidden toolbar becomes GONE only after it has slid out.
	 */
	private void showTools()
	{
		Animation anim = null;
		final int finalVisibility;
		if (layTools.getVisibility() == View.VISIBLE)
		{
			anim = new TranslateAnimation(0, 0, 0, -layTools.getBottom()
					- layTools.getTop());
			finalVisibility = View.GONE;
		}
		else
		{
			anim = new TranslateAnimation(0, 0, -layTools.getBottom()
					- layTools.getTop(), 0);
			finalVisibility = View.VISIBLE;
		}
		anim.setFillAfter(false);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				layTools.setVisibility(finalVisibility);
				layTools.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationStart(Animation arg0)
			{
			}
		});
		layTools.startAnimation(anim);
	}

	/**
	 * The pending flag is set before posting so the loop cannot post again; the finally block of
	 * playProcess(Object) clears it.
	 */
	private void playProcess()
	{
		isPlayExecing = true;
		MsgEventHandler.postNotify(this, playState, null, new INotifyEvent()
		{
			@Override
			public void exec(Object sender)
			{
				playProcess(sender);
			}
		});
	}

	/**
	 * Runs one playback step. It shows the point at playIndex, adds the distance from the previous
	 * point and any long gap to the counters, and recentres the map if the point is off screen.
	 * Past the end, it pauses with isPlayed true. Every exit, early returns included, advances
	 * playIndex in finally.
	 */
	private void playProcess(Object sender)
	{
		if (playState == null)
		{
			return;
		}
		try
		{
			if (playState.playIndex < 0)
			{
				playState.playIndex = 0;
			}
			else if (list != null && playState.playIndex < list.size())
			{
				LBMP.CarItem item = list.get(playState.playIndex);
				if (item == null)
				{
					return;
				}
				if (playState.playIndex == 0)
				{
					// The first point has no predecessor, so it is shown with the counters at
					// zero.
					updateCur(item.pt, getCarNo(), getPopupStr(item, playState));
				}
				else
				{
					double dis = 0;
					// When the previous point has no position, the skip loop is bypassed and dis
					// stays 0.
					LBMP.CarItem itemPrev = list.get(playState.playIndex - 1);
					if (itemPrev.pt != null)
					{
						// Skips forward past points that repeat itemPrev (distance 0). Distance is
						// always measured from itemPrev, not from the previous candidate; the first
						// point that passes is both measured and drawn.
						while ((dis = MPoint.CalcMapDistance(itemPrev.pt, item.pt)) == 0)
						{
							// If every remaining point repeats itemPrev, the step returns with
							// playIndex on the last point; finally moves it to size, so the next
							// step reaches the end branch. For example, with 5 points and points 3
							// and 4 equal to point 2, the index ends at 5.
							if (playState.playIndex + 1 >= list.size())
							{
								return;
							}
							playState.playIndex++;
							item = list.get(playState.playIndex);
						}
					}
					playState.distance += dis;

					// 判断是否在停靠
					int ts = DateHelper.getDateSecond(item.reportTime,
							itemPrev.reportTime);
					if (ts > 120 * 5)
					{
						playState.stopTime += ts;
					}

					updateCur(item.pt, getCarNo(), getPopupStr(item, playState));
				}
				// The map recentres only when the new point has left the visible area, so the view
				// does not jump on every step.
				if (!pointIsVisible(item.pt))
				{
					setCenter(item.pt, true);
				}
			}
			else
			{
				// End of data: the popup closes and pause(true) resets the counters and shows stop
				// markers; -1 plus the finally increment restarts at index 0.
				if (list != null)
				{
					closePopup();
				}
				pause(true);
				playState.playIndex = -1;
			}
		}
		finally
		{
			playState.playIndex++;
			isPlayExecing = false;
		}
	}

	protected void updateCur(double lat, double lon, String title, String msg)
	{
		LatLng pt = new LatLng(lat, lon);
		updateCur(pt, title, msg);
	}

	protected void updateCur(LatLng pt, String title, String msg)
	{
		// Points with latitude outside 1..100 or longitude outside 1..200 are ignored, so a (0,0)
		// point never moves the marker.
		if (pt == null || pt.latitude < 1 || pt.latitude > 100
				|| pt.longitude < 1 || pt.longitude > 200)
		{
			return;
		}
		curItem.pt = pt;
		curItem.title = title;
		curItem.msg = msg;
		showMapInfoWindow(curItem);
	}

	/**
	 * One PointItem is reused for the moving marker; each updateCur overwrites its position, title
	 * and text before redrawing the info window.
	 */
	MapBase.PointItem curItem = new MapBase.PointItem();

	/**
	 * After a pause (pauseing true), playback resumes from the current index without fetching
	 * again. Otherwise it resets all state, clears the map, disables the buttons, hides the
	 * toolbar and requests points for the chosen range. Every failure path in the callback
	 * re-enables Play.
	 */
	private void play()
	{
		if (!playState.pauseing)
		{
			stop();
			super.clearTrack();
			super.clearPoint();
			btnStop.setEnabled(false);
			btnPause.setEnabled(false);
			if (layTools != null
					&& layTools.getVisibility() == View.VISIBLE)
			{
				showTools();
			}
			tvState.setText(null);
			btnPlay.setEnabled(false);
			Common.showWaitDlg(this, "正在努力获取数据，请稍等...");
			PtUser.User.GetDataListForMobile(devNo, getStartTime(), getEndTime(),
					1, list, new INotifyEvent()
					{
						@Override
						public void exec(Object sender)
						{
							// Any sender that is not the expected result type counts as a failure,
							// and only the wait dialog and Play are restored.
							if (sender == null
									|| sender.getClass() != LBMP.PtExecGpsGetDatasForMobile.class)
							{
								Common.hideWaitDlg();
								btnPlay.setEnabled(true);
								return;
							}
							LBMP.PtExecGpsGetDatasForMobile obj = (LBMP.PtExecGpsGetDatasForMobile) sender;
							if (obj.IsOK)
							{
								if (list.size() > 0)
								{
									Common.updateWaitMsg(
											ui_History_Track.this, "获取成功，正在加载...");
									try
									{
										clearTrack();
										addTrack(list);
										addFlags();
										tvState.setText("开始播放");
										btnStop.setEnabled(true);
										btnPause.setEnabled(true);
										// isPlay is set last, after the track and markers are
										// drawn, which hands control to the loop thread.
										playState.isPlay = true;
									
										Common.hideWaitDlg();
									}
									catch (Exception e)
									{
										Common.hideWaitDlg();
										YxdAlertDialog.MsgBox(
												ui_History_Track.this,
												"错误",
												e.getMessage());
										btnPlay.setEnabled(true);
										tvState.setText(null);
									}
								}
								else
								{
									// An empty result goes through stop(), which re-enables Play
									// and clears the status text.
									stop();
									Common.hideWaitDlg();
									MCommon.Hint(ui_History_Track.this,
											"没有轨迹数据");
								}
							}
							else
							{
								Common.hideWaitDlg();
								if (obj.ErrorMessage != null
										&& obj.ErrorMessage.length() != 0)
								{
									YxdAlertDialog.MsgBox(
											ui_History_Track.this,
											"提示",
											obj.ErrorMessage);
								}
								else
								{
									MCommon.Hint(
											ui_History_Track.this,
											"获取轨迹数据失败!");
								}
								btnPlay.setEnabled(true);
								tvState.setText(null);
							}
						}
					});
		}
		else
		{
			tvState.setText("正在播放");
			btnStop.setEnabled(true);
			btnPause.setEnabled(true);
			btnPlay.setEnabled(false);
			playState.pauseing = false;
			playState.isPlay = true;
		}
	}

	/**
	 * isPlayed true means the end was reached: distance and stay time reset and stop markers are
	 * shown. false is a user pause that keeps the counters. Both set pauseing, so the next play()
	 * resumes instead of fetching again.
	 */
	private void pause(boolean isPlayed)
	{
		playState.isPlay = false;
		playState.pauseing = true;
		btnPlay.setEnabled(true);
		btnStop.setEnabled(true);
		btnPause.setEnabled(false);
		if (isPlayed)
		{
			playState.stopTime = 0;
			playState.distance = 0;
			tvState.setText("播放结束，再次点击播放重新开始");
			showStopPoint();
		}
		else
		{
			tvState.setText("暂停播放");
		}
	}

	/**
	 * Full reset of the playback state, so the next play() fetches again; the drawn track stays on
	 * the map until play() clears it.
	 */
	private void stop()
	{
		playState.isPlay = false;
		playState.playIndex = 0;
		playState.distance = 0;
		playState.stopTime = 0;
		playState.pauseing = false;
		btnPlay.setEnabled(true);
		btnStop.setEnabled(false);
		btnPause.setEnabled(false);
		tvState.setText(null);
		closePopup();
	}

	private String getCarNo()
	{
		return (carNo == null ? "" : carNo);
	}

	@Override
	protected void onLocationChanged(Location location)
	{
	}

	private Date getStartTime()
	{
		return getDate(tvStart.getText().toString());
	}

	private Date getEndTime()
	{
		return getDate(tvEnd.getText().toString());
	}

	/**
	 * Formats seconds by size: 45 gives seconds only, 125 gives 2 minutes 5 seconds, and 3725
	 * gives 1 hour 2 minutes 5 seconds.
	 */
	private String getTimeStr(long ts)
	{
		String str = "";
		if (ts < 60)
		{
			str = String.valueOf(ts) + "秒";
		}
		else if (ts < 3600)
		{
			str = String.valueOf(ts / 60) + "分" + String.valueOf(ts % 60)
					+ "秒";
		}
		else
		{
			str = String.format("%d小时%d分%d秒", ts / 3600, (ts % 3600) / 60,
					(ts % 3600) % 60);
		}
		return str;
	}

	/**
	 * A non-empty oil text gets a leading newline so it sits on its own popup line; empty or null
	 * text is returned unchanged.
	 */
	private String getOilStr(LBMP.CarItem item) {
		String oil = item.getOilStr();
		if(oil != null && oil.length() > 0){
			oil = "\n" + oil;
		}
		return oil;
	}
	
	/**
	 * Builds the moving-marker text from the cumulative distance and stay time in playState plus
	 * the point's own speed and report time.
	 */
	private String getPopupStr(LBMP.CarItem item, PlayState playState)
	{
		String str = String.format(
				"里程: %.3f 公里\n速度: %.2f 公里/小时\n停留: %s\n时间: %s",
				playState.distance, item.speeding,
				getTimeStr(playState.stopTime),
				DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime));
		str += getOilStr(item);
		return str;
	}

	/**
	 * Places a stop marker at lastItem's position, spanning from lastItem's report time to item's
	 * report time.
	 */
	private void addStop(LBMP.CarItem lastItem, LBMP.CarItem item, int ts)
	{
		addStopPoint(
				lastItem.pt,
				getCarNo(),
				String.format(
						"停留: %s\n开始: %s\n结束: %s",
						getTimeStr(ts),
						DateFormat.format("yyyy-MM-dd kk:mm:ss",
								lastItem.reportTime),
						DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime)));
	}

	/**
	 * Adds every point in order, then addTrackOK completes the line; an empty list draws nothing.
	 */
	private void addTrack(List<LBMP.CarItem> list)
	{
		if (list == null || list.size() == 0)
		{
			return;
		}
		LBMP.CarItem pd;
		for (int i = 0; i < list.size(); i++)
		{
			pd = list.get(i);
			super.addTrackItem(pd.pt);
		}
		super.addTrackOK();
	}

	/**
	 * Places the start marker, then walks the points to find stops and build the totals for the
	 * end marker. A point earlier than the baseline resets the baseline and is skipped. Speed is
	 * distance over hours: 2 over 60 s gives 120 and is kept, while 10 over 60 s gives 600, is
	 * above 280 and is treated as a jump. A zero time gap gives infinity, or NaN when the distance
	 * is also 0, and fails the test.
	 */
	private void addFlags()
	{
		if (list == null)
		{
			return;
		}
		if (list.size() < 1)
		{
			return;
		}
		LBMP.CarItem item = list.get(0);
		addStartPoint(
				item.pt,
				getCarNo() + "(起点)",
				String.format("时间: %s",
						DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime)));

		if (list.size() < 2)
		{
			return;
		}

		LBMP.CarItem lastItem = item;
		LBMP.CarItem lastStopItem = null;

		double sum = 0;
		double dis;
		double spp;
		long sumStop = 0;
		for (int i = 1; i < list.size(); i++)
		{
			item = list.get(i);
			if (item.reportTime < lastItem.reportTime)
			{
				lastItem = item;
				continue;
			}
			if (lastItem.pt != null && item.pt != null)
			{
				dis = MPoint.CalcMapDistance(lastItem.pt.latitude,
						lastItem.pt.longitude, item.pt.latitude,
						item.pt.longitude);
			}
			else
			{
				dis = 0;
			}
			int ts = DateHelper.getDateSecond(item.reportTime,
					lastItem.reportTime);
			spp = (float) dis / ((float) ts / (float) 3600);
			// 速度超过280 抛弃
			if (spp < 280)
			{
				sum += dis;
				// 判断是否在停靠
				if (ts > 120 * 5 && dis < 5)
				{
					sumStop += ts;
					addStop(lastItem, item, ts);
					lastStopItem = item;
				}
				// The first zero-distance point becomes the stop reference if none exists yet.
				if (dis == 0 && lastStopItem == null)
				{
					lastStopItem = item;
				}
				lastItem = item;
			}
			// 如果是飞点
			else
			{
				// For a jump point, a stop reference more than 600 seconds before the baseline
				// yields a stop marker and moves the baseline onto the jump point. With a
				// reference but a shorter gap, the baseline stays put and the jump point is
				// ignored.
				if (lastStopItem != null)
				{
					ts = DateHelper.getDateSecond(lastStopItem.reportTime,
							lastItem.reportTime);
					if (ts > 120 * 5)
					{
						addStop(lastStopItem, lastItem, ts);
						sumStop += ts;
						lastStopItem = null;
						lastItem = item;
					}
				}
				else
				{
					lastItem = item;
				}

			}
		}
		// The end marker uses the last point in the list. Driving time is the span from the first
		// to the last point minus the summed stop time.
		addEndPoint(
				item.pt,
				getCarNo() + "(终点)",
				String.format(
						"里程: %.3f 公里\n停留时间: %s\n行驶时间: %s\n开始行驶: %s\n停止行驶: %s",
						sum,
						getTimeStr(sumStop),
						getTimeStr(DateHelper.getDateSecond(list.get(0).reportTime,
								item.reportTime)
								- sumStop),
						DateFormat.format("yyyy-MM-dd kk:mm:ss", list.get(0).reportTime)
								.toString(),
						DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime)
								.toString()) + getOilStr(item));
	}

	// ///////////////////////////////////////////////////
	// 选择时间
	private final String JAVADATETIMEFORMATEX;

	/**
	 * Routes each toolbar click by id; the three day buttons set today, yesterday or the day
	 * before.
	 */
	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		if (vid == idbtnDown)
		{
			showTools();
		}
		else if (vid == idbtnSelDateS)
		{
			selDate(tvStart);
		}
		else if (vid == idbtnSelTimeS)
		{
			selTime(tvStart);
		}
		else if (vid == idbtnSelDateE)
		{
			selDate(tvEnd);
		}
		else if (vid == idbtnSelTimeE)
		{
			selTime(tvEnd);
		}
		else if (vid == idbtnDay)
		{
			setDateTime(0);
		}
		else if (vid == idbtnDay1)
		{
			setDateTime(-1);
		}
		else if (vid == idbtnDay2)
		{
			setDateTime(-2);
		}
		else if (vid == idbtnPlaySpeed)
		{
			selSpeed();
		}
		else if (vid == idbtnPlay)
		{
			play();
		}
		else if (vid == idbtnPause)
		{
			pause(false);
		}
		else if (vid == idbtnStop)
		{
			stop();
		}
	}

	private Date getDate(String s)
	{
		return DateHelper.StrToDate(s, JAVADATETIMEFORMATEX);
	}

	private String getDateStr(Date d)
	{
		return DateFormat.format(JAVADATETIMEFORMATEX, d).toString();
	}

	/**
	 * Seeds the picker from the field's current text and replaces only the date, keeping the time
	 * of day.
	 */
	private void selDate(final TextView v)
	{
		Date d = getDate(v.getText().toString());
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth)
			{
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				v.setText(getDateStr(c.getTime()));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Uses a 24-hour picker, keeps the date and sets seconds to 0; the format shows minutes only
	 * anyway.
	 */
	private void selTime(final TextView v)
	{
		Date d = getDate(v.getText().toString());
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				v.setText(getDateStr(c.getTime()));
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	/**
	 * Shifts the current time by d days. For 0 the range runs from 00:00 to now; for -1 it runs
	 * over yesterday from 00:00 to 23:59. The int product for -2, -172,800,000, fits in an int.
	 */
	private void setDateTime(int d)
	{
		Date dt = new Date();
		dt.setTime(dt.getTime() + 1000 * 60 * 60 * 24 * d);
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		int yy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH) + 1;
		int dd = c.get(Calendar.DAY_OF_MONTH);
		if (d != 0)
		{
			tvEnd.setText(String.format("%04d-%02d-%02d 23:59", yy, mm, dd));
		}
		else
		{
			tvEnd.setText(getDateStr(dt));
		}
		tvStart.setText(String.format("%04d-%02d-%02d 00:00", yy, mm, dd));
	}

	/**
	 * Maps the chosen option index to milliseconds between steps, from 10000 for index 0 down to
	 * 50 for index 6, and puts that option's label on the button; any other index falls back to
	 * 500.
	 */
	private void selSpeed()
	{
		YxdAlertDialog.showSelDialog(this, "选择播放速度", speedopt, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					playState.playspeed = 10000;
					break;
				case 1:
					playState.playspeed = 5000;
					break;
				case 2:
					playState.playspeed = 2500;
					break;
				case 3:
					playState.playspeed = 1000;
					break;
				case 4:
					playState.playspeed = 500;
					break;
				case 5:
					playState.playspeed = 100;
					break;
				case 6:
					playState.playspeed = 50;
					break;
				default:
					playState.playspeed = 500;
				}
				btnPlaySpeed.setText(speedopt[which]);
			}
		});
	}
}
