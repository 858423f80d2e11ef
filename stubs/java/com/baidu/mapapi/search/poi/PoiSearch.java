package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's PoiSearch. The search server can't be had, so a nearby search
 * looks through the stand-in's place table (PlaceTable): the places within the radius whose name
 * contains one of the comma-separated keywords, or that are tagged with it, nearest first, cut to
 * the requested page. The answer is posted to the listener on the main thread, with
 * RESULT_NOT_FOUND when the page holds nothing.
 */
public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * @return false when the option has no location, and then no answer comes
	 */
	public boolean searchNearby(PoiNearbySearchOption option) {
		if (option == null || option.location == null) {
			return false;
		}
		final PoiResult result = searchNearbyNow(option);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	private static PoiResult searchNearbyNow(final PoiNearbySearchOption option) {
		List<String> keywords = new ArrayList<String>();
		if (option.keyword != null) {
			for (String k : option.keyword.split("[,，]")) {
				if (k.trim().length() > 0) {
					keywords.add(k.trim());
				}
			}
		}
		List<PlaceTable.Place> found = new ArrayList<PlaceTable.Place>();
		for (PlaceTable.Place p : PlaceTable.all()) {
			if (DistanceUtil.getDistance(option.location, p.location) > option.radius) {
				continue;
			}
			for (String k : keywords) {
				if (p.matches(k)) {
					found.add(p);
					break;
				}
			}
		}
		Collections.sort(found, new Comparator<PlaceTable.Place>() {
			@Override
			public int compare(PlaceTable.Place a, PlaceTable.Place b) {
				return Double.compare(DistanceUtil.getDistance(option.location, a.location),
						DistanceUtil.getDistance(option.location, b.location));
			}
		});
		PoiResult result = new PoiResult();
		int capacity = option.pageCapacity > 0 ? option.pageCapacity : 10;
		int from = Math.max(0, option.pageNum) * capacity;
		for (int i = from; i < found.size() && i < from + capacity; i++) {
			PlaceTable.Place p = found.get(i);
			PoiInfo info = new PoiInfo();
			info.name = p.name;
			info.address = p.address;
			info.city = p.city;
			info.phoneNum = p.phone;
			info.location = p.location;
			result.getAllPoi().add(info);
		}
		if (result.getAllPoi().isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		return result;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
