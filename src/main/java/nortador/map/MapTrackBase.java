/*
 * Draws a recorded route on the map. Callers add points with addTrackItem, may set start and end
 * points and stop markers, and then call addTrackOK. That call places the start and end markers
 * and a polyline through all points, and centres the map on the start. Start and end items the
 * caller did not supply are derived from the first and last points and flagged, so clearTrack
 * resets only those. The popup view is laid out at a point's coordinates on the map itself.
 */
package nortador.map;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图轨迹类
 *
 */
public abstract class MapTrackBase extends MapLocationBase {

	// 记录行驶步数序列
	private List<LatLng> RStepPoints = new ArrayList<LatLng>();

	// 行车轨迹线
	private TrackOverlay trackOverlay;

	/**
	 * Start marker, set by the caller or derived; its pt takes priority over the first track point
	 * in getStartPoint.
	 */
	private PointItem startPointItem;

	private PointItem endPointItem;

	private boolean mStartDerived = false;

	private boolean mEndDerived = false;

	private BitmapDescriptor iconStart;

	private BitmapDescriptor iconEnd;

	/**
	 * Index passed to addPoint for each stop marker; clearTrack does not reset it, so indices keep
	 * rising from one track to the next.
	 */
	private int mStopPointSize = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iconStart = loadAssetsImage("Icon_start.png");
		iconEnd = loadAssetsImage("Icon_end.png");
	}
	
	private BitmapDescriptor loadAssetsImage(String fname) {
		return BitmapDescriptorFactory.fromAssetWithDpi(fname);
	}
	
	public void clearTrack() {
		// Start and end items that addTrackOK did not create are not cleared here, so getStartPoint
		// and getEndPoint keep returning them.
		if ((RStepPoints == null) || (RStepPoints.size() == 0)) {
			return;
		}
		// 轨迹线可能尚未绘制
		if (trackOverlay != null) {
			trackOverlay.removeFromMap();
		}
		if (mStartDerived) {
			startPointItem = null;
			mStartDerived = false;
		}
		if (mEndDerived) {
			endPointItem = null;
			mEndDerived = false;
		}
		// Only the polyline and the point list are removed here; markers placed through addPoint
		// are left alone by this method.
		RStepPoints.clear();
	}

	public LatLng getStartPoint() {
		return (startPointItem!=null) ? startPointItem.pt : 
				RStepPoints.size()>0 ? RStepPoints.get(0):null;
	}

	public LatLng getEndPoint() {
		return (endPointItem!=null) ? endPointItem.pt : 
				RStepPoints.size()>0 ? RStepPoints.get(RStepPoints.size()-1):null;
	}

	public LatLng getTrack(int index) {
		// An index out of range gives null instead of throwing.
		return ((index < 0) || (index >= RStepPoints.size())) ? null
				: RStepPoints.get(index);
	}

	/**
	 * 增加经纬度项
	 * 
	 * @param lat
	 * @param lng
	 */
	public void addTrackItem(double lat, double lng) {
		RStepPoints.add(new LatLng(lat, lng));
	}

	public void addTrackItem(LatLng pt) {
		if (pt!=null) {
			RStepPoints.add(pt);
		}		
	}

	/**
	 * 轨迹增加完成后调用，绘制起点、终点和轨迹线，并以起点为中心显示。
	 */
	public void addTrackOK() {
		if ((RStepPoints == null) || (RStepPoints.size() == 0)
				|| (mBaiduMap == null)) {
			return;
		}

		// A track with one point gets only a start marker and no polyline, since the end is
		// derived only from two or more points.
		if (startPointItem == null) {
			addStartPoint(RStepPoints.get(0), "起点", null);
			mStartDerived = true;
		}
		if (startPointItem != null) {
			// 起点
			super.addPoint(startPointItem, iconStart);
		}

		// 绘制末点Marker
		if ((endPointItem == null) && (RStepPoints.size() > 1)) {
			addEndPoint(RStepPoints.get(RStepPoints.size() - 1), "终点", null);
			mEndDerived = true;
		}
		if (endPointItem != null) {
			super.addPoint(endPointItem, iconEnd);
		}

		// 增加行车轨迹线
		if (trackOverlay != null) {
			// The previous line is removed first, so repeated calls do not stack polylines.
			trackOverlay.removeFromMap();
		}
		if (RStepPoints.size() > 1) {
			trackOverlay = new TrackOverlay(mBaiduMap);
			trackOverlay.setData(RStepPoints);

			trackOverlay.addToMap();
		}
		if (startPointItem != null) {
			setCenter(startPointItem.pt, true);
		}
	}

	/**
	 * 添加起点
	 * 
	 * @param lat
	 * @param lng
	 * @param title
	 */
	public void addStartPoint(double lat, double lng, String title,
			String describe) {
		addStartPoint(new LatLng(lat, lng), title,describe);
	}

	/**
	 * 添加起点
	 * 
	 * @param pt
	 * @param title
	 */
	public void addStartPoint(LatLng pt, String title, String describe) {
		if (pt!=null) {
			// The same PointItem is reused and overwritten, so a second call moves the start
			// rather than adding another.
			if (startPointItem == null) {
				startPointItem = new PointItem();
			}
			startPointItem.pt = pt;
			startPointItem.title = title;
			startPointItem.msg = describe;
		}
	}

	public void addEndPoint(double lat, double lng, String title,
			String describe) {
		addEndPoint(new LatLng(lat, lng), title,describe);
	}

	public void addEndPoint(LatLng pt, String title, String describe) {
		if (pt!=null) {
			if (endPointItem == null) {
				endPointItem = new PointItem();
			}
			endPointItem.pt = pt;
			endPointItem.title = title;
			endPointItem.msg = describe;
		}
	}

	/**
	 * 添加普通站点
	 * 
	 * @param lat
	 * @param lng
	 * @param title
	 * @param describe
	 */
	public void addStopPoint(double lat, double lng, String title, String describe) {
		// Only this lat/lng overload rejects coordinates below 1; the LatLng overload accepts any
		// point that is not null.
		if ((lat < 1) || (lng < 1)) {
			return;
		}
		addStopPoint(new LatLng(lat, lng), title, describe);

	}
	/**
	 * 添加普通站点
	 * 
	 * @param pt
	 * @param title
	 * @param describe
	 */
	public void addStopPoint(LatLng pt, String title, String describe) {
		if (pt!=null) {
			// 站点
			super.addPoint(pt, mStopPointSize, title, describe);
			mStopPointSize++;
		}
	}

	/**
	 * 显示停止站点
	 */
	public void showStopPoint() {
		if (endPointItem !=null) {
			super.showPopup(endPointItem, true);
		}
		
	}

	@Override
	protected boolean showMapInfoWindow(PointItem pone) {
		if ((popView == null) || (pone == null)) {
			return false;
		}
		// The popup is filled, its value text is capped at maxPopupViewWidth, and it is then
		// anchored at the point in map mode so it moves with the map; false means there is no
		// popup view or no item.
		doMapPopupShow(popView,pone);
		if (value!=null) {
			value.setMaxWidth(maxPopupViewWidth);
		}
		
		MapViewLayoutParams mapLayParams = new MapViewLayoutParams.Builder()
				.position(pone.pt).yOffset(-1)
				.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
				// 设置popupView的宽高
				.width(MapViewLayoutParams.WRAP_CONTENT)
				.height(MapViewLayoutParams.WRAP_CONTENT).build();
		// 显示popupView
		mMapView.updateViewLayout(popView, mapLayParams);
		popView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void closePopup() {
		if (popView != null) {
			popView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showPopup() {
		// Shows the popup at its last layout without moving it.
		if (popView != null) {
			popView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initPopview() {
		super.initPopview();
		// The view is added to mMapView here so that showMapInfoWindow can later update its
		// layout.
		mMapView.addView(popView);
		popView.setFocusable(true);
	}
	
	/**
	 * 行驶轨迹
	 */
	public static class TrackOverlay extends OverlayManager {

		private BaiduMap map;
		private OverlayOptions overlayOptions = null;

		public TrackOverlay(BaiduMap map) {
			super(map);
			this.map = map;
		}

		@Override
		public boolean onMarkerClick(Marker arg0) {
			// Returns false so this overlay does not consume marker clicks.
			return false;
		}

		/**
		 * Null until setData has run; after that, a list holding the single polyline.
		 */
		@Override
		public List<OverlayOptions> getOverlayOptions() {
			if (overlayOptions == null)
				return null;
			List<OverlayOptions> result = new ArrayList<OverlayOptions>();
			result.add(overlayOptions);
			return result;
		}

		public void setData(List<LatLng> points) {
			// With a null map the options stay null and nothing is drawn.
			if (map != null) {
				overlayOptions = new PolylineOptions().width(6)
						.color(0x900066FF).points(points);
			}
		}
	}
}
