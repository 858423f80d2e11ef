package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap, the controller of a MapView. No map tiles can be had,
 * so it draws nothing itself: it keeps what it is given (status, overlays, info window, my-location
 * data and layer settings) and hands it back. Status changes take effect at once, without
 * animation. An info window's view becomes a child of the MapView, placed above its point. Taps on
 * the view near a marker reach the marker click listener, drags move the centre, and the map counts
 * as loaded once the view is attached to a window.
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	/** How close (in dp) to a marker's point a tap must be to hit it. */
	private static final float MARKER_HIT_DP = 32f;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mapView;
	// Until told otherwise the map shows the centre of Beijing.
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private InfoWindow infoWindow;
	private boolean infoViewAdded;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean heatMapEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;
	private boolean loaded;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		setStatus(update);
	}

	private void setStatus(MapStatusUpdate update) {
		if (update != null) {
			status = update.apply(status, mapView.getWidth(), mapView.getHeight());
			statusChanged();
		}
	}

	private void statusChanged() {
		// Children placed on the map (info windows) move with it.
		mapView.requestLayout();
		mapView.invalidate();
	}

	public Projection getProjection() {
		return new Projection(status, mapView.getWidth(), mapView.getHeight());
	}

	public void setMapType(int type) {
		mapType = type;
		mapView.invalidate();
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setBaiduHeatMapEnabled(boolean enabled) {
		heatMapEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public Overlay addOverlay(OverlayOptions options) {
		if (options == null) {
			throw new IllegalArgumentException("options can not be null");
		}
		Overlay o = options.newOverlay();
		o.map = this;
		overlays.add(o);
		mapView.invalidate();
		return o;
	}

	void removeOverlay(Overlay o) {
		overlays.remove(o);
		o.map = null;
		mapView.invalidate();
	}

	/**
	 * Removes every overlay and the info window.
	 */
	public void clear() {
		for (Overlay o : overlays) {
			o.map = null;
		}
		overlays.clear();
		hideInfoWindow();
		mapView.invalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		if (window == null || window.view == null) {
			return;
		}
		MapViewLayoutParams lp = new MapViewLayoutParams.Builder().position(window.position)
				.yOffset(window.yOffset).build();
		ViewParent parent = window.view.getParent();
		if (parent == null) {
			mapView.addView(window.view, lp);
			infoViewAdded = true;
		} else if (parent == mapView) {
			window.view.setLayoutParams(lp);
		}
		window.view.setVisibility(View.VISIBLE);
	}

	public void hideInfoWindow() {
		if (infoWindow != null && infoViewAdded && infoWindow.view.getParent() == mapView) {
			mapView.removeView(infoWindow.view);
		}
		infoWindow = null;
		infoViewAdded = false;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		if (loaded && callback != null) {
			// Already shown: tell the new callback as soon as the main thread is free.
			final OnMapLoadedCallback cb = callback;
			mapView.post(new Runnable() {
				@Override
				public void run() {
					cb.onMapLoaded();
				}
			});
		}
	}

	/** Called by the MapView once it is attached to a window. */
	void onShown() {
		if (!loaded) {
			loaded = true;
			if (onMapLoadedCallback != null) {
				onMapLoadedCallback.onMapLoaded();
			}
		}
	}

	/** A tap at view pixel (x, y): the nearest marker within reach, the latest added on a tie. */
	void onTap(float x, float y) {
		if (onMarkerClickListener == null) {
			return;
		}
		Projection p = getProjection();
		float reach = MARKER_HIT_DP * mapView.getResources().getDisplayMetrics().density;
		Marker hit = null;
		double best = reach * reach;
		for (Overlay o : overlays) {
			if (o instanceof Marker && ((Marker) o).getPosition() != null) {
				Point s = p.toScreenLocation(((Marker) o).getPosition());
				double d = (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y);
				if (d <= best) {
					best = d;
					hit = (Marker) o;
				}
			}
		}
		if (hit != null) {
			onMarkerClickListener.onMarkerClick(hit);
		}
	}

	/** A drag by (dx, dy) view pixels moves the centre the opposite way. */
	void panBy(float dx, float dy) {
		Point c = new Point(Math.round(mapView.getWidth() / 2f + dx), Math.round(mapView.getHeight() / 2f + dy));
		status = new MapStatus(getProjection().fromScreenLocation(c), status.zoom);
		statusChanged();
	}
}
