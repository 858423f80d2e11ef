package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the driving route overlay helper of the Baidu map SDK's samples
 * (DrivingRouteOverlay): a marker at the start and at the end of a driving route and a line
 * through the way points of its steps.
 */
public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine routeLine) {
		this.routeLine = routeLine;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		if (routeLine == null) {
			return null;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		for (DrivingRouteLine.DrivingStep step : routeLine.getAllStep()) {
			if (step.getWayPoints() != null) {
				points.addAll(step.getWayPoints());
			}
		}
		List<OverlayOptions> result = new ArrayList<OverlayOptions>();
		if (points.isEmpty()) {
			return result;
		}
		result.add(new MarkerOptions().position(points.get(0)));
		result.add(new MarkerOptions().position(points.get(points.size() - 1)));
		if (points.size() > 1) {
			result.add(new PolylineOptions().width(10).color(0xAA3366FF).points(points));
		}
		return result;
	}

	/** The route's markers carry nothing to show, so taps on them are not handled. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
