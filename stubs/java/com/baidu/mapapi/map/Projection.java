package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: converts between points on the map view and
 * latitude/longitude with a spherical Mercator projection, the view's centre being the map
 * status's target. At zoom z the whole world is 256 * 2^z pixels wide.
 */
public final class Projection {
	private final MapStatus status;
	private final int width;
	private final int height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng p) {
		if (p == null) {
			return null;
		}
		double scale = Math.pow(2, status.zoom);
		double x = (worldX(p.longitude) - worldX(status.target.longitude)) * scale + width / 2.0;
		double y = (worldY(p.latitude) - worldY(status.target.latitude)) * scale + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point p) {
		if (p == null) {
			return null;
		}
		double scale = Math.pow(2, status.zoom);
		double wx = worldX(status.target.longitude) + (p.x - width / 2.0) / scale;
		double wy = worldY(status.target.latitude) + (p.y - height / 2.0) / scale;
		return new LatLng(latitudeOf(wy), longitudeOf(wx));
	}

	/** Pixel x of a longitude at zoom 0 (a 256 pixel world). */
	static double worldX(double lng) {
		return (lng + 180.0) / 360.0 * 256.0;
	}

	/** Pixel y of a latitude at zoom 0, growing southwards. */
	static double worldY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256.0;
	}

	static double longitudeOf(double wx) {
		return wx / 256.0 * 360.0 - 180.0;
	}

	static double latitudeOf(double wy) {
		double n = Math.PI * (1 - 2 * wy / 256.0);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
