package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOfflineMapListener: told of offline map download progress
 * and new packages (type is one of MKOfflineMap.TYPE_*, state the city id or a count).
 */
public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
