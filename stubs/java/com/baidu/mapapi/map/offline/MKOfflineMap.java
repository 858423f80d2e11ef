package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu map SDK's MKOfflineMap. It offers a package for each city of the place
 * table of the search stand-ins (PlaceTable, baidu/places.tsv): a municipality on its own
 * (cityType 2), the other cities under their province (cityType 1, with a whole-province
 * package); the hot cities are those with at least HOT_PLACES places of interest. A package is
 * PACKAGE_BYTES per place of its area. A download moves a tenth of the package every STEP_MS on
 * the main thread and tells the listener (TYPE_DOWNLOAD_UPDATE, the city id) after each step until
 * its ratio is 100; pause stops it, start goes on, remove forgets it. No map data is fetched, kept
 * or drawn; what is on the device lasts as long as the process.
 */
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 1;
	public static final int TYPE_NEW_OFFLINE = 2;
	public static final int TYPE_VER_UPDATE = 3;

	private static final int HOT_PLACES = 3;
	private static final int PACKAGE_BYTES = 512 * 1024;
	private static final long STEP_MS = 200;
	/** the packages on the device, downloaded or not yet, by city id */
	private static final Map<Integer, MKOLUpdateElement> device = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		listener = null;
		main.removeCallbacksAndMessages(null);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>(device.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return device.get(cityId);
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> hot = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord r : cities())
			if (r.places >= HOT_PLACES)
				hot.add(r);
		return hot;
	}

	/** The municipalities, then each province with its cities. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		Map<String, MKOLSearchRecord> provinces = new LinkedHashMap<String, MKOLSearchRecord>();
		for (MKOLSearchRecord r : cities()) {
			String province = r.province;
			if (province.equals(r.cityName)) {
				list.add(r);
				continue;
			}
			MKOLSearchRecord p = provinces.get(province);
			if (p == null) {
				p = new MKOLSearchRecord(1000 + provinces.size() + 1, province, 1, province);
				p.childCities = new ArrayList<MKOLSearchRecord>();
				provinces.put(province, p);
			}
			p.childCities.add(r);
			p.size += r.size;
		}
		list.addAll(provinces.values());
		return list;
	}

	/** The cities of the place table, numbered from 1 in its order, with their sizes. */
	private static ArrayList<MKOLSearchRecord> cities() {
		ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		for (PlaceTable.Place p : PlaceTable.all())
			if (p.kind.equals("city"))
				cities.add(new MKOLSearchRecord(cities.size() + 1, p.city, 2, p.province));
		for (PlaceTable.Place p : PlaceTable.all())
			for (MKOLSearchRecord c : cities)
				if (c.cityName.equals(p.city) && c.province.equals(p.province)) {
					c.size += PACKAGE_BYTES;
					if (p.kind.equals("poi"))
						c.places++;
				}
		return cities;
	}

	public boolean start(int cityId) {
		MKOLUpdateElement e = device.get(cityId);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityId;
			device.put(cityId, e);
		} else if (e.status == MKOLUpdateElement.FINISHED || e.status == MKOLUpdateElement.DOWNLOADING) {
			return false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		step(e);
		return true;
	}

	private void step(final MKOLUpdateElement e) {
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (e.status != MKOLUpdateElement.DOWNLOADING || device.get(e.cityID) != e)
					return;
				e.ratio = Math.min(100, e.ratio + 10);
				if (e.ratio == 100)
					e.status = MKOLUpdateElement.FINISHED;
				else
					step(e);
				if (listener != null)
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
			}
		}, STEP_MS);
	}

	public boolean pause(int cityId) {
		MKOLUpdateElement e = device.get(cityId);
		if (e == null || e.status != MKOLUpdateElement.DOWNLOADING)
			return false;
		e.status = MKOLUpdateElement.SUSPENDED;
		return true;
	}

	public boolean remove(int cityId) {
		return device.remove(cityId) != null;
	}
}
