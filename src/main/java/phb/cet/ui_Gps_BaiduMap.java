/*
 * Tracks one car on a Baidu map: the car is picked from LBMP.MyCars by the "id" intent extra and
 * its data copied into a CarRec that drives the marker and popup. A background thread loops every
 * 250 ms, posting a countdown and, once the refresh interval has passed, requesting the car's
 * current data; on success the position is re-read, redrawn and recentred. Popup text adds an
 * address and weather fetched asynchronously and reused while the car stays within 500 m. Auto
 * popups stop after repeated off-screen touches or a base-station click, and prev/next resume
 * them.
 */
package phb.cet;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import phb.data.LBMP;
import phb.data.PtLbmpManage;
import phb.data.PtUser;

import nortador.base.YxdWeather;
import nortador.common.Common;
import nortador.common.PtAddress;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.map.MPoint;
import nortador.map.MapTrackBase;

/**最小GPS查车服务*/
public class ui_Gps_BaiduMap extends MapTrackBase {

	private TextView  tvUpdateDownCount;					    // 倒计数
	/**
	 * Set by onPause and stop to end the polling thread; onResume and onRestart start a new one
	 * only when it is set.
	 */
	private volatile boolean threadDisable = false;					    // 是否取消线程
	/**
	 * Holds the current polling thread; an older thread leaves its loop at its next check once
	 * this points elsewhere.
	 */
	private volatile Thread updThd = null;
	private int updateCarLocationInterval =10;//默认10秒更新一次位置
	
	/**
	 * Counts consecutive touches made while the car is outside the visible map area.
	 */
	private int MoveOutRef=0;
	
	private LBMP.CarRec rec =null;
	
	private String popInfo;
	
	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
	@Override
	public void onPause() {
		threadDisable = true;
		super.onPause();
	}
	@Override
	public void onResume() {
		if (threadDisable)
			initUpdateThd();
		super.onResume();
	}
	@Override
	public void onRestart() {
		if (threadDisable)
			initUpdateThd();
		super.onRestart();
	}
	
	@Override
	protected int getContentViewResId() {
		return R.layout.ui_map_gpstrack;
	}

	@Override
	protected void initControlsVisible() {
		super.initControlsVisible();
		this.setChangeIndexVisible(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvUpdateDownCount = (TextView) MRes.findViewById(this,"tvUpdateDownCount");
		setUpdateDownCount("");
		
		// Without a user or car list nothing is tracked and the update thread is not started here.
		if (PtUser.User == null || LBMP.MyCars == null)return;
		//从intent获取id
		int id=this.getIntent().getIntExtra("id", -1);
		if (id > -1) {
			int pos = LBMP.MyCars.indexOf(id);
			if (pos > -1)
				item = LBMP.MyCars.get(pos);
		}
		// rec is only created when a car was found, so rec != null means rec.location was filled
		// by updateLocation before start().
		if (item != null) {
			rec = new LBMP.CarRec();
			rec.id = item.id;
			rec.carKey = item.devno;
			rec.carNumber = item.carNumber;
			rec.driver = item.driver;
			rec.driverTel =item.driverPhone;
			rec.carType = item.carType;
			this.updateLocation(item);
			start();						
		}
		
	}
	
	@Override
	protected void onClickBasestation(View v){
		if(rec!=null) stopTrack(rec.carNumber);
		else stopTrack(null);
		super.onClickBasestation(v);
	}
	@Override
	protected void onClickPrev(View v){
		moveMapCenter();
	}
	@Override
	protected void onClickNext(View v){
		moveMapCenter();
	}
		
	/**
	 * Origin of the 500 m reuse test in getMsgStr; replaced whenever a new address lookup starts.
	 */
	private LatLng lastPt=new LatLng(0,0); //上一次的经纬度点，用来计算两个点的距离
	private PtAddress addr =null; //当前车位于的地址区域信息
	private String weather = null; //车所在区域的天气信息
	
	//触摸地图时判断车辆是否移出可见区域，多次移出后停止跟踪
	  @Override
	public boolean onTouchEvent(MotionEvent evt, MapView mapView) {
		  	
		  if(rec!=null && rec.location!=null && rec.location.pt!=null ){
				//判断当前车是否在地图可见有效区域
				if(!pointIsVisible(rec.location.pt) ){
					MoveOutRef++;
					// On the 21st such touch tracking is stopped and the count starts over; any
					// touch with the car visible resets it.
					if(MoveOutRef>20){
						stopTrack(rec.carNumber);
						MoveOutRef=0;
					}
				}else{
					MoveOutRef=0;
				}
			}
		  return false;
	  }
	  
	  /**
	   * newindex is ignored: any index change resets the move-out count and recentres on the
	   * single tracked car.
	   */
	  public int MoveCarIndex(int newindex){
		  MoveOutRef=0;
		  moveMapCenter();
		  return 0;
	  }

	  //车辆不在可见区域时移到地图中心并显示气泡，实现“<”,“>”继续跟踪
	  private void moveMapCenter(){
			if(rec==null || rec.location ==null || rec.location.pt==null) return;
		    //判断当前车是否在地图可见有效区域
			if(!pointIsVisible(rec.location.pt) ){
				setCenter(rec.location.pt);
			}
			int pos = indexOfId(rec.id);
			if (pos >= 0) showPopup(pos,true);
			isstop=false;
	  }
	  
	  /**
	   * When true, update() redraws the marker without opening its popup.
	   */
	  private boolean isstop=false;
	  private void stopTrack(String carnumber){ //停止跟踪车辆
		  isstop=true;
		  MCommon.Hint(this, "停止跟踪"+carnumber+",点击“<”或“>”继续跟踪");
	  }

	public void start() {
		update();
		initUpdateThd();
		return;
	}

	public void stop() {
		threadDisable = true;
		return;
	}

	/** 刷新地图上车辆的标注与气泡 */
	public void update() {
		super.clearPoint();
		
		// With an empty terminal key the map stays cleared and no marker is added.
		if(TextUtils.isEmpty(rec.carKey)) return ;

		//地图气泡显示信息
		popInfo=getMsgStr(rec);
		
		int pos = this.addPoint(rec.location.pt, rec.id, rec.carNumber + " (" + rec.getStateStr() + ") "+rec.getOilStr(),popInfo+getAddrStr()+getWeatherStr());
		if(!isstop)super.showPopup(pos);

		setMapPopupTitleColor(rec.getColor());
	}
	
	private String getMsgStr(LBMP.CarRec rec){
		String showStr = null;
		if(rec!=null && rec.location!=null && rec.location.pt!=null ){
			LatLng pt=rec.location.pt;
			String wInfo=null;//天气信息
			// Within 500 m of the last lookup point and with a known address, only weather is
			// refreshed; otherwise the address is dropped and a new reverse lookup starts from
			// this point, whose callback later fills in address and weather.
			if(DistanceUtil.getDistance(pt, lastPt)<500 && addr!=null) wInfo=getWeather(addr.city);
			else{
				addr=null;
				lastPt=new LatLng(pt.latitude, pt.longitude);
				Common.getAddress(this, pt.latitude,pt.longitude, onGetAddressEvent);
			}
			if(wInfo!=null) weather = wInfo;
			
			//气泡显示
			switch (rec.carState){
			case cs_Offline:
			case cs_Stop:
				showStr = "终端号: " + rec.carKey + "\n司机电话: " +rec.getDriverTel()+ "\n"
					+ "定位时间: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
				break;
			case cs_BSOnline:
				showStr = "终端号: " + rec.carKey + "\n司机电话: " + rec.getDriverTel()+ "\n"
					+ "定位时间: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
				break;
			case cs_Normal:
			case cs_OverSpeed:
				showStr = "终端号: " + rec.carKey + "\n司机电话: " + rec.getDriverTel()+ "\n"
					+ String.format("速度: %.2f km/h (%s)", rec.getSpeeding(),rec.getDirectionStr()) + "\n"
					+ "定位时间: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
				break;
			default:break;
			}
		}
		return showStr;
	}
	
	private String getWeather(String city){
		return YxdWeather.getWeather(this, city, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				// The weather result can arrive as one of three types; anything else clears the
				// weather, and the popup text is rebuilt either way.
				if(sender.getClass()==YxdWeather.WeatherRec.class){
					weather=((YxdWeather.WeatherRec)sender).getTodayWeater();
				}else if(sender.getClass()==YxdWeather.YxdGetWeatherObj.class){
					YxdWeather.YxdGetWeatherObj wObj=(YxdWeather.YxdGetWeatherObj)sender;
					if(wObj.result!=null) weather = wObj.result.getTodayWeater();
					else if(wObj.w0!=null) weather=YxdWeather.WeatherRec.getTodayWeater( wObj.w0, true);
					else weather=null;
				}else if(sender.getClass()==YxdWeather.WeatherItem.class){
					weather = YxdWeather.WeatherRec.getTodayWeater( (YxdWeather.WeatherItem)sender, true);
				}else weather=null;
				
				setMapPopupValue(popInfo+getAddrStr()+getWeatherStr());
			}
		});
	}
	private String getAddrStr(){
		return (addr==null || TextUtils.isEmpty(addr.address))?"":"\n当前位置: "+addr.address;
	}
	private String getWeatherStr(){
		return (weather==null || weather.length()==0)?"":"\n天气状况: "+weather;
	}
	
	// 详细地址信息的回调函数
	private INotifyEvent onGetAddressEvent=new INotifyEvent(){
		@Override
		public void exec(Object sender) {
			PtAddress value=(PtAddress) sender;
			if(value!=null){
				addr=value;
				weather=getWeather(addr.city);
			}else{
				addr=value;
			}
			setMapPopupValue(popInfo+getAddrStr()+getWeatherStr());
		}
	};
	

	private void initUpdateThd() {
		threadDisable = false;
		if (PtUser.User == null) return;
		Thread thd = new Thread() {
			public void run() {
				while (!threadDisable && updThd == this) {
					try { 
						updateCarLocation();
						// InterruptedException is ignored, so only threadDisable or a replaced
						// updThd ends the loop.
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		updThd = thd;
		thd.start();
	}

	private long lastUpdateCarLocation=0; //上次刷新车辆位置信息时间
	private boolean updateCarLocationing=false;//是否正在刷新车辆信息
	private int upcountRef=0;
	
	private void updateCarLocation() {
		// Skips the tick while a refresh request is outstanding; the flag is cleared in its
		// callback.
		if (updateCarLocationing) return;
		if (PtUser.User != null && rec != null) {
			// Example: with the 10 s interval and 4 s reported by getDateSecond since the last
			// refresh, d is 6 and the label reads "6 秒后更新"; at 12 s d is -2, clamped to 0, so the
			// label reads "正在更新..." and a refresh starts.
			int d = updateCarLocationInterval - DateHelper.getDateSecond(lastUpdateCarLocation, System.currentTimeMillis());
			d=d<0?0:d;
			String msg = (d==0)?"正在更新...":d + " 秒后更新";
			MsgEventHandler.postNotify(this, null, msg, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (sender != null && sender.getClass() == MsgEventHandler.MsgInfoCls.class) {
						MsgEventHandler.MsgInfoCls info = (MsgEventHandler.MsgInfoCls) sender; 
						ui_Gps_BaiduMap.this.setUpdateDownCount(info.text);
					}
				}
			});
			if(d<=0)DoRefreshCarLocation();
		} else {
			MsgEventHandler.postNotify(this, null, null, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					ui_Gps_BaiduMap.this.setUpdateDownCount(null);
				}
			});
		}
	}

	private void setUpdateDownCount(String value) {
		if (tvUpdateDownCount != null) {
			tvUpdateDownCount.setText(value);
			// Each call flips the text colour by the parity of upcountRef, so the countdown label
			// alternates between the two colours.
			if(upcountRef%2==1) tvUpdateDownCount.setTextColor(MRes.getColor(this, "txtcolor"));
			else tvUpdateDownCount.setTextColor(MRes.getColor(this, "txtcolor_link"));
			upcountRef++;
		}
	}
	private void DoRefreshCarLocation() {
		if (PtUser.User == null || rec ==null || rec.id<0) return;
			updateCarLocationing=true;
			PtUser.User.GetCurrentDataEx(rec.id,new INotifyEvent(){ 
				@Override public void exec(Object sender) {
					// The timestamp and busy flag are reset before the result is checked, so a
					// failed or null result still waits a full interval.
					ui_Gps_BaiduMap.this.lastUpdateCarLocation=System.currentTimeMillis();
					ui_Gps_BaiduMap.this.updateCarLocationing=false;
					if(sender!=null){
						PtLbmpManage.PtExecGpsGetLastDatas es=(PtLbmpManage.PtExecGpsGetLastDatas)sender;
						if(es.IsOK){
							ui_Gps_BaiduMap.this.updateLocation(item);
							update();
							moveMapCenter();
						}else if(!TextUtils.isEmpty(es.ErrorMessage)){
							MCommon.Hint(es.context, es.ErrorMessage);
						}
					}
				}});
	}
	
	//用车辆数据更新rec的位置信息与车辆状态
	private void updateLocation(LBMP.LbmpCarItem item){
		if(item==null) return;
		if(rec.location==null) rec.location=new LBMP.CarItem();
		// Raw latitude and longitude are converted to Baidu coordinates before use on the map.
		rec.location.pt = MPoint.convertToBaidu09Coord(item.lat,item.lng, 0).latlng;
		rec.location.speeding = item.speeding;
		rec.location.status = item.oemstatus;
		// When gpsTime is 0, lbstime is used and the state set to cs_BSOnline; otherwise gpsTime
		// is used and the state computed against the current time.
		if (item.gpsTime == 0) {
			rec.location.reportTime = item.lbstime;
			rec.carState = LBMP.CarState.cs_BSOnline;
		} else {
			rec.location.reportTime = item.gpsTime;
			rec.carState = LBMP.CalcCarState(rec, System.currentTimeMillis());
		}
	}
	  
	@Override
	protected void onLocationChanged(Location location) {
	}

	
	/**
	 * Car entry chosen in onCreate; DoRefreshCarLocation passes it again to updateLocation after
	 * each successful request.
	 */
	private LBMP.LbmpCarItem item=null;

};
