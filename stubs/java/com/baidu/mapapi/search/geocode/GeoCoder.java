package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

/**
 * Stand-in for the Baidu map SDK's GeoCoder. The geocoding server can't be had, so reverse
 * geocoding answers the address of the nearest place of the stand-in's place table (PlaceTable,
 * cities, counties and points of interest alike), or RESULT_NOT_FOUND when no place lies within
 * PlaceTable.MAX_NEAREST_DISTANCE. The answer is posted to the listener on the main thread.
 */
public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Releases the search: answers still pending are not delivered. */
	public void destroy() {
		listener = null;
	}

	/**
	 * @return false when the option has no location, and then no answer comes
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.location == null) {
			return false;
		}
		PlaceTable.Place place = PlaceTable.nearest(option.location);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(place == null ? null : place.address);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
