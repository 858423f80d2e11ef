package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.Manifest;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part for the app: starts the launcher activity, runs the main looper while the
 * app's own threads work, and creates the activities and services the app itself starts.
 */
public final class AppHost {
	public final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Service> services = new ArrayList<Service>();

	public static Class<?> launcherClass() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> list = app.getPackageManager().queryIntentActivities(main, 0);
		return Class.forName(list.get(0).activityInfo.name);
	}

	/**
	 * Logs in as a returning user: the account is saved as the login screen saves it after a
	 * successful login, the launcher starts, and the app logs in by itself. Returns ui_Main.
	 */
	public Activity loginAs(String user, String pwd) throws Exception {
		StandInServer.ensure();
		phb.data.PtConfig.Config.UserName = user;
		phb.data.PtConfig.Config.Password = pwd;
		phb.data.PtConfig.Config.LastLoginFailed = false;
		phb.data.PtConfig.Config.SaveToFile(null);
		launch();
		Activity main = run(30000, phb.cet.ui_Main.class);
		if (!(main instanceof phb.cet.ui_Main))
			throw new IllegalStateException("login as " + user + " did not reach ui_Main");
		return main;
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() throws Exception {
		// bound services are created and bound for real, as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return start(launcherClass(), main);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Class<?> cls, Intent intent) {
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
		started.add(c);
		return c.get();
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
	 * Runs the app for up to maxMillis: the main looper and its clock advance, the app's threads
	 * run, finishing activities are destroyed and started ones created. Returns once an activity
	 * of class until (if not null) is on top.
	 */
	public Activity run(long maxMillis, Class<?> until) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent next;
			while ((next = app.getNextStartedActivity()) != null) {
				Class<?> cls = resolve(next);
				if (cls != null)
					start(cls, next);
			}
			Intent svc;
			while ((svc = app.getNextStartedService()) != null) {
				Class<?> cls = resolveService(svc);
				if (cls != null)
					startService(cls, svc);
			}
			for (ActivityController<? extends Activity> c : started) {
				Activity a = c.get();
				if (a.isFinishing() && !a.isDestroyed())
					c.pause().stop().destroy();
			}
			Activity top = top();
			if (until != null && top != null && until.isInstance(top))
				return top;
		}
		return top();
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
