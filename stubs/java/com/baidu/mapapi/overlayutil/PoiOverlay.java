package com.baidu.mapapi.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the POI overlay helper of the Baidu map SDK's samples (PoiOverlay): one marker for
 * each POI of a search result; a tap on one of them calls onPoiClick with the POI's index in
 * getPoiResult().getAllPoi().
 */
public class PoiOverlay extends OverlayManager {
	private static final String KEY_INDEX = "index";

	private PoiResult poiResult;

	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(PoiResult poiResult) {
		this.poiResult = poiResult;
	}

	public PoiResult getPoiResult() {
		return poiResult;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		if (poiResult == null) {
			return null;
		}
		List<OverlayOptions> result = new ArrayList<OverlayOptions>();
		List<PoiInfo> pois = poiResult.getAllPoi();
		for (int i = 0; i < pois.size(); i++) {
			PoiInfo poi = pois.get(i);
			if (poi == null || poi.location == null) {
				continue;
			}
			Bundle extra = new Bundle();
			extra.putInt(KEY_INDEX, i);
			result.add(new MarkerOptions().position(poi.location).extraInfo(extra));
		}
		return result;
	}

	/**
	 * A tap on a POI marker; the default does nothing.
	 *
	 * @return whether the tap was handled
	 */
	public boolean onPoiClick(int index) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!owns(marker) || marker.getExtraInfo() == null) {
			return false;
		}
		return onPoiClick(marker.getExtraInfo().getInt(KEY_INDEX));
	}
}
