package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's PoiResult: one page of the points of interest a search found.
 */
public class PoiResult extends SearchResult {
	private final List<PoiInfo> allPoi = new ArrayList<PoiInfo>();

	/** The POIs of the requested page, nearest first. */
	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}
}
