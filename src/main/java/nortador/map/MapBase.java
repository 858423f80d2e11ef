/*
 * An Android map screen built on the Baidu map SDK that subclasses extend by supplying a layout id
 * and overriding hook methods. onCreate wires the map, the status-bar tint, an SDK error broadcast
 * receiver and optional toolbar buttons. It then calls initEvent, which reaches initMapMan and
 * initPopview once a BaiduMap exists. Points are kept in mPointList, and each entry owns one
 * marker whose extra info records its id and list index. Marker clicks and showPopup share
 * markerItem and a single inflated popView to drive the info window. Reverse-geocoding requests
 * are queued so that the one shared GeoCoder handles them one at a time.
 */
package nortador.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.common.SystemBarTintManager;

public abstract class MapBase extends Activity {
	public MapView mMapView;
	public BaiduMap mBaiduMap;
	public GeoCoder mSearch = null;

	private TextView tvName;
	private ImageView imgToolbar, imgBasestation, imglocation;
	private View lay_ChangeIndex;
	protected ImageView imgPrev, imgNext;

	/**
	 * Becomes true only when the SDK's map-loaded callback fires, so it stays false for screens
	 * without a map.
	 */
	public boolean isLoaded=false;
	
	// 信息窗口相关
	protected InfoWindow mInfoWindow;

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver in onCreate; onCreate must have run this far or this call
		// throws.
		unregisterReceiver(mReceiver);
		if (mSearch != null)
			mSearch.destroy();
		if (mMapView != null)	// 清理地图的相关数据
			mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null)	// 恢复地图的相关数据
			mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When this activity is hosted inside a parent activity, back handling is left to the
		// parent so the host, not just this child, reacts.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Cap, in pixels, on the popup text widths; computed at the end of onCreate and applied in
	 * doMapPopupShow and showMapInfoWindow.
	 */
	protected int maxPopupViewWidth = 0;
	
	protected SystemBarTintManager mTintManager;

	protected void initTintManager() {
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setTintColor(MRes.getColor(this, "statusbar_bk"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无titile

		setContentView(getContentViewResId());

		mTintManager = new SystemBarTintManager(this);
		initTintManager();

		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);

		// 初始化地图
		mMapView = (MapView) findViewById(getMapViewResId());
		if (mMapView != null) {
			mBaiduMap = mMapView.getMap();
		}
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(true);// 开启定位图层
			// defaultCenter builds a new MPoint on each call, so it is evaluated twice here; it
			// yields null when MapConfig holds no positive coordinates.
			if (defaultCenter() != null) {
				setCenter(defaultCenter(), false);
			}
			setZoom(getZoom());
			mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					isLoaded = true;
				}
			});

			// Runs only with a live map, so initPopview's marker listener, popView and default
			// icon bd exist only in that case.
			initEvent();
		}

		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The subclass result becomes the listener's result, so returning true consumes
				// the touch and the map never sees it.
				return MapBase.this.onTouchEvent(event, mMapView);
			}
		});

		// The views below are looked up by resource name and are optional; each is null-checked
		// before a listener is attached.
		tvName = (TextView) MRes.findViewById(this, "tvName");

		View btnBack = MRes.findViewById(this, "btnBack");
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MapBase.this.onBackPressed();
				}
			});
		}
		imgToolbar = (ImageView) MRes.findViewById(this, "imgToolbar");
		imgBasestation = (ImageView) MRes.findViewById(this, "imgBasestation");
		imglocation = (ImageView) MRes.findViewById(this,"imglocation");
		lay_ChangeIndex = MRes.findViewById(this,"lay_ChangeIndex");
		imgPrev = (ImageView) MRes.findViewById(this, "imgPrev");
		imgNext = (ImageView) MRes.findViewById(this, "imgNext");
		if(imgToolbar!= null){
			imgToolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickToolBar(v);
				}
			});
		}
		if(imgBasestation!= null){
			imgBasestation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickBasestation(v);
				}
			});
		}
		if(imglocation!= null){
			imglocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLocation(v);
				}
			});
		}
		if(imgPrev!= null){
			imgPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickPrev(v);
				}
			});
		}
		if(imgNext!= null){
			imgNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickNext(v);
				}
			});
		}
		initControlsVisible();
		// Screen width minus 16 dp converted to pixels; for example, if the conversion gives 48 on
		// a 1080-pixel-wide screen, popup text is limited to 1032 pixels.
		maxPopupViewWidth = MCommon.getScreenWidth(getWindow())
				- MCommon.DpToPx(this, 16);	// 左，右各留8
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (tvName != null)
			tvName.setText(title);
	}

	/**
	 * Sets the default control visibility: only the location button shows. Subclasses override
	 * this to expose the others.
	 */
	protected void initControlsVisible(){
		setChangeIndexVisible(false);
		setToolbarVisible(false);
		setLocationVisible(true);
		setBasestationVisible(false);
	}
	
	protected void onClickToolBar(View v){
		
	}
	protected void onClickBasestation(View v){
		
	}
	protected void onClickLocation(View v){
		
	}
	protected void onClickPrev(View v){
		
	}
	protected void onClickNext(View v){
		
	}
	public void setToolbarVisible(boolean bVisible){
		if(imgToolbar!= null){
			if(bVisible){
				imgToolbar.setVisibility(View.VISIBLE);
			}else{
				imgToolbar.setVisibility(View.GONE);
			}
		}
	}
	public void setLocationVisible(boolean bVisible){
		if(imglocation!= null){
			if(bVisible){
				imglocation.setVisibility(View.VISIBLE);
			}else{
				imglocation.setVisibility(View.GONE);
			}
		}
	}
	public void setBasestationVisible(boolean bVisible){
		if(imgBasestation!= null){
			if(bVisible){
				imgBasestation.setVisibility(View.VISIBLE);
			}else{
				imgBasestation.setVisibility(View.GONE);
			}
		}
	}
	public void setChangeIndexVisible(boolean bVisible){
		if(lay_ChangeIndex!= null){
			if(bVisible){
				lay_ChangeIndex.setVisibility(View.VISIBLE);
			}else{
				lay_ChangeIndex.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Coordinates below 1.0 in either axis are ignored; for example, (0.5, 116.4) leaves the map
	 * where it is. The non-animated path still animates, but it uses the overload that takes a
	 * duration, with 30.
	 */
	public void setCenter(LatLng value,boolean isAnimate) {
		if (mBaiduMap != null && value != null && !(value.latitude < 1.0)
				&& !(value.longitude < 1.0)) {
			MapStatusUpdate cum = MapStatusUpdateFactory.newLatLng(value);
			if(isAnimate)
				mBaiduMap.animateMapStatus(cum);
			else
				mBaiduMap.animateMapStatus(cum, 30);
		}
	}
	public void setCenter(MPoint value,boolean isAnimate) {
		setCenter(value.latlng,isAnimate);
	}
	public void setCenter(MPoint value) {
		setCenter(value,false);
	}
	public void setCenter(LatLng value) {
		setCenter(value, false);
	}
	public void setCenter(double lat, double lng) {
		setCenter(new LatLng(lat, lng));
	}
	public void setCenter(double lat, double lng,boolean isAnimate) {
		setCenter(new LatLng(lat, lng),isAnimate);
	}
	
	/**
	 * Returns null unless both configured coordinates are positive, so onCreate then skips the
	 * initial centering.
	 */
	protected MPoint defaultCenter() {
		return (MapConfig.latitude > 0 && MapConfig.longitude > 0) ? new MPoint(
				MapConfig.latitude, MapConfig.longitude) : null;
	}

	public final void setZoom(float value) {
		if (mBaiduMap != null) {
			try {
				MapStatusUpdate msu = MapStatusUpdateFactory
						.zoomTo(value);

				mBaiduMap.animateMapStatus(msu);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * The projection helpers below dereference mBaiduMap without a check, so they need a map that
	 * was found in onCreate.
	 */
	public Point getViewPoint(double lat, double lng) {
		return getViewPoint(new LatLng(lat, lng));
	}

	public Point getViewPoint(LatLng value) {
		return mBaiduMap.getProjection().toScreenLocation(value);
	}

	public Point getViewPoint(MPoint value) {
		return mBaiduMap.getProjection().toScreenLocation(value.latlng);
	}

	public LatLng getPointLatLng(Point p) {
		return mBaiduMap.getProjection().fromScreenLocation(p);
	}

	public LatLng getPointLatLng(int x, int y) {
		return getPointLatLng(new Point(x, y));
	}

	/**
	 * 判断point是否正在显示
	 * 
	 * @param point
	 * @return 当前屏幕显示point返回true，否则返回false
	 */
	public boolean pointIsVisible(Point point) {
		// The bounds are inclusive: on a 1080-pixel-wide view, x = 1080 counts as visible, and x =
		// -1 does not.
		return point.x >= 0
				&& point.y >= 0
				&& point.x <= mMapView.getWidth()
				&& point.y <= mMapView.getHeight();
	}

	public boolean pointIsVisible(double lat, double lng) {
		return pointIsVisible(getViewPoint(lat, lng));
	}

	public boolean pointIsVisible(MPoint p) {
		return pointIsVisible(getViewPoint(p));
	}

	public boolean pointIsVisible(LatLng p) {
		return pointIsVisible(getViewPoint(p));
	}

	protected void onOverItemPopupEvnet(int result) {
	}

	protected int getMapViewResId() {
		return MRes.getIdByName(this, "id", "bmapsView");
	}

	/**
	 * Initial zoom passed to setZoom in onCreate; subclasses override it to start nearer or
	 * farther.
	 */
	protected float getZoom() {
		return 15.0F;
	}

	/**
	 * Like setTraffic and setBaiduHeatMap, this assumes mBaiduMap is non-null.
	 */
	public void setMapMode(boolean isNormal) {
		if (isNormal) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
	}

	public void setTraffic(boolean enabled) {
		mBaiduMap.setTrafficEnabled(enabled);
	}

	public void setBaiduHeatMap(boolean enabled) {
		mBaiduMap.setBaiduHeatMapEnabled(enabled);
	}

	public void setSatellite(boolean satellite) {
		setMapMode(!satellite);
	}

	/**
	 * Hook for raw touches on the map view; see the listener in onCreate for what the return value
	 * controls.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView map) {
		return false;
	}

	/**
	 * 根据经纬度信息转换为地址信息，转换结果由callback返回，返回类型String， 若计算失败，返回null
	 * 
	 * @param lat
	 * @param lng
	 * @param callback
	 */
	public void getAddress(double lat, double lng,
			INotifyEvent callback) {
		getAddress(lat,lng,callback,0);
	}
	public void getAddress(MPoint p,
			INotifyEvent callback) {
		getAddress(p.latlng,callback,0);
	}
	public void getAddress(LatLng p,
			INotifyEvent callback) {
		getAddress(p,callback,0);
	}
	public void getAddress(double lat, double lng,
			INotifyEvent callback, int delay) {
		getAddress(new LatLng(lat, lng), callback, delay);
	}

	public void getAddress(LatLng p,
			INotifyEvent callback, int delay) {
		// A null point is dropped silently, so its callback is never invoked.
		if (p != null) {
			// One GeoCoder is shared by all lookups. Requests are sent one at a time, each with
			// its own listener, so overlapping calls each receive their own callback.
			if (mSearch == null) {
				mSearch = GeoCoder.newInstance();
			}
			// mAddressPoints and mAddressCallbacks are parallel queues whose head entry is the
			// request in flight. A size of 1 after adding means the queue was idle, so only then
			// does a request start; later entries wait for the head's result.
			mAddressPoints.add(p);
			mAddressCallbacks.add(callback);
			if (mAddressPoints.size() == 1)
				startNextAddress();
		}
	}

	private final List<LatLng> mAddressPoints = new ArrayList<LatLng>();
	private final List<INotifyEvent> mAddressCallbacks = new ArrayList<INotifyEvent>();

	/**
	 * Each listener is created for the current head, because the GeoCoder keeps one listener and
	 * setting a new one replaces the old. Example: calls A then B queue two entries; A is sent,
	 * and A's result runs A's callback, removes A and sends B.
	 */
	private void startNextAddress() {
		MySearchListener mSearchListener = new MySearchListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				super.onGetReverseGeoCodeResult(result);
				mAddressPoints.remove(0);
				mAddressCallbacks.remove(0);
				if (!mAddressPoints.isEmpty())
					startNextAddress();
			}
		};
		mSearch.setOnGetGeoCodeResultListener(mSearchListener);
		// The callback is bound before the request goes out, so a result that arrives quickly
		// still finds it.
		mSearchListener.callback = mAddressCallbacks.get(0);
		// When the request cannot be sent, the listener is fed null at once. The callback then
		// gets null and the queue advances, instead of waiting forever on the head.
		if (!mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mAddressPoints.get(0))))
			mSearchListener.onGetReverseGeoCodeResult(null);
	}

	protected void initEvent() {
		if (mBaiduMap != null) {
			initMapMan();

			initPopview();
		}
	}

	/**
	 * 回调经纬度转换为地址信息
	 */
	public static class MySearchListener implements
			OnGetGeoCoderResultListener {

		/**
		 * Set by startNextAddress before each request; when it is null, results are dropped.
		 */
		INotifyEvent callback;

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (callback != null) {
				// A missing result or any error code yields exec(null), so callers must handle a
				// null address.
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					callback.exec(result.getAddress());
				} else {
					callback.exec(null);
				}
			}
		}
	}

	/**
	 * Non-static, so each entry is tied to this activity. Its marker is created by addPoint and
	 * cleared by removePointItem.
	 */
	public class PointItem {
		public Marker marker;
		public int id;
		public LatLng pt;
		public String title;
		public String msg;
		public Object tag;
	}

	protected List<PointItem> mPointList = null;

	/**
	 * Layout resource that onCreate inflates; it has to contain the map view named by
	 * getMapViewResId.
	 */
	protected abstract int getContentViewResId();

	private void initPointList() {
		if (mPointList == null)
			mPointList = new ArrayList<PointItem>();
	}

	/**
	 * Returns true when the index is unusable, that is, when there is no list yet or the index is
	 * out of range, so callers negate it.
	 */
	private boolean checkPointIndex(int index) {
		return mPointList == null || index < 0 || index >= mPointList.size();
	}

	/**
	 * @param pt
	 * @return 返回 后一个添加的 index,失败返回-1
	 */
	public int addPoint(LatLng pt) {
		return addPoint(pt, 0);
	}

	public int addPoint(LatLng pt, int id) {
		return addPoint(pt, id, null,null,null);
	}

	public int addPoint(double lat, double lng) {
		// The double overloads reject coordinates below 1.0 with -1, the same threshold as
		// setCenter, while the LatLng overloads accept any non-null point.
		return (!(lat < 1.0) && !(lng < 1.0)) ? addPoint(new LatLng(lat, lng),
				0) : -1;
	}

	public int addPoint(double lat, double lng, int id) {
		return (!(lat < 1.0) && !(lng < 1.0)) ? addPoint(new LatLng(lat, lng),
				id) : -1;
	}

	public int addPoint(double lat, double lng, int id, String title, String msg) {
		return (!(lat < 1.0) && !(lng < 1.0)) ? addPoint(new LatLng(lat, lng),
				id, title,msg,null) : -1;
	}

	public int addPoint(double lat, double lng, int id, String title, String msg, Object tag) {
		return (!(lat < 1.0) && !(lng < 1.0)) ? addPoint(new LatLng(lat, lng),
				id, title,msg,tag) : -1;
	}
	
	public int addPoint(LatLng pt, int id,String title, String msg) {
		return addPoint(pt,id,title,msg,null);
	}

	/**
	 * @param pt
	 * @param id
	 *            自定义id
	 * @param title
	 * @param msg
	 * @return 返回 后一个添加的 index,失败返回-1
	 */
	public int addPoint(LatLng pt, int id,String title, String msg, Object tag) {
		if (pt == null)
			return -1;
		PointItem pi = new PointItem();
		pi.pt = pt;
		pi.title = title;
		pi.msg = msg;
		pi.tag = tag;
		pi.id = id;
		return addPoint(pi);
	}
	
	/**
	 * @param pt
	 * @param id
	 *            自定义id
	 * @param title
	 * @param msg
	 * @return 返回 后一个添加的 index,失败返回-1
	 */
	public int addPoint(LatLng pt, int id,String title, String msg, Object tag, BitmapDescriptor icon) {
		if (pt == null)
			return -1;
		PointItem pi = new PointItem();
		pi.pt = pt;
		pi.title = title;
		pi.msg = msg;
		pi.tag = tag;
		pi.id = id;
		return addPoint(pi, icon);
	}

	/**
	 * Default marker icon, loaded in initPopview; until then it is null, and markers added with no
	 * icon get a null icon.
	 */
	private BitmapDescriptor bd = null;

	public int addPoint(PointItem pi){
		return addPoint(pi,bd);
	}
	public int addPoint(PointItem pi,BitmapDescriptor icon) {
			

		// Returns the new entry's index, which is the list size before adding, or -1 with no map
		// or no point. Removing an earlier entry shifts later ones down, so the stored "index"
		// extra can go stale; the marker click listener checks for that.
		if (pi != null && pi.pt != null) {
			if (mBaiduMap == null)
				return -1;
			// 创建Option对象
			initPointList();

			int result = mPointList.size();
			if(!mPointList.add(pi))
				result = -1;
			else{
				// An item being re-added drops its old marker first, so one item never leaves two
				// markers on the map.
				if(pi.marker!=null)
					pi.marker.remove();
				
				BitmapDescriptor packBd = icon!=null?icon:bd;
				OverlayOptions oo = new MarkerOptions().position(pi.pt)
						.icon(packBd)
						.zIndex(0).draggable(true);
				// 在地图上添加Marker，并显示
				pi.marker = (Marker) mBaiduMap.addOverlay(oo);
				// The marker click listener reads these extras to map a tapped marker back to its
				// PointItem.
				Bundle extinfo = new Bundle();
				extinfo.putInt("id", pi.id);
				extinfo.putInt("index", result);
				pi.marker.setExtraInfo(extinfo);
			}
			return result;
		}
		return -1;
	}

	public void clearPoint() {
		if (mPointList != null) {
			// BaiduMap.clear removes every overlay on the map, not just the listed markers; it
			// runs only once a point list exists.
			mBaiduMap.clear();
			mPointList.clear();
		}
	}

	public int getPointCount() {
		return mPointList == null ? 0 : mPointList.size();
	}

	public PointItem getPointItem(int index) {
		return checkPointIndex(index) ? null : mPointList.get(index);
	}

	public void updatePointLocation(int index, LatLng pt) {
		if (pt == null)
			return;
		PointItem pi = getPointItem(index);
		if(pi != null){
			// A different LatLng object is stored as a copy; passing the stored object itself
			// keeps it as is.
			if(pi.pt != pt)
				pi.pt = new LatLng(pt.latitude, pt.longitude);
			if(pi.marker != null)
				pi.marker.setPosition(pt);
		}
	}

	/**
	 * Returns the first match only. Overloads that omit id store 0, so id 0 can match many
	 * entries.
	 */
	public int indexOfId(int id) {
		if (mPointList != null) {
			for (int i = 0; i < mPointList.size(); i++) {
				PointItem pi = mPointList.get(i);
				if (pi != null && pi.id == id) {
					return i;
				}
			}
			return -1;
		} else
			return -1;
	}

	public PointItem findPointItem(int id) {
		int index = indexOfId(id);
		return (index < 0) ? null : mPointList.get(index);
	}

	public PointItem findPointItem(Marker m) {
		if (mPointList != null) {
			for (int i = 0; i < mPointList.size(); i++) {
				PointItem pi = mPointList.get(i);
				// Matches by reference, which is the fallback the marker click listener uses when
				// the stored index is stale.
				if (pi != null && pi.marker == m) {
					return pi;
				}
			}
			return null;
		} else
			return null;
	}

	public void removePointItem(int index) {
		if (!checkPointIndex(index)) {
			PointItem pi = mPointList.get(index);
			if (pi.marker != null)
				pi.marker.remove();
			pi.marker = null;
			// Later entries move down one place, while their markers keep their old "index"
			// extras.
			mPointList.remove(index);
		}
	}

	protected View popView = null;

	public void showPopup(int indexPoint) {
		if (!checkPointIndex(indexPoint))
			showPopup(mPointList.get(indexPoint));
	}

	public void showPopup(int indexPoint,boolean isSetCenter) {
		if (!checkPointIndex(indexPoint))
			showPopup(mPointList.get(indexPoint),isSetCenter);
	}
	
	public void showPopup(PointItem pi) {
		showPopup(pi, true);
	}

	/**
	 * Closes any open window first and records the item as markerItem, so popup clicks and
	 * setMapPopupTitle/Value act on this item.
	 */
	public void showPopup(PointItem pi, boolean isSetCenter) {
		if (pi != null) {
			closePopup();
			markerItem = pi;
			showMapInfoWindow(pi);
			if (isSetCenter)
				setCenter(pi.pt);
		}
	}
	
	/**
	 * Re-shows the last built window, for example after closePopup; it does nothing before any
	 * window was built.
	 */
	public void showPopup(){
		if (mBaiduMap != null && mInfoWindow != null) {
			mBaiduMap.showInfoWindow(mInfoWindow);
		}
	}

	/**
	 * Uses a throwaway item that is not in mPointList, with null title and message, so the popup
	 * texts start empty.
	 */
	public void showPopup(LatLng pt) {
		if (pt != null) {
			closePopup();
			markerItem = new PointItem();
			markerItem.pt = pt;
			showMapInfoWindow(markerItem);
			setCenter(pt);
		}
	}
	
	/**
	 * markerItem is not cleared by closePopup, so this still returns the last popup's point after
	 * it is hidden.
	 */
	public LatLng getPopupPosition(){
		return markerItem==null?null:markerItem.pt;
	}

	public void closePopup() {
		if (mBaiduMap != null) {
			mBaiduMap.hideInfoWindow();
		}
	}

	private PointItem markerItem = null;

	protected void initMapMan() {

	}

	/**
	 * Attached to popView in initPopview; every tap on the popup goes through doClickInfoWindow.
	 */
	private View.OnClickListener onInfoWindowChick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doClickInfoWindow();
		}
	};

	/**
	 * 信息窗口被点击关闭后调用
	 * @param v
	 * @param pi
	 */
	public void doMapPopupHide(View v, PointItem pi){
		
	}
	/**
	 * 显示信息窗口前填充标题和内容
	 * @param v
	 * @param pi
	 */
	public void doMapPopupShow(View v, PointItem pi){
		// Both text views come from initPopview; a subclass popup layout lacking them leaves them
		// null, and they are skipped.
		if (pi != null && v != null) {
			if (title != null) {
				title.setText(pi.title);
				title.setMaxWidth(maxPopupViewWidth);
			}
			if (value != null) {
				value.setText(pi.msg);
				value.setMaxWidth(maxPopupViewWidth);
			}
		}
	}
	/**
	 * 信息窗口被点击时调用
	 * @param v
	 * @param pi
	 * @return 返回true时关闭信息窗口并调用doMapPopupHide
	 */
	public boolean doMapPopupClick(View v, PointItem pi){
		// The default true means a tap on the popup closes it and then calls doMapPopupHide.
		return true;
	}

	/**
	 * Returning true in an override consumes the marker click and suppresses the default info
	 * window.
	 */
	public boolean doMarkerClick(View v, PointItem pi){
		return false;
	}
	
	protected void doClickInfoWindow() {
		if (popView != null
				&& doMapPopupClick(popView, markerItem)) {
			closePopup();
			doMapPopupHide(popView, markerItem);
		}

	}

	protected boolean showMapInfoWindow(PointItem pointItem) {
		// Returns false before initPopview has run or for a null item; the marker click listener
		// then reports the click as unhandled.
		if (popView != null && pointItem != null) {
			
			doMapPopupShow(popView, pointItem);
			if (value != null) {
				value.setMaxWidth(maxPopupViewWidth);
			}
			// 创建InfoWindow, 传入 view， 地理坐标， y 轴偏移量
			// 显示InfoWindow
			mInfoWindow = new InfoWindow(popView, pointItem.pt, -1);
			mBaiduMap.showInfoWindow(mInfoWindow);

			return true;
		}
		return false;

	}

	private SDKReceiver mReceiver;

	protected TextView title;
	protected TextView value;

	/**
	 * Static, so it holds no activity reference; it only shows hints for the two actions
	 * registered in onCreate.
	 */
	public static class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(LTAG, "action: " + s);
			if (s.equals("permission check error")) {
				MCommon.Hint(context,"地图 key 验证出错! 请在检查 key 设置");
			} else if (s.equals("network error")) {
				MCommon.Hint(context, "网络出错");
			}
		}
	}

	private static final String LTAG = BMapApiApp.class.getSimpleName();

	protected void initPopview() {
		// The default marker icon must be loaded before addPoint calls that give no icon.
		bd = BitmapDescriptorFactory.fromResource(MRes.getIdByName(this,
				"drawable", "map_icon_gcoding"));

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
				final Bundle extraInfo = m.getExtraInfo();
				if (extraInfo != null) {
					// The index stored by addPoint is tried first and kept only when that item owns
					// this marker. The identity scan over the list runs when it yields no item.
					int index = extraInfo.getInt("index");
					markerItem = getPointItem(index);
					if (markerItem != null && markerItem.marker != m)
						markerItem = null;
				}

				if (markerItem == null) {
					markerItem = findPointItem(m);
				}
				// With doMarkerClick false, the click counts as consumed only if an info window
				// was actually shown.
				return doMarkerClick(popView,markerItem)?true:showMapInfoWindow(markerItem);
			}
		});

		// Inflated with no parent, so layout params may be absent; they are created or forced to
		// WRAP_CONTENT below.
		popView = super.getLayoutInflater().inflate(
				MRes.getIdByName(this, "layout", "map_popview"), null);

		ViewGroup.LayoutParams lptmp = popView.getLayoutParams();
		if (lptmp == null) {
			lptmp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			lptmp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lptmp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		popView.setLayoutParams(lptmp);
		// A zero MeasureSpec is UNSPECIFIED in both dimensions, so the view measures to its
		// natural content size.
		popView.measure(0, 0);
		popView.setVisibility(View.GONE);
		popView.setClickable(true);

		// The title and value text views are cached for doMapPopupShow and the setMapPopup*
		// helpers; subclasses can override the two lookups.
		title = getMapPopupViewTitle(popView);
		value = getMapPopupViewText(popView);
		popView.setOnClickListener(onInfoWindowChick);
	}

	protected void setMapPopupTitleColor(int color) {
		if (title != null) {
			title.setTextColor(color);
		}
	}

	protected void setMapPopupValueColor(int color) {
		if (value != null) {
			value.setTextColor(color);
		}
	}

	/**
	 * Updates the current item as well as the visible text, so reopening the popup shows the new
	 * title; setMapPopupValue does the same for msg.
	 */
	protected void setMapPopupTitle(String info) {
		if (markerItem != null)
			markerItem.title = info;
		if (title != null)
			title.setText(info);
	}

	protected void setMapPopupValue(String info) {
		if (markerItem != null)
			markerItem.msg = info;
		if (value != null)
			value.setText(info);
	}

	/**
	 * Both lookups resolve ids by name at run time; a missing id gives null, which callers
	 * tolerate.
	 */
	protected TextView getMapPopupViewTitle(View v) {
		return (TextView) v.findViewById(MRes.getIdByName(this,
				"id", "map_bubbleTitle"));
	}

	protected TextView getMapPopupViewText(View v) {
		return (TextView) v.findViewById(MRes.getIdByName(this,
				"id", "map_bubbleText"));
	}

}
