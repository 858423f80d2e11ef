package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's PolylineOptions: the points, width and colour of a line.
 */
public final class PolylineOptions extends OverlayOptions {
	private int width = 5;
	private int color = 0xFF000000;
	private List<LatLng> points;

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	@Override
	Overlay newOverlay() {
		// A copy, so later changes to the caller's list do not move the drawn line.
		return new Polyline(points == null ? new ArrayList<LatLng>() : new ArrayList<LatLng>(points),
				width, color);
	}
}
