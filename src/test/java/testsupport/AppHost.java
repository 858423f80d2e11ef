package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.Manifest;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host's part for the app, as Android does on a phone with a SIM: starts the launcher
 * activity, runs the main looper on a clock that follows real time while the app's own threads
 * work, creates the activities and services the app itself starts, stops the screen below the
 * one on top, restarts and resumes it when the top one finishes, and hands it that one's result.
 */
public final class AppHost {
	/** The SIM's subscriber id (a China Mobile IMSI) and line number. */
	public static final String SUBSCRIBER_ID = "460001234567890";
	public static final String LINE_NUMBER = "13800000000";
	public final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Service> services = new ArrayList<Service>();
	private final Set<Activity> stopped = new HashSet<Activity>();
	/** a screen started for a result: its caller and request code */
	private final Map<Activity, Object[]> requests = new HashMap<Activity, Object[]>();
	/** results waiting for their caller to come back on top: request code, result code, data */
	private final Map<Activity, List<Object[]>> results = new HashMap<Activity, List<Object[]>>();
	/** requests for a result that no screen of the app takes (camera, gallery): caller, code */
	private final List<Object[]> outside = new ArrayList<Object[]>();
	private long clock = System.nanoTime();

	/** A new host for a test, with the SIM in the phone. */
	public AppHost() {
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		sim.setSimState(TelephonyManager.SIM_STATE_READY);
		sim.setNetworkOperator("46000");
		sim.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		sim.setSubscriberId(SUBSCRIBER_ID);
		sim.setLine1Number(LINE_NUMBER);
	}

	public static Class<?> launcherClass() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> list = app.getPackageManager().queryIntentActivities(main, 0);
		return Class.forName(list.get(0).activityInfo.name);
	}

	/**
	 * Logs in as a returning user: whoever else is logged in logs out as in the personal centre,
	 * the account is saved as the login screen saves it after a successful login (on a phone that
	 * has answered the seed's questionnaire, version 1), the launcher starts, and the app logs in
	 * by itself. Returns ui_Main, also when the app opens another screen on top of it at once.
	 */
	public Activity loginAs(String user, String pwd) throws Exception {
		StandInServer.ensure();
		logOut(user);
		phb.data.PtConfig.Config.UserName = user;
		phb.data.PtConfig.Config.Password = pwd;
		phb.data.PtConfig.Config.LastLoginFailed = false;
		phb.data.PtConfig.Config.QusVer = "1";
		phb.data.PtConfig.Config.SaveToFile(null);
		launch();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			run(100, phb.cet.ui_Main.class);
			Activity main = find(phb.cet.ui_Main.class);
			if (main != null)
				return main;
		}
		throw new IllegalStateException("login as " + user + " did not reach ui_Main");
	}

	/** Logs out a user other than keep, as ui_SelfInfo's exit does, and waits until done. */
	private void logOut(String keep) throws Exception {
		phb.data.PtUser u = phb.data.PtUser.User;
		if (u == null || !u.Logined || keep.equals(u.getUserName()))
			return;
		final boolean[] done = { false };
		nortador.frame.config.CommonState.setIsExitLogin(true);
		u.AutoReLogin = false;
		u.ExitLogin(true, new nortador.frame.base.INotifyEvent() {
			@Override
			public void exec(Object sender) {
				done[0] = true;
			}
		});
		for (int i = 0; i < 100 && !done[0]; i++)
			run(100, null);
	}

	/** The newest open activity of class cls, on top or not; null if none. */
	public Activity find(Class<?> cls) {
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity a = started.get(i).get();
			if (cls.isInstance(a) && !a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() throws Exception {
		// bound services are created and bound for real, as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return start(launcherClass(), main);
	}

	/** Starts activity cls with intent on top of the others, which it stops. */
	@SuppressWarnings("unchecked")
	public Activity start(Class<?> cls, Intent intent) {
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		Activity below = top();
		if (below != null && !stopped.contains(below))
			controller(below).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
		started.add(c);
		if (below != null && !stopped.contains(below)) {
			controller(below).stop();
			stopped.add(below);
		}
		return c.get();
	}

	private ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : started)
			if (c.get() == a)
				return c;
		throw new IllegalArgumentException(a.toString());
	}

	/** The activity on top: the newest one that is not finishing. */
	public Activity top() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity a = started.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	/**
	 * Runs the app for up to maxMillis: the main looper's clock advances as real time passes, the
	 * app's threads run, started activities are created on top, finishing ones destroyed and the
	 * one below brought back. Returns once an activity of class until (if not null) is on top.
	 */
	public Activity run(long maxMillis, Class<?> until) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + maxMillis;
		do {
			long now = System.nanoTime();
			long ms = (now - clock) / 1000000;
			clock += ms * 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			Thread.sleep(20);
			startActivities(app);
			Intent svc;
			while ((svc = app.getNextStartedService()) != null) {
				Class<?> cls = resolveService(svc);
				if (cls != null)
					startService(cls, svc);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(started)) {
				Activity a = c.get();
				if (a.isFinishing() && !a.isDestroyed())
					close(c);
			}
			Activity top = top();
			if (top != null && !covered(top) && (stopped.contains(top) || results.containsKey(top)))
				bringBack(top);
			if (until != null && top != null && until.isInstance(top))
				return top;
		} while (System.currentTimeMillis() < end);
		return top();
	}

	/** Creates the activities the app started, in the order it started them. */
	private void startActivities(ShadowApplication app) {
		List<IntentForResult> next = new ArrayList<IntentForResult>();
		Intent i;
		while ((i = app.getNextStartedActivity()) != null) {
			IntentForResult r = started.isEmpty() ? null : shadowOf(started.get(0).get()).getNextStartedActivityForResult();
			next.add(0, r != null && r.intent == i ? r : new IntentForResult(i, -1));
		}
		Activity caller = top();
		for (IntentForResult r : next) {
			Class<?> cls = resolve(r.intent);
			if (cls == null && r.requestCode >= 0 && caller != null && !stopped.contains(caller)) {
				// another app's screen (the camera, the gallery) covers the caller until answer()
				controller(caller).pause().stop();
				stopped.add(caller);
				outside.add(new Object[] { caller, r.requestCode });
			}
			if (cls == null)
				continue;
			Activity a = start(cls, r.intent);
			if (r.requestCode >= 0 && caller != null)
				requests.put(a, new Object[] { caller, r.requestCode });
		}
	}

	/** Destroys a finishing activity; its result waits for its caller. */
	private void close(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		Object[] request = requests.remove(a);
		if (request != null)
			result((Activity) request[0], (Integer) request[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		if (!stopped.contains(a)) {
			c.pause();
			Activity top = top();
			if (top != null)
				bringBack(top);
			c.stop();
		}
		c.destroy();
		stopped.remove(a);
	}

	private void result(Activity caller, int requestCode, int resultCode, Intent data) {
		if (!results.containsKey(caller))
			results.put(caller, new ArrayList<Object[]>());
		results.get(caller).add(new Object[] { requestCode, resultCode, data });
	}

	private boolean covered(Activity a) {
		for (Object[] o : outside)
			if (o[0] == a)
				return true;
		return false;
	}

	/**
	 * Plays the other app (the camera, the gallery) that the app's newest outside request went
	 * to: it finishes with resultCode and data, and its caller comes back on the next run.
	 */
	public void answer(int resultCode, Intent data) {
		Object[] o = outside.remove(outside.size() - 1);
		result((Activity) o[0], (Integer) o[1], resultCode, data);
	}

	/** Restarts a stopped activity that is on top again, hands it its results and resumes it. */
	private void bringBack(Activity a) {
		ActivityController<? extends Activity> c = controller(a);
		boolean wasStopped = stopped.remove(a);
		if (wasStopped)
			c.restart();
		List<Object[]> list = results.remove(a);
		if (list != null)
			for (Object[] r : list)
				shadowOf(a).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
		if (wasStopped)
			c.resume();
	}

	/** Finishes and destroys every open activity (a test's screens, before the next test). */
	public void closeAll() throws Exception {
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).get().finish();
		run(300, null);
	}

	/** Runs the app (for up to 30 s) until a notification reads text; that notification, or null. */
	public Notification runUntilNotified(String text) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 150; i++) {
			run(200, null);
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					return n;
		}
		return null;
	}

	/** Puts the phone at lat/lng: its network fix, with the location permissions granted. */
	public static void locatePhone(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** Taps view id of screen a and runs until an activity of class next is on top. */
	public Activity tap(Activity a, int id, Class<?> next) throws Exception {
		a.findViewById(id).performClick();
		Activity b = run(10000, next);
		if (!next.isInstance(b))
			throw new AssertionError(next.getSimpleName() + " did not open");
		return b;
	}

	/** Taps view id of the screen on top and runs until an activity of class next is on top. */
	public Activity tap(int id, Class<?> next) throws Exception {
		return tap(top(), id, next);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows of a list, without its headers and footers. */
	public static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The text of view id in row position of the list, as the list draws it. */
	public static String cell(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
		return text(row, id);
	}

	/** The row of adapter whose text view id reads value, or null. */
	public static View row(Adapter adapter, ListView list, int id, String value) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView tv = (TextView) row.findViewById(id);
			if (tv != null && tv.getText().toString().equals(value))
				return row;
		}
		return null;
	}

	/** Waits (up to 5 s) for a list dialog on top, taps its item which and runs the app on. */
	public void pickItem(int which) throws Exception {
		for (int i = 0; i < 50 && !listDialogShown(); i++)
			run(100, null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstView)).performItemClick(null, which, which);
		run(300, null);
	}

	/**
	 * Taps view id of screen a, which offers the camera or the gallery, takes the gallery, and
	 * answers in its place with a picture (a 300x200 JPEG).
	 */
	public void pickPhoto(Activity a, int id) throws Exception {
		File photo = new File(a.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(id).performClick();
		pickItem(1);
		run(500, null);
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		run(1000, null);
	}

	private static boolean listDialogShown() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.lstView) != null;
	}

	/** Runs the app until the list has at least n rows (for up to 8 s). */
	public void runUntilRows(ListView list, int n) throws Exception {
		for (int i = 0; i < 80 && rows(list) < n; i++)
			run(100, null);
	}

	private static Class<?> resolve(Intent intent) {
		try {
			if (intent.getComponent() != null)
				return Class.forName(intent.getComponent().getClassName());
			List<ResolveInfo> list = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
			return list.isEmpty() ? null : Class.forName(list.get(0).activityInfo.name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Class<?> resolveService(Intent intent) {
		try {
			if (intent.getComponent() != null)
				return Class.forName(intent.getComponent().getClassName());
			List<ResolveInfo> list = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
			return list.isEmpty() ? null : Class.forName(list.get(0).serviceInfo.name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * A started service: the one instance the host already has for it (started before, or created
	 * when the app bound it) gets onStartCommand; else it is created and then kept for later binds.
	 */
	@SuppressWarnings("unchecked")
	private void startService(Class<?> cls, Intent intent) {
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		Service s = boundServices().get(component) == null ? null : boundService(component);
		for (Service t : services)
			if (t.getClass() == cls)
				s = t;
		if (s == null) {
			s = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
			keepForBinds(component, s);
		}
		if (!services.contains(s))
			services.add(s);
		s.onStartCommand(intent, 0, services.size());
	}

	/**
	 * Ends a service as the system does when it kills it: the one instance the host has for it is
	 * destroyed, and a later start or bind creates a new one.
	 */
	public void stopService(Class<?> cls) {
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		Service s = boundServices().get(component) == null ? null : boundService(component);
		for (Service t : services)
			if (t.getClass() == cls)
				s = t;
		services.remove(s);
		boundServices().remove(component);
		s.onDestroy();
	}

	/*
	 * The app binds its services right after starting them. Robolectric creates a bound service
	 * for real when robolectric.bindRealServices is set (see launch()), keeping it in its
	 * RealBoundServices records; started and bound must be one instance, as on Android, so the
	 * host reads and fills those records.
	 */
	@SuppressWarnings("unchecked")
	private static java.util.Map<ComponentName, Object> boundServices() {
		try {
			Object shadow = org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
			java.lang.reflect.Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			f.setAccessible(true);
			Object real = f.get(shadow);
			java.lang.reflect.Field records = real.getClass().getDeclaredField("records");
			records.setAccessible(true);
			return (java.util.Map<ComponentName, Object>) records.get(real);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Service boundService(ComponentName component) {
		try {
			Object record = boundServices().get(component);
			java.lang.reflect.Field f = record.getClass().getDeclaredField("service");
			f.setAccessible(true);
			return (Service) f.get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void keepForBinds(ComponentName component, Service s) {
		try {
			Class<?> type = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
			java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(ComponentName.class);
			c.setAccessible(true);
			Object record = c.newInstance(component);
			java.lang.reflect.Field f = type.getDeclaredField("service");
			f.setAccessible(true);
			f.set(record, s);
			boundServices().put(component, record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
