package com.baidu.mapapi.map;

import android.os.Bundle;

/**
 * Stand-in for the Baidu map SDK's Overlay: something BaiduMap keeps on the map until it is
 * removed or the map is cleared, with the caller's extra data.
 */
public abstract class Overlay {
	BaiduMap map;
	private Bundle extraInfo;

	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
		}
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
