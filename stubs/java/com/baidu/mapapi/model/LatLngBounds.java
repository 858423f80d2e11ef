package com.baidu.mapapi.model;

/**
 * Stand-in for the Baidu map SDK's LatLngBounds: the box spanned by a set of points, used by the
 * overlay helpers to fit the map to what they drew.
 */
public class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	private LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2,
				(northeast.longitude + southwest.longitude) / 2);
	}

	public static class Builder {
		private double north = -90, south = 90, east = -180, west = 180;
		private boolean empty = true;

		public Builder include(LatLng p) {
			if (p != null) {
				north = Math.max(north, p.latitude);
				south = Math.min(south, p.latitude);
				east = Math.max(east, p.longitude);
				west = Math.min(west, p.longitude);
				empty = false;
			}
			return this;
		}

		/**
		 * Null when no point was included.
		 */
		public LatLngBounds build() {
			return empty ? null : new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
