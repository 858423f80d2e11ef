package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's WalkingRouteResult: the listener's parameter type. The app only
 * plans driving routes, so none is produced.
 */
public class WalkingRouteResult extends SearchResult {
}
