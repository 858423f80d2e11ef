package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre, zoom or both (to fit a
 * box), which BaiduMap applies to its status.
 */
public final class MapStatusUpdate {
	/** Share of the view that a fitted box may fill, leaving a margin around it. */
	private static final double FIT_SHARE = 0.8;

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	/**
	 * The status after this update, for a map view of the given size in pixels.
	 */
	MapStatus apply(MapStatus current, int width, int height) {
		LatLng t = current.target;
		float z = current.zoom;
		if (bounds != null) {
			t = bounds.getCenter();
			// Largest zoom at which the box still fits; a view not yet laid out keeps the zoom.
			double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
			double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
			if (width > 0 && height > 0 && (spanX > 0 || spanY > 0)) {
				double zx = spanX > 0 ? log2(width * FIT_SHARE / spanX) : MapStatus.MAX_ZOOM;
				double zy = spanY > 0 ? log2(height * FIT_SHARE / spanY) : MapStatus.MAX_ZOOM;
				z = (float) Math.floor(Math.min(zx, zy));
			}
		}
		if (target != null) {
			t = target;
		}
		if (!Float.isNaN(zoom)) {
			z = zoom;
		}
		return new MapStatus(t, z);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
