package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-ins for the Baidu search and location services (no class of the SDK): the
 * small place table that takes the place of their servers, read from the resource
 * baidu/places.tsv. One place a line, tab-separated:
 * kind (city, county or poi), name, tags (';'-separated categories), province, city, district,
 * address, phone, lat, lng. Lines starting with '#' and blank lines are skipped.
 */
public final class PlaceTable {
	/** Places further away than this (metres) are not "near" a point. */
	public static final double MAX_NEAREST_DISTANCE = 100000;

	private static final String RESOURCE = "baidu/places.tsv";
	private static List<Place> places;

	public static final class Place {
		public final String kind;
		public final String name;
		private final String[] tags;
		public final String province;
		public final String city;
		public final String district;
		public final String address;
		public final String phone;
		public final LatLng location;

		Place(String[] f) {
			kind = f[0];
			name = f[1];
			tags = f[2].length() == 0 ? new String[0] : f[2].split(";");
			province = f[3];
			city = f[4];
			district = f[5];
			address = f[6];
			phone = f[7];
			location = new LatLng(Double.parseDouble(f[8]), Double.parseDouble(f[9]));
		}

		/** The name contains the keyword, or one of the tags is the keyword. */
		public boolean matches(String keyword) {
			if (name.contains(keyword)) {
				return true;
			}
			for (String t : tags) {
				if (t.equals(keyword)) {
					return true;
				}
			}
			return false;
		}

		/** City and district, e.g. "郑州市金水区", or "北京市" for a city row. */
		public String areaName() {
			return city + district;
		}
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			places = load();
		}
		return places;
	}

	/**
	 * The place nearest to p, of any kind, or null when none lies within MAX_NEAREST_DISTANCE.
	 */
	public static Place nearest(LatLng p) {
		return nearest(p, null);
	}

	/**
	 * The area p lies in: the nearest county, or the nearest city where no county is near; null
	 * when neither lies within MAX_NEAREST_DISTANCE.
	 */
	public static Place nearestArea(LatLng p) {
		Place county = nearest(p, "county");
		return county != null ? county : nearest(p, "city");
	}

	private static Place nearest(LatLng p, String kind) {
		if (p == null) {
			return null;
		}
		Place best = null;
		double bestDistance = MAX_NEAREST_DISTANCE;
		for (Place place : all()) {
			if (kind != null && !kind.equals(place.kind)) {
				continue;
			}
			double d = DistanceUtil.getDistance(p, place.location);
			if (d <= bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}

	private static List<Place> load() {
		List<Place> result = new ArrayList<Place>();
		InputStream in = PlaceTable.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (in == null) {
			return Collections.unmodifiableList(result);
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\t", -1);
					if (f.length >= 10) {
						result.add(new Place(f));
					}
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Collections.unmodifiableList(result);
	}
}
