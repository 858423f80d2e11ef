package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's SDKInitializer: the map stand-in needs no native engine, key
 * check or network, so initialising does nothing.
 */
public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
