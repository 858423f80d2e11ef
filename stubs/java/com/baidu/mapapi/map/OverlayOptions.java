package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's OverlayOptions: the description of something to draw on the
 * map; BaiduMap.addOverlay turns it into the overlay it keeps.
 */
public abstract class OverlayOptions {

	abstract Overlay newOverlay();
}
