package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location SDK's LocationClient. The location is the host's own: each report
 * takes the last known fix of Android's LocationManager, the GPS provider's (when the option allows
 * GPS) or else the network provider's, as a BDLocation of type 61 (GPS) or 161 (network), with the
 * province, city, district and address of the area it lies in (the nearest county, else city, of
 * the stand-in's place table PlaceTable) when the option asks for the address. Without a fix the report has type 62 (no
 * location). Coordinates are passed on unconverted. Reports are posted to the listeners on the main
 * thread: one on start, one on each requestLocation while started, and, when the option sets a
 * period of 1000 ms or more, one each period until stop.
 */
public class LocationClient {
	private static final int TYPE_GPS = 61;
	private static final int TYPE_NETWORK = 161;
	private static final int TYPE_NONE = 62;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean reportQueued;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			int period;
			synchronized (LocationClient.this) {
				reportQueued = false;
				period = option.scanSpan;
			}
			BDLocation location = locate();
			for (BDLocationListener l : listeners) {
				l.onReceiveLocation(location);
			}
			synchronized (LocationClient.this) {
				// A listener may have stopped the client or asked for the next report already.
				if (started && !reportQueued && period >= 1000) {
					handler.postDelayed(report, period);
				}
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	/** A listener registered again is still told once per report. */
	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public synchronized void start() {
		if (!started) {
			started = true;
			queueReport();
		}
	}

	public synchronized void stop() {
		started = false;
		reportQueued = false;
		handler.removeCallbacks(report);
	}

	/** Asks for a report now; ignored unless started. */
	public synchronized void requestLocation() {
		if (started && !reportQueued) {
			queueReport();
		}
	}

	private void queueReport() {
		handler.removeCallbacks(report);
		reportQueued = true;
		handler.post(report);
	}

	/**
	 * The host's last known fix as a report, or null when there is none.
	 */
	public BDLocation getLastKnownLocation() {
		BDLocation location = locate();
		return location.locType == TYPE_NONE ? null : location;
	}

	private BDLocation locate() {
		boolean useGps;
		boolean needAddress;
		synchronized (this) {
			useGps = option.openGps;
			needAddress = option.isNeedAddress;
		}
		BDLocation b = new BDLocation();
		Location fix = null;
		int type = TYPE_NONE;
		LocationManager lm = context == null ? null
				: (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			if (useGps) {
				fix = lastFix(lm, LocationManager.GPS_PROVIDER);
				type = TYPE_GPS;
			}
			if (fix == null) {
				fix = lastFix(lm, LocationManager.NETWORK_PROVIDER);
				type = TYPE_NETWORK;
			}
		}
		long time = (fix != null && fix.getTime() > 0) ? fix.getTime() : System.currentTimeMillis();
		b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
		if (fix == null) {
			b.locType = TYPE_NONE;
			return b;
		}
		b.locType = type;
		b.latitude = fix.getLatitude();
		b.longitude = fix.getLongitude();
		b.altitude = fix.getAltitude();
		b.radius = fix.getAccuracy();
		b.speed = fix.getSpeed() * 3.6f;
		if (needAddress) {
			PlaceTable.Place place = PlaceTable.nearestArea(new LatLng(b.latitude, b.longitude));
			if (place != null) {
				b.province = place.province;
				b.city = place.city;
				b.district = place.district.length() == 0 ? null : place.district;
				b.addrStr = place.address;
			}
		}
		return b;
	}

	private static Location lastFix(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// The provider does not exist on this host.
			return null;
		}
	}
}
