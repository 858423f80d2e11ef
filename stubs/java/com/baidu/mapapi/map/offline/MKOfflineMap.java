package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu map SDK's MKOfflineMap. There is no server to download offline map
 * packages from and none on the device: every list is empty, there is no update information, and
 * start, pause and remove change nothing (and report false). The listener is never called.
 */
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 1;
	public static final int TYPE_NEW_OFFLINE = 2;
	public static final int TYPE_VER_UPDATE = 3;

	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		listener = null;
	}

	/** Packages on the device: none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>();
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return null;
	}

	/** Packages offered for popular cities: none. */
	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return new ArrayList<MKOLSearchRecord>();
	}

	/** Packages offered for all cities: none. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return new ArrayList<MKOLSearchRecord>();
	}

	public boolean start(int cityId) {
		return false;
	}

	public boolean pause(int cityId) {
		return false;
	}

	public boolean remove(int cityId) {
		return false;
	}
}
