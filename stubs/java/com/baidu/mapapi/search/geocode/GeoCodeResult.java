package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's GeoCodeResult: the listener's parameter type. The app only
 * asks for reverse geocoding, so none is produced.
 */
public class GeoCodeResult extends SearchResult {
}
