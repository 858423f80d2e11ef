package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu map SDK's RoutePlanSearch. The routing server and its road network can't
 * be had, so a driving route is one leg straight from start to end: its length is the great-circle
 * distance times ROAD_FACTOR, its duration that length at an average speed set by the policy
 * (60 km/h avoiding highways, 70 km/h shortest distance, 80 km/h shortest time). The step's
 * instruction names the area of either end (its nearest county, else city, of the place table).
 * A start or end without a location gives RESULT_NOT_FOUND. The answer is posted to the listener
 * on the main thread.
 */
public class RoutePlanSearch {
	/** Roads are longer than the straight line between their ends. */
	public static final double ROAD_FACTOR = 1.3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/** Releases the search: answers still pending are not delivered. */
	public void destroy() {
		listener = null;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (option == null) {
			return false;
		}
		final DrivingRouteResult result = new DrivingRouteResult();
		if (option.from == null || option.from.location == null || option.to == null
				|| option.to.location == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.getRouteLines().add(plan(option.from.location, option.to.location, option.policy));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	private static DrivingRouteLine plan(LatLng from, LatLng to, DrivingRoutePlanOption.DrivingPolicy policy) {
		int distance = (int) Math.round(DistanceUtil.getDistance(from, to) * ROAD_FACTOR);
		double kmh;
		switch (policy == null ? DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST : policy) {
		case ECAR_FEE_FIRST:
			kmh = 60;
			break;
		case ECAR_DIS_FIRST:
			kmh = 70;
			break;
		default:
			kmh = 80;
			break;
		}
		int duration = (int) Math.round(distance / (kmh / 3.6));
		String instructions = "从" + placeName(from) + "出发，驾车行驶" + distanceText(distance)
				+ "，到达" + placeName(to);
		List<LatLng> wayPoints = new ArrayList<LatLng>();
		wayPoints.add(from);
		wayPoints.add(to);
		List<DrivingRouteLine.DrivingStep> steps = new ArrayList<DrivingRouteLine.DrivingStep>();
		steps.add(new DrivingRouteLine.DrivingStep(wayPoints, distance, duration, instructions));
		return new DrivingRouteLine(steps, distance, duration);
	}

	private static String placeName(LatLng p) {
		PlaceTable.Place place = PlaceTable.nearestArea(p);
		if (place != null) {
			return place.areaName();
		}
		return String.format(Locale.US, "(%.5f, %.5f)", p.latitude, p.longitude);
	}

	private static String distanceText(int metres) {
		if (metres < 1000) {
			return metres + "米";
		}
		return String.format(Locale.US, "%.1f公里", metres / 1000.0);
	}
}
