/*
 * Colors an activity's window bars: set the enable flags first, then setTintColor applies one
 * color to each enabled bar.
 */
package nortador.frame.common;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏、导航栏着色
 */
public class SystemBarTintManager {
	private final Window window;
	private boolean statusBarTintEnabled;
	private boolean navigationBarTintEnabled;

	public SystemBarTintManager(Activity activity) {
		window = activity.getWindow();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintEnabled = enabled;
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		navigationBarTintEnabled = enabled;
	}

	public void setTintColor(int color) {
		// Window bar colors exist only from API 21, so older systems are left unchanged.
		if (Build.VERSION.SDK_INT < 21)
			return;
		// Without this flag the window ignores the bar colors set below.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (statusBarTintEnabled)
			window.setStatusBarColor(color);
		if (navigationBarTintEnabled)
			window.setNavigationBarColor(color);
	}
}
