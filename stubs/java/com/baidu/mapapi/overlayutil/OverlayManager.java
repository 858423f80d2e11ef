package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the overlay helper of the Baidu map SDK's samples (OverlayManager): a group of
 * overlays that a subclass describes in getOverlayOptions. addToMap puts them on the BaiduMap,
 * removeFromMap takes them off again, zoomToSpan fits the map to them. Registered as the map's
 * marker click listener, it receives the taps on markers.
 */
public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap baiduMap;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	/**
	 * The overlays of this group; null or empty when there is nothing to draw.
	 */
	public abstract List<OverlayOptions> getOverlayOptions();

	/**
	 * Draws the group, replacing what an earlier call drew.
	 */
	public void addToMap() {
		if (baiduMap == null) {
			return;
		}
		removeFromMap();
		List<OverlayOptions> options = getOverlayOptions();
		if (options != null) {
			for (OverlayOptions o : options) {
				if (o != null) {
					overlays.add(baiduMap.addOverlay(o));
				}
			}
		}
	}

	public void removeFromMap() {
		for (Overlay o : overlays) {
			o.remove();
		}
		overlays.clear();
	}

	/**
	 * Centres the map on what this group drew and zooms so that all of it is in view.
	 */
	public void zoomToSpan() {
		if (baiduMap == null) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Overlay o : overlays) {
			if (o instanceof Marker) {
				builder.include(((Marker) o).getPosition());
			} else if (o instanceof Polyline) {
				for (LatLng p : ((Polyline) o).getPoints()) {
					builder.include(p);
				}
			}
		}
		LatLngBounds bounds = builder.build();
		if (bounds != null) {
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
		}
	}

	/** Whether the overlay was drawn by this group. */
	boolean owns(Overlay o) {
		return overlays.contains(o);
	}
}
