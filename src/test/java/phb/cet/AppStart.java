/*
 * Runs a whole app session under Robolectric and records it. It starts StandInServer, restores the
 * saved app storage, optionally saves a logged-in account in PtConfig, and launches the app. It
 * then keeps running the app and reports each new top activity until no new one appears for a
 * while. A report prints the class, the shown texts and any showing dialog owned by that screen,
 * and draws the window into a PNG. At the end the app's data directory and external storage are
 * copied back, so the next run starts where this one ended.
 */
package phb.cet;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppHost;
import testsupport.StandInServer;

/**
 * The start: runs the app in its host (Robolectric) from the manifest's launcher, as Android
 * would, and follows every activity the app itself starts. For each screen it prints the class
 * and the visible texts and saves a picture under target/screens/. The app's storage is kept in
 * target/start-data between runs, like a device's (-Dstart.fresh=true wipes it);
 * -Dstart.account=user:password first saves that account as a successful login on the login
 * screen saves it, so the app logs in by itself.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	/**
	 * Both folders sit under the buildDir system property, or under target when that property is
	 * unset. data holds a data subfolder and a sdcard subfolder mirroring the app's two storage
	 * roots.
	 */
	private final File data = new File(System.getProperty("buildDir", "target"), "start-data");
	private final File screens = new File(System.getProperty("buildDir", "target"), "screens");

	@Test
	public void start() throws Exception {
		StandInServer.ensure();
		// The wipe happens before the restore below, so a fresh run copies nothing in.
		if (Boolean.getBoolean("start.fresh"))
			delete(data.toPath());
		File appData = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		// Restores are plain copies over what the host already has; files the host has that the
		// saved tree lacks are kept.
		copy(new File(data, "data").toPath(), appData.toPath());
		copy(new File(data, "sdcard").toPath(), Environment.getExternalStorageDirectory().toPath());
		screens.mkdirs();
		String account = System.getProperty("start.account", "");
		// Splits at the first colon, so the password may itself contain colons: driver01:123456
		// gives user driver01 and password 123456. A value without a colon saves nothing.
		if (account.contains(":")) {
			phb.data.PtConfig.Config.UserName = account.substring(0, account.indexOf(':'));
			phb.data.PtConfig.Config.Password = account.substring(account.indexOf(':') + 1);
			phb.data.PtConfig.Config.LastLoginFailed = false;
			phb.data.PtConfig.Config.addToHisUserList(phb.data.PtConfig.Config.UserName, phb.data.PtConfig.Config.Password);
			phb.data.PtConfig.Config.SaveToFile(null);
		}

		AppHost host = new AppHost();
		Activity shown = host.launch();
		show(1, shown);
		int n = 1;
		String toast = null;
		// The session ends after 20 seconds with no new screen at the start, and after 15 seconds
		// with no new screen once screens have appeared.
		long quietUntil = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < quietUntil) {
			Activity top = host.run(500, null);
			String t = ShadowToast.getTextOfLatestToast();
			// A toast text is printed only when it differs from the last one printed, so an
			// identical toast shown again is printed once.
			if (t != null && !t.equals(toast))
				System.out.println("   [提示] " + (toast = t));
			// A new top activity gets three more seconds to fill in, and the top is read again
			// because it may have changed in that time. That re-read top becomes the screen later
			// steps compare against.
			if (top != null && top != shown) {
				host.run(3000, null); // let it fill in
				top = host.top();
				show(++n, shown = top);
				quietUntil = System.currentTimeMillis() + 15000;
			}
		}
		// Reports a screen that came up during the final steps of the loop without being reported
		// yet.
		if (host.top() != shown)
			show(++n, host.top());
		// The storage is saved only after the loop, so a run that stops early leaves the
		// previously saved state as it was.
		copy(appData.toPath(), new File(data, "data").toPath());
		copy(Environment.getExternalStorageDirectory().toPath(), new File(data, "sdcard").toPath());
	}

	/**
	 * n is the step number used in the printed header and in the file name; step 3 on ui_Main
	 * gives 03_ui_Main.png. A null activity prints nothing.
	 */
	private void show(int n, Activity a) throws Exception {
		if (a == null)
			return;
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("== " + n + ". " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		for (String t : texts)
			System.out.println("   " + t);
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered, and only while it is showing and owned by this
		// activity.
		if (d != null && d.isShowing() && d.getOwnerActivity() == a) {
			List<String> dt = new ArrayList<String>();
			collect(d.getWindow().getDecorView(), dt);
			System.out.println("   [对话框] " + String.join(" | ", dt));
		}
		// A window that was never laid out has zero size and gets no picture.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File png = new File(screens, String.format("%02d_%s.png", n, a.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   -> " + png.getPath());
		}
	}

	/**
	 * Collects texts depth first in child order and skips every subtree whose root is not shown.
	 */
	private static void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence s = tv.getText();
			// An empty EditText that has a hint is listed as its hint in parentheses.
			if (s.length() == 0 && v instanceof EditText && tv.getHint() != null)
				s = "(" + tv.getHint() + ")";
			// Blank texts are dropped; the rest are trimmed, and line breaks become spaces so that
			// each text prints on one line.
			if (s.toString().trim().length() > 0)
				out.add(s.toString().trim().replace('\n', ' '));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * A source that is not a directory means there is nothing to copy. Files.walk lists each
	 * directory before its contents, so every target directory exists before its files are copied.
	 * Existing files are replaced, and extra files in the target are left alone.
	 */
	private static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				// Resolving the relative path as a string keeps this working even when source and
				// target belong to different file systems.
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(q);
				else
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(Path p) throws Exception {
		if (!Files.exists(p))
			return;
		try (Stream<Path> all = Files.walk(p)) {
			// Sorting the paths in reverse order puts every entry before its parent directory, so
			// each directory is already empty when its turn comes. Failures pass silently because
			// File.delete only returns false.
			all.sorted((a, b) -> b.compareTo(a)).forEach(x -> x.toFile().delete());
		}
	}
}
