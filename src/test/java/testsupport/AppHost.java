package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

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

	/** Starts the manifest's launcher activity. */
	public Activity launch() throws Exception {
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

	@SuppressWarnings("unchecked")
	private void startService(Class<?> cls, Intent intent) {
		for (Service s : services)
			if (s.getClass() == cls) {
				s.onStartCommand(intent, 0, services.size() + 1);
				return;
			}
		Service s = Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1).get();
		services.add(s);
	}
}
