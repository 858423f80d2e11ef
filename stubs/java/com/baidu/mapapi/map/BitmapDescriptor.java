package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: names the image of a marker or of the
 * my-location layer (a drawable resource or an asset). The stand-in map draws no images, so it is
 * only kept.
 */
public final class BitmapDescriptor {
	final int resourceId;
	final String assetName;

	BitmapDescriptor(int resourceId, String assetName) {
		this.resourceId = resourceId;
		this.assetName = assetName;
	}
}
