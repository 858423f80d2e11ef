package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MapPoi: a labelled place of the base map that the user tapped.
 * The stand-in map draws no base map, so none is ever reported; the app only names the type.
 */
public final class MapPoi {

	private MapPoi() {
	}
}
